/*
 * Adapts a RowValue so that row readers can write decoded values into it column by column. The
 * constructor inspects each column's data type once and records three bitsets: time or timestamp
 * columns without a zone, day-time interval columns and year-month interval columns. Most setters
 * hand the value straight to the column's Value.set. setInt, setString and setTimestamp consult
 * the bitsets instead, routing interval text to XSD or legacy parsing and shifting zoneless
 * timestamps between the two zones. Column types are read only at construction, so the row's
 * columns must already carry their types.
 */
package com.norbevia.xqerdp.flint.result;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.ibm.ba.flint.util.WritableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.BitSet;

import org.apache.commons.lang.StringUtils;

/**
 * Wraps {@link com.norbevia.xqe.data.values.RowValue}s as a WritableRow
 *
 */
public class WritableRowValueAdapter implements WritableRow {

    private final RowValue row;
    private final ZoneId normalizedZoneId;
    private final ZoneId denormalizedZoneId;
    /**
     * Bit i is set when column i is a Time or Timestamp type that is not time-zone bearing.
     */
    private final BitSet columnsNeedingTZShift;
    private final BitSet columnsWithIntervalYM;
    private final BitSet columnsWithIntervalDT;

    /**
     * Constructs with a RowValue
     *
     * @param rowValue RowValue to wrap
     * @param normalizedZone The time zone to normalize to
     * @param denormalizedZone The time zone the incoming timestamps are expressed in
     */
    public WritableRowValueAdapter(RowValue rowValue, ZoneId normalizedZone, ZoneId denormalizedZone) {
        this.row = rowValue;
        // The BitSet size is only an initial capacity; correctness does not depend on it.
        this.columnsNeedingTZShift = new BitSet(rowValue.getNumColumns());
        this.columnsWithIntervalYM = new BitSet(rowValue.getNumColumns());
        this.columnsWithIntervalDT = new BitSet(rowValue.getNumColumns());
        this.normalizedZoneId = normalizedZone;
        this.denormalizedZoneId = denormalizedZone;
        for (int i = 0; i < rowValue.getNumColumns(); i++) {
            Value v = (Value) rowValue.getColumn(i);
            IDataType dataType = v.getDataType();
            // The time check comes first in an if-else chain, so each column lands in at most one
            // bitset; a column matching none keeps all bits clear and gets plain set calls.
            if (dataType.isTime() || dataType.isTimestamp()) {
                // true if a non-timezone-bearing Time or Timestamp; otherwise treated as UTC
                boolean tzField = (dataType.isTimeZoneBearing());
                if (!tzField) {
                    this.columnsNeedingTZShift.set(i);
                }
            } else if (dataType instanceof IntervalDayTimeType) {
                this.columnsWithIntervalDT.set(i);
            } else if (dataType instanceof IntervalYearMonthType) {
                this.columnsWithIntervalYM.set(i);
            }
        }
    }

    private Value getColumnValue(int index) {
        return (Value) row.getColumn(index);
    }

    @Override
    public void set(int index, Object value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setBinary(int index, byte[] value) {
        getColumnValue(index).set(value);
    }
    
    @Override
    public void setBinary(int index, ByteBuffer value) {
        // Copies only the bytes between position and limit and advances the caller's buffer to its
        // limit; for example, position 2 and limit 6 give a 4-byte array.
        byte[] buf = new byte[value.remaining()];
        value.get(buf);
        getColumnValue(index).set(buf);
    }

    @Override
    public void setBoolean(int index, boolean value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setByte(int index, byte value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setDate(int index, final Date value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setDecimal(int index, BigDecimal value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setDouble(int index, double value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setFloat(int index, float value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setInt(int index, int value) {
        Value v = getColumnValue(index);
        // Only day-time interval columns treat an int specially; year-month interval columns
        // receive it through the plain set.
        if (columnsWithIntervalDT.get(index)) {
            setIntervalDTFromInteger((IntervalDayTimeValue) v, value);
        } else {
            v.set(value);
        }
    }

    @Override
    public void setLong(int index, long value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setNull(int index) {
        getColumnValue(index).setNull();
    }

    @Override
    public void setShort(int index, short value) {
        getColumnValue(index).set(value);
    }

    @Override
    public void setString(int index, String value) {
        Value v = getColumnValue(index);
        // The constructor sets at most one bit per column, so the order of these two checks does
        // not change the outcome.
        if (columnsWithIntervalYM.get(index)) {
            setIntervalYMFromString((IntervalYearMonthValue) v, value);
        } else if (columnsWithIntervalDT.get(index)) {
            setIntervalDTFromString((IntervalDayTimeValue) v, value);
        } else {
            v.set(value);
        }
    }

    private static void setIntervalYMFromString(final IntervalYearMonthValue target, final String sValue) {
        // Null or empty text becomes a null value rather than a parse error.
        if (StringUtils.isEmpty(sValue)) {
            target.setNull();
        } else if (hasPeriodPrefix(sValue)) {
            target.setXSDLiteral(sValue);
        } else {
            RSVPLegacyIntervalFormat.parseIntervalYM(target, sValue);
        }
    }

    private static void setIntervalDTFromString(final IntervalDayTimeValue target, final String sValue) {
        if (StringUtils.isEmpty(sValue)) {
            target.setNull();
        } else if (hasPeriodPrefix(sValue)) {
            target.setXSDLiteral(sValue);
        } else {
            RSVPLegacyIntervalFormat.parseIntervalDT(target, sValue);
        }
    }

    private static void setIntervalDTFromInteger(IntervalDayTimeValue target, int intVal) {
        target.setInteger(intVal);
    }

    private static boolean hasPeriodPrefix(final String sValue) {
        // Only the first one or two characters are checked; the rest of the literal is validated
        // by setXSDLiteral.
        return sValue.startsWith("P") || sValue.startsWith("-P"); // XSD duration supported forms
    }

    @Override
    public void setTimestamp(int index, Timestamp value) {
        DateTimeValue dateTime = (DateTimeValue) getColumnValue(index);
        // Example with fixed offsets: if the denormalized zone is +01:00 and the normalized zone
        // is UTC, a wall-clock time of 10:00 is stored as 09:00. The wall-clock fields come from
        // toLocalDateTime, which reads the timestamp in the JVM default zone.
        if (columnsNeedingTZShift.get(index)) {
            // interpret the local time in the denormalized zone and convert it to local time in the normalized zone
            dateTime.set(value.toLocalDateTime().atZone(this.denormalizedZoneId).withZoneSameInstant(this.normalizedZoneId).toLocalDateTime());
        } else {
            // Zone-bearing columns keep the timestamp's instant and store it at offset UTC, with
            // no zone shift.
            dateTime.set(value.toInstant().atOffset(ZoneOffset.UTC));
        }
    }

    @Override
    public int size() {
        // Reports the wrapped row's column count, which is the valid index range for every setter.
        return row.getNumColumns();
    }
}

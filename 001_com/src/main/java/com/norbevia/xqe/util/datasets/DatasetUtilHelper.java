/*
 * Builds per-column lambdas that move values between a Parquet-side record and an engine row, in
 * either direction. The two factory methods are called once per column, before any row is read,
 * and each picks a lambda from the column's intrinsic type. The two convert methods then run once
 * per row: they walk the columns, handle nulls themselves, and pass only non-null values to the
 * assigner at the same index. The assigner arrays must therefore be built in the same column order
 * as the record or row they are later used with.
 */
package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.Value;
import com.ibm.bi.platform.datasetutils.converters.DecimalPolicy;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.utils.DecimalUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;
import com.ibm.bi.platform.datasetutils.utils.WritableRecord;

import java.util.regex.Pattern;

public class DatasetUtilHelper
{
    /**
     * The possessive quantifier matches the whole run of whitespace at the end of the string, so
     * replaceFirst removes all of it; for example "ab  \t" becomes "ab", while leading and inner
     * spaces stay.
     */
    private static final Pattern STRING_TRIM_PATTERN = Pattern.compile("\\s++$");
    /**
     * Stands in for a value that was made up only of whitespace, so trimming does not turn a
     * non-empty string into an empty one.
     */
    private static final String SINGLE_SPACE = " ";

    @FunctionalInterface
    interface ValueAssigner
    {
        void assign(Value target, ReadableRecord record, int fieldNumber, long actualRowNumber);
    }

    @FunctionalInterface
    interface RecordAssigner
    {
        void assign(WritableRecord record, int fieldNumber, Value fieldValue, long actualRowNumber);
    }

    static ValueAssigner createValueAssigner(ColumnMetadata fieldMeta)
    {
        // An unsupported intrinsic type throws here while the assigners are being built, so the
        // failure happens before any row is converted.
        switch (fieldMeta.getType().getIntrinsicType())
        {
            case DATE:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getDate(fieldNumber));
            case TIME:
            {
                // A temporal type that carries a time zone is read through the offset getter,
                // otherwise through the local getter; the same split is used for TIMESTAMP below
                // and in createRecordAssigner.
                if (((TemporalType) fieldMeta.getType()).hasTimeZone())
                    return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getOffsetTime(fieldNumber));
                else
                    return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getTime(fieldNumber));
            }
            case TIMESTAMP:
            {
                if (((TemporalType) fieldMeta.getType()).hasTimeZone())
                    return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getOffsetDateTime(fieldNumber));
                else
                    return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getDateTime(fieldNumber));
            }
            case BOOLEAN:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getBoolean(fieldNumber));
            case DECIMAL:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getDecimal(fieldNumber));
            case DOUBLE:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getDouble(fieldNumber));
            case FLOAT:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getFloat(fieldNumber));
            case INT:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getInt(fieldNumber));
            case SHORT:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getShort(fieldNumber));
            case LONG:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getLong(fieldNumber));
            case BINARY:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getBinary(fieldNumber));
            case BYTE:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getByte(fieldNumber));
            case STRING:
                return (target, record, fieldNumber, actualRowNumer) -> target.set(record.getString(fieldNumber));
            default:
                throw new UnsupportedOperationException("Unsupported type for value assignment: " + fieldMeta.getType().toString());
        }
    }

    /**
     * Mirrors createValueAssigner for the writing direction; the extra parameters only affect
     * DECIMAL and STRING columns.
     */
    static RecordAssigner createRecordAssigner(ColumnMetadata fieldMeta, boolean shouldRemoveTrailingSpaces, DecimalPolicy decimalPolicy, DecimalType originalDecType)
    {
        Type dataType = fieldMeta.getType();
        switch (dataType.getIntrinsicType())
        {
            case DATE:
                return (target, fieldNumber, value, actualRowNumer) -> target.setDate(fieldNumber, value.getLocalDate());
            case TIME:
            {

                if (((TemporalType) fieldMeta.getType()).hasTimeZone())
                    return (target, fieldNumber, value, actualRowNumer) -> target.setOffsetTime(fieldNumber, value.getOffsetTime());
                else
                    return (target, fieldNumber, value, actualRowNumer) -> target.setTime(fieldNumber, value.getLocalTime());
            }
            case TIMESTAMP:
            {
                if (((TemporalType) fieldMeta.getType()).hasTimeZone())
                    return (target, fieldNumber, value, actualRowNumer) -> target.setOffsetDateTime(fieldNumber, value.getOffsetDateTime());
                else
                    return (target, fieldNumber, value, actualRowNumer) -> target.setDateTime(fieldNumber, value.getLocalDateTime());
            }
            case BOOLEAN:
                return (target, fieldNumber, value, actualRowNumer) -> target.setBoolean(fieldNumber, value.getBoolean());
            case DECIMAL:
            {
                // originalDecType is non-null only for a column whose decimal type was changed
                // from the one its values were produced with, so values may not fit the column
                // type as they stand.
                if (null != originalDecType)
                {
                    // Truncation keeps the original precision but the adjusted column's scale; the
                    // other policy instead fits the value and gets the column name and row number
                    // along with it.
                    if (DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL == decimalPolicy)
                        return (target, fieldNumber, value, actualRowNumer) -> target.setDecimal(fieldNumber, DecimalUtils.truncateDecimalValue(value.getBigDecimal(), originalDecType.getPrecision(), ((DecimalType) dataType).getScale()));
                    else
                        return (target, fieldNumber, value, actualRowNumer) -> target.setDecimal(fieldNumber, DecimalUtils.fitDecimalValue(fieldMeta.getName(), actualRowNumer, value.getBigDecimal()));
                }
                else
                    return (target, fieldNumber, value, actualRowNumer) -> target.setDecimal(fieldNumber, value.getBigDecimal());
            }
            case DOUBLE:
                return (target, fieldNumber, value, actualRowNumer) -> target.setDouble(fieldNumber, value.getDouble());
            case FLOAT:
                return (target, fieldNumber, value, actualRowNumer) -> target.setFloat(fieldNumber, value.getFloat());
            case INT:
                return (target, fieldNumber, value, actualRowNumer) -> target.setInt(fieldNumber, value.getInteger());
            case SHORT:
                return (target, fieldNumber, value, actualRowNumer) -> target.setShort(fieldNumber, value.getShort());
            case LONG:
                return (target, fieldNumber, value, actualRowNumer) -> target.setLong(fieldNumber, value.getLong());
            case BINARY:
                return (target, fieldNumber, value, actualRowNumer) -> target.setBinary(fieldNumber, value.getByteArray());
            case BYTE:
                return (target, fieldNumber, value, actualRowNumer) -> target.setByte(fieldNumber, value.getByte());
            case STRING:
            {
                // Worked cases: "ab  " becomes "ab", "   " trims to "" and is then replaced by a
                // single space, and "" stays empty because the original string was already empty.
                if (shouldRemoveTrailingSpaces)
                    return (target, fieldNumber, value, actualRowNumer) -> {
                        String trimmed = STRING_TRIM_PATTERN.matcher(value.getString()).replaceFirst("");
                        if (trimmed.isEmpty() && !value.getString().isEmpty())
                            trimmed = SINGLE_SPACE;
                        target.setString(fieldNumber, trimmed);
                    };
                else
                    return (target, fieldNumber, value, actualRowNumer) -> target.setString(fieldNumber, value.getString());
            }
            default:
                throw new UnsupportedOperationException("Unsupported type for record assignment: " + fieldMeta.getType().toString());
        }
    }

    /**
     * Assumes the row has at least sourceRecord.size() columns and that there is one assigner per
     * field. Each field is either set to null or overwritten in place, so a row object that is
     * reused across records carries no stale values forward.
     */
    static void convertRecordToRow(long rowNum, IRow targetRow, ReadableRecord sourceRecord, ValueAssigner[]assigners)
    {
        for( int fieldIndex = 0; fieldIndex < sourceRecord.size(); fieldIndex++ )
        {
            Value rowValue = (Value) targetRow.getColumn(fieldIndex);
            // Nulls are handled here rather than in the assigners, so the assigner getters are
            // only ever called on fields that hold a value.
            if( sourceRecord.isNull( fieldIndex ) )
                rowValue.setNull();
            else
            {
                // otherwise, we assign the proper value to the current column
                assigners[fieldIndex].assign(rowValue, sourceRecord, fieldIndex, rowNum);
            }
        }
    }

    /**
     * Iterates over the row's columns, so both the record and the assigners must have at least
     * that many slots. Every field is written on each call, null or value, which lets one record
     * be reused for successive rows.
     */
    static void convertRowToRecord(long rowNum, WritableRecord targetRecord, IRow sourceRow, RecordAssigner[]assigners)
    {
        for( int fieldIndex = 0; fieldIndex < sourceRow.getNumColumns(); fieldIndex++ )
        {
            Value rowValue = (Value) sourceRow.getColumn(fieldIndex);
            if( rowValue.isNull() )
                targetRecord.setNull(fieldIndex);
            else
            {
                // we are able to write the value to the record
                assigners[fieldIndex].assign(targetRecord, fieldIndex, rowValue, rowNum);
            }
        }
    }
}

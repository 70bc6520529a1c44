package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.soldavel.util.memory.MemorySizeInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Value of the DATE data type: a year, month and day with no time of day. A source providing a
 * time (a timestamp, a Date) gives up only its date part.
 */
public class DateValue extends DateTimeValue {

    static final long serialVersionUID = 1L;

    /**
     * Accepts y-m-d with up to four year digits and one or two month and day digits, optionally
     * followed by a time part that is dropped, e.g. "2024-1-31" or "2024-01-31 10:00:00".
     */
    private static final Pattern DATE_PATTERN = Pattern
            .compile("([0-9]{1,4}+)-([0-9]{1,2}+)-([0-9]{1,2}+)((\\s|T)[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?)?");

    /**
     * Optional pattern (SimpleDateFormat syntax) used to read and print this date instead of the
     * ISO form, for example "yyyyMMdd" for sources that send dates as 20240131.
     */
    private String format;

    /**
     * Uses the factory's DATE type; format starts null, so the value reads and prints in ISO form.
     */
    DateValue() {
        this(DataTypeFactory.getDateType());
    }

    DateValue(DateType aDataType) {
        super(aDataType);
    }

    /**
     * Sets the pattern used by set(String) and getString(); null goes back to the ISO form.
     */
    public void setFormat(String pattern) {
        this.format = pattern;
    }

    /**
     * A DateTimeValue source keeps only its year, month and day through copyFrom; any other value
     * must be a Value and is read from its string.
     */
    public void set(IValue v) {
        if (v == null || v.isNull()) {
            setNull();
        } else if (v instanceof DateTimeValue) {
            copyFrom(v);
        } else {
            set(((Value) v).getString());
        }
    }

    public void set(String sValue) throws ValueConversionException {
        // An empty string or NULL_STRING gives a null date rather than a conversion error.
        if (sValue == null || sValue.compareTo("") == 0 || sValue.compareTo(NULL_STRING) == 0) {
            setNull();
            return;
        }
        if (this.format != null) {
            // A new formatter on each call, as SimpleDateFormat keeps parse state and is not
            // thread safe; non-lenient parsing rejects fields out of range, such as a month of 13.
            SimpleDateFormat df = new SimpleDateFormat(this.format);
            df.setLenient(false);
            ParsePosition pp = new ParsePosition(0);
            java.util.Date d = df.parse(sValue, pp);
            // parse with a ParsePosition returns null instead of throwing; the index check also
            // rejects trailing text, so "20240131x" fails with the pattern yyyyMMdd.
            if (d == null || pp.getIndex() != sValue.length()) {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string",
                        sValue, "date");
            }
            // Fields come from the formatter's calendar, in its time zone; Calendar.MONTH counts
            // from 0, hence the +1.
            Calendar c = df.getCalendar();
            setYMD(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            return;
        }
        // Surrounding spaces are trimmed and matches() needs the whole string to fit; a time part
        // must have the right shape but is dropped. The groups hold at most four digits, so
        // parseInt cannot fail.
        Matcher m = DATE_PATTERN.matcher(sValue.trim());
        if (m.matches()) {
            setYMD(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else {
            // Other forms go through the date-time patterns of the superclass; only the date is
            // kept.
            try {
                // The superclass parse may set a time of day; it is removed right after.
                super.set(sValue);
            } catch (ValueConversionException e) {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e,
                        "string", sValue, "date");
            }
            clearTimeFromValue();
            setNanoseconds(0);
        }
    }

    public void set(Object pObject) {
        if (pObject == null) {
            setNull();
        } else if (pObject instanceof IValue) {
            set((IValue) pObject);
        } else if (pObject instanceof String) {
            set((String) pObject);
        } else if (pObject instanceof java.util.Date) {
            set((java.util.Date) pObject);
        } else if (pObject instanceof Calendar) {
            set((Calendar) pObject);
        } else {
            super.set(pObject);
        }
    }

    public void set(java.util.Date dValue) {
        super.set(dValue);
        // There is no date to clear when the superclass left the value null.
        if (!isNull()) {
            clearTimeFromValue();
            setNanoseconds(0);
        }
    }

    public void set(java.sql.Timestamp tValue) {
        super.set(tValue);
        if (!isNull()) {
            clearTimeFromValue();
            setNanoseconds(0);
        }
    }

    public void set(Calendar calendar) {
        super.set(calendar);
        clearTimeFromValue();
        setNanoseconds(0);
    }

    public void set(long lValue) {
        super.set(lValue);
        clearTimeFromValue();
        setNanoseconds(0);
    }

    /**
     * Sets the date at midnight, with no fraction of a second.
     */
    private void setYMD(int year, int month, int day) {
        // Every path that builds the date from separate fields ends here, at midnight with zero
        // nanoseconds.
        clear();
        setDate(year, month, day);
        clearTimeFromValue();
        setNanoseconds(0);
    }

    /**
     * Returns the date as yyyy-MM-dd, or in the pattern given to setFormat.
     */
    public String getString() {
        if (isNull()) return null;
        if (this.format != null) {
            SimpleDateFormat df = new SimpleDateFormat(this.format);
            // Printed in the value's own time zone so the output shows the stored day.
            df.setTimeZone(getTimeZone());
            return df.format(getCalendar().getTime());
        }
        // Zero-padded: year 5, month 1, day 9 gives "0005-01-09".
        return String.format("%1$04d-%2$02d-%3$02d", getYear(), getMonth(), getDay());
    }

    public String getXSDLiteral() {
        if (isNull()) return null;
        return String.format("%1$04d-%2$02d-%3$02d", getYear(), getMonth(), getDay());
    }

    public String getSQLLiteral() {
        if (isNull()) return null;
        // E.g. DATE '2024-01-31'.
        return "DATE '" + getXSDLiteral() + "'";
    }

    public String getV5Literal() {
        return getXSDLiteral();
    }

    public String getJDBCLiteral() {
        if (isNull()) return null;
        // JDBC escape form, e.g. {d '2024-01-31'}.
        return "{d '" + getXSDLiteral() + "'}";
    }

    /**
     * The format spec receives year, month and day in that order.
     */
    public String getFormattedLiteral(String formatSpec) {
        if (isNull()) return null;
        // The spec may reorder by position: "%3$02d.%2$02d.%1$04d" gives 31.01.2024 for
        // 2024-01-31.
        return String.format(formatSpec, getYear(), getMonth(), getDay());
    }

    public String toString() {
        return isNull() ? NULL_STRING : getString();
    }

    /**
     * Year-month intervals add years and months; day-time intervals add only their whole days,
     * since a date has no time of day. Other value types are ignored.
     */
    public void add(IValue pValue) {
        // A null date stays null whatever is added. Years go in before months.
        if (isNull()) return;
        IDataType type = pValue.getDataType();
        if (type instanceof IntervalYearMonthType) {
            IntervalYearMonthValue ymv = (IntervalYearMonthValue) pValue;
            addYears(ymv.getYear());
            addMonths(ymv.getMonth());
        } else if (type instanceof IntervalDayTimeType) {
            addDays(((IntervalDayTimeValue) pValue).getDay());
        }
    }

    public void subtract(IValue pValue) {
        if (isNull()) return;
        IDataType type = pValue.getDataType();
        if (type instanceof IntervalYearMonthType) {
            IntervalYearMonthValue ymv = (IntervalYearMonthValue) pValue;
            subtractYears(ymv.getYear());
            subtractMonths(ymv.getMonth());
        } else if (type instanceof IntervalDayTimeType) {
            subtractDays(((IntervalDayTimeValue) pValue).getDay());
        }
    }

    /**
     * The day after this date.
     */
    public DateTimeValue next() throws SQLException {
        // Works on a copy, so this value is unchanged; copy() always builds a DateValue, so the
        // cast holds.
        DateValue v = (DateValue) copy();
        v.addDays(1);
        return v;
    }

    /**
     * The day before this date.
     */
    public DateTimeValue prior() throws SQLException {
        DateValue v = (DateValue) copy();
        v.subtractDays(1);
        return v;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DateTimeValue))
            return false;
        return compareTo(o) == 0;
    }

    public int hashCode() {
        // Hashed from the date fields only; every null date hashes to Integer.MIN_VALUE.
        if (isNull()) {
            return Integer.MIN_VALUE;
        }
        int hashCode = 1;
        hashCode = 31 * hashCode + getYear();
        hashCode = 31 * hashCode + getMonth();
        hashCode = 31 * hashCode + getDay();
        return hashCode;
    }

    public Object copy() {
        DateValue v = new DateValue((DateType) dataType);
        // Set here because copyFrom brings only the date and the format id.
        v.format = this.format;
        v.copyFrom(this);
        return v;
    }

    /**
     * Takes the wall-clock date of a date-time source; other values are read from their string.
     */
    public void copyFrom(IValue iValue) {
        // A non-null source must be a Value. A null source returns before the format id is copied,
        // so this value keeps its own.
        Value pValue = (Value) iValue;
        if (pValue.isNull()) {
            setNull();
            return;
        }
        if (pValue instanceof DateTimeValue) {
            DateTimeValue dValue = (DateTimeValue) pValue;
            setYMD(dValue.getYear(), dValue.getMonth(), dValue.getDay());
        } else {
            set(pValue.getString());
        }
        copyFormatIdFrom(pValue);
    }

    public void decode(XDataContext context, DataInput iStream) throws IOException {
        super.decode(context, iStream);
        if (!isNull()) {
            int ymd = iStream.readInt();
            // Reverses encode: 20240131 gives year 2024, month 1, day 31. The int is read only for
            // a non-null value, as encode writes it only then.
            setYMD(ymd / 10000, (ymd / 100) % 100, ymd % 100);
        }
    }

    /**
     * After the base header the date is written as one int, yyyymmdd.
     */
    public void encode(XDataContext context, DataOutput oStream) throws IOException {
        super.encode(context, oStream);
        if (!isNull()) {
            // E.g. 2024-01-31 is written as 2024*10000 + 1*100 + 31 = 20240131.
            oStream.writeInt(getYear() * 10000 + getMonth() * 100 + getDay());
        }
    }

    public static int getEncodedSize() {
        // Base header plus the four bytes of the yyyymmdd int; must change together with encode.
        return Value.getEncodedSize() + (Integer.SIZE / 8);
    }

    public int sizeOf() {
        return MemorySizeInfo.getMemorySize("Size.DateValue");
    }
}

/*
 * Holds a time of day paired with a fixed UTC offset, as a TimeValue whose zone is rebuilt as a
 * SimpleTimeZone with no daylight rules whenever it is parsed or decoded. Strings are checked
 * against PATTERN, split into time and offset fields, and stored by setting the zone first and the
 * clock fields second; the java.time, java.sql and same-type setters keep that order too. Text
 * output appends the zone suffix to the inherited time text. Binary encoding writes the raw offset
 * in milliseconds after the inherited fields, and decode reads it back and picks a zone ID for it.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeWithTZValue extends TimeValue {
    static final long serialVersionUID = 1L;

    private static final String GMT = "GMT";
    /**
     * Accepts H:M:S with one or two digits per field, an optional fraction of one to nine digits,
     * and an optional signed hour offset with optional minutes; there is no date part, so any '-'
     * in a matching string is the offset sign.
     */
    public static final Pattern PATTERN = Pattern.compile("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?((\\+|-)[0-9]{1,2}+(:[0-9]{1,2}+)?)?");

    /**
     * when instantiation happens with the DataValueFactory when creating a TimeValue with TimeZone
     *
     * @param aDataType
     */
    TimeWithTZValue(TimeWithTZType aDataType) {
        super(aDataType);
    }

    @Override
    public void set(String sValue)
            throws ValueConversionException {
        if (sValue == null) {
            setNull();
            return;
        }
        // A non-matching string throws before any field is set, so the value keeps its previous
        // content.
        Matcher m = PATTERN.matcher(sValue);
        if (!m.matches()) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue,
                    "time with time zone");
        }

        int sign = 1;
        // Index 0 always holds a digit under PATTERN, so a '-' found anywhere after it marks a
        // negative offset; with no offset the sign stays positive.
        if (sValue.indexOf("-") > 0) {
            sign = -1;
        }

        // Splitting on either sign leaves the time in list[0] and any offset in list[1];
        // 10:15:00-05:30 gives 10:15:00 and 05:30.
        String[] list = sValue.split("\\+|-");
        String[] timeFields = list[0].split(":");
        int hour = Integer.parseInt(timeFields[0]);
        int minute = Integer.parseInt(timeFields[1]);

        timeFields = timeFields[2].split("\\.");
        int second = Integer.parseInt(timeFields[0]);
        int nano = 0;

        // The fraction is taken as the leading digits of a nine-digit nanosecond count, so .25
        // becomes 250000000.
        if (timeFields.length > 1) {
            StringBuilder tmpBuf = new StringBuilder(timeFields[1]);
            tmpBuf.append(ZEROS[9 - timeFields[1].length()]);// pad to 9 digits
            nano = Integer.parseInt(tmpBuf.toString());
        }

        boolean utcTime = false;
        int tzHour = 0;
        int tzMinute = 0;

        // Without an offset, tzHour and tzMinute stay 0, so the same path below builds a zero
        // offset with ID GMT+0:0.
        if (list.length == 1) {
            // No time zone specified
            utcTime = true;
        }

        if (!utcTime) {
            String[] timeZoneFields = list[1].split(":");
            tzHour = Integer.parseInt(timeZoneFields[0]);
            if (timeZoneFields.length == 2) {
                tzMinute = Integer.parseInt(timeZoneFields[1]);
            }
        }

        // For -05:30: sign -1, tzHour 5, tzMinute 30, so (18000000 + 1800000) * -1 = -19800000 ms,
        // with ID GMT-5:30.
        int rawOffset = (tzHour * 60 * 60 * 1000 + tzMinute * 60 * 1000) * sign;

        String timeZoneID = createCustomTimeZoneID(sign, tzHour, tzMinute);
        setTimeZone(new SimpleTimeZone(rawOffset, timeZoneID));

        setTime(hour, minute, second, nano);

    }

    /**
     * Builds GMT, a sign, the hour, a colon and the minute without zero padding, so (1, 5, 0)
     * gives GMT+5:0; a sign of zero or below yields '-'.
     */
    public static String createCustomTimeZoneID( int sign, int tzHour, int tzMinute )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( GMT );
        if ( sign > 0 ) {
            sb.append( "+" );
        } else {
            sb.append( "-" );
        }
        sb.append( tzHour );
        sb.append( ":" );
        sb.append( tzMinute );
        return sb.toString( );
    }

    /**
     * Splits a millisecond offset into hours and minutes and drops leftover seconds; -19800000
     * gives sign -1, 5 hours and 30 minutes, hence GMT-5:30.
     */
    public static String createCustomTimeZoneID( int offset )
    {
        int sign = 1;
        if ( offset < 0 ) {
            sign = -1;
            offset = -offset;
        }
        int tzHour = offset / 3600000;
        int tzMinute = ( offset % 3600000 ) / 60000;
        return createCustomTimeZoneID( sign, tzHour, tzMinute );
    }

    @Override
    public void set(TimestampColumnVector.UnixTimestamp ts) {
        set( ts.milliseconds );
        setNanoseconds( ts.nanoseconds );
        setTimeZone( ts.timeZoneOffset );
    }

    /*
     * NOTE: This does not convert the value to GMT time zone
     */
    public void set(OffsetTime time) {
        if (null == time) {
            setNull();
            return;
        }
        // The offset arrives in seconds and is stored in milliseconds, so +02:00 gives 7200 * 1000
        // = 7200000; the clock fields are set after the zone.
        setTimeZone(time.getOffset().getTotalSeconds() * 1000);
        setTime( time.getHour(), time.getMinute(), time.getSecond(), time.getNano() );
    }

    /*
     * NOTE: This does not convert the value to GMT time zone
     */
    public void set(OffsetDateTime dateTime) {
        if (null == dateTime) {
            setNull();
            return;
        }
        // Only the offset and the time-of-day fields are used; the date part of the OffsetDateTime
        // is dropped.
        setTimeZone(dateTime.getOffset().getTotalSeconds() * 1000);
        setTime(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNano());
    }

    /*
     * specific setter to set directly from a value of the same type
     */
    @Override
    public void set(IValue v)
    {
        // A null reference and a null value both make this value null; any other value must be a
        // TimeWithTZValue, or the cast throws ClassCastException.
        if (v != null && !v.isNull()) {
            TimeWithTZValue tValue = (TimeWithTZValue) v;
            setTimeZone(tValue.getTimeZone());
            set(tValue.getMilliseconds());
            setNanoseconds(tValue.getNanoseconds());
            copyFormatIdFrom(( (TimeWithTZValue) v));
        } else {
            setNull();
        }
    }

    /** Create a Time value from a java.sql.Time
     * @param tv
     */
    public void set(Time tv, TimeZone tz)
    {
        // A null Time makes the value null and tz is ignored; otherwise a temporary TimeValue
        // splits the milliseconds into clock fields, stored under tz.
        if (tv == null)
            setNull();
        else {
            setTimeZone(tz);
            TimeValue temp = DataValueFactory.createTimeValue();
            temp.set(tv.getTime());
            setTime(temp.getHour(),
                            temp.getMinute(),
                            temp.getSecond(),
                            temp.getNanoseconds());
        }
    }

    /** Convert to a java.sql.Timestamp at execution block time.
     */
    @Override
    public Timestamp getTimestamp(XDataContext context) {
        if (isNull())
            return null;
        // The date comes from the context's execution time, and the clock fields and zone from
        // this value, so 10:15:00-05:30 yields 10:15 on the execution day in the -05:30 zone.
        TimestampValue tmpValue = DataValueFactory.createTimestampValue();
        tmpValue.set(context.getExecutionTime());
        TimestampValue t = DataValueFactory.createTimestampValue();
        t.setTimeZone(getTimeZone());
        t.set(tmpValue.getYear(), tmpValue.getMonth(), tmpValue.getDay(),
                        this.getHour(), this.getMinute(), this.getSecond(), this.getNanoseconds());
        return t.getTimestamp();
    }

    /**
     * getString is the time followed by the time zone
     */
    @Override
    public String getString(){
        if (isNull())
            return null;
        StringBuilder b = new StringBuilder();
        b.append(super.getString());
        b.append(convertTimeZoneToString());
        return b.toString();
    }

    public String getXSDLiteral()
    {
        return getString();
    }

    public Object toJSON(){
        if (isNull())
            return null;
        StringBuilder b = new StringBuilder();
        b.append(super.toJSON());
        b.append(convertTimeZoneToString());
        return b.toString();
    }

    /**
     * getSQLLiteral is TIME '...'
     */
    public String getSQLLiteral()
    {
        return isNull() ? null : "TIME '" + getString() + "'";
    }

    /**
     * formats the time and time zone parts with the given format specification
     */
    public String getFormattedLiteral(String formatSpec)
    {
        if (isNull())
            return null;
        // The sign comes from the hour part of the offset; the hour is made non-negative here and
        // the minute through Math.abs.
        int tzHour = getTimeZoneHour();
        char tzSign;
        if(tzHour < 0){
            tzSign='-';
            tzHour = -tzHour;
        }
        else
            tzSign='+';

        // formatSpec addresses arguments by position: 1 hour, 2 minute, 3 second, 4 fraction text,
        // 5 zone hour, 6 zone minute, 7 sign character; conversions that do not fit these types
        // make String.format throw an IllegalFormatException.
        String lit = String.format(formatSpec,
                        getHour(),
                        getMinute(),
                        getSecond(),
                        convertNanosToFractionalString(getNanoseconds()),
                        tzHour,
                        Math.abs(getTimeZoneMinute()),
                        tzSign);
        return lit;
    }



    /**
     * create a copy of the value
     */
    public Object copy() {
        TimeWithTZValue v = new TimeWithTZValue((TimeWithTZType) dataType);
        v.copyFrom(this);
        return v;
    }

    /**
     * copy from a provide value
     */
    public void copyFrom(IValue iValue) {
        Value pValue = (Value)iValue;
        if (pValue.isNull()) {
            setNull();
        } else {
            // A DateTimeValue source gives its zone, time and nanoseconds directly; any other
            // value goes through set(String) and must match PATTERN. The format id is copied in
            // both cases.
            if (pValue instanceof DateTimeValue) {
                DateTimeValue dValue = (DateTimeValue) pValue;
                setTimeZone(dValue.getTimeZone());
                set(dValue.getTime());
                setNanoseconds(dValue.getNanoseconds());
            } else {
                set(pValue.getString());
            }
            copyFormatIdFrom(pValue);
        }
    }

    /**
     * Read values from an input stream
     */
    public void decode(XDataContext context, DataInput iStream) throws IOException {
        super.decode(context, iStream);
        if (isOK()) {
            int rawOffset = iStream.readInt();
            TimeZone timeZone = null;
            // The first ID the JDK lists for this raw offset is used, or a built GMT ID when none
            // exists; either way the zone is a SimpleTimeZone without daylight rules.
            String[] ids = TimeZone.getAvailableIDs(rawOffset);
            String timeZoneID = null;
            if (ids.length == 0) {
                timeZoneID = createCustomTimeZoneID(rawOffset);
            } else {
                timeZoneID = ids[0];
            }
            timeZone = new SimpleTimeZone(rawOffset, timeZoneID);
            getHour();
            setTimeZone(timeZone);

        }
    }

    /**
     * Write a value to an output stream
     */
    public void encode(XDataContext context, DataOutput oStream) throws IOException {
        // Only the raw offset is written, as a four-byte int, so the zone ID and daylight rules
        // are not stored and decode must rebuild the zone from the offset.
        super.encode(context, oStream);
        if (isOK()) {
            // Only if there is a non-null time
            oStream.writeInt(getTimeZone().getRawOffset());
        }
    }

    public static int getEncodedSize() {
        // Adds nine bytes to the TimeValue size, covering the four-byte offset written by encode.
        return (TimeValue.getEncodedSize() + 4 + 1 + 4);
    }
}

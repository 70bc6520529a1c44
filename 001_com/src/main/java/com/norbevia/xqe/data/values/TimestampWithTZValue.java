/*
 * Holds a date and time paired with a fixed UTC offset, as a TimestampValue whose parsing and
 * java-type setters set the zone before the date and time fields. Strings with a 'T' or space
 * between date and time, an optional fraction and an optional offset or Z are split into fields,
 * and the offset becomes a SimpleTimeZone whose ID comes from the builder in TimeWithTZValue. The
 * text forms append the zone suffix to the inherited text, and binary encoding adds the raw offset
 * after the inherited fields, read back the same way as in TimeWithTZValue. getGMTValue and
 * getLocalTimezoneValue build new values from this value's getDate() result.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimestampWithTZValue extends TimestampValue {
    static final long serialVersionUID = 1L;

    private static final String GMT = "GMT";
    /**
     * Accepts a year of one to four digits, a month and day of one or two digits, 'T' or a
     * whitespace character, a time as in TimeWithTZValue, and then either a signed hour offset
     * with optional minutes, a Z, or nothing.
     */
    public static final Pattern PATTERN = Pattern.compile("[0-9]{1,4}+-[0-9]{1,2}+-[0-9]{1,2}+(\\s|T)[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?((\\+|-)[0-9]{1,2}+(:[0-9]{1,2}+)?|Z)?");

    /**
     * when instantiation happens with the DataValueFactory when creating a TimestampValue with TimeZone
     *
     * @param aDataType
     */
    TimestampWithTZValue(TimestampWithTZType aDataType) {
        super(aDataType);
    }

    @Override
    public void set(TimestampColumnVector.UnixTimestamp ts) {
        set( ts.milliseconds );
        setNanoseconds( ts.nanoseconds );
        setTimeZone( ts.timeZoneOffset );
    }

    /*
     * specific setter to set directly from a value of the same type
     */
    @Override
    public void set(IValue v)
    {
        if (v != null && !v.isNull()) {
            TimestampWithTZValue tValue = (TimestampWithTZValue) v;
            setTimeZone(tValue.getTimeZone());
            set(tValue.getMilliseconds());
            setNanoseconds(tValue.getNanoseconds());
            copyFormatIdFrom(( (TimestampWithTZValue) v));
        } else {
            setNull();
        }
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
                    "timestamp with time zone");
        }

        // Once 'T' becomes a space, list[0] holds the date and list[1] the time with any offset,
        // such as 08:00:00.5+02:00.
        sValue = sValue.replace('T', ' ');
        String[] list = sValue.split(" ");
        String[] dateFields = list[0].split("-");
        int year = Integer.parseInt(dateFields[0]);
        int month = Integer.parseInt(dateFields[1]);
        int day = Integer.parseInt(dateFields[2]);

        // The sign is searched for only in the time part, since the date's own dashes would
        // otherwise look like a negative offset; past index 0 a '-' there can only be the offset
        // sign.
        int sign = 1;
        if (list[1].indexOf("-") > 0) {
            sign = -1;
        }

        boolean utcTime = false;
        // With no offset, or only a Z, the split leaves one element and the value is taken as UTC;
        // otherwise list[1] holds the offset digits, such as 02:00.
        list = list[1].split("\\+|-");
        if (list.length == 1) {
            // If Z is present or no time zone specified assume UTC time 
            utcTime = true;
        }

        String[] timeFields = list[0].split(":");
        int hour = Integer.parseInt(timeFields[0]);
        int minute = Integer.parseInt(timeFields[1]);

        timeFields = timeFields[2].split("\\.");
        String secondsStr = timeFields[0];
        // A Z right after the seconds survives the splits attached to them, so it is cut off here:
        // 59Z becomes 59.
        if (secondsStr.indexOf('Z') > 0) {
            // Z directly after the seconds, without fractional seconds
            secondsStr = secondsStr.substring(0, secondsStr.length() - 1);
            utcTime = true;
        }
        int second = Integer.parseInt(secondsStr);
        int nano = 0;

        if (timeFields.length > 1) {
            String nanoSecsStr = timeFields[1];
            // Likewise a Z after the fraction is cut before padding, so .123Z becomes 123 and then
            // 123000000 nanoseconds.
            if(nanoSecsStr.indexOf('Z') > 0) {
                nanoSecsStr = nanoSecsStr.substring(0, nanoSecsStr.length() - 1);
                utcTime = true;
            }
            
            StringBuilder tmpBuf = new StringBuilder(nanoSecsStr);
            tmpBuf.append(ZEROS[9 - nanoSecsStr.length()]);//pad to 9 digits
            nano = Integer.parseInt(tmpBuf.toString());
        }

        int tzHour = 0;
        int tzMinute = 0;

        // For UTC both offset parts stay 0, giving raw offset 0 and ID GMT+0:0; for +05:45 the raw
        // offset is 5 * 3600000 + 45 * 60000 = 20700000 ms with ID GMT+5:45.
        if (!utcTime) {
            String[] timeZoneFields = list[1].split(":");
            tzHour = Integer.parseInt(timeZoneFields[0]);
            tzMinute = 0;
            if (timeZoneFields.length == 2) {
                tzMinute = Integer.parseInt(timeZoneFields[1]);
            }
        }

        int rawOffset = (tzHour * 60 * 60 * 1000 + tzMinute * 60 * 1000) * sign;

        String timeZoneID = TimeWithTZValue.createCustomTimeZoneID(sign, tzHour, tzMinute);
        setTimeZone(new SimpleTimeZone(rawOffset, timeZoneID));

        set(year, month, day, hour, minute, second, nano);

    }

    /** Create a Timestamp value from a java.sql.Timestamp local timezone millis
     * @param tv
     */
    public void set(Timestamp tv, TimeZone tz)
    {
        // A null Timestamp makes the value null and tz is ignored; otherwise a temporary
        // TimestampValue breaks tv into calendar fields, which are stored as they stand under tz.
        if (tv == null)
            setNull();
        else {
            TimestampValue temp = DataValueFactory.createTimestampValue();
            temp.set(tv);
            setTimeZone(tz);
            set( temp.getYear(),
                            temp.getMonth(),
                            temp.getDay(),
                            temp.getHour(),
                            temp.getMinute(),
                            temp.getSecond(),
                            temp.getNanoseconds());
        }
    }

    /*
     * NOTE: This does not convert the value to GMT time zone
     */
    public void set(LocalDate date) {
        if (null == date) {
            setNull();
            return;
        }
        // Only the date fields are set after clear(); no zone is set here.
        clear();
        setDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    /*
     * NOTE: This does not convert the value to GMT time zone
     */
    public void set(OffsetTime time) {
        if (null == time) {
            setNull();
            return;
        }
        // The offset seconds become milliseconds as in the other offset setters, and only the
        // clock fields follow; no date fields are set.
        clear();
        // convert the offset seconds to ms
        setTimeZone(time.getOffset().getTotalSeconds() * 1000);
        setTime(time.getHour(), time.getMinute(), time.getSecond(), time.getNano());
    }

    /*
     * NOTE: This does not convert the value to GMT time zone
     */
    public void set(OffsetDateTime dateTime) {
        if (null == dateTime) {
            setNull();
            return;
        }
        clear();
        // All seven fields are taken as they stand under the source's offset, so an offset of
        // +05:30 is stored as 19800000 ms.
        setTimeZone(dateTime.getOffset().getTotalSeconds() * 1000);
        set(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
                        dateTime.getHour(), dateTime.getMinute(),
                        dateTime.getSecond(), dateTime.getNano());
        
    }

    @Override
    public String getString(){
        if (isNull()) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        // Inherited text plus zone suffix; getStringWithNanoseconds, getXSDLiteral and toJSON
        // below follow the same pattern on their own inherited forms.
        b.append(super.getString());
        b.append(convertTimeZoneToString());
        return b.toString();
    }


    @Override
    public String getStringWithNanoseconds(){
        if (isNull()) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        b.append(super.getStringWithNanoseconds());
        b.append(convertTimeZoneToString());
        return b.toString();
    }

    public String getFormattedLiteral(String formatSpec)
    {
        if (isNull()) {
            return null;
        }
        // The sign comes from the offset's hour part, as in TimeWithTZValue; the positional
        // arguments are 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction text, 8
        // zone hour, 9 zone minute and 10 sign character.
        int tzHour = getTimeZoneHour();
        char tzSign;
        if (tzHour < 0) {
            tzSign='-';
            tzHour = -tzHour;
        } else {
            tzSign='+';
        }

        String lit = String.format(formatSpec,
                        getYear(),
                        getMonth(),
                        getDay(),
                        getHour(),
                        getMinute(),
                        getSecond(),
                        convertNanosToFractionalString(getNanoseconds()),
                        tzHour,
                        Math.abs(getTimeZoneMinute()),
                        tzSign);
        return lit;
    }


    @Override
    public String getXSDLiteral()
    {
        if(isNull())
            return null;
        StringBuilder b = new StringBuilder();
        b.append(super.getXSDLiteral());
        b.append(convertTimeZoneToString());

        return b.toString();
    }

    @Override
    public Object toJSON(){
        if (isNull())
            return null;
        StringBuilder b = new StringBuilder();
        b.append(super.toJSON());
        b.append(convertTimeZoneToString());
        return b.toString();
    }

    @Override
    public String getSQLLiteral()
    {
        // A null value gives null; otherwise getString, zone suffix included, is wrapped as a
        // TIMESTAMP literal.
        return isNull() ? null : "TIMESTAMP '" + getString() + "'";
    }

    @Override
    public String getV5Literal()
    {
        return getString();
    }

    /**
     * Delegates to getString, so a null value prints as null rather than as text.
     */
    @Override
    public String toString() {
        return getString();
    }

    /**
     * create a copy of the value
     */
    @Override
    public Object copy() {
        // The copy shares this value's data type and takes its content through copyFrom.
        TimestampWithTZValue v = new TimestampWithTZValue((TimestampWithTZType) dataType);
        v.copyFrom(this);
        return v;
    }

    /**
     * copy from a provide value
     */
    @Override
    public void copyFrom(IValue iValue) {
        Value pValue = (Value) iValue;
        if (pValue.isNull()) {
            setNull();
        } else {
            // A DateTimeValue source gives its zone, its java.sql.Timestamp and its nanoseconds;
            // any other value goes through set(String) and must match PATTERN. The format id is
            // copied in both branches.
            if (pValue instanceof DateTimeValue) {
                DateTimeValue dValue = (DateTimeValue) pValue;
                setTimeZone(dValue.getTimeZone());
                set(dValue.getTimestamp());
                setNanoseconds(dValue.getNanoseconds());
            } else {
                set(pValue.getString());
            }
            copyFormatIdFrom(pValue);
        }
    }

    @Override
    public void copyFrom(XDataContext context, IValue iValue) {
        Value pValue = (Value)iValue;
        if (pValue.isNull()) {
            setNull();
        } else {
            // Only TimeValue sources are accepted, TimeWithTZValue included, and
            // getTimestamp(context) supplies the date, which for TimeWithTZValue is the execution
            // date. A null source of any type is handled first; any other non-null type throws
            // UnsupportedOperationException.
            if (pValue instanceof TimeValue) {
                TimeValue dValue = (TimeValue) pValue;
                setTimeZone(dValue.getTimeZone());
                set(dValue.getTimestamp(context));
                setNanoseconds(dValue.getNanoseconds());
                copyFormatIdFrom(pValue);
            } else {
                throw new UnsupportedOperationException();
            }
             
        }
    }

    /**
     * Read values from an input stream
     */
    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException {
        super.decode(context, iStream);
        if (isOK()) {
            int rawOffset = iStream.readInt();
            TimeZone timeZone = null;
            // The zone is rebuilt as in TimeWithTZValue.decode: the first JDK ID for the offset,
            // or a built GMT ID when none exists, on a SimpleTimeZone without daylight rules.
            String[] ids = TimeZone.getAvailableIDs(rawOffset);
            String timeZoneID = null;
            if (ids.length == 0) {
                timeZoneID = TimeWithTZValue.createCustomTimeZoneID(rawOffset);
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
    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException {
        // Only the raw offset follows the inherited fields, as a four-byte int, under the same
        // isOK() test that decode checks, so the two sides stay in step.
        super.encode(context, oStream);
        if (isOK()) {
            // Only if there is a non-null time
            oStream.writeInt(getTimeZone().getRawOffset());
        }
    }

    public static int getEncodedSize() {
        // Nine bytes above the TimestampValue size, covering the four-byte offset written by
        // encode.
        return (TimestampValue.getEncodedSize() + 4 + 1 + 4);
    }

    public TimestampWithTZValue getGMTValue()
    {
        // Returns a new value holding this value's instant in GMT; setting the instant into a
        // GMT value already converts it, and this value is left unchanged.
        TimestampWithTZValue val = DataValueFactory.createTimestampWithTZValue();

        //Set timezone to GMT
        TimeZone timeZone = null;
        timeZone = TimeZone.getTimeZone(GMT);
        val.setTimeZone(timeZone);

        val.set(getDate());

        return val;
    }

    /**
     * Unlike getGMTValue, no zone is set on the new value before getDate() is stored, so it keeps
     * whatever zone the factory gave it.
     */
    public TimestampWithTZValue getLocalTimezoneValue()
    {
        TimestampWithTZValue val = DataValueFactory.createTimestampWithTZValue();

        // The fresh value keeps the local zone it was created with, so setting this value's
        // instant into it gives the local time; this value is left unchanged.
        val.set(getDate());

        return val;
    }

 }

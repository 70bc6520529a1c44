/*
 * Stores a Date together with an optional time zone, where null reads as GMT. Text is produced by
 * a SimpleDateFormat built on each call from the subclass pattern, the ROOT locale and an ISO 8601
 * calendar in that zone. Conversion accepts dates, ICU and JDK calendars, epoch milliseconds and
 * text. The binary form is the millisecond count followed by the zone ID.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * A point in time (date, time of day or timestamp) with the time zone its fields are read in
 * (GMT unless given). Its text is the ISO 8601 form of the subclass's pattern.
 */
public abstract class DateTimeValue extends ValueBase
{
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private TimeZone mTimeZone;

    protected DateTimeValue(IDataType type)
    {
        super(type);
    }

    protected DateTimeValue(IDataType type, Date value)
    {
        super(type, value);
    }

    protected DateTimeValue(IDataType type, Date value, TimeZone tz)
    {
        super(type);
        mTimeZone = tz;
        setData(value);
    }

    protected DateTimeValue(IDataType type, Calendar calendar)
    {
        this(type, calendar == null ? null : calendar.getTime(), calendar == null ? null : calendar.getTimeZone());
    }

    /**
     * @return a Gregorian calendar (no Julian change) in GMT whose weeks start on Monday and whose
     *         first week has at least four days, as ISO 8601 counts them.
     */
    public static Calendar getISO8601Calendar()
    {
        GregorianCalendar cal = new GregorianCalendar(GMT, ULocale.ROOT);
        // A change date of Long.MIN_VALUE makes every date Gregorian, with no switch to Julian for
        // old years.
        cal.setGregorianChange(new Date(Long.MIN_VALUE));
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        // Non-lenient, so parsing text with an out-of-range field such as month 13 fails instead
        // of rolling into the next year.
        cal.setLenient(false);
        return cal;
    }

    /**
     * @return the ISO 8601 pattern of this kind of value.
     */
    protected abstract String getPattern();

    public TimeZone getTimeZone()
    {
        return mTimeZone == null ? GMT : mTimeZone;
    }

    public void setTimeZone(TimeZone tz)
    {
        mTimeZone = tz == null ? GMT : tz;
    }

    public long getTimeInMillis()
    {
        return get().getTime();
    }

    public Date get()
    {
        return (Date) objectValue();
    }

    public void set(Date value)
    {
        setData(value);
    }

    /**
     * @return a calendar in this value's zone set to its time.
     */
    public Calendar getCalendar()
    {
        // A null value leaves the calendar at the current time it was created with.
        Calendar cal = getISO8601Calendar();
        cal.setTimeZone(getTimeZone());
        if (!isNull())
        {
            cal.setTime(get());
        }
        return cal;
    }

    private SimpleDateFormat newFormat()
    {
        // Built anew with the value's current zone, so one instant can give different text:
        // midnight GMT on the first of a month formats with the date pattern as the last day of
        // the previous month in a zone five hours behind GMT.
        SimpleDateFormat fmt = new SimpleDateFormat(getPattern(), ULocale.ROOT);
        Calendar cal = getISO8601Calendar();
        cal.setTimeZone(getTimeZone());
        fmt.setCalendar(cal);
        return fmt;
    }

    @Override
    protected Object convert(Object data)
    {
        if (data instanceof Date)
        {
            return new Date(((Date) data).getTime());
        }
        if (data instanceof Calendar)
        {
            // An ICU calendar also replaces this value's zone with its own, as a side effect of
            // conversion.
            mTimeZone = ((Calendar) data).getTimeZone();
            return ((Calendar) data).getTime();
        }
        if (data instanceof java.util.Calendar)
        {
            // A JDK calendar gives only its instant, and the current zone stays.
            return ((java.util.Calendar) data).getTime();
        }
        if (data instanceof Number)
        {
            return new Date(((Number) data).longValue());
        }
        return parse(data.toString());
    }

    @Override
    protected Object parse(String text)
    {
        try
        {
            return newFormat().parse(text.trim());
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Not an ISO 8601 value (" + getPattern() + "): " + text, e);
        }
    }

    @Override
    public void assignFrom(IValue value)
    {
        // Takes the zone of a non-null date-time source before the value is copied; a null source
        // or another kind of value leaves this zone unchanged.
        if (value instanceof DateTimeValue && !value.isNull())
        {
            mTimeZone = ((DateTimeValue) value).getTimeZone();
        }
        super.assignFrom(value);
    }

    @Override
    public String stringValue()
    {
        return isNull() ? "" : newFormat().format(get());
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        // The millisecond count comes first and then the zone ID; readData reads them back in that
        // order and restores the zone from the ID.
        out.writeLong(getTimeInMillis());
        out.writeUTF(getTimeZone().getID());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        Date d = new Date(in.readLong());
        mTimeZone = TimeZone.getTimeZone(in.readUTF());
        return d;
    }
}

package com.zalnenex.mdx.datamodel;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * A date operand. Text compared with it is read as a date in the default locale's formats (date
 * and time, then date only), or as an ISO date (yyyy-MM-dd); text that is none of these reads as
 * no date.
 */
public class DateValue extends AbstractValue implements IDateValue
{
    private final Date mDate;

    public DateValue(Date date)
    {
        mDate = date;
    }

    public Date getDate()
    {
        return mDate;
    }

    public int getCSValueType()
    {
        return VALUE_DATE;
    }

    public Object getObjectValue()
    {
        return mDate;
    }

    public String toString()
    {
        // A DateValue holding no date prints as "null".
        return String.valueOf(mDate);
    }

    /** The date the text stands for, or null. */
    public Date convertStringToDate(String text)
    {
        if (text == null)
        {
            return null;
        }
        // New formats are built on each call because DateFormat instances are not thread-safe.
        // Date and time comes first, so a full timestamp is not cut down to its date.
        DateFormat[] formats = { DateFormat.getDateTimeInstance(), DateFormat.getDateInstance(),
                new java.text.SimpleDateFormat("yyyy-MM-dd") };
        for (int i = 0; i < formats.length; i++)
        {
            // Non-lenient parsing makes out-of-range fields such as month 13 fail, instead of
            // rolling over into the next year.
            formats[i].setLenient(false);
            try
            {
                return formats[i].parse(text.trim());
            }
            catch (ParseException e)
            {
                // try the next format
            }
        }
        return null;
    }
}

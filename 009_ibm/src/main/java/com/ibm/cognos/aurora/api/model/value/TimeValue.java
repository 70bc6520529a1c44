/*
 * Fixes the data type to the time type in every constructor and hands the date, time zone or
 * calendar on to DateTimeValue; its own behaviour is only the pattern.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.util.Date;

/**
 * A time of day, as text HH:mm:ss.SSS.
 */
public class TimeValue extends DateTimeValue
{
    public TimeValue()
    {
        super(DataTypes.getTimeType());
    }

    public TimeValue(Date value)
    {
        super(DataTypes.getTimeType(), value);
    }

    public TimeValue(Date value, TimeZone tz)
    {
        super(DataTypes.getTimeType(), value, tz);
    }

    public TimeValue(Calendar calendar)
    {
        super(DataTypes.getTimeType(), calendar);
    }

    @Override
    protected String getPattern()
    {
        // HH is the 24-hour clock, 00 to 23, and SSS is milliseconds; the pattern has no date
        // part.
        return "HH:mm:ss.SSS";
    }
}

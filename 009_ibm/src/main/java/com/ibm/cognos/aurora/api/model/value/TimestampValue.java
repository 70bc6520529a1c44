/*
 * Fixes the data type to the timestamp type in every constructor and hands construction on to
 * DateTimeValue; its pattern carries the date as well as the time of day.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.util.Date;

/**
 * A date and time of day, as text yyyy-MM-dd'T'HH:mm:ss.SSS.
 */
public class TimestampValue extends DateTimeValue
{
    public TimestampValue()
    {
        super(DataTypes.getTimestampType());
    }

    public TimestampValue(Date value)
    {
        super(DataTypes.getTimestampType(), value);
    }

    public TimestampValue(Date value, TimeZone tz)
    {
        super(DataTypes.getTimestampType(), value, tz);
    }

    public TimestampValue(Calendar calendar)
    {
        super(DataTypes.getTimestampType(), calendar);
    }

    @Override
    protected String getPattern()
    {
        // The quoted 'T' is a literal letter between date and time; MM is the month while mm is
        // minutes.
        return "yyyy-MM-dd'T'HH:mm:ss.SSS";
    }
}

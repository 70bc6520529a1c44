/*
 * Date-only value on the shared DATE type; its constructors pass a Date, a Date with a zone, or a
 * Calendar up to DateTimeValue.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.util.Date;

/**
 * A calendar date, as text yyyy-MM-dd.
 */
public class DateValue extends DateTimeValue
{
    public DateValue()
    {
        super(DataTypes.getDateType());
    }

    public DateValue(Date value)
    {
        super(DataTypes.getDateType(), value);
    }

    public DateValue(Date value, TimeZone tz)
    {
        super(DataTypes.getDateType(), value, tz);
    }

    public DateValue(Calendar calendar)
    {
        super(DataTypes.getDateType(), calendar);
    }

    @Override
    protected String getPattern()
    {
        // Parsing text with only these fields gives midnight of that day in the value's zone.
        return "yyyy-MM-dd";
    }
}

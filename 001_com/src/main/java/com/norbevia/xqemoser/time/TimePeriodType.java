/*
 * Lists the kinds of time period a time query subject can hold, each with a lowercase string form.
 * fromValue scans the constants in declaration order for an exact match. Otherwise it throws
 * IllegalArgumentException carrying the unmatched value, which also happens for null, because
 * equals(null) is false.
 */
package com.norbevia.xqemoser.time;

public enum TimePeriodType
{
    AS_OF_DATE("as_of_date"),
    PY_AS_OF_DATE("py_as_of_date"),
    PERIOD_TO_DATE("period_to_date"),
    PY_PERIOD_TO_DATE("py_period_to_date"),
    PERIOD_TO_DATE_CHANGE_PY("period_to_date_change_py"),
    TIME_GROUP("time_group"),
    CUSTOM("custom");

    private final String enumValue;

    TimePeriodType(String v)
    {
        this.enumValue = v;
    }

    public static TimePeriodType fromValue(String v)
    {
        for (int i = 0; i < values().length; i++)
        {
            if (values()[i].enumValue.equals(v))
                return values()[i];
        }
        throw new IllegalArgumentException(v);
    }

    public String value()
    {
        return this.enumValue;
    }
}

package com.norbevia.xqe.trace.appender;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string parameters handed to an appender's constructor (the param elements of an appender
 * in the logging configuration). The typed getters return the default when a parameter is absent
 * or its text doesn't parse.
 */
public class Parameters
{
    /**
     * Insertion order is kept, so toString lists parameters as they were added.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * Sets a parameter; a later value for the same name replaces the earlier one.
     */
    public void addParameter(String name, String value)
    {
        params.put(name, value);
    }

    public String getString(String name, String defaultValue)
    {
        // A parameter stored as null reads as absent and gives the default.
        String value = params.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * "true" (any case) is true, "false" (any case) is false, anything else gives the default.
     */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = params.get(name);
        if (value != null)
        {
            // Surrounding whitespace is ignored, so " TRUE " is true. "yes" or "1" give the
            // default.
            value = value.trim();
            if ("true".equalsIgnoreCase(value))
            {
                return true;
            }
            if ("false".equalsIgnoreCase(value))
            {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Returns a long. The value is parsed after trimming, so " 42 " is 42, while "4.2", "0x10" or
     * an out-of-range number give the default.
     */
    public long getInteger(String name, long defaultValue)
    {
        String value = params.get(name);
        if (value != null)
        {
            try
            {
                return Long.parseLong(value.trim());
            }
            catch (NumberFormatException ex)
            {
                // fall through to the default
            }
        }
        return defaultValue;
    }

    @Override
    public String toString()
    {
        return params.toString();
    }
}

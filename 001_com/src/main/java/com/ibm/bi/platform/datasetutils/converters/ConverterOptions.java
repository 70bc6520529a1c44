/*
 * Reads typed options out of a plain map, accepting either the typed value or its string form, and
 * falls back to the defaults when a key is absent.
 */
package com.ibm.bi.platform.datasetutils.converters;

import java.util.HashMap;

/**
 * Named options of the value converters. Known keys: "decimalPolicy" (a {@link DecimalPolicy},
 * default LEAST_SIGNIFICANT_DIGITS_REMOVAL) and "removeTrailingSpaces" (a Boolean, default false).
 */
public class ConverterOptions extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    public static final String DECIMAL_POLICY = "decimalPolicy";
    public static final String REMOVE_TRAILING_SPACES = "removeTrailingSpaces";

    public DecimalPolicy getDecimalPolicy()
    {
        Object value = get(DECIMAL_POLICY);
        if (value instanceof DecimalPolicy)
        {
            return (DecimalPolicy) value;
        }
        if (value != null)
        {
            // A string must be an exact constant name such as MOST_SIGNIFICANT_DIGITS_REMOVAL; any
            // other text makes valueOf throw IllegalArgumentException.
            return DecimalPolicy.valueOf(value.toString());
        }
        return DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL;
    }

    public boolean shouldRemoveTrailingSpaces()
    {
        Object value = get(REMOVE_TRAILING_SPACES);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        // parseBoolean ignores case, so the string "TRUE" gives true while "yes" gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}

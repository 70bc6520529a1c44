/*
 * Reads typed settings from a Properties object. Each getter looks up the key and, when it is
 * absent, returns either the caller's default or null; otherwise it parses the text with the
 * matching wrapper type's parse method. Parse failures are not caught, so a malformed value makes
 * the numeric getters throw NumberFormatException. The list getter extracts each double-quoted
 * item from the value in order, and the class keeps no state.
 */
package com.ibm.cognos.aurora.core.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigHelper
{
    /**
     * The lazy .*? ends each item at its first closing quote, so an item cannot contain a double
     * quote, and find skips any text outside the quotes, such as commas; for example, the value `
     * "a", "b c" ` yields [a, b c].
     */
    private static final Pattern       LIST_ITEM_PATTERN = Pattern.compile("\\s*\"(.*?)\"\\s*");

    public static String getString(Properties props, String key)
    {
        return props.getProperty(key);
    }

    public static String getString(Properties props, String key, String defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        return value;
    }

    public static boolean getBoolean(Properties props, String key, boolean defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        // Any text other than "true" in any letter case yields false rather than an error, so a
        // misspelt value silently reads as false.
        return Boolean.parseBoolean(value);        
    }
    
    public static Boolean getBoolean(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            // Returning null lets callers tell an absent key from a stored value, but unboxing
            // this result into a primitive throws NullPointerException.
            return null;
        }
        return Boolean.parseBoolean(value);        
    }

    public static short getShort(Properties props, String key, short defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        // The value is not trimmed, so surrounding spaces or a number outside -32768..32767 make
        // Short.parseShort throw NumberFormatException.
        return Short.parseShort(value);        
    }
    
    public static Short getShort(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return null;
        }
        return Short.parseShort(value);        
    }

    public static int getInteger(Properties props, String key, int defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        return Integer.parseInt(value);        
    }
    
    public static Integer getInteger(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return null;
        }
        return Integer.parseInt(value);        
    }

    public static long getLong(Properties props, String key, long defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        return Long.parseLong(value);        
    }
    
    public static Long getLong(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return null;
        }
        return Long.parseLong(value);        
    }

    public static float getFloat(Properties props, String key, float defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        return Float.parseFloat(value);        
    }
    
    public static Float getFloat(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return null;
        }
        return Float.parseFloat(value);        
    }

    public static double getDouble(Properties props, String key, double defaultValue)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return defaultValue;
        }
        return Double.parseDouble(value);        
    }
    
    public static Double getDouble(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            return null;
        }
        return Double.parseDouble(value);        
    }

    public static List<String> getList(Properties props, String key)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            // An absent key gives the immutable empty list, while a present key gives a new
            // mutable LinkedList, which is empty when the value has no quoted items.
            return Collections.emptyList();
        }
        
        List<String> items = new LinkedList<String>();
        Matcher m = LIST_ITEM_PATTERN.matcher(value);
        while (m.find())
        {
            items.add(m.group(1));
        }
        return items;
    }

    private ConfigHelper()
    {
    }
}

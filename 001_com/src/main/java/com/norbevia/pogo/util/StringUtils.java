package com.norbevia.pogo.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // Whitespace does not count as empty.
        return s == null || s.length() == 0;
    }

    /** The string cut to at most maxLength characters; null stays null. */
    public static String shorten(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // A negative maxLength gives "": ("abc", -1) returns "".
        return s.substring(0, Math.max(0, maxLength));
    }
}

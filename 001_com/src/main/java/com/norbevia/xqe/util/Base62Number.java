package com.norbevia.xqe.util;

/**
 * Writes numbers in base 62 with the digits 0-9, A-Z and a-z, which gives short identifiers made
 * only of letters and digits. Example: 61 is "z", 62 is "10".
 */
public final class Base62Number
{
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final int BASE = DIGITS.length;

    private Base62Number()
    {
    }

    /**
     * The base-62 form of the number; a negative number gets a leading '-'.
     */
    public static String encodeInteger(int number)
    {
        if (number == 0)
        {
            return "0";
        }
        // Widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE) stays negative as
        // an int.
        long value = Math.abs((long) number);
        StringBuilder buf = new StringBuilder(8);
        while (value > 0)
        {
            buf.append(DIGITS[(int) (value % BASE)]);
            value /= BASE;
        }
        if (number < 0)
        {
            buf.append('-');
        }
        // Digits come out least significant first and the sign comes last, so reversing gives the
        // right order. Example: 62 gives "0" then "1", which reverses to "10".
        return buf.reverse().toString();
    }
}

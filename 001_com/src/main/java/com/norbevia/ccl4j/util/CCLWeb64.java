package com.norbevia.ccl4j.util;

import java.util.Base64;

/**
 * Base64 in the URL- and cookie-safe alphabet ('-' and '_' for '+' and '/'), without padding.
 */
public class CCLWeb64
{
    public static String encode(byte[] data)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Decodes text in this form; padding, if present, is accepted.
     */
    public static byte[] decode(String text)
    {
        // Only surrounding whitespace is trimmed; other invalid characters raise
        // IllegalArgumentException, and null text raises NullPointerException.
        return Base64.getUrlDecoder().decode(text.trim());
    }
}

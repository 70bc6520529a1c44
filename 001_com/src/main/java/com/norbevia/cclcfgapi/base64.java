package com.norbevia.cclcfgapi;

import java.util.Base64;

/**
 * Base64 coding of the blobs that travel in configuration and security headers. The first
 * argument of each method is an options word; 0 is plain RFC 4648 coding, BASE64_URL selects the
 * URL- and file-safe alphabet.
 */
public class base64
{
    /**
     * A bit of the options word; other bits are ignored.
     */
    public static final int BASE64_URL = 1;

    public static String encode(int options, byte[] data)
    {
        // Unlike CCLWeb64, padding is written in both alphabets.
        return ((options & BASE64_URL) != 0 ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
    }

    public static byte[] decode(int options, String text)
    {
        // Line breaks and blanks that XML formatting adds are not part of the data.
        String compact = text.replaceAll("\\s", "");
        // Characters outside the chosen alphabet raise IllegalArgumentException.
        return ((options & BASE64_URL) != 0 ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(compact);
    }
}

package com.syrerio.snmp.data;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An SNMP OCTET STRING. It is shown either as text (a DisplayString) or as hex bytes
 * separated by colons (addresses, opaque data).
 */
public class OctetString implements Serializable
{
    private static final long serialVersionUID = 1L;

    private byte[] bytes;

    public OctetString(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * @param text the value
     * @param isDisplayString true if text is the value itself; false if text is the hex form
     *        of the bytes (pairs of hex digits, optionally separated by ':', '-' or spaces)
     * @throws IllegalArgumentException if a hex form is malformed
     */
    public OctetString(String text, boolean isDisplayString)
    {
        if (isDisplayString)
        {
            // Stored as UTF-8, so a non-ASCII character takes more than one byte.
            bytes = text.getBytes(StandardCharsets.UTF_8);
            return;
        }
        String hex = text.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X"))
            hex = hex.substring(2);
        // Separators are removed wherever they stand, so "0a:1b", "0a-1b" and "0a 1b" all give two
        // bytes.
        hex = hex.replaceAll("[:\\- ]", "");
        // Digits are counted after separators are removed. "a:b" is two digits and gives the
        // single byte 0xab.
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hex digits: " + text);
        // An empty or separator-only text gives zero bytes.
        bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for anything that is not a hex digit.
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not a hex string: " + text);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    /**
     * The value read as text.
     */
    public String toDisplayString()
    {
        // Invalid UTF-8 sequences decode to replacement characters, so the text need not map back
        // to the same bytes.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The value as hex bytes, e.g. "0a:1b:ff".
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            if (i > 0)
                sb.append(':');
            // >> sign-extends a negative byte, and & 0xF keeps just the high nibble, so byte -1
            // prints as ff.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        return (o instanceof OctetString) && Arrays.equals(bytes, ((OctetString) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}

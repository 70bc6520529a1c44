/*
 * Stand-in for com.ibm.xml.crypto.util.Base64 of IBM's XML security library, which no public
 * repository serves. Only the members the SAP BW providers' SPNEGO schemes call are here; it hands
 * the work to the JDK's java.util.Base64.
 */
package com.ibm.xml.crypto.util;

public final class Base64 {
    public Base64() {
    }

    /** The bytes of a Base64 text given as its (ASCII) bytes; line breaks are allowed. */
    public byte[] decode(byte[] text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    /** The standard Base64 form of the bytes, without line breaks. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}

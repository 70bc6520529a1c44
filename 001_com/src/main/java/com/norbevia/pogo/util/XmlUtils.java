/*
 * Decodes XML character text by copying it one character at a time. Each run from '&' to the next
 * ';' is replaced when it names a known entity or is a numeric reference.
 */
package com.norbevia.pogo.util;

/**
 * XML text helpers.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** Replaces the five predefined entities and numeric character references by their characters. */
    public static String xmlDecode(String text) {
        // Text without '&' is returned as the same string, and null stays null.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, end);
            String decoded = decodeEntity(entity);
            // An unknown run keeps its '&' and decoding resumes at the next character, so "&a&lt;"
            // gives "&a<".
            if (decoded == null) {
                out.append(c);
                i++;
            } else {
                out.append(decoded);
                i = end + 1;
            }
        }
        return out.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            default: break;
        }
        // Bad digits and code points outside the Unicode range both throw
        // IllegalArgumentException, which leaves the run undecoded; "#60" gives "<".
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            }
            if (entity.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}

package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.runtree.olap.mdx.platform.StringReplacer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * String substitution engine.
 *
 */
public class StringSubstitutionEngine {
    /** Highest character code written without escaping. */
    private static final int NUMBER_127 = 0x7f;

    /** Lowest character code written without escaping. */
    private static final int NUMBER_32 = 0x20;

    /** Start of a numeric character reference. */
    private static final String AMPERSAND_POUND = "&#";

    /** End of a numeric character reference. */
    private static final String SEMI_COLON = ";";

    /**
     * Doubles single quotes for use in SQL text.
     * @param s {@link String} to escape for SQL text.
     * @return {@link String} escaped for SQL text.
     */
    public static String escapeSQLString(String s) {
        int i;
        StringBuilder str = new StringBuilder();
        int len;
        // A null input is treated as empty and gives "", never null.
        if (s != null) {
            len = s.length();
        } else {
            len = 0;
        }

        // Only the single quote is changed; it is doubled, so O'Brien becomes O''Brien.
        for (i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '\'':
                str.append("''");
                break;
            default:
                str.append(ch);
                break;
            }
        }

        return str.toString();
    }

    /**
     * @param source {@link String} to perform the search and replace on.
     * @param oldString {@link String} to replace.
     * @param newString {@link String} to replace with.
     * @return {@link String} with substituted strings.
     */
    public static String substitute(String source, String oldString, String newString) {
        return StringReplacer.substitute(source, oldString, newString);
    }
    /**
     * @param source {@link String} to perform the search and replace on.
     * @param params {@link HashMap} holding string to replace and replace with values.
     * @return {@link String} with substituted strings.
     */
    public static String substitute(String source, HashMap<String, String> params) {
        String result = source;
        String key;
        String value;

        // Keys are applied in the map's iteration order, which HashMap does not fix. Each
        // replacement acts on the output of the ones before, so overlapping keys or values that
        // contain other keys can give order-dependent results.
        Set<Map.Entry<String, String>> set = params.entrySet();
        Iterator<Map.Entry<String, String>> iter = set.iterator();
        Map.Entry<String, String> entry;

        // A null source is returned as null and no key is tried.
        if (result != null) {
            while (iter.hasNext()) {
                entry = iter.next();
                key = entry.getKey();
                // Skips the replace call when the key is absent.
                if (result.indexOf(key) != -1) {
                    value = entry.getValue();
                    result = StringReplacer.substitute(result, key, value);
                }
            }
        }
        return result;
    }

    /**
     * Replaces special characters in string with XML codes
     * @param s {@link String} to be escaped.
     * @param charsToReplace A {@link String}. If a character is not present in this string, it will not be replaced.
     * @return {@link String} with special characters escaped.
     */
    public static String escapeString(String s, String charsToReplace) {
        int i;

        StringBuilder str = new StringBuilder();
        int len;
        if (s != null) {
            len = s.length();
        } else {
            len = 0;
        }

        for (i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<':
                // A character is escaped only if it appears in charsToReplace, which must not be
                // null when s holds any of these five characters.
                if (charsToReplace.indexOf('<') >= 0) {
                    str.append("&lt;");
                } else {
                    str.append("<");
                }
                break;
            case '>':
                if (charsToReplace.indexOf('>') >= 0) {
                    str.append("&gt;");
                } else {
                    str.append(">");
                }
                break;
            case '&':
                if (charsToReplace.indexOf('&') >= 0) {
                    str.append("&amp;");
                } else {
                    str.append("&");
                }
                break;
            case '\'':
                if (charsToReplace.indexOf('\'') >= 0) {
                    str.append("&apos;");
                } else {
                    str.append("'");
                }
                break;
            case '"':
                if (charsToReplace.indexOf('\"') >= 0) {
                    str.append("&quot;");
                } else {
                    str.append("\"");
                }
                break;
            default:
                int ival = (int)ch;
                // Printable ASCII 0x20..0x7F passes through; anything else becomes a decimal
                // numeric character reference.
                if (ival >= NUMBER_32 && ival <= NUMBER_127) {
                    str.append(ch);
                } else {
                    // A valid surrogate pair is written as one reference to the full code point
                    // and both chars are consumed. Example: U+1F600 becomes "&#128512;", not two
                    // surrogate references.
                    if (Character.isHighSurrogate(ch) && (i + 1 < s.length())) {
                        // check to see if the next Java char is a low surrogate
                        char ch2 = s.charAt(i + 1);
                        if (Character.isLowSurrogate(ch2)) {
                            str.append(AMPERSAND_POUND);
                            str.append(String.valueOf(Character.toCodePoint(ch, ch2)));
                            str.append(SEMI_COLON);
                            i++;
                            break;
                        }
                    }
                    // A lone surrogate, or any other out-of-range char, is written as its own
                    // UTF-16 code.
                    str.append(AMPERSAND_POUND);
                    str.append(String.valueOf(ival));
                    str.append(SEMI_COLON);
                }
                break;
            }
        }

        return str.toString();
    }

    /**
     * Replaces special characters in string with XML codes
     * @param s {@link String} to be escaped.
     * @return {@link String} with special characters escaped.
     */
    public static String escapeString(String s) {
        // The scan gives the first index that needs escaping. The prefix before it is copied in
        // one call, and input with nothing to escape is returned unchanged without a builder.
        int escNdx = needsEscaping(s);
        if (escNdx != -1) {
            StringBuilder str = new StringBuilder();
            if (escNdx > 0) {
                // Everything before escNdx passed the needsEscaping scan, so it is copied as is.
                str.append(s.substring(0, escNdx));
            }
            int i;
            int len;

            len = s.length();
            for (i = escNdx; i < len; i++) {
                char ch = s.charAt(i);
                switch (ch) {
                case '<':
                    str.append("&lt;");
                    break;
                case '>':
                    str.append("&gt;");
                    break;
                case '&':
                    str.append("&amp;");
                    break;
                case '\'':
                    str.append("&apos;");
                    break;
                case '"':
                    str.append("&quot;");
                    break;
                default:
                    int ival = (int)ch;
                    if (ival >= NUMBER_32 && ival <= NUMBER_127) {
                        str.append(ch);
                    } else {
                        if (Character.isHighSurrogate(ch) && (i + 1 < s.length())) {
                            // check to see if the next Java char is a low surrogate
                            char ch2 = s.charAt(i + 1);
                            if (Character.isLowSurrogate(ch2)) {
                                str.append(AMPERSAND_POUND);
                                str.append(String.valueOf(Character.toCodePoint(ch, ch2)));
                                str.append(SEMI_COLON);
                                i++;
                                break;
                            }
                        }
                        str.append(AMPERSAND_POUND);
                        str.append(String.valueOf(ival));
                        str.append(SEMI_COLON);
                    }
                    break;
                }
            }
            return str.toString();
        } else {
            // Null becomes "", which keeps the result non-null as in the other escape methods.
            if (s == null) {
                s = "";
            }
            return s;
        }
    }
    /**
     * Check if the string needs escaping
     * @param s {@link String} to be escaped.
     * @return index of the first character that needs escaping, or -1 if none does
     */
    private static int needsEscaping(String s) {
        if (s == null) {
            return -1;
        }
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<':
            case '>':
            case '&':
            case '\'':
            case '"':
                return i;
            default:
                int ival = (int)ch;
                // Same printable range as the escaping loops, so both agree on which characters
                // pass.
                if (ival < NUMBER_32 || ival > NUMBER_127) {
                    return i;
                }
                break;
            }
        }
        return -1;
    }
 /**
     * Replaces special characters in string with XML codes for display in Html.
     * @param s {@link String} to be escaped.
     * @return {@link String} with special characters escaped.
     */
    public static String escapeStringForHTML(String s) {
        int i;

        StringBuilder str = new StringBuilder();
        int len;
        if (s != null) {
            len = s.length();
        } else {
            len = 0;
        }

        for (i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<':
                str.append("&lt;");
                break;
            case '>':
                str.append("&gt;");
                break;
            case '&':
                str.append("&amp;");
                break;
            // The single quote is not escaped here, unlike escapeString. Surrogate pairs are not
            // joined, so each half becomes its own reference.
            case '\"':
                str.append("&quot;");
                break;
            default:
                int ival = ((int)ch);
                if (ival >= NUMBER_32 && ival <= NUMBER_127) {
                    str.append(ch);
                } else {
                        str.append(AMPERSAND_POUND);
                        str.append(String.valueOf(ival));
                        str.append(SEMI_COLON);
                }
                break;
            }
        }

        return str.toString();
    }
    /**
     * Replaces special characters in string with XML codes for display in a web brower and also
     * will converts unicode characters to &#[ucs code];
     * @param s {@link String} to be escaped.
     * @return {@link String} with special characters escaped.
     */
    public static String unicodeEscapeString(String s) {
        int i;

        StringBuilder str = new StringBuilder();
        int len;
        if (s != null) {
            len = s.length();
        } else {
            len = 0;
        }

        for (i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<':
                str.append("&lt;");
                break;
            case '>':
                str.append("&gt;");
                break;
            case '&':
                str.append("&amp;");
                break;
            case '\'':
                str.append("&apos;");
                break;
            case '"':
                str.append("&quot;");
                break;
            default:
                int ival = (int)ch;
                if (ival >= NUMBER_32 && ival <= NUMBER_127) {
                    str.append(ch);
                } else {
                    // Every non-ASCII char, surrogates included, becomes a reference to its UTF-16
                    // code, so a supplementary character yields two references.
                    str.append(AMPERSAND_POUND);
                        str.append(String.valueOf(ival));
                        str.append(SEMI_COLON);
                }
                break;
            }
        }

        return str.toString();
    }
}

package com.ibm.bi.platform.commons.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for message texts of the form "CODE - text", as {@link Message} writes them.
 */
public final class MessageUtil {
    /**
     * Example: "CQE-DS-1 - Logon failed" splits into "CQE-DS-1" and "Logon failed". DOTALL lets
     * the text span lines.
     */
    private static final Pattern CODE_AND_TEXT = Pattern.compile("([A-Za-z]+(?:-[A-Za-z]+)*-\\d+)\\s+-\\s+(.*)", Pattern.DOTALL);

    private MessageUtil() {
    }

    /**
     * @return the error code ("" when the text has none) and the text after it
     */
    public static String[] splitErrorCodeAndMessage(String message) {
        if (null != message) {
            Matcher matcher = CODE_AND_TEXT.matcher(message);
            if (matcher.matches()) {
                return new String[] {matcher.group(1), matcher.group(2)};
            }
        }
        // Text without a code, or null, gives "" and the input unchanged, so null input gives {"",
        // null}.
        return new String[] {"", message};
    }
}

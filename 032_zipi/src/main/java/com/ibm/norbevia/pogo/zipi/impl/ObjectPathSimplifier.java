package com.ibm.norbevia.pogo.zipi.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shortens long object paths so that similar requests share one name.
 */
public class ObjectPathSimplifier {

    private static final String TIMESTAMP = "TIMESTAMP";
    /**
     * Matches UTC timestamps such as 2020-01-02T03:04:05.678Z. Every match is replaced with
     * TIMESTAMP.
     */
    private static String pattern = "(\\d)(\\d)(\\d)(\\d)(-)(\\d)(\\d)(-)(\\d)(\\d)" +
            "(T)(\\d)(\\d)(:)(\\d)(\\d)(:)(\\d)(\\d)(\\.)(\\d)(\\d)(\\d)(Z)";
    private static Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Map<String, String> SIMPLIFIED_NAME_MAP;

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("~~/runTime", "~~/runTimeState");
        temp.put("//history[", "//history");
        SIMPLIFIED_NAME_MAP = Collections.unmodifiableMap(temp);
    }

    public static String getSimplifiedName(String objectPath) {

        // Null paths and paths of 30 characters or less are returned unchanged.
        if (objectPath == null || objectPath.length() <= 30) {
            return objectPath;
        }

        // Safe because the length is over 30. Map keys must be exactly 10 characters long to ever
        // match.
        String sub = objectPath.substring(0, 10);

        // Lookup simplified name with substring of object path.
        String simplified = SIMPLIFIED_NAME_MAP.get(sub);
        if (simplified != null) {
            return simplified;
        }

        // Apply regular expression if no simplified name is found.
        simplified = compiledPattern.matcher(objectPath).replaceAll(TIMESTAMP);
        return simplified;
    }
}

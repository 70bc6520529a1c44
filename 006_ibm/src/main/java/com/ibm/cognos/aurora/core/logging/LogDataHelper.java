/*
 * Formats audit log data as strings, either free text or a call-like "function(name=value, ...)"
 * summary.
 */
package com.ibm.cognos.aurora.core.logging;

import java.util.Map;

/**
 * Builds the free-form "log data" text that audit events carry.
 */
public class LogDataHelper {

    private LogDataHelper() {
    }

    public static String createFreeTextLogData(String text) {
        // Null becomes "" so callers always get a non-null string.
        return text == null ? "" : text;
    }

    /**
     * @return "function(name=value)".
     */
    public static String createFunctionDebugLogData(String functionName, String paramName, String paramValue) {
        // StringBuilder writes a null argument as "null"; for example ("load", "id", "7") gives
        // "load(id=7)".
        return new StringBuilder().append(functionName).append('(').append(paramName).append('=')
                .append(paramValue).append(')').toString();
    }

    /**
     * @return "function(name1=value1, name2=value2, ...)" in the map's order.
     */
    public static String createFunctionDebugLogData(String functionName, Map<String, String> params) {
        StringBuilder sb = new StringBuilder().append(functionName).append('(');
        if (params != null) {
            // The separator is empty before the first pair and ", " after it, so there is no
            // trailing comma; a null or empty map gives just the name and "()".
            String sep = "";
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = ", ";
            }
        }
        return sb.append(')').toString();
    }
}

package com.ibm.bi.qs.rest.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Set of utility methods to build an REST service path.
 */
public final class PathBuilder {

    /**
     * Default value for an undeclared path template parameter.
     */
    private static final String UNDEFINED = "undefined";

    private static final Object[] EMPTY_PARAMS = {};

    /**
     * The path template parameter pattern.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("([{](:?\\w*)[}])");

    /**
     * Disabled constructor.
     */
    PathBuilder() {
        super();
    }

    /**
     * Builds the REST service path from its parameterized form.
     *
     * @param resourcePath
     *            a REST service path
     * @param templateValues
     *            optional array of literal values to be substituted for path template parameters
     * @return the REST service path
     */
    public static String build(String resourcePath, Object... templateValues) {
        // A null array is treated as no values, so every token becomes "undefined".
        Object[] values = templateValues;

        if (values == null) {
            values = EMPTY_PARAMS;
        }

        // Each {name} or {:name} token is replaced by the next value in order; names are ignored.
        // Example: "/a/{x}/b/{y}" with values (1) gives "/a/1/b/undefined".
        Matcher matcher = PARAM_PATTERN.matcher(resourcePath);
        StringBuffer sb = new StringBuffer();

        int idx = 0;
        while (matcher.find()) {
            Object value = UNDEFINED;
            if (idx < values.length) {
                value = values[idx++];
            }
            // quoteReplacement keeps '$' and '\' in values literal instead of being read as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(sb);
        String parameterizedPath = sb.toString();

        return parameterizedPath;
    }

}

package com.ibm.bi.qs.model.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kinds of query feedback that can be requested.
 *
 */
public enum QueryFeedback {
    ALL("all"), NONE("none"), NATIVE_COMMAND_TEXT("nativeCommandText"), NATIVE_COMMAND_TYPE("nativeCommandType"),
    /**
     * The constants are matched ignoring case by decomposeQFBQueryStringPropertyValue, so
     * "cognoscommandtext" matches the mixed-case value. ALL and NONE are controls and never appear
     * in a returned array.
     */
    NORBEVIA_COMMAND_TEXT("NorbeviaCommandText"), COLUMN_LIST("columnList"), USED_PARAMS("usedParameterValue"),;

    private final String value;
    
    QueryFeedback(String v) {
        value = v;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * Transforms a comma-separated string of requested QueryFeedback values into a array of stand-alone QueryFeedback values.
     * 
     * @param v String of comma-separated QueryFeedback property values.
     * 
     * @return array of stand-alone QueryFeedback values.
     */
    public static QueryFeedback[] decomposeQFBQueryStringPropertyValue(final String v) {
        // Null or empty input yields an empty array, never null.
        if (null == v || v.isEmpty()) {
            return new QueryFeedback[0];
        }
        
        // create array of the trimmed requested values.
        final String[] splittedValues = Arrays.stream(v.split(",")).map(String::trim).toArray(String[]::new);
        final List<QueryFeedback> result = new ArrayList<>();
        
        for (int i = 0; i < splittedValues.length; i++) {
            final String currentValue = splittedValues[i];
            // "all" ends the scan: values after it count only when one is "none", and values
            // listed before it are discarded. For "columnList,all" the result is all five specific
            // kinds.
            if (ALL.getValue().equalsIgnoreCase(currentValue)) {
                // go through all following values to find out if the value was set to none
                for (i++; i < splittedValues.length; i++) {
                    if (NONE.getValue().equalsIgnoreCase(splittedValues[i])) {
                        // 'none' after 'all' disables the QueryFeedback
                        return new QueryFeedback[0];
                    }
                }
                
                // Returned in declaration order, whatever order the input used.
                return new QueryFeedback[] {NATIVE_COMMAND_TEXT, NATIVE_COMMAND_TYPE, NORBEVIA_COMMAND_TEXT, COLUMN_LIST, USED_PARAMS};
            }
            
            // "none" before any "all" returns empty at once, even if specific kinds came earlier;
            // "columnList,none" gives nothing.
            if (NONE.getValue().equalsIgnoreCase(currentValue)) {
                return new QueryFeedback[0];
            } else if (NATIVE_COMMAND_TEXT.getValue().equalsIgnoreCase(currentValue)) {
                result.add(NATIVE_COMMAND_TEXT);
            } else if (NATIVE_COMMAND_TYPE.getValue().equalsIgnoreCase(currentValue)) {
                result.add(NATIVE_COMMAND_TYPE);
            } else if (NORBEVIA_COMMAND_TEXT.getValue().equalsIgnoreCase(currentValue)) {
                result.add(NORBEVIA_COMMAND_TEXT);
            } else if (COLUMN_LIST.getValue().equalsIgnoreCase(currentValue)) {
                result.add(COLUMN_LIST);
            } else if (USED_PARAMS.getValue().equalsIgnoreCase(currentValue)) {
                result.add(USED_PARAMS);
            }
        }
        
        // Unknown tokens and blanks are silently skipped; distinct drops repeats, so "columnList,
        // columnList" gives one entry, first occurrence order kept.
        return result.isEmpty() ? new QueryFeedback[0] : result.stream().distinct().toArray(QueryFeedback[]::new);
    }
}

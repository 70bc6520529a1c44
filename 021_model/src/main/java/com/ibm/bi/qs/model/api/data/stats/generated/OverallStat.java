package com.ibm.bi.qs.model.api.data.stats.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics can be done on over a particular data item. That means the statistics of one measure can be created and overall
 * statistics on a category builds the aggregate the category and calculates the measures against it and returns one row of results.
 * 
 */
public enum OverallStat {

    /**
     * returns the count of total rows in a category
     * 
     */
    COUNT("count");
    private final String value;
    /**
     * The map is keyed by the JSON string, not the constant name, so lookups must use values such
     * as "count".
     */
    private final static Map<String, OverallStat> CONSTANTS = new HashMap<String, OverallStat>();

    static {
        for (OverallStat c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private OverallStat(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    @JsonValue
    public String value() {
        return this.value;
    }

    /**
     * Jackson calls this when reading JSON. Matching is exact and case-sensitive, and an unknown
     * or null string throws IllegalArgumentException instead of returning null.
     */
    @JsonCreator
    public static OverallStat fromValue(String value) {
        OverallStat constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

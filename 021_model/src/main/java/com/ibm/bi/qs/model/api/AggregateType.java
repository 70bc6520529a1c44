/*
 * Maps each aggregation to a fixed wire string and back, so JSON holds the string and not the
 * constant name. toString supplies the string for writing, and fromValue reads it through a lookup
 * map that the static block fills once from values().
 */
package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum AggregateType {

    DEFAULT("default"),
    SUM("sum"),
    COUNT("count"),
    COUNTDISTINCT("countdistinct"),
    AVG("avg"),
    MIN("min"),
    MAX("max"),
    MEDIAN("median"),
    NULL_COUNT("nullCount"),
    STDDEV("stddev"),
    VARIANCE("variance"),
    NONE("none"),
    UNKNOWN("unknown"),
    UNSUPPORTED("unsupported"),
    AUTOMATIC("automatic"),
    CALCULATED("calculated");
    private final String value;

    AggregateType(String v) {
        value = v;
    }

    @Override
	@JsonValue
    public String toString() {
        return value;
    }

    @JsonCreator
    public static AggregateType fromValue(String v) {
        // The lookup is exact and case-sensitive, so "nullCount" gives NULL_COUNT but "NULLCOUNT"
        // gives null and throws.
        AggregateType constant = constants.get(v);
        if (constant == null) {
            throw new IllegalArgumentException(v);
        }
        return constant;
    }

    private static Map<String, AggregateType> constants = new HashMap<String, AggregateType>();

    static {
        for (AggregateType c : values()) {
            constants.put(c.value, c);
        }
    }
}

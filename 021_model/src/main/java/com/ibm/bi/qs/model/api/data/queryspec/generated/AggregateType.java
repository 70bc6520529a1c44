/*
 * Lists the aggregation kinds that DataItem and Binning carry, each tied to the exact string used
 * for it in JSON. A static map from those strings to constants serves fromValue, which Jackson
 * calls when reading; value() supplies the string when writing.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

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
    private final static Map<String, AggregateType> CONSTANTS = new HashMap<String, AggregateType>();

    static {
        for (AggregateType c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private AggregateType(String value) {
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

    @JsonCreator
    public static AggregateType fromValue(String value) {
        // The match is case-sensitive and most strings are lower-case, but NULL_COUNT's string is
        // "nullCount", so "nullcount" throws IllegalArgumentException.
        AggregateType constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

package com.ibm.bi.qs.model.api.data.stats.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Stats to perform on the data, used for measure statistics
 * 
 */
public enum Stat {

    /**
     * unique count of a measure
     * 
     */
    COUNT_DISTINCT("countDistinct"),

    /**
     * min of a measure
     * 
     */
    MIN("min"),

    /**
     * max of a measure
     * 
     */
    MAX("max"),

    /**
     * count of a measure (all rows, not distinct)
     * 
     */
    COUNT("count"),

    /**
     * only valid for a category: number of distinct members with no measure value
     * 
     */
    COUNT_NULL("countNull"),

    /**
     * approximate unique count of a measure
     * 
     */
    APPROX_COUNT_DISTINCT("approxCountDistinct");
    private final String value;
    /**
     * The map is filled once in the static block and only read afterwards. Each constant's string
     * must be unique, or a later constant replaces an earlier one in the map.
     */
    private final static Map<String, Stat> CONSTANTS = new HashMap<String, Stat>();

    static {
        for (Stat c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private Stat(String value) {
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
     * Jackson uses this to turn a JSON string into a Stat. "countDistinct" gives COUNT_DISTINCT,
     * while "COUNT_DISTINCT" or any unknown text throws IllegalArgumentException.
     */
    @JsonCreator
    public static Stat fromValue(String value) {
        Stat constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

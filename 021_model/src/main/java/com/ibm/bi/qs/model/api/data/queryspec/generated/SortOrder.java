/*
 * Maps the four sort strings to constants in both directions. value() supplies the JSON string
 * when writing, and fromValue looks the string up when reading, using a table filled once when the
 * enum loads.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The order of a sort: ascending, descending, in hierarchy order, or none.
 */
public enum SortOrder {

    ASC("asc"),
    DESC("desc"),
    HIERARCHIZE("hierarchize"),
    NONE("none");
    private final String value;
    private final static Map<String, SortOrder> CONSTANTS = new HashMap<String, SortOrder>();

    static {
        for (SortOrder c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private SortOrder(String value) {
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
    public static SortOrder fromValue(String value) {
        // Matches exactly: "asc" gives ASC, while "ASC" throws IllegalArgumentException.
        SortOrder constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

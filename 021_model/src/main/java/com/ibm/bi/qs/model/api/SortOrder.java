/*
 * Maps sort orders to and from lowercase JSON strings: toString supplies the serialized value, and
 * fromValue resolves incoming strings through a static map that is filled once when the enum class
 * initializes.
 */
package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum SortOrder {

    ASC("asc"),
    DESC("desc"),
    HIERARCHIZE("hierachize"),
    CUSTOM("custom"),
    NONE("none");

    private final String value;
    private static Map<String, SortOrder> constants = new HashMap<String, SortOrder>();

    static {
        for (SortOrder c: values()) {
            constants.put(c.value, c);
        }
    }

    private SortOrder(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.value;
    }

    @JsonCreator
    public static SortOrder fromValue(String value) {
        // The lookup is exact and case-sensitive, so "ASC" or null finds no constant and throws
        // IllegalArgumentException.
        SortOrder constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

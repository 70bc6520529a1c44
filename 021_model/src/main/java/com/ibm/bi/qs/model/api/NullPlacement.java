package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The placement of the nulls when sorting the values.
 *
 */
@JsonFormat(shape = JsonFormat.Shape.STRING)
public enum NullPlacement {

    LAST("last"),
    FIRST("first");
    
    /**
     * The placement of the nulls when sorting the values.
     *
     */
    private final String value;
    /**
     * Filled once in the static block below; lookup is exact and case sensitive, so "LAST" is not
     * accepted, only "last".
     */
    private static Map<String, NullPlacement> constants = new HashMap<String, NullPlacement>();

    static {
        for (NullPlacement c: values()) {
            constants.put(c.value, c);
        }
    }

    private NullPlacement(String value) {
        this.value = value;
    }

    /**
     * Serializing writes the lowercase value, which is also what fromValue reads back, keeping the
     * round trip symmetric.
     */
    @Override
    @JsonValue
    public String toString() {
        return this.value;
    }

    /**
     * The placement of the nulls when sorting the values.
     *
     */
    @JsonCreator
    public static NullPlacement fromValue(String value) {
        // Null and unknown text both miss the map and end in IllegalArgumentException, so a bad
        // JSON value fails deserialization.
        NullPlacement constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

/*
 * Names the data types a parameter can have and maps each to the string used in JSON, in both
 * directions, through a lookup table built once when the enum loads.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ParameterDataType {

    BOOLEAN("boolean"),
    STRING("string"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    DATETIME("datetime"),
    TIME("time"),
    DATE("date"),
    INTERVAL("interval"),
    /**
     * Its wire form is camel case, unlike the other constants, so "memberuniquename" does not
     * match in fromValue.
     */
    MEMBER_UNIQUE_NAME("memberUniqueName");
    private final String value;
    private final static Map<String, ParameterDataType> CONSTANTS = new HashMap<String, ParameterDataType>();

    static {
        for (ParameterDataType c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private ParameterDataType(String value) {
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
     * Unknown or null input throws IllegalArgumentException carrying that input.
     */
    @JsonCreator
    public static ParameterDataType fromValue(String value) {
        ParameterDataType constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

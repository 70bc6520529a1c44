/*
 * Lists eight value comparison operators and maps each to a camel-case JSON string, written
 * through value() and read through fromValue using a table built once in the static block.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ValueOperatorType {

    IS_NULL("isNull"),
    GREATER_THAN("greaterThan"),
    GREATER_EQUAL("greaterEqual"),
    LESS_THAN("lessThan"),
    LESS_EQUAL("lessEqual"),
    NOT_EQUAL("notEqual"),
    EQUAL("equal"),
    BETWEEN("between");
    private final String value;
    private final static Map<String, ValueOperatorType> CONSTANTS = new HashMap<String, ValueOperatorType>();

    static {
        for (ValueOperatorType c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private ValueOperatorType(String value) {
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
     * Lookup is exact, so "greaterthan" or "GREATER_THAN" throws IllegalArgumentException with the
     * given text; the constant names themselves are not accepted.
     */
    @JsonCreator
    public static ValueOperatorType fromValue(String value) {
        ValueOperatorType constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

/*
 * Names five suppression settings and converts each to and from its JSON string; toString and
 * value() both return that string, and fromValue reverses it through a static table.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum SuppressionType {

    /**
     * Wire form is camel case "divByZero", so the lookup needs that exact spelling.
     */
    DIV_BY_ZERO("divByZero"),
    NONE("none"),
    NULL("null"),
    OVERFLOW("overflow"),
    ZERO("zero");
    private final String value;
    private final static Map<String, SuppressionType> CONSTANTS = new HashMap<String, SuppressionType>();

    static {
        for (SuppressionType c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private SuppressionType(String value) {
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
     * Any string not in the table, null included, throws IllegalArgumentException.
     */
    @JsonCreator
    public static SuppressionType fromValue(String value) {
        SuppressionType constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

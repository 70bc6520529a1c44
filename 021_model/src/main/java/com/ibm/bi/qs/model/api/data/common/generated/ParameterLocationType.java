/*
 * Enumerates five location scopes for a parameter, each serialized as a lowercase string; value()
 * writes it for Jackson and fromValue reads it back through a table filled once when the enum
 * loads.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ParameterLocationType {

    REQUEST("request"),
    QUERY("query"),
    GLOBAL("global"),
    MODULE("module"),
    DATASOURCE("datasource");
    private final String value;
    private final static Map<String, ParameterLocationType> CONSTANTS = new HashMap<String, ParameterLocationType>();

    static {
        for (ParameterLocationType c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private ParameterLocationType(String value) {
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
     * Unlisted, differently cased or null input throws IllegalArgumentException carrying the
     * input.
     */
    @JsonCreator
    public static ParameterLocationType fromValue(String value) {
        ParameterLocationType constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

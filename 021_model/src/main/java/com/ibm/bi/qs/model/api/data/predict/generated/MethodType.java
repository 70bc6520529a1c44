/*
 * Lists the method kinds, each tied to one lowercase text that Jackson writes through value() and
 * reads back through fromValue.
 */
package com.ibm.bi.qs.model.api.data.predict.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum MethodType {

    DRIVERS("drivers"),
    ONEWAY("oneway"),
    TWOWAY("twoway"),
    TREE("tree");
    private final String value;
    private final static Map<String, MethodType> CONSTANTS = new HashMap<String, MethodType>();

    static {
        for (MethodType c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private MethodType(String value) {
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
    public static MethodType fromValue(String value) {
        MethodType constant = CONSTANTS.get(value);
        if (constant == null) {
            // Null, unknown or differently cased text such as "Tree" is not found and throws, with
            // the text as message.
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

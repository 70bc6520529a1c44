/*
 * Lists the comparison operators a filter can apply, each tied to a lowercase wire string that
 * Jackson writes through value() and reads through fromValue; toString also yields the wire
 * string, not the constant name.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum FilterOperator {

    IN("in"),
    NOTIN("notin"),
    GT("gt"),
    GTE("gte"),
    LT("lt"),
    LTE("lte"),
    BETWEEN("between"),
    NOTBETWEEN("notbetween"),
    ISNULL("isnull"),
    ISNOTNULL("isnotnull"),
    BEGINSWITH("beginswith"),
    ENDSWITH("endswith"),
    CONTAINS("contains"),
    CONTAINSIGNORECASE("containsignorecase");
    private final String value;
    private final static Map<String, FilterOperator> CONSTANTS = new HashMap<String, FilterOperator>();

    static {
        for (FilterOperator c: values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private FilterOperator(String value) {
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
     * Matching is exact and case-sensitive, so "IN" or an unlisted string throws
     * IllegalArgumentException with that string as its message.
     */
    @JsonCreator
    public static FilterOperator fromValue(String value) {
        FilterOperator constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}

/*
 * Binds a query filter to JSON as a type and an expression, written in that order, with nulls left
 * out. The nested Type enum maps each constant to its lower-case JSON string. Jackson writes
 * value() and reads through fromValue, which looks the string up in a table built once when the
 * enum loads. Equality and hashing use both fields by value.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A filter of a query: its expression, applied before (pre) or after (post) aggregation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "type",
    "expression"
})
public class Filter {

    @JsonProperty("type")
    private Filter.Type type;
    @JsonProperty("expression")
    private FilterExpression expression;

    @JsonProperty("type")
    public Filter.Type getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(Filter.Type type) {
        this.type = type;
    }

    @JsonProperty("expression")
    public FilterExpression getExpression() {
        return expression;
    }

    @JsonProperty("expression")
    public void setExpression(FilterExpression expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(type).append(expression).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Filter) == false) {
            return false;
        }
        Filter rhs = ((Filter) other);
        return new EqualsBuilder().append(type, rhs.type).append(expression, rhs.expression).isEquals();
    }

    public enum Type {

        PRE("pre"),
        POST("post");
        private final String value;
        /**
         * Keyed by the JSON string, so "pre" maps to PRE. The static block below fills it; that
         * block runs after the constants exist, so values() is complete.
         */
        private final static Map<String, Filter.Type> CONSTANTS = new HashMap<String, Filter.Type>();

        static {
            for (Filter.Type c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Gives the JSON string rather than the constant name, so POST prints as post.
            return this.value;
        }

        @JsonValue
        public String value() {
            return this.value;
        }

        /**
         * The lookup is exact and case-sensitive. "pre" gives PRE, while "PRE" or null finds
         * nothing and throws IllegalArgumentException carrying the given text. That exception
         * fails deserialization.
         */
        @JsonCreator
        public static Filter.Type fromValue(String value) {
            Filter.Type constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}

package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The properties of the Range parameter data type
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder({
    "selectionType",
    "limit"
})
public class Type {

    /**
     * Indicates whether to query for distinct values or min/max values.
     *
     */
    public enum SelectionType {

        ALL("all"),
        DISTINCT("distinct"),
        MINMAX("minmax");

        private final String value;
        private static Map<String, SelectionType> constants = new HashMap<String, SelectionType>();

        static {
            for (SelectionType c: values()) {
                constants.put(c.value, c);
            }
        }

        private SelectionType(String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        /**
         * Indicates whether to query for distinct values or min/max values.
         *
         */
        @JsonCreator
        public static SelectionType fromValue(String value) {
            // Exact, case-sensitive match; null or any other text throws IllegalArgumentException.
            SelectionType constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }
    }
    
    // Defaults to ALL through the lookup, so the default depends on the "all" value string staying
    // unchanged.
    @JsonProperty("selectionType")
    private SelectionType selectionType = SelectionType.fromValue("all");
    // Defaults to -1, a value at or below zero that means no limit; since it is non-null, NON_NULL
    // still writes it unless set to null.
    @JsonProperty("limit")
    private Integer limit = -1;

    /**
     * Indicates whether to query for distinct values or min/max values.
     *
     */
    @JsonProperty("selectionType")
    public SelectionType getSelectionType() {
        return selectionType;
    }

    /**
     * Indicates whether to query for distinct values or min/max values.
     *
     */
    @JsonProperty("selectionType")
    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * The maximum number of min/max values to return per page for this range. No value or &lt;=0 means no limit.
     *
     */
    @JsonProperty("limit")
    public Integer getLimit() {
        return limit;
    }

    /**
     * The maximum number of min/max values to return per page for this range. No value or &lt;=0 means no limit.
     *
     */
    @JsonProperty("limit")
    public void setLimit(Integer limit) {
        // Accepts null, which also means no limit, and which then drops the field from output.
        this.limit = limit;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Reflection covers both fields including the nested enum, so equal selection type and
        // limit give equal hashes.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

}

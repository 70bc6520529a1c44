/*
 * Describes a top or bottom cut as a Jackson bean, with a nested Type enum that reads and writes
 * the lowercase names. type and value are omitted when null. rank starts false, so it is written
 * unless it is explicitly set to null.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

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
 * Keeps the top or bottom members of a data item, by count or by percent; with rank, the
 * members are ranked within each context.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "type",
    "value",
    "rank"
})
public class TopBottom {

    @JsonProperty("type")
    private TopBottom.Type type;
    // A single Double serves every type: it holds the count for the count types and the percent
    // for the percent types. Nothing here checks that a count is whole or that a percent is in
    // range.
    @JsonProperty("value")
    private Double value;
    // Defaults to false, so a fresh instance writes rank: false instead of omitting it.
    @JsonProperty("rank")
    private Boolean rank = false;

    @JsonProperty("type")
    public TopBottom.Type getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(TopBottom.Type type) {
        this.type = type;
    }

    @JsonProperty("value")
    public Double getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(Double value) {
        this.value = value;
    }

    @JsonProperty("rank")
    public Boolean getRank() {
        return rank;
    }

    @JsonProperty("rank")
    public void setRank(Boolean rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields, in the same order, that equals compares.
        return new HashCodeBuilder().append(type).append(value).append(rank).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof TopBottom) == false) {
            return false;
        }
        TopBottom rhs = ((TopBottom) other);
        // A TopBottom with rank false and one with rank null are unequal, since false and null
        // differ.
        return new EqualsBuilder().append(type, rhs.type).append(value, rhs.value).append(rank, rhs.rank).isEquals();
    }

    public enum Type {

        /**
         * Each constant combines direction and measure, so switching from count to percent means
         * changing the type, not only the value.
         */
        TOPCOUNT("topcount"),
        BOTTOMCOUNT("bottomcount"),
        TOPPERCENT("toppercent"),
        BOTTOMPERCENT("bottompercent");
        private final String value;
        private final static Map<String, TopBottom.Type> CONSTANTS = new HashMap<String, TopBottom.Type>();

        static {
            // Keys the table by each constant's lowercase string, so each string must stay unique.
            for (TopBottom.Type c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Type(String value) {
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
        public static TopBottom.Type fromValue(String value) {
            // The lookup is case-sensitive: "topcount" gives TOPCOUNT, while "topCount" throws
            // IllegalArgumentException.
            TopBottom.Type constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}

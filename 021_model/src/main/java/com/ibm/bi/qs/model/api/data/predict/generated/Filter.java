/*
 * Binds an optional topcount limit to JSON and keeps any other properties it meets. Jackson hands
 * unknown keys to setAdditionalProperty, which stores them in a map. getAdditionalProperties
 * writes them back out next to topcount, so unlisted fields survive a read-write round trip.
 * Equality and hashing cover both the limit and the extra map.
 */
package com.ibm.bi.qs.model.api.data.predict.generated;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Limits an analysis to its top results.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "topcount"
})
public class Filter {

    // The field is boxed, so an absent limit stays null and is left out of output. An int would
    // default to 0 instead.
    @JsonProperty("topcount")
    private Integer topcount;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("topcount")
    public Integer getTopcount() {
        return topcount;
    }

    @JsonProperty("topcount")
    public void setTopcount(Integer topcount) {
        this.topcount = topcount;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy. Changes made through it alter this object and its
        // equality.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated name replaces the earlier value.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(topcount).append(additionalProperties).toHashCode();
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
        return new EqualsBuilder().append(topcount, rhs.topcount).append(additionalProperties, rhs.additionalProperties).isEquals();
    }

}

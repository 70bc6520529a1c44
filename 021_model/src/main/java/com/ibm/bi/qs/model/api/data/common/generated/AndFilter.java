/*
 * Combines a list of filter expressions under the JSON key and. Each entry is itself any
 * FilterExpression, so filters nest, and equality compares the list in order.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Holds when all of its expressions hold.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "and"
})
public class AndFilter extends FilterExpression {

    // Starts empty rather than null, so a new filter writes and as an empty array; setting null
    // drops the key. The getter hands back this same list, so callers may add to it in place.
    @JsonProperty("and")
    private List<FilterExpression> and = new ArrayList<FilterExpression>();

    @JsonProperty("and")
    public List<FilterExpression> getAnd() {
        return and;
    }

    @JsonProperty("and")
    public void setAnd(List<FilterExpression> and) {
        this.and = and;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The base class adds only a fixed seed, so the hash comes from the list.
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(and).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof AndFilter) == false) {
            return false;
        }
        AndFilter rhs = ((AndFilter) other);
        return new EqualsBuilder().appendSuper(super.equals(other)).append(and, rhs.and).isEquals();
    }

}

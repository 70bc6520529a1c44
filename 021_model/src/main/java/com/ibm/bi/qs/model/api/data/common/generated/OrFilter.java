/*
 * Combines a list of filter expressions under the JSON key or. Each entry is any FilterExpression,
 * so filters nest; it is built the same way as AndFilter, with only the key and class differing.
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
 * Holds when any of its expressions holds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "or"
})
public class OrFilter extends FilterExpression {

    // Starts as an empty list, so a new OrFilter writes or as an empty array. Setting null drops
    // the key, and the getter returns this same list for in-place edits.
    @JsonProperty("or")
    private List<FilterExpression> or = new ArrayList<FilterExpression>();

    @JsonProperty("or")
    public List<FilterExpression> getOr() {
        return or;
    }

    @JsonProperty("or")
    public void setOr(List<FilterExpression> or) {
        this.or = or;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(or).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof OrFilter) == false) {
            return false;
        }
        OrFilter rhs = ((OrFilter) other);
        // Lists compare in order, so a filter over [x, y] and one over [y, x] are unequal.
        return new EqualsBuilder().appendSuper(super.equals(other)).append(or, rhs.or).isEquals();
    }

}

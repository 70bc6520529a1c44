/*
 * Wraps a single filter expression under the JSON key not; the wrapped one may be any
 * FilterExpression, including another NotFilter, so negations nest.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Holds when its expression does not.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "not"
})
public class NotFilter extends FilterExpression {

    // Null until set, so a new NotFilter writes an empty JSON object; the base class adds no
    // fields of its own.
    @JsonProperty("not")
    private FilterExpression not;

    @JsonProperty("not")
    public FilterExpression getNot() {
        return not;
    }

    @JsonProperty("not")
    public void setNot(FilterExpression not) {
        this.not = not;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(not).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NotFilter) == false) {
            return false;
        }
        NotFilter rhs = ((NotFilter) other);
        // The wrapped expressions are compared with their own equals, so the comparison walks down
        // the nested tree; the base part matches for any two filter expressions.
        return new EqualsBuilder().appendSuper(super.equals(other)).append(not, rhs.not).isEquals();
    }

}

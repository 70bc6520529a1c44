package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The base of a filter expression: a DataFilter, or an AndFilter, OrFilter or NotFilter
 * over further expressions (which one is read is told by the FilterExpressionDeserializer).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
})
public class FilterExpression {


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // There are no fields, so every FilterExpression has the same hash; subclasses add their
        // own fields after this through appendSuper.
        return new HashCodeBuilder().toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof FilterExpression) == false) {
            return false;
        }
        // No fields, so any two FilterExpressions pass here; each subclass narrows equality with
        // its own type check and its fields.
        return new EqualsBuilder().isEquals();
    }

}

/*
 * Holds five yes/no flags for a parameter as a Jackson bean: optional, multivalued, discreteValue,
 * boundRange and unboundedRange. Each is a Boolean that stays null until set, and null flags are
 * left out of the JSON, so a new instance writes an empty object. Equality and hashing cover all
 * five flags.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * What values a parameter takes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "optional",
    "multivalued",
    "discreteValue",
    "boundRange",
    "unboundedRange"
})
public class ParameterCapabilities {

    // Boolean rather than boolean gives each flag three states, true, false and unset; a caller
    // reading a flag into a boolean must handle null first, since unboxing null throws a
    // NullPointerException.
    @JsonProperty("optional")
    private Boolean optional;
    @JsonProperty("multivalued")
    private Boolean multivalued;
    @JsonProperty("discreteValue")
    private Boolean discreteValue;
    @JsonProperty("boundRange")
    private Boolean boundRange;
    @JsonProperty("unboundedRange")
    private Boolean unboundedRange;

    @JsonProperty("optional")
    public Boolean getOptional() {
        return optional;
    }

    @JsonProperty("optional")
    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    @JsonProperty("multivalued")
    public Boolean getMultivalued() {
        return multivalued;
    }

    @JsonProperty("multivalued")
    public void setMultivalued(Boolean multivalued) {
        this.multivalued = multivalued;
    }

    @JsonProperty("discreteValue")
    public Boolean getDiscreteValue() {
        return discreteValue;
    }

    @JsonProperty("discreteValue")
    public void setDiscreteValue(Boolean discreteValue) {
        this.discreteValue = discreteValue;
    }

    @JsonProperty("boundRange")
    public Boolean getBoundRange() {
        return boundRange;
    }

    @JsonProperty("boundRange")
    public void setBoundRange(Boolean boundRange) {
        this.boundRange = boundRange;
    }

    @JsonProperty("unboundedRange")
    public Boolean getUnboundedRange() {
        return unboundedRange;
    }

    // Setting null removes unboundedRange from the JSON output again.
    @JsonProperty("unboundedRange")
    public void setUnboundedRange(Boolean unboundedRange) {
        this.unboundedRange = unboundedRange;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the five flags that equals compares, so equal instances hash alike.
        return new HashCodeBuilder().append(optional).append(multivalued).append(discreteValue).append(boundRange).append(unboundedRange).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof ParameterCapabilities) == false) {
            return false;
        }
        ParameterCapabilities rhs = ((ParameterCapabilities) other);
        // Unset and false differ: optional null against optional false makes the objects unequal,
        // because each pair is compared through equals on the Boolean and null matches only null.
        return new EqualsBuilder().append(optional, rhs.optional).append(multivalued, rhs.multivalued).append(discreteValue, rhs.discreteValue).append(boundRange, rhs.boundRange).append(unboundedRange, rhs.unboundedRange).isEquals();
    }

}

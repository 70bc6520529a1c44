package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The capabilities of the parameter
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "multivalued",
    "optional",
    "discreteValue",
    "unboundedRange",
    "boundRange"
})
public class ParameterCapabilities {

    // Primitive booleans default to false, so a capability absent from the JSON reads as false;
    // NON_NULL never omits them, since a primitive is never null.
    @JsonProperty("multivalued")
    private boolean multivalued;
    @JsonProperty("optional")
    private boolean optional;
    @JsonProperty("discreteValue")
    private boolean discreteValue;
    @JsonProperty("unboundedRange")
    private boolean unboundedRange;
    @JsonProperty("boundRange")
    private boolean boundRange;

    /**
     * Whether a parameter can select multiple values.
     *
     */
    @JsonProperty("multivalued")
    public boolean isMultivalued() {
        return multivalued;
    }

    /**
     * Whether a parameter can select multiple values.
     *
     */
    @JsonProperty("multivalued")
    public void setMultivalued(boolean multivalued) {
        // All five flags are independent; nothing here stops, for example, boundRange and
        // unboundedRange both being true.
        this.multivalued = multivalued;
    }

    /**
     * Whether the parameter requires a value.
     *
     */
    @JsonProperty("optional")
    public boolean isOptional() {
        return optional;
    }

    /**
     * Whether the parameter requires a value.
     *
     */
    @JsonProperty("optional")
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Whether a Parameter Values insight can use constant parameter values.
     *
     */
    @JsonProperty("discreteValue")
    public boolean isDiscreteValue() {
        return discreteValue;
    }

    /**
     * Whether a Parameter Values insight can use constant parameter values.
     *
     */
    @JsonProperty("discreteValue")
    public void setDiscreteValue(boolean discreteValue) {
        this.discreteValue = discreteValue;
    }

    /**
     * Whether the parameter supports a selection based on a infinite range.
     *
     */
    @JsonProperty("unboundedRange")
    public boolean isUnboundedRange() {
        return unboundedRange;
    }

    /**
     * Whether the parameter supports a selection based on a infinite range.
     *
     */
    @JsonProperty("unboundedRange")
    public void setUnboundedRange(boolean unboundedRange) {
        this.unboundedRange = unboundedRange;
    }

    /**
     * Whether the parameter supports a selection based on a finite range.
     *
     */
    @JsonProperty("boundRange")
    public boolean isBoundRange() {
        return boundRange;
    }

    /**
     * Whether the parameter supports a selection based on a finite range.
     *
     */
    @JsonProperty("boundRange")
    public void setBoundRange(boolean boundRange) {
        this.boundRange = boundRange;
    }

}

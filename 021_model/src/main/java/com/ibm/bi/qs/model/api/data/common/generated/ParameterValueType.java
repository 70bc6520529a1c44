/*
 * Models one operator-and-value entry, the element type of ParameterValueV2's values list, as a
 * Jackson bean whose five fields are all optional. Nulls are left out of the output, so an entry
 * with use2 and display2 unset is written with only operator, use and display. Equality and
 * hashing cover all five fields in declaration order.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One parameter value: its use and display values (use2 and display2 are the upper bound of a
 * range, for the between operator).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "operator",
    "use",
    "display",
    "use2",
    "display2"
})
public class ParameterValueType {

    @JsonProperty("operator")
    private ValueOperatorType operator;
    @JsonProperty("use")
    private String use;
    @JsonProperty("display")
    private String display;
    // Stays null for a single value; on output the key then disappears instead of being written as
    // null.
    @JsonProperty("use2")
    private String use2;
    @JsonProperty("display2")
    private String display2;

    @JsonProperty("operator")
    public ValueOperatorType getOperator() {
        return operator;
    }

    @JsonProperty("operator")
    public void setOperator(ValueOperatorType operator) {
        this.operator = operator;
    }

    @JsonProperty("use")
    public String getUse() {
        return use;
    }

    @JsonProperty("use")
    public void setUse(String use) {
        this.use = use;
    }

    @JsonProperty("display")
    public String getDisplay() {
        return display;
    }

    @JsonProperty("display")
    public void setDisplay(String display) {
        this.display = display;
    }

    @JsonProperty("use2")
    public String getUse2() {
        return use2;
    }

    @JsonProperty("use2")
    public void setUse2(String use2) {
        this.use2 = use2;
    }

    @JsonProperty("display2")
    public String getDisplay2() {
        return display2;
    }

    @JsonProperty("display2")
    public void setDisplay2(String display2) {
        this.display2 = display2;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Any change to one of the five fields changes the hash, so an instance held in a HashSet
        // or used as a HashMap key must not be changed while it is stored there.
        return new HashCodeBuilder().append(operator).append(use).append(display).append(use2).append(display2).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof ParameterValueType) == false) {
            return false;
        }
        ParameterValueType rhs = ((ParameterValueType) other);
        // Each field is compared with its own equals, so display text counts: two entries with the
        // same use value but different display strings are unequal.
        return new EqualsBuilder().append(operator, rhs.operator).append(use, rhs.use).append(display, rhs.display).append(use2, rhs.use2).append(display2, rhs.display2).isEquals();
    }

}

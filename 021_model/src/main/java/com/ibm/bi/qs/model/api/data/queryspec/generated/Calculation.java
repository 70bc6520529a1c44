/*
 * Pairs an operation string with an ordered list of Operand objects, bound to JSON by Jackson with
 * nulls left out. Equality and hashing take in the operation and each operand in order, and,
 * through Operand.equals, also the operands' extra properties.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A calculated data item: an operation over operands.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "operation",
    "operands"
})
public class Calculation {

    @JsonProperty("operation")
    private String operation;
    // Empty by default, so a calculation read without operands yields an empty list, which is
    // written as an empty array.
    @JsonProperty("operands")
    private List<Operand> operands = new ArrayList<Operand>();

    @JsonProperty("operation")
    public String getOperation() {
        return operation;
    }

    @JsonProperty("operation")
    public void setOperation(String operation) {
        this.operation = operation;
    }

    // Returns the held list, not a copy.
    @JsonProperty("operands")
    public List<Operand> getOperands() {
        return operands;
    }

    @JsonProperty("operands")
    public void setOperands(List<Operand> operands) {
        this.operands = operands;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(operation).append(operands).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Calculation) == false) {
            return false;
        }
        Calculation rhs = ((Calculation) other);
        // Operand order counts, so the same operands listed in reverse order make a different
        // calculation.
        return new EqualsBuilder().append(operation, rhs.operation).append(operands, rhs.operands).isEquals();
    }

}

/*
 * Jackson-mapped value object pairing a function name with its argument list, written as JSON with
 * "name" before "arguments" and any null field left out. Equality and hashing cover both fields.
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
 * A data item computed by a function over arguments.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "name",
    "arguments"
})
public class Function {

    @JsonProperty("name")
    private String name;
    // Starts as an empty list so a new instance returns a non-null list, which serializes as []
    // rather than being omitted.
    @JsonProperty("arguments")
    private List<Argument> arguments = new ArrayList<Argument>();

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("arguments")
    public List<Argument> getArguments() {
        return arguments;
    }

    @JsonProperty("arguments")
    public void setArguments(List<Argument> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects share a hash.
        return new HashCodeBuilder().append(name).append(arguments).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Also rejects null, while accepting subclasses.
        if ((other instanceof Function) == false) {
            return false;
        }
        Function rhs = ((Function) other);
        // List equality compares elements pairwise in order, so the same arguments in a different
        // order are unequal.
        return new EqualsBuilder().append(name, rhs.name).append(arguments, rhs.arguments).isEquals();
    }

}

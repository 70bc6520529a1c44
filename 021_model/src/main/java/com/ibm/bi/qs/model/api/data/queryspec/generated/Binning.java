/*
 * Holds the binning settings of a data item: an explicit list of Bin entries, an AutoBin setting,
 * context entries and an aggregate type. Jackson maps them to and from JSON through the annotated
 * accessors. Both lists start empty and are written as empty arrays, while auto and aggregate are
 * left out until set. equals and hashCode cover all four fields in the same order.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL omits null fields only, so an empty explicit or context list is still written, as [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "explicit",
    "auto",
    "context",
    "aggregate"
})
public class Binning {

    /**
     * Defines an explicit binning. 
     * 
     */
    @JsonProperty("explicit")
    @JsonPropertyDescription("")
    private List<Bin> explicit = new ArrayList<Bin>();
    @JsonProperty("auto")
    @JsonPropertyDescription("")
    private AutoBin auto;
    @JsonProperty("context")
    @JsonPropertyDescription("")
    private List<Context> context = new ArrayList<Context>();
    // Read and written through AggregateType's strings, so "sum" becomes SUM and an unknown string
    // makes the read fail.
    @JsonProperty("aggregate")
    @JsonPropertyDescription("")
    private AggregateType aggregate;

    /**
     * Defines an explicit binning. 
     * 
     */
    @JsonProperty("explicit")
    public List<Bin> getExplicit() {
        return explicit;
    }

    /**
     * Defines an explicit binning. 
     * 
     */
    @JsonProperty("explicit")
    public void setExplicit(List<Bin> explicit) {
        // Keeps the caller's list itself rather than a copy. Passing null removes explicit from
        // the output and makes getExplicit return null.
        this.explicit = explicit;
    }

    @JsonProperty("auto")
    public AutoBin getAuto() {
        return auto;
    }

    @JsonProperty("auto")
    public void setAuto(AutoBin auto) {
        this.auto = auto;
    }

    @JsonProperty("context")
    public List<Context> getContext() {
        return context;
    }

    @JsonProperty("context")
    public void setContext(List<Context> context) {
        this.context = context;
    }

    @JsonProperty("aggregate")
    public AggregateType getAggregate() {
        return aggregate;
    }

    @JsonProperty("aggregate")
    public void setAggregate(AggregateType aggregate) {
        this.aggregate = aggregate;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Must list the same fields as equals, so that equal binnings hash alike.
        return new HashCodeBuilder().append(explicit).append(auto).append(context).append(aggregate).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if ((other instanceof Binning) == false) {
            return false;
        }
        Binning rhs = ((Binning) other);
        // Lists compare in order, so the same bins in a different order make two binnings unequal.
        return new EqualsBuilder().append(explicit, rhs.explicit).append(auto, rhs.auto).append(context, rhs.context).append(aggregate, rhs.aggregate).isEquals();
    }

}

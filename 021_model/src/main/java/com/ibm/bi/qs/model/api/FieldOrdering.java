package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Null fields are omitted, and unknown input properties are dropped rather than causing an error.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
    "order",
    "ref",
    "nullPlacement"})
public class FieldOrdering {

    /**
     * It is an enumeration that represent ascending or descending order of sortable objects
     */
    @JsonProperty("order")
    private SortOrder order;
    /**
     * It is used to sort by a different member of the same level.
     */
    @JsonProperty("ref")
    private String ref;
    /**
     * It specifies the position for null values
     */
    @JsonProperty("nullPlacement")
    private NullPlacement nullPlacement;

    /**
     * The nullPlacement
     * <p>
     * It specifies the position for null values
     * 
     */
    @JsonProperty("nullPlacement")
    public NullPlacement getNullPlacement() {
        return nullPlacement;
    }

    /**
     * The nullPlacement
     * <p>
     * It specifies the position for null values
     * 
     */
    @JsonProperty("nullPlacement")
    public void setNullPlacement(NullPlacement nullPlacement) {
        this.nullPlacement = nullPlacement;
    }

    /**
     * The order
     * <p>
     * It is an enumeration that represent ascending or descending order of sortable objects
     * 
     */
    @JsonProperty("order")
    public SortOrder getOrder() {
        return order;
    }

    /**
     * The order
     * <p>
     * It is an enumeration that represent ascending or descending order of sortable objects
     * 
     */
    @JsonProperty("order")
    public void setOrder(SortOrder order) {
        this.order = order;
    }

    /**
     * The referencedIdentifier
     * <p>
     * It is used to sort by a different member of the same level.
     * 
     */
    @JsonProperty("ref")
    public String getReferencedIdentifier() {
        return ref;
    }

    /**
     * 
     * The referencedIdentifier
     * <p>
     * It is used to sort by a different member of the same level.
     * 
     */
    @JsonProperty("ref")
    public void setReferencedIdentifier(String ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        // All three methods reflect over the fields order, ref and nullPlacement; two orderings
        // are equal only when all three match, nulls included.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }
}

/*
 * Pairs a sort order with a priority as a Jackson bean. type is written as its lowercase SortOrder
 * string, such as "desc", and both fields are omitted when null.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Sorts the values of a data item; items are sorted in priority order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "type",
    "priority"
})
public class Sort {

    @JsonProperty("type")
    private SortOrder type;
    // Boxed, so an unset priority is left out of the JSON rather than written as 0. Nothing here
    // checks for duplicate priorities across items.
    @JsonProperty("priority")
    private Integer priority;

    @JsonProperty("type")
    public SortOrder getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(SortOrder type) {
        this.type = type;
    }

    @JsonProperty("priority")
    public Integer getPriority() {
        return priority;
    }

    @JsonProperty("priority")
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(type).append(priority).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Sort) == false) {
            return false;
        }
        Sort rhs = ((Sort) other);
        // Two sorts are equal only when both the order and the priority match. A null on both
        // sides counts as equal.
        return new EqualsBuilder().append(type, rhs.type).append(priority, rhs.priority).isEquals();
    }

}

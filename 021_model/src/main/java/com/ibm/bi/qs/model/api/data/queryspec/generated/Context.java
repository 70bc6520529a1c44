/*
 * Holds one JSON object of a query spec with an item id, an aggregate and an ordered list of
 * actions, bound by Jackson through the annotated accessors. Null fields are left out when
 * written, and properties are emitted in the fixed order itemId, aggregate, selection. Equality
 * and hashing use all three fields.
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
 * A data item an action is evaluated in, the aggregate it is taken with and the actions on it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "itemId",
    "aggregate",
    "selection"
})
public class Context {

    @JsonProperty("itemId")
    private String itemId;
    @JsonProperty("aggregate")
    private AggregateType aggregate;
    @JsonProperty("selection")
    private List<Action> selection = new ArrayList<Action>();

    @JsonProperty("itemId")
    public String getItemId() {
        return itemId;
    }

    @JsonProperty("itemId")
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @JsonProperty("aggregate")
    public AggregateType getAggregate() {
        return aggregate;
    }

    @JsonProperty("aggregate")
    public void setAggregate(AggregateType aggregate) {
        this.aggregate = aggregate;
    }

    @JsonProperty("selection")
    public List<Action> getSelection() {
        // Returns the stored list itself, so callers who add actions change this object's equality
        // and hash.
        return selection;
    }

    @JsonProperty("selection")
    public void setSelection(List<Action> selection) {
        // Keeps the given reference without copying; passing null drops the property from output.
        this.selection = selection;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hashes.
        return new HashCodeBuilder().append(itemId).append(aggregate).append(selection).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The instanceof check rejects null and also accepts subclasses.
        if ((other instanceof Context) == false) {
            return false;
        }
        Context rhs = ((Context) other);
        // Lists compare element by element in order, so the same actions in another order are
        // unequal.
        return new EqualsBuilder().append(itemId, rhs.itemId).append(aggregate, rhs.aggregate).append(selection, rhs.selection).isEquals();
    }

}

/*
 * Binds one item of a statistics request to JSON through Jackson. id and itemId are nullable
 * strings omitted when null. stats starts as an empty list, so a new item writes stats as an empty
 * array until it is replaced.
 */
package com.ibm.bi.qs.model.api.data.stats.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A data item of a statistics request and the statistics asked of it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "itemId",
    "stats"
})
public class DataItem {

    @JsonProperty("id")
    private String id;
    @JsonProperty("itemId")
    private String itemId;
    // The getter returns this live list, so adding to it changes this item's equals and hashCode
    // without a setter call.
    @JsonProperty("stats")
    private List<Stat> stats = new ArrayList<Stat>();

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("itemId")
    public String getItemId() {
        return itemId;
    }

    @JsonProperty("itemId")
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @JsonProperty("stats")
    public List<Stat> getStats() {
        return stats;
    }

    @JsonProperty("stats")
    public void setStats(List<Stat> stats) {
        // Keeps the given reference. Passing null removes stats from the JSON and makes getStats
        // return null.
        this.stats = stats;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields, in the same order, that equals compares.
        return new HashCodeBuilder().append(id).append(itemId).append(stats).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof DataItem) == false) {
            return false;
        }
        DataItem rhs = ((DataItem) other);
        // Stats compare in order, so the same stats listed in a different order make two items
        // unequal.
        return new EqualsBuilder().append(id, rhs.id).append(itemId, rhs.itemId).append(stats, rhs.stats).isEquals();
    }

}

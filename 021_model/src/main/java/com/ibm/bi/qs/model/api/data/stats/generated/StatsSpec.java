/*
 * Binds a statistics request to JSON. Jackson fills it through the annotated setters and writes it
 * in the listed property order. The three lists start empty, so they are written as empty arrays
 * until replaced, while version is omitted until set. equals and hashCode cover all four fields in
 * the same order.
 */
package com.ibm.bi.qs.model.api.data.stats.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.ibm.bi.qs.model.api.data.common.generated.Connection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A statistics request over data items of a data set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "version",
    "connections",
    "dataItems",
    "overallStats"
})
public class StatsSpec {

    @JsonProperty("version")
    private String version;
    @JsonProperty("connections")
    private List<Connection> connections = new ArrayList<Connection>();
    // Holds the DataItem from this package, not the query-spec DataItem of the same simple name.
    @JsonProperty("dataItems")
    private List<DataItem> dataItems = new ArrayList<DataItem>();
    // Starts empty. An empty list is still written to the JSON, while a list set to null is
    // dropped.
    @JsonProperty("overallStats")
    private List<OverallStat> overallStats = new ArrayList<OverallStat>();

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty("connections")
    public List<Connection> getConnections() {
        // Returns the live list, so adding a connection here changes the spec without a setter
        // call.
        return connections;
    }

    @JsonProperty("connections")
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    @JsonProperty("dataItems")
    public List<DataItem> getDataItems() {
        return dataItems;
    }

    @JsonProperty("dataItems")
    public void setDataItems(List<DataItem> dataItems) {
        this.dataItems = dataItems;
    }

    @JsonProperty("overallStats")
    public List<OverallStat> getOverallStats() {
        return overallStats;
    }

    @JsonProperty("overallStats")
    public void setOverallStats(List<OverallStat> overallStats) {
        this.overallStats = overallStats;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same field order as equals. A field added to one must be added to the other.
        return new HashCodeBuilder().append(version).append(connections).append(dataItems).append(overallStats).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof StatsSpec) == false) {
            return false;
        }
        StatsSpec rhs = ((StatsSpec) other);
        // Lists compare element by element in order, so reordering connections or data items makes
        // two specs unequal.
        return new EqualsBuilder().append(version, rhs.version).append(connections, rhs.connections).append(dataItems, rhs.dataItems).append(overallStats, rhs.overallStats).isEquals();
    }

}

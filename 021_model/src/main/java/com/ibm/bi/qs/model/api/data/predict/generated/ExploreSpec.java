/*
 * Holds the settings of one explore request as a mutable bean that Jackson reads from and writes
 * to JSON, one property per field. The request carries a target id, candidate ids, groupings,
 * filters in two types, sampling, a time limit, a requested item count, connections and four
 * parameter-value lists. Each list starts empty and version starts at "1", so a JSON body that
 * leaves these out still yields usable values. equals and hashCode compare the same fourteen
 * fields, so a field added here must also be added to both methods.
 */
package com.ibm.bi.qs.model.api.data.predict.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.ibm.bi.qs.model.api.data.common.generated.Connection;
import com.ibm.bi.qs.model.api.data.common.generated.GlobalParameterValue;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValue;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueV2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * On write, Jackson drops properties whose value is null and emits the others in the listed order;
 * an empty list is not null, so it is still written as [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "version",
    "targetId",
    "candidates",
    "groupings",
    "timeLimit",
    "parameterValues",
    "parameterValuesV2",
    "connections",
    "filters",
    "dataFilters",
    "sampling",
    "requestedItemCount",
    "globalParameterValues",
    "globalParameterValuesV2"
})
public class ExploreSpec {

    // Defaults to "1", so version is written even when no caller sets it; a JSON body without
    // "version" keeps this value.
    @JsonProperty("version")
    @JsonPropertyDescription("")
    private String version = "1";
    // Starts null and is therefore left out of the JSON until a value is set.
    @JsonProperty("targetId")
    @JsonPropertyDescription("")
    private String targetId;
    // Starts as an empty list, so a caller can add candidates through the getter without a null
    // check and without calling the setter first.
    @JsonProperty("candidates")
    @JsonPropertyDescription("")
    private List<String> candidates = new ArrayList<String>();
    @JsonProperty("groupings")
    @JsonPropertyDescription("")
    private List<Grouping> groupings = new ArrayList<Grouping>();
    // Boxed rather than int so that "not given" stays null and is omitted on write, instead of
    // becoming 0.
    @JsonProperty("timeLimit")
    @JsonPropertyDescription("")
    private Integer timeLimit;
    @JsonProperty("parameterValues")
    @JsonPropertyDescription("")
    private List<ParameterValue> parameterValues = new ArrayList<ParameterValue>();
    @JsonProperty("parameterValuesV2")
    @JsonPropertyDescription("")
    private List<ParameterValueV2> parameterValuesV2 = new ArrayList<ParameterValueV2>();
    @JsonProperty("connections")
    @JsonPropertyDescription("")
    private List<Connection> connections = new ArrayList<Connection>();
    @JsonProperty("filters")
    @JsonPropertyDescription("")
    private List<Filter> filters = new ArrayList<Filter>();
    // Uses the Filter type from the common package, which differs from the Filter type of the
    // filters field above; the two lists are kept and compared separately.
    @JsonProperty("dataFilters")
    @JsonPropertyDescription("")
    private List<com.ibm.bi.qs.model.api.data.common.generated.Filter> dataFilters = new ArrayList<com.ibm.bi.qs.model.api.data.common.generated.Filter>();
    @JsonProperty("sampling")
    @JsonPropertyDescription("")
    private Sampling sampling;
    // Boxed like timeLimit, so an unset count is null and is left out of the JSON.
    @JsonProperty("requestedItemCount")
    @JsonPropertyDescription("")
    private Integer requestedItemCount;
    @JsonProperty("globalParameterValues")
    @JsonPropertyDescription("")
    private List<GlobalParameterValue> globalParameterValues = new ArrayList<GlobalParameterValue>();
    @JsonProperty("globalParameterValuesV2")
    @JsonPropertyDescription("")
    private List<ParameterValueV2> globalParameterValuesV2 = new ArrayList<ParameterValueV2>();

    /**
     * 
     * @return
     *     The version
     */
    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    /**
     * 
     * @param version
     *     The version
     */
    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 
     * @return
     *     The targetId
     */
    @JsonProperty("targetId")
    public String getTargetId() {
        return targetId;
    }

    /**
     * 
     * @param targetId
     *     The targetId
     */
    @JsonProperty("targetId")
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * 
     * @return
     *     The candidates
     */
    @JsonProperty("candidates")
    public List<String> getCandidates() {
        // Returns the stored list itself, so adding to or removing from the result changes this
        // object and its hash code.
        return candidates;
    }

    /**
     * 
     * @param candidates
     *     The candidates
     */
    @JsonProperty("candidates")
    public void setCandidates(List<String> candidates) {
        // Stores the given reference without copying; later changes to the caller's list show up
        // here, and passing null makes the property disappear from the JSON.
        this.candidates = candidates;
    }

    /**
     * 
     * @return
     *     The groupings
     */
    @JsonProperty("groupings")
    public List<Grouping> getGroupings() {
        return groupings;
    }

    /**
     * 
     * @param groupings
     *     The groupings
     */
    @JsonProperty("groupings")
    public void setGroupings(List<Grouping> groupings) {
        this.groupings = groupings;
    }

    /**
     * 
     * @return
     *     The timeLimit
     */
    @JsonProperty("timeLimit")
    public Integer getTimeLimit() {
        return timeLimit;
    }

    /**
     * 
     * @param timeLimit
     *     The timeLimit
     */
    @JsonProperty("timeLimit")
    public void setTimeLimit(Integer timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * 
     * @return
     *     The parameterValues
     */
    @JsonProperty("parameterValues")
    public List<ParameterValue> getParameterValues() {
        return parameterValues;
    }

    /**
     * 
     * @param parameterValues
     *     The parameterValues
     */
    @JsonProperty("parameterValues")
    public void setParameterValues(List<ParameterValue> parameterValues) {
        this.parameterValues = parameterValues;
    }

    /**
     * 
     * @return
     *     The parameterValuesV2
     */
    @JsonProperty("parameterValuesV2")
    public List<ParameterValueV2> getParameterValuesV2() {
        return parameterValuesV2;
    }

    /**
     * 
     * @param parameterValuesV2
     *     The parameterValuesV2
     */
    @JsonProperty("parameterValuesV2")
    public void setParameterValuesV2(List<ParameterValueV2> parameterValuesV2) {
        this.parameterValuesV2 = parameterValuesV2;
    }

    /**
     * 
     * @return
     *     The connections
     */
    @JsonProperty("connections")
    public List<Connection> getConnections() {
        return connections;
    }

    /**
     * 
     * @param connections
     *     The connections
     */
    @JsonProperty("connections")
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    /**
     * 
     * @return
     *     The filters
     */
    @JsonProperty("filters")
    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * 
     * @param filters
     *     The filters
     */
    @JsonProperty("filters")
    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * 
     * @return
     *     The dataFilters
     */
    @JsonProperty("dataFilters")
    public List<com.ibm.bi.qs.model.api.data.common.generated.Filter> getDataFilters() {
        return dataFilters;
    }

    /**
     * 
     * @param dataFilters
     *     The dataFilters
     */
    @JsonProperty("dataFilters")
    public void setDataFilters(List<com.ibm.bi.qs.model.api.data.common.generated.Filter> dataFilters) {
        this.dataFilters = dataFilters;
    }

    /**
     * 
     * @return
     *     The sampling
     */
    @JsonProperty("sampling")
    public Sampling getSampling() {
        // Null until set, so an unset sampling is omitted on write.
        return sampling;
    }

    /**
     * 
     * @param sampling
     *     The sampling
     */
    @JsonProperty("sampling")
    public void setSampling(Sampling sampling) {
        this.sampling = sampling;
    }

    /**
     * 
     * @return
     *     The requestedItemCount
     */
    @JsonProperty("requestedItemCount")
    public Integer getRequestedItemCount() {
        return requestedItemCount;
    }

    /**
     * 
     * @param requestedItemCount
     *     The requestedItemCount
     */
    @JsonProperty("requestedItemCount")
    public void setRequestedItemCount(Integer requestedItemCount) {
        this.requestedItemCount = requestedItemCount;
    }

    /**
     * 
     * @return
     *     The globalParameterValues
     */
    @JsonProperty("globalParameterValues")
    public List<GlobalParameterValue> getGlobalParameterValues() {
        return globalParameterValues;
    }

    /**
     * 
     * @param globalParameterValues
     *     The globalParameterValues
     */
    @JsonProperty("globalParameterValues")
    public void setGlobalParameterValues(List<GlobalParameterValue> globalParameterValues) {
        this.globalParameterValues = globalParameterValues;
    }

    /**
     * 
     * @return
     *     The globalParameterValuesV2
     */
    @JsonProperty("globalParameterValuesV2")
    public List<ParameterValueV2> getGlobalParameterValuesV2() {
        return globalParameterValuesV2;
    }

    /**
     * 
     * @param globalParameterValuesV2
     *     The globalParameterValuesV2
     */
    @JsonProperty("globalParameterValuesV2")
    public void setGlobalParameterValuesV2(List<ParameterValueV2> globalParameterValuesV2) {
        this.globalParameterValuesV2 = globalParameterValuesV2;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over every field, null ones included, so new fields appear
        // without any change here.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Mixes the same fourteen fields that equals compares, in the same order, so equal objects
        // always get equal codes; lists hash by their elements and order. If the object is stored
        // in a hash set or map, changing a field afterwards changes its code.
        return new HashCodeBuilder().append(version).append(targetId).append(candidates).append(groupings).append(timeLimit).append(parameterValues).append(parameterValuesV2).append(connections).append(filters).append(dataFilters).append(sampling).append(requestedItemCount).append(globalParameterValues).append(globalParameterValuesV2).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Same reference is equal at once, without comparing fields.
        if (other == this) {
            return true;
        }
        // The instanceof test returns false for null, so no null check is needed, and it accepts
        // instances of subclasses.
        if ((other instanceof ExploreSpec) == false) {
            return false;
        }
        ExploreSpec rhs = ((ExploreSpec) other);
        // Field-by-field comparison; two null fields count as equal, and lists must hold equal
        // elements in the same order, so ["a","b"] and ["b","a"] differ.
        return new EqualsBuilder().append(version, rhs.version).append(targetId, rhs.targetId).append(candidates, rhs.candidates).append(groupings, rhs.groupings).append(timeLimit, rhs.timeLimit).append(parameterValues, rhs.parameterValues).append(parameterValuesV2, rhs.parameterValuesV2).append(connections, rhs.connections).append(filters, rhs.filters).append(dataFilters, rhs.dataFilters).append(sampling, rhs.sampling).append(requestedItemCount, rhs.requestedItemCount).append(globalParameterValues, rhs.globalParameterValues).append(globalParameterValuesV2, rhs.globalParameterValuesV2).isEquals();
    }

}

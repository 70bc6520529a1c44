/*
 * Holds the settings of one key-driver request as a mutable bean that Jackson maps to and from
 * JSON. The request carries a target id, a list of input ids, the methods to run, a time limit,
 * sampling, connections, two filter lists and four parameter-value lists. Lists start empty and
 * version starts at "1", so fields left out of the incoming JSON keep these defaults. equals and
 * hashCode both use the same thirteen fields and must be kept in step whenever a field is added or
 * removed.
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
 * Null properties are skipped when writing and the rest follow this order; empty lists are still
 * written out as [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "version",
    "targetId",
    "inputs",
    "timeLimit",
    "parameterValues",
    "parameterValuesV2",
    "connections",
    "filters",
    "dataFilters",
    "sampling",
    "methods",
    "globalParameterValues",
    "globalParameterValuesV2"
})
public class KeyDriverSpec {

    // A body that omits "version" keeps "1", and the property is always written unless set to
    // null.
    @JsonProperty("version")
    @JsonPropertyDescription("")
    private String version = "1";
    // Null until set, and then absent from the written JSON.
    @JsonProperty("targetId")
    @JsonPropertyDescription("")
    private String targetId;
    // Starts empty rather than null, so callers can append inputs through the getter straight
    // away.
    @JsonProperty("inputs")
    @JsonPropertyDescription("")
    private List<String> inputs = new ArrayList<String>();
    // Boxed so an unset limit stays null and is omitted, not sent as 0.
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
    // This list uses the common Filter type, unlike the filters field just above, so entries of
    // one cannot be placed in the other.
    @JsonProperty("dataFilters")
    @JsonPropertyDescription("")
    private List<com.ibm.bi.qs.model.api.data.common.generated.Filter> dataFilters = new ArrayList<com.ibm.bi.qs.model.api.data.common.generated.Filter>();
    @JsonProperty("sampling")
    @JsonPropertyDescription("")
    private Sampling sampling;
    // Each entry is written as the enum's lowercase text, for example TREE as "tree"; reading an
    // unknown text fails in MethodType.fromValue with IllegalArgumentException.
    @JsonProperty("methods")
    @JsonPropertyDescription("")
    private List<MethodType> methods = new ArrayList<MethodType>();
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
     *     The inputs
     */
    @JsonProperty("inputs")
    public List<String> getInputs() {
        // Hands out the live list, not a copy, so edits by the caller change this object.
        return inputs;
    }

    /**
     * 
     * @param inputs
     *     The inputs
     */
    @JsonProperty("inputs")
    public void setInputs(List<String> inputs) {
        // Keeps the caller's list by reference; setting null removes "inputs" from the JSON
        // output.
        this.inputs = inputs;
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
     *     The methods
     */
    @JsonProperty("methods")
    public List<MethodType> getMethods() {
        // Returns the stored list; an empty list is written as [] and means no methods were named.
        return methods;
    }

    /**
     * 
     * @param methods
     *     The methods
     */
    @JsonProperty("methods")
    public void setMethods(List<MethodType> methods) {
        // Stores the reference as given, with no check for duplicates or null entries.
        this.methods = methods;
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
        // Reflection lists every field, nulls included, without naming them here.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same thirteen fields as equals, in the same order, which keeps equal objects at
        // equal codes; mutating a field while the object sits in a hash-based collection changes
        // its code.
        return new HashCodeBuilder().append(version).append(targetId).append(inputs).append(timeLimit).append(parameterValues).append(parameterValuesV2).append(connections).append(filters).append(dataFilters).append(sampling).append(methods).append(globalParameterValues).append(globalParameterValuesV2).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, which covers the null case, and is true for subclasses.
        if ((other instanceof KeyDriverSpec) == false) {
            return false;
        }
        KeyDriverSpec rhs = ((KeyDriverSpec) other);
        // Nulls on both sides match, and lists compare element by element in order, so the same
        // methods in a different order make two specs unequal.
        return new EqualsBuilder().append(version, rhs.version).append(targetId, rhs.targetId).append(inputs, rhs.inputs).append(timeLimit, rhs.timeLimit).append(parameterValues, rhs.parameterValues).append(parameterValuesV2, rhs.parameterValuesV2).append(connections, rhs.connections).append(filters, rhs.filters).append(dataFilters, rhs.dataFilters).append(sampling, rhs.sampling).append(methods, rhs.methods).append(globalParameterValues, rhs.globalParameterValues).append(globalParameterValuesV2, rhs.globalParameterValuesV2).isEquals();
    }

}

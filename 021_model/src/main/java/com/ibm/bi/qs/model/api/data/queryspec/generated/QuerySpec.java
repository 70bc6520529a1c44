/*
 * Holds one query request as a Jackson-bound bean. Jackson fills the private fields through the
 * annotated setters when reading, and reads them back through the getters when writing, emitting
 * properties in the fixed order listed above and dropping any that are null. The nested Type and
 * Intent enums convert between their lowercase JSON strings and constants through a lookup table
 * built once per enum. Every list field starts as an empty list, so a fresh instance writes those
 * lists as empty arrays instead of leaving them out. The scalar and object fields start null and
 * are omitted until set. equals and hashCode walk the same fields in the same order, so two specs
 * match only when every field matches.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ibm.bi.qs.model.api.data.common.generated.Connection;
import com.ibm.bi.qs.model.api.data.common.generated.Filter;
import com.ibm.bi.qs.model.api.data.common.generated.GlobalParameterValue;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValue;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueV2;
import com.ibm.bi.qs.model.api.data.common.generated.SuppressionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A query of a data set: its data items, filters, parameter values and limits. A detail query
 * lists rows, a summary query aggregates them, a minmax query gives the range of each item.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "version",
    "type",
    "intent",
    "dataItems",
    "filters",
    "connections",
    "parameterValues",
    "parameterValuesV2",
    "globalParameterValues",
    "globalParameterValuesV2",
    "limit",
    "offset",
    "timeLimit",
    "nullValues",
    "projections",
    "suppress",
    "queryHints",
    "sampling",
    "allProperties",
    "validate",
    "writeNumbersAsString",
    "v5QuerySet"
})
public class QuerySpec {

    // Null by default, so version is left out of the JSON until set. No format check is made here.
    @JsonProperty("version")
    private String version;
    @JsonProperty("type")
    private QuerySpec.Type type;
    @JsonProperty("intent")
    private QuerySpec.Intent intent;
    // This DataItem resolves to the class in this package, not the stats DataItem, because no
    // import names another. The list starts empty and is written as [] until replaced.
    @JsonProperty("dataItems")
    private List<DataItem> dataItems = new ArrayList<DataItem>();
    // Starts empty. List order is kept in the JSON and counts in equals.
    @JsonProperty("filters")
    private List<Filter> filters = new ArrayList<Filter>();
    @JsonProperty("connections")
    private List<Connection> connections = new ArrayList<Connection>();
    @JsonProperty("parameterValues")
    private List<ParameterValue> parameterValues = new ArrayList<ParameterValue>();
    @JsonProperty("parameterValuesV2")
    private List<ParameterValueV2> parameterValuesV2 = new ArrayList<ParameterValueV2>();
    @JsonProperty("globalParameterValues")
    private List<GlobalParameterValue> globalParameterValues = new ArrayList<GlobalParameterValue>();
    // The V1 and V2 parameter lists are independent fields, and nothing here keeps them in step.
    // The global V1 list uses GlobalParameterValue, while its V2 form reuses ParameterValueV2.
    @JsonProperty("globalParameterValuesV2")
    private List<ParameterValueV2> globalParameterValuesV2 = new ArrayList<ParameterValueV2>();
    // limit, offset and timeLimit are boxed so that absent differs from zero: null is omitted from
    // the JSON, while 0 is written. No range is checked here, so negative values are kept as
    // given.
    @JsonProperty("limit")
    private Integer limit;
    @JsonProperty("offset")
    private Integer offset;
    @JsonProperty("timeLimit")
    private Integer timeLimit;
    @JsonProperty("nullValues")
    private List<String> nullValues = new ArrayList<String>();
    @JsonProperty("projections")
    private List<String> projections = new ArrayList<String>();
    // Starts empty. A repeated SuppressionType is kept, since a List does not remove duplicates.
    @JsonProperty("suppress")
    private List<SuppressionType> suppress = new ArrayList<SuppressionType>();
    @JsonProperty("queryHints")
    private QueryHints queryHints;
    @JsonProperty("sampling")
    private Sampling sampling;
    // Defaults to false, and NON_NULL drops only nulls, so a new spec writes allProperties: false.
    // Only an explicit setAllProperties(null) removes it from the JSON.
    @JsonProperty("allProperties")
    private Boolean allProperties = false;
    // Unlike allProperties, validate has no default, so it is omitted until set.
    @JsonProperty("validate")
    private Boolean validate;
    // Defaults to false like allProperties, so it is written unless it is set to null.
    @JsonProperty("writeNumbersAsString")
    private Boolean writeNumbersAsString = false;
    // Typed as Object, so with Jackson's default handling it holds whatever JSON shape arrives as
    // maps, lists and scalars. Nothing in this class inspects it.
    @JsonProperty("v5QuerySet")
    private Object v5QuerySet;

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty("type")
    public QuerySpec.Type getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(QuerySpec.Type type) {
        this.type = type;
    }

    @JsonProperty("intent")
    public QuerySpec.Intent getIntent() {
        return intent;
    }

    @JsonProperty("intent")
    public void setIntent(QuerySpec.Intent intent) {
        this.intent = intent;
    }

    // Returns the live list, not a copy. Adding to it changes this spec and its hashCode, so a
    // spec held as a map key or set member must not be changed this way.
    @JsonProperty("dataItems")
    public List<DataItem> getDataItems() {
        return dataItems;
    }

    // Stores the given reference as is. Passing null makes getDataItems return null and drops
    // dataItems from the JSON, so callers that iterate the getter must handle null after such a
    // call.
    @JsonProperty("dataItems")
    public void setDataItems(List<DataItem> dataItems) {
        this.dataItems = dataItems;
    }

    @JsonProperty("filters")
    public List<Filter> getFilters() {
        return filters;
    }

    @JsonProperty("filters")
    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    @JsonProperty("connections")
    public List<Connection> getConnections() {
        return connections;
    }

    @JsonProperty("connections")
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    @JsonProperty("parameterValues")
    public List<ParameterValue> getParameterValues() {
        return parameterValues;
    }

    @JsonProperty("parameterValues")
    public void setParameterValues(List<ParameterValue> parameterValues) {
        this.parameterValues = parameterValues;
    }

    @JsonProperty("parameterValuesV2")
    public List<ParameterValueV2> getParameterValuesV2() {
        return parameterValuesV2;
    }

    @JsonProperty("parameterValuesV2")
    public void setParameterValuesV2(List<ParameterValueV2> parameterValuesV2) {
        this.parameterValuesV2 = parameterValuesV2;
    }

    @JsonProperty("globalParameterValues")
    public List<GlobalParameterValue> getGlobalParameterValues() {
        return globalParameterValues;
    }

    @JsonProperty("globalParameterValues")
    public void setGlobalParameterValues(List<GlobalParameterValue> globalParameterValues) {
        this.globalParameterValues = globalParameterValues;
    }

    @JsonProperty("globalParameterValuesV2")
    public List<ParameterValueV2> getGlobalParameterValuesV2() {
        return globalParameterValuesV2;
    }

    @JsonProperty("globalParameterValuesV2")
    public void setGlobalParameterValuesV2(List<ParameterValueV2> globalParameterValuesV2) {
        this.globalParameterValuesV2 = globalParameterValuesV2;
    }

    @JsonProperty("limit")
    public Integer getLimit() {
        return limit;
    }

    @JsonProperty("limit")
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    @JsonProperty("offset")
    public Integer getOffset() {
        return offset;
    }

    @JsonProperty("offset")
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    @JsonProperty("timeLimit")
    public Integer getTimeLimit() {
        return timeLimit;
    }

    @JsonProperty("timeLimit")
    public void setTimeLimit(Integer timeLimit) {
        this.timeLimit = timeLimit;
    }

    @JsonProperty("nullValues")
    public List<String> getNullValues() {
        return nullValues;
    }

    @JsonProperty("nullValues")
    public void setNullValues(List<String> nullValues) {
        this.nullValues = nullValues;
    }

    @JsonProperty("projections")
    public List<String> getProjections() {
        return projections;
    }

    @JsonProperty("projections")
    public void setProjections(List<String> projections) {
        this.projections = projections;
    }

    @JsonProperty("suppress")
    public List<SuppressionType> getSuppress() {
        return suppress;
    }

    @JsonProperty("suppress")
    public void setSuppress(List<SuppressionType> suppress) {
        this.suppress = suppress;
    }

    @JsonProperty("queryHints")
    public QueryHints getQueryHints() {
        return queryHints;
    }

    @JsonProperty("queryHints")
    public void setQueryHints(QueryHints queryHints) {
        this.queryHints = queryHints;
    }

    @JsonProperty("sampling")
    public Sampling getSampling() {
        return sampling;
    }

    @JsonProperty("sampling")
    public void setSampling(Sampling sampling) {
        this.sampling = sampling;
    }

    @JsonProperty("allProperties")
    public Boolean getAllProperties() {
        return allProperties;
    }

    @JsonProperty("allProperties")
    public void setAllProperties(Boolean allProperties) {
        this.allProperties = allProperties;
    }

    @JsonProperty("validate")
    public Boolean getValidate() {
        return validate;
    }

    @JsonProperty("validate")
    public void setValidate(Boolean validate) {
        this.validate = validate;
    }

    @JsonProperty("writeNumbersAsString")
    public Boolean getWriteNumbersAsString() {
        return writeNumbersAsString;
    }

    @JsonProperty("writeNumbersAsString")
    public void setWriteNumbersAsString(Boolean writeNumbersAsString) {
        this.writeNumbersAsString = writeNumbersAsString;
    }

    @JsonProperty("v5QuerySet")
    public Object getV5QuerySet() {
        return v5QuerySet;
    }

    @JsonProperty("v5QuerySet")
    public void setV5QuerySet(Object v5QuerySet) {
        this.v5QuerySet = v5QuerySet;
    }

    @Override
    public String toString() {
        // Reflects over every field, including the lists, so the output grows with the size of the
        // data item, filter and parameter lists.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Must hash the same fields that equals compares. Adding a field to one without the other
        // breaks hash-based collections.
        return new HashCodeBuilder().append(version).append(type).append(intent).append(dataItems).append(filters).append(connections).append(parameterValues).append(parameterValuesV2).append(globalParameterValues).append(globalParameterValuesV2).append(limit).append(offset).append(timeLimit).append(nullValues).append(projections).append(suppress).append(queryHints).append(sampling).append(allProperties).append(validate).append(writeNumbersAsString).append(v5QuerySet).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Uses instanceof rather than an exact class check, so a subclass instance compares equal
        // when its fields match.
        if ((other instanceof QuerySpec) == false) {
            return false;
        }
        QuerySpec rhs = ((QuerySpec) other);
        // Lists compare through List.equals, so order matters: the same filters in a different
        // order make two specs unequal.
        return new EqualsBuilder().append(version, rhs.version).append(type, rhs.type).append(intent, rhs.intent).append(dataItems, rhs.dataItems).append(filters, rhs.filters).append(connections, rhs.connections).append(parameterValues, rhs.parameterValues).append(parameterValuesV2, rhs.parameterValuesV2).append(globalParameterValues, rhs.globalParameterValues).append(globalParameterValuesV2, rhs.globalParameterValuesV2).append(limit, rhs.limit).append(offset, rhs.offset).append(timeLimit, rhs.timeLimit).append(nullValues, rhs.nullValues).append(projections, rhs.projections).append(suppress, rhs.suppress).append(queryHints, rhs.queryHints).append(sampling, rhs.sampling).append(allProperties, rhs.allProperties).append(validate, rhs.validate).append(writeNumbersAsString, rhs.writeNumbersAsString).append(v5QuerySet, rhs.v5QuerySet).isEquals();
    }

    // The JSON form of each constant is its lowercase string, not the constant name.
    public enum Type {

        DETAIL("detail"),
        SUMMARY("summary"),
        MINMAX("minmax");
        private final String value;
        /**
         * Filled in the static block below rather than in the constructor, because Java does not
         * let an enum constructor reach static fields; the constants are built before those fields
         * are initialized.
         */
        private final static Map<String, QuerySpec.Type> CONSTANTS = new HashMap<String, QuerySpec.Type>();

        static {
            // Keys the table by each constant's string. Two constants with the same string would
            // overwrite each other without error, so each string must be unique.
            for (QuerySpec.Type c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the JSON string, not the constant name, so logging or concatenation shows
            // "detail" rather than DETAIL. Use name() to get the constant name.
            return this.value;
        }

        @JsonValue
        public String value() {
            return this.value;
        }

        @JsonCreator
        public static QuerySpec.Type fromValue(String value) {
            // The lookup is exact and case-sensitive: fromValue("summary") gives SUMMARY, while
            // "Summary" or "SUMMARY" misses and throws IllegalArgumentException carrying the
            // input. A null input also misses, because no null key is ever stored.
            QuerySpec.Type constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    // Built the same way as Type. "joindata" is a single lowercase word, so variants such as
    // "joinData" are rejected.
    public enum Intent {

        DATA("data"),
        METADATA("metadata"),
        JOINDATA("joindata");
        private final String value;
        private final static Map<String, QuerySpec.Intent> CONSTANTS = new HashMap<String, QuerySpec.Intent>();

        static {
            for (QuerySpec.Intent c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Intent(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        @JsonValue
        public String value() {
            return this.value;
        }

        /**
         * Jackson calls this for each intent string it reads, so the exception makes reading of
         * the whole spec fail.
         */
        @JsonCreator
        public static QuerySpec.Intent fromValue(String value) {
            QuerySpec.Intent constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}

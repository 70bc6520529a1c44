package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Null fields are omitted. The ignored names keep these in-memory fields from being bound from
 * input JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({
    "eTag",
    "routerKeyword",
    "module",
    "type",
    "containsPackage",
    "contentLocale"
})
@JsonPropertyOrder({
    "_meta",
    "parent",
    "name",
    "description",
    "connectionPath",
    "moduleConnectionPath",
    "container",
    "refreshRate",
    "table",
    "columnMetadata",
    "hierarchies",
    "lastUpdated"
})
public class DataSet {

    /**
     * Represents the meta element of a JSON object
     */
    @JsonProperty("_meta")
    private Meta meta;
    
    /** 
     * The url or id of the parent of the dataSet.
     */
    @JsonProperty("parent")
    private String parent;
    
    /**
     * The user entered name of the dataSet.
     */
    @JsonProperty("name")
    private String name;
    
    /**
     * The name of the container from which the dataSet originated.
     */
    @JsonProperty("container")
    private String container;
    
    /**
     * The user entered description of the dataSet.
     */
    @JsonProperty("description")
    private String description;
    
    /**
     * The connectionPath to the schema, element that represents the XP type.
     */
    @JsonProperty("connectionPath")
    private String connectionPath;
    
    /**
     * The globally unique identifier of the DataSet
     */
    @JsonProperty("identifier")
    private String identifier;
    
    /**
     * The connection info for a module.
     */
    @JsonProperty("moduleConnectionPath")
    private String moduleConnectionPath;
    
    /**
     * The frequency to refresh the dataSet. 
     */
    @JsonProperty("refreshRate")
    private Integer refreshRate;
    
    /**
     * The name of the object.
     */
    @JsonProperty("table")
    private String table;
    
    /**
     * The metadata for the dataSet.
     * Contains all of the information about the columns in the dataSet.
     */
    @JsonProperty("columnMetadata")
    private List<ColumnMetadata> columnMetadata = new ArrayList<ColumnMetadata>();
    
    /**
     * Contains the information about the hierarchies and their levels in this dataSet.
     */
    @JsonProperty("hierarchies")
    private List<Hierarchy> hierarchies = new ArrayList<Hierarchy>();
    
    /**
     * The date and time of the last update.
     */
    @JsonProperty("lastUpdated")
    private Date lastUpdated;
    
    // Collects JSON properties with no matching field, so they survive a round trip.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    
    // Kept out of JSON and set only through code, for example from a response header.
    @JsonIgnore
    private String eTag;
    
    @JsonIgnore
    private String contentLocale;
    
    // The ignore list names "routerKeyword", which does not match this field; @JsonIgnore here is
    // what excludes it.
    @JsonIgnore
    private String routingKeyword;
    
    @JsonIgnore
    private JSONObject module;
    
    @JsonIgnore
    private DataSetType type;
    
    @JsonIgnore
    private boolean containsPackage;
    
    // Never serialized; carries a sign-on error message back to callers in memory only.
    @JsonIgnore
    private String signonErrorMsg;
    
    /**
     * 
     * Represents the meta element of a JSON object
     */
    @JsonProperty("_meta")
    public Meta getMeta() {
        return meta;
    }

    /**
     * 
     * Represents the meta element of a JSON object
     */
    @JsonProperty("_meta")
    public void setMeta(Meta meta) {
        this.meta = meta;
    }
    
    /**
     * 
     * The url or id of the parent of the dataSet.
     */
    @JsonProperty("parent")
    public String getParent() {
        return parent;
    }

    /**
     * 
     * The url or id of the parent of the dataSet.
     */
    @JsonProperty("parent")
    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * 
     * The user entered name of the dataSet.
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * 
     * The user entered name of the dataSet.
     */
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * The user entered description of the dataSet.
     * 
     */
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * 
     * The user entered description of the dataSet.
     * 
     */
    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * The connectionPath to the schema, element that represents the XP type.
     * 
     */
    @JsonProperty("connectionPath")
    public String getConnectionPath() {
        return connectionPath;
    }

    /**
     * 
     * The connectionPath to the schema, element that represents the XP type.
     */
    @JsonProperty("connectionPath")
    public void setConnectionPath(String connectionPath) {
        this.connectionPath = connectionPath;
    }
    
    /**
     * 
     * The connection info for a module.
     */
    @JsonProperty("moduleConnectionPath")
    public void setModuleConnectionPath(String moduleConnectionPath) {
        this.moduleConnectionPath = moduleConnectionPath;
    }

    /**
     * 
     * The connection info for a module.
     */
    @JsonProperty("moduleConnectionPath")
    public String getModuleConnectionPath() {
        return moduleConnectionPath;
    }
    
    /** The name of the container from which the dataSet originated.
     */
    @JsonProperty("container")
    public void setContainer(String container) {
        this.container = container;
    }
    
    /**
     * The name of the container from which the dataSet originated.
     */
    @JsonProperty("container")
    public String getContainer() {
        return this.container;
    }

    /**
     * 
     * @return
     *     The refreshRate
     */
    @JsonProperty("refreshRate")
    public Integer getRefreshRate() {
        return refreshRate;
    }

    /**
     * 
     * The frequency to refresh the dataSet. 
     * 
     */
    @JsonProperty("refreshRate")
    public void setRefreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
    }
    
    /**
     * 
     * The name of the object.
     * 
     */
    @JsonProperty("table")
    public String getTable() {
        return table;
    }

    /**
     * 
     * The name of the object.
     * 
     */
    @JsonProperty("table")
    public void setTable(String table) {
        this.table = table;
    }
    
    /**
     * 
     * The metadata for the dataSet.
     * Contains all of the information about the columns in the dataSet.
     * 
     */
    @JsonProperty("columnMetadata")
    public List<ColumnMetadata> getColumnMetadata() {
        // The list is returned directly, and setColumnMetadata may store null, which NON_NULL then
        // omits from the output.
        return columnMetadata;
    }

    /**
     * 
     * The metadata for the dataSet.
     * Contains all of the information about the columns in the dataSet.
     * 
     */
    @JsonProperty("columnMetadata")
    public void setColumnMetadata(List<ColumnMetadata> columnMetadata) {
        this.columnMetadata = columnMetadata;
    }

    /**
     * 
     * @return
     *     The hierarchies
     */
    @JsonProperty("hierarchies")
    public List<Hierarchy> getHierarchies() {
        return hierarchies;
    }

    /**
     * 
     * Contains the information about the hierarchies and their levels in this dataSet.
     * 
     */
    @JsonProperty("hierarchies")
    public void setHierarchies(List<Hierarchy> hierarchies) {
        this.hierarchies = hierarchies;
    }
    
    /**
     * 
     * @return
     *     The lastUpdated
     */
    @JsonProperty("lastUpdated")
    public Date getLastUpdated() {
        return lastUpdated;
    }
    
    // No @JsonProperty and the field is ignored, so the JSON never touches this value; the getter
    // is named getEtag.
    public void setETag(String _eTag) {
        eTag = _eTag;
    }
    
    @JsonIgnore
    public String getEtag() {
        return eTag;
    }
    
    public void setContentLocale(String cLocale) {
        contentLocale = cLocale;
    }
    
    public String getContentLocale() {
        return contentLocale;
    }
    
    public void setRoutingKeyword(String keyword) {
        routingKeyword = keyword;
    }
    
    public String getRoutingKeyword() {
        return routingKeyword;
    }
    
    public void setModule(JSONObject module) {
        this.module = module;
    }
    
    public JSONObject getModule() {
        return module;
    }
    
    public DataSetType getType() {
        return type;
    }

    public void setType(DataSetType type) {
        this.type = type;
    }
    
    public boolean getContainsPackage() {
        return containsPackage;
    }

    public void setContainsPackage(boolean containsPackage) {
        this.containsPackage = containsPackage;
    }
    
    @JsonProperty("lastUpdated")
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    // Reflection also covers columnMetadata and the stored JSONObject module, so the output can be
    // large.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override 
    public int hashCode() {
        // Hashing covers the in-memory fields too, such as eTag and module, so two data sets with
        // equal JSON can still differ.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String,Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
    
    public void setSignonErrorMessage(String errormsg) {
        signonErrorMsg = errormsg;
    }

    @JsonIgnore
    public String getSignonErrorMessage() {
        return signonErrorMsg;
    }
}

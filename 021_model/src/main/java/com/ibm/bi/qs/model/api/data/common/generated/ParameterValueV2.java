/*
 * Carries the values given for one parameter in a richer form than ParameterValue. Each value is a
 * ParameterValueType with its own operator and display text, the data type is a ParameterDataType
 * instead of a String, and a parameterName and an invert flag are added. Jackson binds the seven
 * fields by their JSON names, writes them in the listed order and leaves out any that are null.
 * Equality and hashing use all seven fields and delegate to the nested types for capabilities,
 * dataType and each list element.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The values given for a parameter, which may be inverted (all values but these).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "name",
    "parameterName",
    "dataType",
    "modelFilterItem",
    "capabilities",
    "values",
    "invert"
})
public class ParameterValueV2 {

    @JsonProperty("name")
    private String name;
    @JsonProperty("parameterName")
    private String parameterName;
    @JsonProperty("dataType")
    private ParameterDataType dataType;
    @JsonProperty("modelFilterItem")
    private String modelFilterItem;
    @JsonProperty("capabilities")
    private ParameterCapabilities capabilities;
    // Starts as an empty list, so JSON without values reads back as an empty, non-null list, and
    // writing it gives an empty array rather than dropping the key.
    @JsonProperty("values")
    private List<ParameterValueType> values = new ArrayList<ParameterValueType>();
    // A Boolean rather than a boolean, so it has three states: null, which is omitted from the
    // JSON, true and false. Null and false count as different in equals.
    @JsonProperty("invert")
    private Boolean invert;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("parameterName")
    public String getParameterName() {
        return parameterName;
    }

    @JsonProperty("parameterName")
    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    @JsonProperty("dataType")
    public ParameterDataType getDataType() {
        return dataType;
    }

    @JsonProperty("dataType")
    public void setDataType(ParameterDataType dataType) {
        this.dataType = dataType;
    }

    @JsonProperty("modelFilterItem")
    public String getModelFilterItem() {
        return modelFilterItem;
    }

    @JsonProperty("modelFilterItem")
    public void setModelFilterItem(String modelFilterItem) {
        this.modelFilterItem = modelFilterItem;
    }

    @JsonProperty("capabilities")
    public ParameterCapabilities getCapabilities() {
        return capabilities;
    }

    @JsonProperty("capabilities")
    public void setCapabilities(ParameterCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    // Returns the object's own list, so any element added through it takes part in equality and
    // the hash at once.
    @JsonProperty("values")
    public List<ParameterValueType> getValues() {
        return values;
    }

    @JsonProperty("values")
    public void setValues(List<ParameterValueType> values) {
        this.values = values;
    }

    @JsonProperty("invert")
    public Boolean getInvert() {
        return invert;
    }

    @JsonProperty("invert")
    public void setInvert(Boolean invert) {
        this.invert = invert;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order that equals compares them, so equal objects get equal
        // hashes as long as the nested types keep that contract too.
        return new HashCodeBuilder().append(name).append(parameterName).append(dataType).append(modelFilterItem).append(capabilities).append(values).append(invert).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof ParameterValueV2) == false) {
            return false;
        }
        ParameterValueV2 rhs = ((ParameterValueV2) other);
        return new EqualsBuilder().append(name, rhs.name).append(parameterName, rhs.parameterName).append(dataType, rhs.dataType).append(modelFilterItem, rhs.modelFilterItem).append(capabilities, rhs.capabilities).append(values, rhs.values).append(invert, rhs.invert).isEquals();
    }

}

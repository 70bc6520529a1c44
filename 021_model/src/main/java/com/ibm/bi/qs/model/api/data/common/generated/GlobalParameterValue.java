/*
 * Describes the values given for one parameter as a Jackson bean: name, data type, model filter
 * item, a nested ParameterCapabilities and the list of values, with null fields dropped from the
 * JSON. equals and hashCode cover all five fields and reach into the capabilities object through
 * its own equals and hashCode.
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
 * The values given for a parameter of every query of a request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "name",
    "dataType",
    "modelFilterItem",
    "capabilities",
    "values"
})
public class GlobalParameterValue {

    @JsonProperty("name")
    private String name;
    /** The XSD name of the data type, such as xsdString or xsdDate. */
    @JsonProperty("dataType")
    private String dataType;
    @JsonProperty("modelFilterItem")
    private String modelFilterItem;
    // Null until set, so a value without capabilities writes no capabilities key; when set, it is
    // compared flag by flag through ParameterCapabilities.equals.
    @JsonProperty("capabilities")
    private ParameterCapabilities capabilities;
    /** Plain use values; a first value of NIL makes the parameter nil, an unbounded range takes two. */
    @JsonProperty("values")
    private List<String> values = new ArrayList<String>();

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("dataType")
    public String getDataType() {
        return dataType;
    }

    @JsonProperty("dataType")
    public void setDataType(String dataType) {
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

    // Returns the live list, so adding to it changes this object, its equality and its hash code.
    @JsonProperty("values")
    public List<String> getValues() {
        return values;
    }

    // Replaces the list; a null list drops the values key from the JSON, while an empty one writes
    // values as an empty array.
    @JsonProperty("values")
    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances hash alike; the
        // list adds its own element-wise hash.
        return new HashCodeBuilder().append(name).append(dataType).append(modelFilterItem).append(capabilities).append(values).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof GlobalParameterValue) == false) {
            return false;
        }
        GlobalParameterValue rhs = ((GlobalParameterValue) other);
        // Values are compared as lists, in order: values ["a", "b"] against ["b", "a"] make the
        // two objects unequal.
        return new EqualsBuilder().append(name, rhs.name).append(dataType, rhs.dataType).append(modelFilterItem, rhs.modelFilterItem).append(capabilities, rhs.capabilities).append(values, rhs.values).isEquals();
    }

}

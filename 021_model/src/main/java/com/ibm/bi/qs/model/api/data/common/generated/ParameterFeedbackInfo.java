/*
 * Describes one parameter as a JSON object: its name, data type, filter item, capabilities,
 * inversion flag, values and a location from ParameterLocationType. Known keys bind to typed
 * fields written in a fixed order, nulls are omitted, and any other key is kept in a side map and
 * written back at the top level. Equality and hashing compare all seven fields and the side map;
 * unlike DataFilter there is no superclass state to include.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "parameterName",
    "dataType",
    "modelFilterItem",
    "capabilities",
    "invert",
    "values",
    "location"
})
public class ParameterFeedbackInfo {

    @JsonProperty("parameterName")
    @JsonPropertyDescription("")
    private String parameterName;
    @JsonProperty("dataType")
    @JsonPropertyDescription("")
    private ParameterDataType dataType;
    @JsonProperty("modelFilterItem")
    @JsonPropertyDescription("")
    private String modelFilterItem;
    @JsonProperty("capabilities")
    @JsonPropertyDescription("")
    private ParameterCapabilities capabilities;
    // Has no default, so it stays null and is left out of the JSON until set; getInvert can
    // therefore return null, which must be checked before unboxing.
    @JsonProperty("invert")
    @JsonPropertyDescription("")
    private Boolean invert;
    // Starts as an empty list, so the key is written as [] unless set to null.
    @JsonProperty("values")
    @JsonPropertyDescription("")
    private List<ParameterValueType> values = new ArrayList<ParameterValueType>();
    @JsonProperty("location")
    @JsonPropertyDescription("")
    private ParameterLocationType location;
    // Holds keys that match no declared property; ignored as a field but filled by the any-setter
    // and flattened back into the object by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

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

    @JsonProperty("invert")
    public Boolean getInvert() {
        return invert;
    }

    @JsonProperty("invert")
    public void setInvert(Boolean invert) {
        this.invert = invert;
    }

    // Hands out the live list, so caller edits change this object and its hash.
    @JsonProperty("values")
    public List<ParameterValueType> getValues() {
        return values;
    }

    @JsonProperty("values")
    public void setValues(List<ParameterValueType> values) {
        this.values = values;
    }

    @JsonProperty("location")
    public ParameterLocationType getLocation() {
        return location;
    }

    @JsonProperty("location")
    public void setLocation(ParameterLocationType location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Runs once per unrecognized key while reading; a repeated key keeps the last value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals, so equal objects hash to the same
        // value.
        return new HashCodeBuilder().append(parameterName).append(dataType).append(modelFilterItem).append(capabilities).append(invert).append(values).append(location).append(additionalProperties).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Guards the cast against null and foreign types.
        if ((other instanceof ParameterFeedbackInfo) == false) {
            return false;
        }
        ParameterFeedbackInfo rhs = ((ParameterFeedbackInfo) other);
        // Lists are compared element by element in order, so the same values in another order make
        // the objects unequal.
        return new EqualsBuilder().append(parameterName, rhs.parameterName).append(dataType, rhs.dataType).append(modelFilterItem, rhs.modelFilterItem).append(capabilities, rhs.capabilities).append(invert, rhs.invert).append(values, rhs.values).append(location, rhs.location).append(additionalProperties, rhs.additionalProperties).isEquals();
    }

}

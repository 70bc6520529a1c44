/*
 * Points a calculation operand at a data item by name and keeps any other JSON properties the
 * operand carries. Jackson maps dataItem directly, collects the rest into additionalProperties
 * with the any-setter, and writes them back at top level with the any-getter. Equality and hashing
 * cover the data item and the extra map.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An operand of a calculation: the data item it reads.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "dataItem"
})
public class Operand {

    // Null when the JSON names no data item; it is then left out of the output.
    @JsonProperty("dataItem")
    private String dataItem;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("dataItem")
    public String getDataItem() {
        return dataItem;
    }

    @JsonProperty("dataItem")
    public void setDataItem(String dataItem) {
        this.dataItem = dataItem;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Called once for each unknown property; a repeated name keeps the last value.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(dataItem).append(additionalProperties).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Operand) == false) {
            return false;
        }
        Operand rhs = ((Operand) other);
        // Two operands that name the same data item but carry different extra keys are unequal.
        return new EqualsBuilder().append(dataItem, rhs.dataItem).append(additionalProperties, rhs.additionalProperties).isEquals();
    }

}

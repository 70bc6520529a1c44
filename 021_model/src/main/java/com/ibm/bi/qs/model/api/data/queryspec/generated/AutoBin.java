/*
 * Binds the auto-binning settings to JSON. Two optional Integer fields map by name, and any other
 * property is kept in additionalProperties through the any-setter and any-getter, so it survives a
 * read and a write. Nulls are left out on output, and equality and hashing cover both fields and
 * the extra map.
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
 * Automatic binning: the number of equal bins and the decimal places of their bounds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "numberOfBins",
    "maxDecPlaces"
})
public class AutoBin {

    // Null when the JSON has no numberOfBins, so callers must check before unboxing to int.
    @JsonProperty("numberOfBins")
    private Integer numberOfBins;
    @JsonProperty("maxDecPlaces")
    private Integer maxDecPlaces;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("numberOfBins")
    public Integer getNumberOfBins() {
        return numberOfBins;
    }

    @JsonProperty("numberOfBins")
    public void setNumberOfBins(Integer numberOfBins) {
        this.numberOfBins = numberOfBins;
    }

    @JsonProperty("maxDecPlaces")
    public Integer getMaxDecPlaces() {
        return maxDecPlaces;
    }

    @JsonProperty("maxDecPlaces")
    public void setMaxDecPlaces(Integer maxDecPlaces) {
        this.maxDecPlaces = maxDecPlaces;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Receives each JSON property other than numberOfBins and maxDecPlaces; a property with the
    // name of a declared field goes to that field's setter instead.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Includes the extra map, so an AutoBin with numberOfBins 5 and one unknown key differs in
        // hash and in equals from one with numberOfBins 5 alone.
        return new HashCodeBuilder().append(numberOfBins).append(maxDecPlaces).append(additionalProperties).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof AutoBin) == false) {
            return false;
        }
        AutoBin rhs = ((AutoBin) other);
        return new EqualsBuilder().append(numberOfBins, rhs.numberOfBins).append(maxDecPlaces, rhs.maxDecPlaces).append(additionalProperties, rhs.additionalProperties).isEquals();
    }

}

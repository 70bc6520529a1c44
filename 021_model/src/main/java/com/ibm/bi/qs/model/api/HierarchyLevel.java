package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This class represents a hierarchy Level in a Cube Dimension in a cube Model
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder({
"refColumnId",
"attributeUniqueName"
})
public class HierarchyLevel {

    // JSON names are fixed by the annotations, so renaming a field or accessor does not change the
    // wire format; a null field is left out when serialized.
    @JsonProperty("refColumnId")
    private String refColumnId;
    @JsonProperty("attributeUniqueName")
    private String attributeUniqueName;

    /**
     * The reference ID of the column.
     *
     */
    @JsonProperty("refColumnId")
    public String getRefColumnId() {
        return refColumnId;
    }

    /**
     * The reference ID of the column.
     *
     */
    @JsonProperty("refColumnId")
    public void setRefColumnId(String refColumnId) {
        this.refColumnId = refColumnId;
    }

    /**
     * The unique name of the attribute this level corresponds to.
     *
     */
    @JsonProperty("attributeUniqueName")
    public String getAttributeUniqueName() {
        return attributeUniqueName;
    }

    /**
     * The unique name of the attribute this level corresponds to.
     *
     */
    @JsonProperty("attributeUniqueName")
    public void setAttributeUniqueName(String attributeUniqueName) {
        this.attributeUniqueName = attributeUniqueName;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Built by reflection over every field, so any field added later joins equality and the
        // hash without further edits.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Reflection compares field by field; two levels with the same column ID and attribute
        // name are equal even when read separately.
        return EqualsBuilder.reflectionEquals(this, other);
    }

}

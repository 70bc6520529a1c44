/*
 * Carries a hierarchy id and its ordered level list as a JSON bean. It is written with id first,
 * and null properties are left out. The level list starts empty rather than null, so a new
 * hierarchy writes an empty levels array unless setLevels is given null. Equality and hashing
 * compare id and levels by value.
 */
package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A hierarchy of a data set and its levels.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "levels"
})
public class Hierarchy {

    @JsonProperty("id")
    private String id;
    @JsonProperty("levels")
    private List<HierarchyLevel> levels = new ArrayList<HierarchyLevel>();

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("levels")
    public List<HierarchyLevel> getLevels() {
        return levels;
    }

    @JsonProperty("levels")
    public void setLevels(List<HierarchyLevel> levels) {
        this.levels = levels;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(id).append(levels).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Hierarchy) == false) {
            return false;
        }
        Hierarchy rhs = ((Hierarchy) other);
        // The level lists are compared element by element through List.equals, so their order
        // matters.
        return new EqualsBuilder().append(id, rhs.id).append(levels, rhs.levels).isEquals();
    }

}

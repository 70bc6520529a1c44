/*
 * Holds a list of Group objects under an id, giving the two-level JSON shape of an id plus groups,
 * where each group has its own id and members. Jackson fills it through the annotated setters and
 * writes the non-null fields in the listed order.
 */
package com.ibm.bi.qs.model.api.data.predict.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Groups of the members of a data item.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "groups"
})
public class Grouping {

    @JsonProperty("id")
    private String id;
    // Empty rather than null by default, so callers can add groups without a null check; an empty
    // list is still written as [].
    @JsonProperty("groups")
    private List<Group> groups = new ArrayList<Group>();

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("groups")
    public List<Group> getGroups() {
        return groups;
    }

    @JsonProperty("groups")
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(id).append(groups).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Grouping) == false) {
            return false;
        }
        Grouping rhs = ((Grouping) other);
        // Compares the groups one by one with Group.equals, so equality is deep and depends on
        // order.
        return new EqualsBuilder().append(id, rhs.id).append(groups, rhs.groups).isEquals();
    }

}

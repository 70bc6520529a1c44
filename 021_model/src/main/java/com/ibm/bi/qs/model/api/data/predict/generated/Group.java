/*
 * Names a group by id and lists its members as strings. It is a Jackson bean that Grouping nests
 * in its groups list. Null fields are skipped on output, and equality and hashing cover both id
 * and members.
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
 * A group of members.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "members"
})
public class Group {

    @JsonProperty("id")
    private String id;
    // Starts empty, so a group read without members still returns a usable list. Member order
    // matters to equals: [a, b] and [b, a] are different groups.
    @JsonProperty("members")
    private List<String> members = new ArrayList<String>();

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("members")
    public List<String> getMembers() {
        return members;
    }

    // Stores the given list itself, so a later change made by the caller shows up here.
    @JsonProperty("members")
    public void setMembers(List<String> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(id).append(members).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Group) == false) {
            return false;
        }
        Group rhs = ((Group) other);
        return new EqualsBuilder().append(id, rhs.id).append(members, rhs.members).isEquals();
    }

}

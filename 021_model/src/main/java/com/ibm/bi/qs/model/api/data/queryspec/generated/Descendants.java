/*
 * Holds one descendants selection as three JSON properties, member, distance and flag, mapped by
 * Jackson. Null properties are left out when written, and the rest appear in the declared order.
 * Equality and hashing compare all three fields.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Selects the descendants of a member at a distance.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "member",
    "distance",
    "flag"
})
public class Descendants {

    // The field and its accessors carry the same JSON name, so Jackson binds one property
    // whichever it uses.
    @JsonProperty("member")
    private String member;
    @JsonProperty("distance")
    private Integer distance;
    @JsonProperty("flag")
    private String flag;

    @JsonProperty("member")
    public String getMember() {
        return member;
    }

    @JsonProperty("member")
    public void setMember(String member) {
        this.member = member;
    }

    @JsonProperty("distance")
    public Integer getDistance() {
        return distance;
    }

    @JsonProperty("distance")
    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    @JsonProperty("flag")
    public String getFlag() {
        return flag;
    }

    @JsonProperty("flag")
    public void setFlag(String flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        // Reflection prints every field, nulls included.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal instances always share a hash code.
        return new HashCodeBuilder().append(member).append(distance).append(flag).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // A null argument also fails this check and returns false.
        if ((other instanceof Descendants) == false) {
            return false;
        }
        Descendants rhs = ((Descendants) other);
        // EqualsBuilder counts two null values as equal, so unset fields match.
        return new EqualsBuilder().append(member, rhs.member).append(distance, rhs.distance).append(flag, rhs.flag).isEquals();
    }

}

/*
 * Holds the bundle ID, creator and version of a data set as a Jackson bean. Each field maps to the
 * JSON key of the same name, and fields left null are dropped on output by the NON_NULL rule.
 * equals and hashCode both use all three fields, so two instances with the same values match.
 */
package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The _meta element of a data set: who made it, its version and the bundle it belongs to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "bundleID",
    "creator",
    "version"
})
public class Meta {

    @JsonProperty("bundleID")
    private String bundleID;
    @JsonProperty("creator")
    private String creator;
    // version is an Integer, not an int, so a missing version stays null and is left out of the
    // JSON rather than written as 0.
    @JsonProperty("version")
    private Integer version;

    @JsonProperty("bundleID")
    public String getBundleID() {
        return bundleID;
    }

    @JsonProperty("bundleID")
    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }

    @JsonProperty("creator")
    public String getCreator() {
        return creator;
    }

    @JsonProperty("creator")
    public void setCreator(String creator) {
        this.creator = creator;
    }

    @JsonProperty("version")
    public Integer getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances give equal hash
        // codes; two null fields count as equal.
        return new HashCodeBuilder().append(bundleID).append(creator).append(version).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Meta) == false) {
            return false;
        }
        Meta rhs = ((Meta) other);
        return new EqualsBuilder().append(bundleID, rhs.bundleID).append(creator, rhs.creator).append(version, rhs.version).isEquals();
    }

}

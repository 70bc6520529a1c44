/*
 * Names the data source, connection and signon for a query as a Jackson bean, with null names left
 * out of the JSON. Two connections are equal only when all three names match, and a null name
 * matches only another null.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The data source connection and signon a query runs with, by name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "datasource",
    "connection",
    "signon"
})
public class Connection {

    // All three fields start as null, so a new instance writes an empty JSON object until its
    // setters are called.
    @JsonProperty("datasource")
    private String datasource;
    @JsonProperty("connection")
    private String connection;
    @JsonProperty("signon")
    private String signon;

    @JsonProperty("datasource")
    public String getDatasource() {
        return datasource;
    }

    @JsonProperty("datasource")
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    @JsonProperty("connection")
    public String getConnection() {
        return connection;
    }

    @JsonProperty("connection")
    public void setConnection(String connection) {
        this.connection = connection;
    }

    @JsonProperty("signon")
    public String getSignon() {
        return signon;
    }

    @JsonProperty("signon")
    public void setSignon(String signon) {
        this.signon = signon;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same three names that equals compares, so equal instances hash alike; an
        // instance used as a map key must not have its names changed afterwards, or it is no
        // longer found under its new hash.
        return new HashCodeBuilder().append(datasource).append(connection).append(signon).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Connection) == false) {
            return false;
        }
        Connection rhs = ((Connection) other);
        return new EqualsBuilder().append(datasource, rhs.datasource).append(connection, rhs.connection).append(signon, rhs.signon).isEquals();
    }

}

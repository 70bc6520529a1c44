/*
 * Carries one flag for querying a data set, read and written by Jackson under the key
 * realtimeRefresh; equality and hashing rest on that flag alone.
 */
package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Hints on how a data set is queried: with real-time refresh its results are not cached.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "realtimeRefresh"
})
public class QueryHint {

    // Starts as false, so a new hint writes realtimeRefresh false, and a JSON object without the
    // key reads back as false; only an explicit null is left out of the output.
    @JsonProperty("realtimeRefresh")
    private Boolean realtimeRefresh = false;

    @JsonProperty("realtimeRefresh")
    public Boolean getRealtimeRefresh() {
        return realtimeRefresh;
    }

    @JsonProperty("realtimeRefresh")
    public void setRealtimeRefresh(Boolean realtimeRefresh) {
        this.realtimeRefresh = realtimeRefresh;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(realtimeRefresh).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof QueryHint) == false) {
            return false;
        }
        QueryHint rhs = ((QueryHint) other);
        // A hint whose flag is null equals only another hint whose flag is null, not one holding
        // false.
        return new EqualsBuilder().append(realtimeRefresh, rhs.realtimeRefresh).isEquals();
    }

}

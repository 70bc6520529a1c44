/*
 * Holds the two ends of a range as untyped values that Jackson fills with whatever the JSON
 * carries, such as a String, a number, a Map or a List. Both ends are optional and are left out of
 * the output when null.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Selects the members between two members or values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "from",
    "to"
})
public class Between {

    // Compared with Object.equals, so an Integer 5 and a Long 5 are unequal even though the
    // numbers match.
    @JsonProperty("from")
    private Object from;
    @JsonProperty("to")
    private Object to;

    @JsonProperty("from")
    public Object getFrom() {
        return from;
    }

    @JsonProperty("from")
    public void setFrom(Object from) {
        this.from = from;
    }

    @JsonProperty("to")
    public Object getTo() {
        return to;
    }

    @JsonProperty("to")
    public void setTo(Object to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(from).append(to).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Between) == false) {
            return false;
        }
        Between rhs = ((Between) other);
        // Ends that are a Map or a List compare by content.
        return new EqualsBuilder().append(from, rhs.from).append(to, rhs.to).isEquals();
    }

}

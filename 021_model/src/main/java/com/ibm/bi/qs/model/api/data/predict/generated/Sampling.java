/*
 * Carries three optional integers that describe sampling, as a Jackson bean whose null fields are
 * left out of the JSON. Equality and hashing use all three fields in one fixed order.
 */
package com.ibm.bi.qs.model.api.data.predict.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * How many rows an analysis samples, with which random seed, and how many results it keeps.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "rowCount",
    "seed",
    "resultLimit"
})
public class Sampling {

    // A boxed Integer, so a missing value can be told apart from zero; unboxing a null getter
    // result into an int throws NullPointerException.
    @JsonProperty("rowCount")
    private Integer rowCount;
    @JsonProperty("seed")
    private Integer seed;
    @JsonProperty("resultLimit")
    private Integer resultLimit;

    @JsonProperty("rowCount")
    public Integer getRowCount() {
        return rowCount;
    }

    @JsonProperty("rowCount")
    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    @JsonProperty("seed")
    public Integer getSeed() {
        return seed;
    }

    @JsonProperty("seed")
    public void setSeed(Integer seed) {
        this.seed = seed;
    }

    @JsonProperty("resultLimit")
    public Integer getResultLimit() {
        return resultLimit;
    }

    @JsonProperty("resultLimit")
    public void setResultLimit(Integer resultLimit) {
        this.resultLimit = resultLimit;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Starts at 17 and, for each field, multiplies by 37 and adds the field's hash, with null
        // adding nothing. With rowCount 100 and the other two fields null, this gives
        // ((17*37+100)*37)*37 = 998001.
        return new HashCodeBuilder().append(rowCount).append(seed).append(resultLimit).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Sampling) == false) {
            return false;
        }
        Sampling rhs = ((Sampling) other);
        // Integer fields compare by numeric value, and null equals only null.
        return new EqualsBuilder().append(rowCount, rhs.rowCount).append(seed, rhs.seed).append(resultLimit, rhs.resultLimit).isEquals();
    }

}

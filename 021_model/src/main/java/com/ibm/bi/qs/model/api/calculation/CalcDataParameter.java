/*
 * Carries one calculation input that names a column and, optionally, an aggregation, serialized as
 * the JSON keys "col" and "agg" in that order. Null fields are left out of the output, and unknown
 * keys in incoming JSON are skipped rather than failing the read.
 */
package com.ibm.bi.qs.model.api.calculation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.ibm.bi.qs.model.api.AggregateType;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
    "col",
    "agg"
})
public class CalcDataParameter extends CalcParameter{
	
    // Held as column but exposed to JSON only as "col", through both the field and its accessors.
    @JsonProperty("col")
    private String column;
    @JsonProperty("agg")
    private AggregateType aggregationType;

    @JsonProperty("col")
    public String getCol() {
        return column;
    }

    @JsonProperty("col")
    public void setCol(String column) {
        this.column = column;
    }

    @JsonProperty("agg")
    public AggregateType getAggregationType() {
        return aggregationType;
    }

    @JsonProperty("agg")
    public void setAggregationType(AggregateType aggregationType) {
        this.aggregationType = aggregationType;
    }

}

/*
 * Carries one literal calculation input as a string under the JSON key "val"; a null value is left
 * out when written, and unknown keys in incoming JSON are ignored.
 */
package com.ibm.bi.qs.model.api.calculation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
    "val"
})
public class CalcValueParameter extends CalcParameter{

    @JsonProperty("val")
    private String value;

    @JsonProperty("val")
    public String getVal() {
        return value;
    }

    @JsonProperty("val")
    public void setVal(String value) {
        this.value = value;
    }
}

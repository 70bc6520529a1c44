/*
 * Describes a function call as four JSON-bound fields: version, locale, moserFunctionType and a
 * list of expression strings. Jackson writes them in that order and drops any that are null.
 * Equality and hashing compare all four, and the expressions list is compared in order.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A call of a modelling function, in a locale, with the expressions it works on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "version",
    "locale",
    "moserFunctionType",
    "expressions"
})
public class FunctionSpec {

    @JsonProperty("version")
    private String version;
    @JsonProperty("locale")
    private String locale;
    @JsonProperty("moserFunctionType")
    private String moserFunctionType;
    // Unlike the other list fields in these beans, this one starts as null. A spec read without
    // expressions therefore returns null from getExpressions and writes no expressions key, so
    // callers must check for null before iterating.
    @JsonProperty("expressions")
    private List<String> expressions;

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty("locale")
    public String getLocale() {
        return locale;
    }

    @JsonProperty("locale")
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @JsonProperty("moserFunctionType")
    public String getMoserFunctionType() {
        return moserFunctionType;
    }

    @JsonProperty("moserFunctionType")
    public void setMoserFunctionType(String moserFunctionType) {
        this.moserFunctionType = moserFunctionType;
    }

    // Returns the held list, so changes made through it alter this spec's equality and hash.
    @JsonProperty("expressions")
    public List<String> getExpressions() {
        return expressions;
    }

    @JsonProperty("expressions")
    public void setExpressions(List<String> expressions) {
        this.expressions = expressions;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // A null field multiplies the running total by 37 without adding anything, so a spec with
        // all four fields null hashes to 17*37^4 = 31860737.
        return new HashCodeBuilder().append(version).append(locale).append(moserFunctionType).append(expressions).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof FunctionSpec) == false) {
            return false;
        }
        FunctionSpec rhs = ((FunctionSpec) other);
        return new EqualsBuilder().append(version, rhs.version).append(locale, rhs.locale).append(moserFunctionType, rhs.moserFunctionType).append(expressions, rhs.expressions).isEquals();
    }

}

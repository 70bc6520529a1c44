/*
 * Describes one filter on a data item as a JSON object: which item is filtered, by which operator,
 * against which literal values or other data item, and how values are matched. Known keys are
 * bound to typed fields and written in a fixed order, null fields are dropped, and any other key
 * read from JSON is kept in a side map and written back out, so a read and write keeps
 * unrecognized data. Equality and hashing cover every field, the side map and the superclass
 * state, and the nested ValueType enum maps its wire strings to constants.
 */
package com.ibm.bi.qs.model.api.data.common.generated;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "itemId",
    "dataItem",
    "filterId",
    "operator",
    "values",
    "valueDataItem",
    "valueType",
    "ignoreCase"
})
public class DataFilter
    extends FilterExpression
{

    @JsonProperty("itemId")
    @JsonPropertyDescription("")
    private String itemId;
    @JsonProperty("dataItem")
    @JsonPropertyDescription("")
    private String dataItem;
    @JsonProperty("filterId")
    @JsonPropertyDescription("")
    private String filterId;
    @JsonProperty("operator")
    @JsonPropertyDescription("")
    private FilterOperator operator;
    // Starts empty rather than null, so a freshly built filter writes "values": [] and callers can
    // add to getValues without a null check; setValues(null) drops the key again.
    @JsonProperty("values")
    @JsonPropertyDescription("")
    private List<String> values = new ArrayList<String>();
    @JsonProperty("valueDataItem")
    @JsonPropertyDescription("")
    private String valueDataItem;
    @JsonProperty("valueType")
    @JsonPropertyDescription("")
    private DataFilter.ValueType valueType;
    // Defaults to false, so the key is written even when never set; only an explicit null removes
    // it.
    @JsonProperty("ignoreCase")
    private Boolean ignoreCase = false;
    // Collects keys that match no declared property; it is skipped as a field and instead
    // flattened into the top level of the JSON by the any-getter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("itemId")
    public String getItemId() {
        return itemId;
    }

    @JsonProperty("itemId")
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @JsonProperty("dataItem")
    public String getDataItem() {
        return dataItem;
    }

    @JsonProperty("dataItem")
    public void setDataItem(String dataItem) {
        this.dataItem = dataItem;
    }

    @JsonProperty("filterId")
    public String getFilterId() {
        return filterId;
    }

    @JsonProperty("filterId")
    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    @JsonProperty("operator")
    public FilterOperator getOperator() {
        return operator;
    }

    @JsonProperty("operator")
    public void setOperator(FilterOperator operator) {
        this.operator = operator;
    }

    // Returns the held list itself, so changes made by the caller show up in this filter and in
    // its equality.
    @JsonProperty("values")
    public List<String> getValues() {
        return values;
    }

    @JsonProperty("values")
    public void setValues(List<String> values) {
        this.values = values;
    }

    @JsonProperty("valueDataItem")
    public String getValueDataItem() {
        return valueDataItem;
    }

    @JsonProperty("valueDataItem")
    public void setValueDataItem(String valueDataItem) {
        this.valueDataItem = valueDataItem;
    }

    @JsonProperty("valueType")
    public DataFilter.ValueType getValueType() {
        return valueType;
    }

    @JsonProperty("valueType")
    public void setValueType(DataFilter.ValueType valueType) {
        this.valueType = valueType;
    }

    @JsonProperty("ignoreCase")
    public Boolean getIgnoreCase() {
        return ignoreCase;
    }

    @JsonProperty("ignoreCase")
    public void setIgnoreCase(Boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called for each unknown key while reading; a repeated key replaces the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Mixes in the superclass hash first, then every field in the same order equals compares them,
    // so equal filters hash alike.
    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(itemId).append(dataItem).append(filterId).append(operator).append(values).append(valueDataItem).append(valueType).append(ignoreCase).append(additionalProperties).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Rejects null and other types before the cast, so the cast below cannot fail.
        if ((other instanceof DataFilter) == false) {
            return false;
        }
        DataFilter rhs = ((DataFilter) other);
        return new EqualsBuilder().appendSuper(super.equals(other)).append(itemId, rhs.itemId).append(dataItem, rhs.dataItem).append(filterId, rhs.filterId).append(operator, rhs.operator).append(values, rhs.values).append(valueDataItem, rhs.valueDataItem).append(valueType, rhs.valueType).append(ignoreCase, rhs.ignoreCase).append(additionalProperties, rhs.additionalProperties).isEquals();
    }

    // Two choices written to and read from JSON as "use" and "display".
    public enum ValueType {

        USE("use"),
        DISPLAY("display");
        private final String value;
        /**
         * Declared before the static block so the map exists when the block fills it from
         * values().
         */
        private final static Map<String, DataFilter.ValueType> CONSTANTS = new HashMap<String, DataFilter.ValueType>();

        static {
            for (DataFilter.ValueType c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private ValueType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        @JsonValue
        public String value() {
            return this.value;
        }

        /**
         * Looks values up exactly, so "USE" or null throws IllegalArgumentException carrying the
         * given string, which fails the JSON read.
         */
        @JsonCreator
        public static DataFilter.ValueType fromValue(String value) {
            DataFilter.ValueType constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}

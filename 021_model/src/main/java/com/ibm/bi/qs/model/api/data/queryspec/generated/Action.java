/*
 * Holds one action of a query spec as a Jackson-mapped bean. It has an operation, which defaults
 * to add, plus optional parts such as context entries, a filter expression, sort, top/bottom,
 * member lists and comparison values from lt through eq. Jackson reads and writes it through the
 * annotated getters and setters. The nested Operation and ValueType enums convert between their
 * lower-case JSON strings and constants through a lookup map. Null fields are left out of the
 * JSON, while the three lists start empty and so are written as empty arrays unless set to null.
 * equals and hashCode cover all 23 fields.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ibm.bi.qs.model.api.data.common.generated.FilterExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL drops null fields from the output, so an unset optional field writes no key at all. The
 * property order list fixes the key order on write and names the same 23 keys as the fields below.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "operation",
    "context",
    "filter",
    "sort",
    "topBottom",
    "set",
    "children",
    "siblings",
    "rootMembers",
    "ascendants",
    "descendants",
    "head",
    "between",
    "isNull",
    "containsignorecase",
    "lt",
    "lte",
    "gt",
    "gte",
    "eq",
    "drillUp",
    "valueType",
    "selectDepth"
})
public class Action {

    // Defaults to ADD by looking up "add" through fromValue each time an Action is built. That
    // string must stay in the Operation table, or every construction throws
    // IllegalArgumentException.
    @JsonProperty("operation")
    private Action.Operation operation = com.ibm.bi.qs.model.api.data.queryspec.generated.Action.Operation.fromValue("add");
    // Starts as an empty list rather than null, so it is written as [] and getContext never
    // returns null unless setContext(null) was called.
    @JsonProperty("context")
    @JsonPropertyDescription("")
    private List<Context> context = new ArrayList<Context>();
    @JsonProperty("filter")
    private FilterExpression filter;
    @JsonProperty("sort")
    @JsonPropertyDescription("")
    private Sort sort;
    @JsonProperty("topBottom")
    @JsonPropertyDescription("")
    private TopBottom topBottom;
    // set and ascendants start empty like context. The getter returns the field itself, so adding
    // to the returned list changes this action directly.
    @JsonProperty("set")
    @JsonPropertyDescription("")
    private List<String> set = new ArrayList<String>();
    @JsonProperty("children")
    @JsonPropertyDescription("")
    private String children;
    @JsonProperty("siblings")
    @JsonPropertyDescription("")
    private String siblings;
    // Boxed Boolean, so null (absent and omitted from JSON) stays distinct from false.
    @JsonProperty("rootMembers")
    private Boolean rootMembers;
    @JsonProperty("ascendants")
    @JsonPropertyDescription("")
    private List<String> ascendants = new ArrayList<String>();
    @JsonProperty("descendants")
    @JsonPropertyDescription("")
    private Descendants descendants;
    // Boxed Integer. Null leaves head out of the JSON, while 0 is written as a real value.
    @JsonProperty("head")
    @JsonPropertyDescription("")
    private Integer head;
    @JsonProperty("between")
    @JsonPropertyDescription("")
    private Between between;
    // Boxed for the same reason as rootMembers: null omits the key, false writes isNull:false.
    @JsonProperty("isNull")
    private Boolean isNull;
    @JsonProperty("containsignorecase")
    private String containsignorecase;
    /**
     * Value to compare against using Less Than
     * 
     */
    @JsonProperty("lt")
    @JsonPropertyDescription("")
    private String lt;
    /**
     * Value to compare against using Less Than or Equal To
     * 
     */
    @JsonProperty("lte")
    @JsonPropertyDescription("")
    private String lte;
    // gt and gte, like lt, lte and eq, hold their values as strings, so they keep their JSON text
    // form and nothing in this class parses or checks them.
    @JsonProperty("gt")
    @JsonPropertyDescription("")
    private String gt;
    @JsonProperty("gte")
    @JsonPropertyDescription("")
    private String gte;
    /**
     * Value to compare used for the Equals to filter
     * 
     */
    @JsonProperty("eq")
    @JsonPropertyDescription("")
    private String eq;
    @JsonProperty("drillUp")
    @JsonPropertyDescription("")
    private String drillUp;
    // Null unless set. When present it reads and writes as "use" or "display" through ValueType.
    @JsonProperty("valueType")
    @JsonPropertyDescription("")
    private Action.ValueType valueType;
    // Boxed like head, so null omits the key, while any integer, including 0, is written.
    @JsonProperty("selectDepth")
    @JsonPropertyDescription("")
    private Integer selectDepth;

    @JsonProperty("operation")
    public Action.Operation getOperation() {
        return operation;
    }

    // Accepts null, which overrides the add default and drops operation from the JSON output.
    @JsonProperty("operation")
    public void setOperation(Action.Operation operation) {
        this.operation = operation;
    }

    @JsonProperty("context")
    public List<Context> getContext() {
        return context;
    }

    // Stores the given list itself, not a copy, so later changes by the caller show up here.
    // Passing null removes the key from output.
    @JsonProperty("context")
    public void setContext(List<Context> context) {
        this.context = context;
    }

    @JsonProperty("filter")
    public FilterExpression getFilter() {
        return filter;
    }

    @JsonProperty("filter")
    public void setFilter(FilterExpression filter) {
        this.filter = filter;
    }

    /**
     * An object specifying a sort
     * 
     */
    @JsonProperty("sort")
    public Sort getSort() {
        return sort;
    }

    /**
     * An object specifying a sort
     * 
     */
    @JsonProperty("sort")
    public void setSort(Sort sort) {
        this.sort = sort;
    }

    /**
     * An object specifying a top/bottom operation
     * 
     */
    @JsonProperty("topBottom")
    public TopBottom getTopBottom() {
        return topBottom;
    }

    /**
     * An object specifying a top/bottom operation
     * 
     */
    @JsonProperty("topBottom")
    public void setTopBottom(TopBottom topBottom) {
        this.topBottom = topBottom;
    }

    @JsonProperty("set")
    public List<String> getSet() {
        return set;
    }

    @JsonProperty("set")
    public void setSet(List<String> set) {
        this.set = set;
    }

    @JsonProperty("children")
    public String getChildren() {
        return children;
    }

    @JsonProperty("children")
    public void setChildren(String children) {
        this.children = children;
    }

    @JsonProperty("siblings")
    public String getSiblings() {
        return siblings;
    }

    @JsonProperty("siblings")
    public void setSiblings(String siblings) {
        this.siblings = siblings;
    }

    @JsonProperty("rootMembers")
    public Boolean getRootMembers() {
        return rootMembers;
    }

    @JsonProperty("rootMembers")
    public void setRootMembers(Boolean rootMembers) {
        this.rootMembers = rootMembers;
    }

    @JsonProperty("ascendants")
    public List<String> getAscendants() {
        return ascendants;
    }

    @JsonProperty("ascendants")
    public void setAscendants(List<String> ascendants) {
        this.ascendants = ascendants;
    }

    @JsonProperty("descendants")
    public Descendants getDescendants() {
        return descendants;
    }

    @JsonProperty("descendants")
    public void setDescendants(Descendants descendants) {
        this.descendants = descendants;
    }

    @JsonProperty("head")
    public Integer getHead() {
        return head;
    }

    @JsonProperty("head")
    public void setHead(Integer head) {
        this.head = head;
    }

    @JsonProperty("between")
    public Between getBetween() {
        return between;
    }

    @JsonProperty("between")
    public void setBetween(Between between) {
        this.between = between;
    }

    @JsonProperty("isNull")
    public Boolean getIsNull() {
        return isNull;
    }

    @JsonProperty("isNull")
    public void setIsNull(Boolean isNull) {
        this.isNull = isNull;
    }

    @JsonProperty("containsignorecase")
    public String getContainsignorecase() {
        return containsignorecase;
    }

    @JsonProperty("containsignorecase")
    public void setContainsignorecase(String containsignorecase) {
        this.containsignorecase = containsignorecase;
    }

    /**
     * Value to compare against using Less Than
     * 
     */
    @JsonProperty("lt")
    public String getLt() {
        return lt;
    }

    /**
     * Value to compare against using Less Than
     * 
     */
    @JsonProperty("lt")
    public void setLt(String lt) {
        this.lt = lt;
    }

    /**
     * Value to compare against using Less Than or Equal To
     * 
     */
    @JsonProperty("lte")
    public String getLte() {
        return lte;
    }

    /**
     * Value to compare against using Less Than or Equal To
     * 
     */
    @JsonProperty("lte")
    public void setLte(String lte) {
        this.lte = lte;
    }

    @JsonProperty("gt")
    public String getGt() {
        return gt;
    }

    @JsonProperty("gt")
    public void setGt(String gt) {
        this.gt = gt;
    }

    @JsonProperty("gte")
    public String getGte() {
        return gte;
    }

    @JsonProperty("gte")
    public void setGte(String gte) {
        this.gte = gte;
    }

    /**
     * Value to compare used for the Equals to filter
     * 
     */
    @JsonProperty("eq")
    public String getEq() {
        return eq;
    }

    /**
     * Value to compare used for the Equals to filter
     * 
     */
    @JsonProperty("eq")
    public void setEq(String eq) {
        this.eq = eq;
    }

    @JsonProperty("drillUp")
    public String getDrillUp() {
        return drillUp;
    }

    @JsonProperty("drillUp")
    public void setDrillUp(String drillUp) {
        this.drillUp = drillUp;
    }

    @JsonProperty("valueType")
    public Action.ValueType getValueType() {
        return valueType;
    }

    @JsonProperty("valueType")
    public void setValueType(Action.ValueType valueType) {
        this.valueType = valueType;
    }

    @JsonProperty("selectDepth")
    public Integer getSelectDepth() {
        return selectDepth;
    }

    @JsonProperty("selectDepth")
    public void setSelectDepth(Integer selectDepth) {
        this.selectDepth = selectDepth;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the fields in the default ToStringBuilder style. The
        // enum fields print their lower-case JSON strings, because their toString returns value.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Appends the same 23 fields in the same order as equals, so equal actions hash alike; a
        // field added to one method must go into the other. The fields are mutable, so changing
        // one after using the action as a hash key changes its hash.
        return new HashCodeBuilder().append(operation).append(context).append(filter).append(sort).append(topBottom).append(set).append(children).append(siblings).append(rootMembers).append(ascendants).append(descendants).append(head).append(between).append(isNull).append(containsignorecase).append(lt).append(lte).append(gt).append(gte).append(eq).append(drillUp).append(valueType).append(selectDepth).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // The same reference counts as equal without comparing any fields.
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here; an instance of a
        // subclass still passes this check.
        if ((other instanceof Action) == false) {
            return false;
        }
        Action rhs = ((Action) other);
        // Lists are compared with List equality, which is ordered, so context [a, b] does not
        // equal [b, a].
        return new EqualsBuilder().append(operation, rhs.operation).append(context, rhs.context).append(filter, rhs.filter).append(sort, rhs.sort).append(topBottom, rhs.topBottom).append(set, rhs.set).append(children, rhs.children).append(siblings, rhs.siblings).append(rootMembers, rhs.rootMembers).append(ascendants, rhs.ascendants).append(descendants, rhs.descendants).append(head, rhs.head).append(between, rhs.between).append(isNull, rhs.isNull).append(containsignorecase, rhs.containsignorecase).append(lt, rhs.lt).append(lte, rhs.lte).append(gt, rhs.gt).append(gte, rhs.gte).append(eq, rhs.eq).append(drillUp, rhs.drillUp).append(valueType, rhs.valueType).append(selectDepth, rhs.selectDepth).isEquals();
    }

    // Maps the four JSON strings add, keep, remove and order to constants. value() supplies the
    // string on write and fromValue resolves it on read.
    public enum Operation {

        ADD("add"),
        KEEP("keep"),
        REMOVE("remove"),
        ORDER("order");
        private final String value;
        /**
         * Filled once in the static block below, because an enum constructor cannot use this
         * static map while the constants are still being built.
         */
        private final static Map<String, Action.Operation> CONSTANTS = new HashMap<String, Action.Operation>();

        static {
            for (Action.Operation c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Operation(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the JSON string, not the constant name, so ORDER prints as "order". Use
            // name() to get the constant name.
            return this.value;
        }

        @JsonValue
        public String value() {
            return this.value;
        }

        /**
         * The lookup is exact and case-sensitive: "keep" gives KEEP, while "Keep" and "KEEP" are
         * not in the map.
         */
        @JsonCreator
        public static Action.Operation fromValue(String value) {
            Action.Operation constant = CONSTANTS.get(value);
            // Unknown text throws IllegalArgumentException carrying that text, and so does null,
            // since HashMap.get(null) finds no entry. Jackson reading then fails.
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    // Works the same way as Operation with two strings, "use" and "display". It has no default, so
    // it stays null in Action until set.
    public enum ValueType {

        USE("use"),
        DISPLAY("display");
        private final String value;
        private final static Map<String, Action.ValueType> CONSTANTS = new HashMap<String, Action.ValueType>();

        static {
            for (Action.ValueType c: values()) {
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

        @JsonCreator
        public static Action.ValueType fromValue(String value) {
            // As in Operation, "Display" or any other case variant finds no entry and throws.
            Action.ValueType constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}

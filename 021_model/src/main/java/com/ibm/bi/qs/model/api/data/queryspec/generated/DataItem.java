/*
 * Holds one data item of a query spec: id, itemId and itemLabel strings, a nest list of strings,
 * an aggregate type, a selection list of Action objects, optional binning, calculation and
 * function, and a showAll flag. Jackson maps it to and from JSON through the annotated accessors,
 * in the key order given on the class. equals compares the nested Action and Binning objects
 * through their own all-field equals, so two items are equal only when every selection action and
 * the binning also match.
 */
package com.ibm.bi.qs.model.api.data.queryspec.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * NON_NULL drops null fields, but showAll defaults to false and the lists to empty. A new DataItem
 * therefore writes showAll:false, nest:[] and selection:[] even when none of them was set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "itemId",
    "itemLabel",
    "nest",
    "aggregate",
    "selection",
    "binning",
    "showAll",
    "calculation",
    "function"
})
public class DataItem {

    /**
     * the id of this item 
     * 
     */
    @JsonProperty("id")
    @JsonPropertyDescription("")
    private String id;
    @JsonProperty("itemId")
    @JsonPropertyDescription("")
    private String itemId;
    @JsonProperty("itemLabel")
    @JsonPropertyDescription("")
    private String itemLabel;
    @JsonProperty("nest")
    @JsonPropertyDescription("")
    private List<String> nest = new ArrayList<String>();
    @JsonProperty("aggregate")
    @JsonPropertyDescription("")
    private AggregateType aggregate;
    // Keeps the actions in the order given, and equals compares them in that order.
    @JsonProperty("selection")
    @JsonPropertyDescription("")
    private List<Action> selection = new ArrayList<Action>();
    @JsonProperty("binning")
    @JsonPropertyDescription("")
    private Binning binning;
    // Boxed, with a false default. setShowAll(null) removes the key from output, so a caller that
    // unboxes getShowAll must allow for null, or it gets a NullPointerException.
    @JsonProperty("showAll")
    @JsonPropertyDescription("")
    private Boolean showAll = false;
    @JsonProperty("calculation")
    @JsonPropertyDescription("")
    private Calculation calculation;
    // Function here resolves to the type in this package, not java.util.function.Function, since
    // nothing imports the latter.
    @JsonProperty("function")
    @JsonPropertyDescription("")
    private Function function;

    /**
     * the id of this item 
     * 
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * the id of this item 
     * 
     */
    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("itemId")
    public String getItemId() {
        return itemId;
    }

    @JsonProperty("itemId")
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @JsonProperty("itemLabel")
    public String getItemLabel() {
        return itemLabel;
    }

    @JsonProperty("itemLabel")
    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    @JsonProperty("nest")
    public List<String> getNest() {
        return nest;
    }

    @JsonProperty("nest")
    public void setNest(List<String> nest) {
        this.nest = nest;
    }

    @JsonProperty("aggregate")
    public AggregateType getAggregate() {
        return aggregate;
    }

    @JsonProperty("aggregate")
    public void setAggregate(AggregateType aggregate) {
        this.aggregate = aggregate;
    }

    @JsonProperty("selection")
    public List<Action> getSelection() {
        return selection;
    }

    // Stores the list as given, not a copy. Passing null removes selection from the output.
    @JsonProperty("selection")
    public void setSelection(List<Action> selection) {
        this.selection = selection;
    }

    @JsonProperty("binning")
    public Binning getBinning() {
        return binning;
    }

    @JsonProperty("binning")
    public void setBinning(Binning binning) {
        this.binning = binning;
    }

    @JsonProperty("showAll")
    public Boolean getShowAll() {
        return showAll;
    }

    @JsonProperty("showAll")
    public void setShowAll(Boolean showAll) {
        this.showAll = showAll;
    }

    @JsonProperty("calculation")
    public Calculation getCalculation() {
        return calculation;
    }

    @JsonProperty("calculation")
    public void setCalculation(Calculation calculation) {
        this.calculation = calculation;
    }

    @JsonProperty("function")
    public Function getFunction() {
        return function;
    }

    @JsonProperty("function")
    public void setFunction(Function function) {
        this.function = function;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields in the same order as equals. The nested Action and Binning
        // objects add their own all-field hashes.
        return new HashCodeBuilder().append(id).append(itemId).append(itemLabel).append(nest).append(aggregate).append(selection).append(binning).append(showAll).append(calculation).append(function).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof also turns away null, so equals(null) returns false.
        if ((other instanceof DataItem) == false) {
            return false;
        }
        DataItem rhs = ((DataItem) other);
        // List fields compare element by element in order, so nest ["a","b"] does not equal
        // ["b","a"].
        return new EqualsBuilder().append(id, rhs.id).append(itemId, rhs.itemId).append(itemLabel, rhs.itemLabel).append(nest, rhs.nest).append(aggregate, rhs.aggregate).append(selection, rhs.selection).append(binning, rhs.binning).append(showAll, rhs.showAll).append(calculation, rhs.calculation).append(function, rhs.function).isEquals();
    }

}

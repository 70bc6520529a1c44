package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.fastpattern.result.InputField;

import java.util.List;

/**
 * A finding of a key driver analysis: the input fields that drive a target field, how well they
 * predict it, and visualizations that show it.
 */
public class KeyDriver {

    /** The kind of analysis a finding comes from, one per analysis method asked for. */
    public enum Type {
        DRIVERS,
        ONEWAY,
        TWOWAY,
        TREE
    }

    private final String id;
    private final Type type;
    private final String targetId;
    private final String[] targetCategories;
    private final List<InputField> inputFields;
    private final List<String> fieldIds;
    /**
     * Boxed, so a finding may have no accuracy (null). No range is checked here.
     */
    private final Double accuracy;
    private final String accuracyLevel;
    private final List<VisRecommendation> vis;

    /**
     * The array and lists are kept as given, not copied, so later changes by the caller show
     * through the getters.
     */
    public KeyDriver(String id, Type type, String targetId, String[] targetCategories, List<InputField> inputFields,
            List<String> fieldIds, Double accuracy, String accuracyLevel, List<VisRecommendation> vis) {
        this.id = id;
        this.type = type;
        this.targetId = targetId;
        this.targetCategories = targetCategories;
        this.inputFields = inputFields;
        this.fieldIds = fieldIds;
        this.accuracy = accuracy;
        this.accuracyLevel = accuracyLevel;
        this.vis = vis;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * Returns the array itself, so a caller's change to it changes this finding too.
     */
    public String[] getTargetCategories() {
        return targetCategories;
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }

    public List<String> getFieldIds() {
        return fieldIds;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public String getAccuracyLevel() {
        return accuracyLevel;
    }

    public List<VisRecommendation> getVis() {
        return vis;
    }
}

/*
 * Represents a decision-tree finding: a KeyDriver whose type is fixed to TREE and which also
 * carries the tree's nodes as a JSON object.
 */
package com.ibm.bi.predict.fastpattern.chaid;

import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.result.InputField;

import java.util.List;

import org.apache.commons.json.JSONObject;

/**
 * A key driver found as a decision tree; its structure is the tree's nodes as JSON.
 */
public class Tree extends KeyDriver {
    private final JSONObject structure;

    public Tree(String id, String targetId, String[] targetCategories, List<InputField> inputFields,
            List<String> fieldIds, Double accuracy, String accuracyLevel, List<VisRecommendation> vis,
            JSONObject structure) {
        // The type is always TREE here, so callers can tell a tree from other findings by getType
        // without an instanceof check.
        super(id, Type.TREE, targetId, targetCategories, inputFields, fieldIds, accuracy, accuracyLevel, vis);
        this.structure = structure;
    }

    public JSONObject getStructure() {
        return structure;
    }
}

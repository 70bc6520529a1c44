/*
 * Holds a recommended chart's kind and its field ids. It turns them into a JSON object with a type
 * member and a fields array, and the array keeps the order of the list.
 */
package com.ibm.bi.predict.explore.visrecommender;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A visualization that shows a finding: its kind and the fields it shows.
 */
public class VisRecommendation {
    private final String type;
    private final List<String> fieldIds;

    public VisRecommendation(String type, List<String> fieldIds) {
        this.type = type;
        this.fieldIds = fieldIds;
    }

    /** @return {"type": ..., "fields": [...]} */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            JSONArray fields = new JSONArray();
            fields.addAll(fieldIds);
            json.put("fields", fields);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and toJSON needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
        return json;
    }
}

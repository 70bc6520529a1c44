package com.ibm.bi.predict.fastpattern.util;

import com.ibm.bi.predict.dataaccess.MetaData;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Adapts pattern detection parameters to the data they run on.
 */
public final class ParamsConverter {
    private ParamsConverter() {
    }

    /**
     * @return a copy of the parameters with "fieldTypes": each field id of the data mapped to
     *         CATEGORICAL or NUMERICAL
     */
    public static JSONObject shimFPDParams(MetaData metaData, JSONObject params) {
        try {
            // Copying through text leaves the caller's object unchanged. Null parameters start
            // from an empty object.
            JSONObject converted = new JSONObject(null == params ? "{}" : params.toString());
            JSONObject fieldTypes = new JSONObject();
            for (int i = 0; i < metaData.fieldCount(); ++i) {
                // A later field with the same id overwrites the type of the earlier one.
                fieldTypes.put(metaData.getFieldIdentifier(i), metaData.getFieldType(i).name());
            }
            // Replaces any fieldTypes the caller passed.
            converted.put("fieldTypes", fieldTypes);
            return converted;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid pattern detection parameters", e);
        }
    }
}

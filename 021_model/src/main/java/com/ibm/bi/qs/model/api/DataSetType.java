/*
 * Maps each data set kind to a string and back. Unlike the other enums, parsing never fails on an
 * unmatched string.
 */
package com.ibm.bi.qs.model.api;

import java.util.HashMap;
import java.util.Map;

public enum DataSetType {
	UPLOADEDFILE("uploadedFile"),
	DATASET2("dataSet2"),
	MODULE("module"),
	PACKAGE("package"),
	REPORT("report"),
	UNDEFINED("undefined");
	
    private final String value;
    private static Map<String, DataSetType> constants = new HashMap<String, DataSetType>();

    static {
        for (DataSetType c : values()) {
            constants.put(c.value, c);
        }
    }

    DataSetType(String v) {
        value = v;
    }

    @Override
    public String toString() {
        return value;
    }

    public static DataSetType fromValue(String v) {
        DataSetType constant = constants.get(v);
        // Any unmatched string, or null, becomes UNDEFINED, so "dataset2" in the wrong case gives
        // UNDEFINED.
        if (constant == null) {
        	constant = UNDEFINED;
        }
        return constant;
    }
}

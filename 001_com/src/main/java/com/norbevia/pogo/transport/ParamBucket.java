package com.norbevia.pogo.transport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The form parameters of a request: each name with its values in the order they came.
 */
public class ParamBucket {

    /**
     * Names keep the order they first came in; each name's values keep their order, duplicates
     * included.
     */
    private final Map<String, Vector<String>> mParams = new LinkedHashMap<String, Vector<String>>();

    public void addValue(String name, String value) {
        mParams.computeIfAbsent(name, k -> new Vector<String>()).add(value);
    }

    /** The values of the named parameter; empty when there are none. */
    public Vector<String> getValues(String name) {
        Vector<String> values = mParams.get(name);
        // A copy, so callers cannot change the stored values.
        return values == null ? new Vector<String>() : new Vector<String>(values);
    }
}

package com.ibm.bi.predict.fastpattern;

import org.apache.commons.json.JSONObject;

/**
 * The settings of a pattern detection run, as given in its JSON parameters.
 */
public class FastPatternContext {
    private final JSONObject params;

    /**
     * Package-private, so contexts come from FastPatternContextFactory.
     */
    FastPatternContext(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }
}

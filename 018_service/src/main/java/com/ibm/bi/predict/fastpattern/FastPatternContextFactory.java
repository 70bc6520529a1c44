package com.ibm.bi.predict.fastpattern;

import org.apache.commons.json.JSONObject;

/**
 * Makes the context of a pattern detection run from its JSON parameters.
 */
public class FastPatternContextFactory {

    public FastPatternContext make(JSONObject params) {
        // Null parameters become an empty object, so getParams never returns null.
        return new FastPatternContext(null == params ? new JSONObject() : params);
    }
}

/*
 * Lists the query feedback modes, each constant holding the lowercase string that getValue
 * returns.
 */
package com.ibm.bi.qs.model.api;

/**
 * The mode for query feedback
 *
 */
public enum QueryFeedbackMode {

    EXECUTE("execute"), VALIDATE("validate");

    private final String value;

    QueryFeedbackMode(String v) {
        value = v;
    }
    
    public String getValue() {
        return value;
    }
}

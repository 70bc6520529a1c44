package com.ibm.bi.predict.result;

/** How an analysis ended: with results, with results and warnings, or with errors only. */
public enum StatusCode {
    /**
     * The order of the constants sets ordinal() and compareTo, so reordering changes both.
     */
    SUCCESS,
    WARNING,
    ERROR
}

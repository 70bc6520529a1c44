package com.norbevia.cdms.ds.sforce.request.resultset;

/**
 * One batch of query results, with the locator of the next batch while more remain.
 */
public interface ISForceQueryResult {
    ISForceQueryResultRecord[] getRecords();

    /**
     * True once the last batch has been returned; no further queryMore call is needed.
     */
    boolean isDone();

    String getQueryLocator();
}

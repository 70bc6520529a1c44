package com.ibm.cognos.aurora.api.query;

/**
 * Told when a background query has completed or failed.
 */
public interface IAsyncQueryCallback
{
    /**
     * Called once the results of the query can be read.
     */
    void onCompleted(IAsyncQuery query);

    /**
     * Called once the error of the query can be read.
     */
    void onFailed(IAsyncQuery query);
}

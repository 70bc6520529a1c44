package com.ibm.cognos.aurora.api.query;

import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;

import java.util.concurrent.TimeUnit;

/**
 * A query running in the background: its state, its results once completed or its error once
 * failed; it can be canceled.
 */
public interface IAsyncQuery extends ICancelManager
{
    /**
     * The session the query runs for.
     */
    ISession getSession();

    IQuerySpecification getQuerySpec();

    boolean isRunning();

    boolean isCompleted();

    boolean isFailed();

    /**
     * @return false when the query still runs after the timeout.
     */
    boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * The results, once the query has completed.
     */
    IResultset[] getResults();

    /**
     * The error, once the query has failed.
     */
    Exception getError();
}

/*
 * Runs an MDX query as an asynchronous TM1 job and polls it every 20 ms until it leaves the
 * Running state. While polling, it watches the environment's cancel manager. If a cancel is
 * requested and both the client API and server versions reach the recoverable-cancel minimum, it
 * sends cancel requests with exponential back-off for up to 30 seconds in total. A requested
 * cancel ends in OperationCanceledException, and the connection is invalidated when version,
 * failure or timeout leaves it unusable. Otherwise a completed job yields the cellset, logged
 * through TM1ViewLogger, and a failed job rethrows the server's TM1Exception; the job is disposed
 * on every exit.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ExceptionUtil;
import com.ibm.norbevia.tm1.AsyncJob;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.StateType;
import com.ibm.norbevia.tm1.TM1Exception;

/**
 * 
 * Executes MDX Queries using TM1 API.
 * 
 */
public class TM1MDXQuery {

    /**
     * The minimum TM1 client and server versions that "recoverable cancel" was
     * first available with.
     */
    private static final int RECOVERABLE_CANCEL_MIN_CLIENT_VERSION = 90520100;
    /**
     * The two thresholds have the same value but are checked separately: the client one against
     * TM1Connection.getAPI().getVersion() and the server one against the server's version. Either
     * falling short makes a cancel non-recoverable.
     */
    private static final int RECOVERABLE_CANCEL_MIN_SERVER_VERSION = 90520100;

    /**
     * Poll interval while no cancel is pending: the loop waits this long on the job between state
     * checks.
     */
    private static final int QUERY_WAIT_TIME = 20 /* milliseconds */;
    // When waiting for cancel responses from a server we use an exponential
    // back off. We wait a total of 30 seconds for a cancel response before
    // abandoning the connection.
    private static final int MAX_CANCEL_WAIT_TIME = 30 /* seconds */* 1000 /*
                                                                          * milliseconds
                                                                          */;
    /**
     * Back-off schedule: waits of 100, 200, 400, ... 12800 ms sum to 25500, leaving 4500 of the
     * 30000 budget. The ninth wait is clamped to 4500, and the next pass finds the budget at 0 and
     * breaks.
     */
    private static final int FIRST_CANCEL_WAIT_TIME = 100 /* milliseconds */;
    private static final int CANCEL_WAIT_INCREMENT_FACTOR = 2;

    /**
     * Supplies the server handle for every call; it is invalidated when a cancelled query leaves
     * it unusable.
     */
    private final TM1Connection mConnection;
    /**
     * Supplies the cancel manager polled during execution and, optionally, the data context whose
     * dataset name is logged.
     */
    private final ExecutionEnvironment mEnvironment;

    /**
     * 
     * Constructor.
     * 
     * @param connection
     *            Tm1Connection
     * @param environment
     *            execution environment
     */
    public TM1MDXQuery(TM1Connection connection, ExecutionEnvironment environment) {
        mConnection = connection;
        mEnvironment = environment;

    }

    /**
     * 
     * Executes a MDX query.
     * 
     * @param mdx
     *            The MDX query
     * @param prefetchData
     *            Indicate whether the cellset should be prefetched
     * @return Cellset TM1 cellset result object
     * @throws TM1Exception
     *             if there is something wrong
     */
    public Cellset execute(String mdx, boolean prefetchData)
            throws TM1Exception {
        // Identity hash of the connection object, used only to tag log lines so messages from one
        // connection can be correlated.
        int connectionId = System.identityHashCode(mConnection);
        String datasetName = null;

        // Environment and data context may be null here, in which case the dataset name is logged
        // as null.
        if ((mEnvironment != null) && (mEnvironment.getDataContext() != null)) {
            datasetName = mEnvironment.getDataContext().getRsapiDatasetName();
        }

        TM1Log.TM1LogWrapper.log(TM1Log.DATA_MDX, LogLevel.TRACE,
                "Began query execution [CONNECTION_ID=%d, PREFETCH_DATA=%b, RsapiDatasetName=%s].", //$NON-NLS-1$
                connectionId, prefetchData, datasetName);

        TM1Log.TM1LogWrapper.log(TM1Log.DATA_MDX, LogLevel.INFO, "MDX query string: \n%s", mdx); //$NON-NLS-1$

        // Start time for the elapsed-time trace logged on success.
        long startTime = System.currentTimeMillis();
        // Declared outside the try so the finally block can dispose whatever job was started.
        AsyncJob mdxJob = null;
        try {
            // Both forms start the job without blocking; with prefetch off, the three-argument
            // form is passed an empty long array and false.
            if (prefetchData) {
                mdxJob = mConnection.getServer().executeMDXBegin(mdx);
            } else {
                mdxJob = mConnection.getServer().executeMDXBegin(mdx,
                        new long[0], false);
            }

            // Back-off state lives outside the loop so it persists across iterations while a
            // cancel is pending.
            int cancelWaitTime = FIRST_CANCEL_WAIT_TIME;
            int timeLeftToCancel = MAX_CANCEL_WAIT_TIME;
            // The loop exits when the job leaves Running, or by break when a cancel cannot be
            // recoverable or its budget is spent.
            while (mdxJob.getState() == StateType.Running) {
                // Has a cancel been requested?
                if (mEnvironment.getCancelManager().isRequestCancelled()) {
                    // The version checks repeat on every pass. Failing either one breaks out with
                    // the job possibly still running, and the block after the loop then
                    // invalidates the connection.
                    if (TM1Connection.getAPI().getVersion() < RECOVERABLE_CANCEL_MIN_CLIENT_VERSION) {
                        // The client cannot send a recoverable cancel, so
                        // break and let the connection be abandoned.
                        break;
                    }

                    if (mConnection.getServer().getVersion() < RECOVERABLE_CANCEL_MIN_SERVER_VERSION) {
                        // The server does not support recoverable cancel, so
                        // break and let the connection be abandoned.
                        break;
                    }

                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.INFO,
                                    "Sending a cancel request to the server [CONNECTION_ID=%d].", //$NON-NLS-1$
                                    connectionId);
                    // The cancel request is re-sent on every pass of the back-off, not only once.
                    mdxJob.cancel();
                    // The budget check comes after the cancel is sent, so a final cancel still
                    // goes out on the pass that gives up. With the clamp below, this is reached
                    // when timeLeftToCancel hits 0.
                    if ((timeLeftToCancel <= 0)
                            || (cancelWaitTime > timeLeftToCancel)) {
                        // The maxmium cancel wait time has been reached, so
                        // break to abandon the query.
                        TM1Log.TM1LogWrapper
                                .log(TM1Log.DATA_MDX_CANCEL,
                                        LogLevel.WARN,
                                        "Query cancel request timed out exceeded [CONNECTION_ID=%d].", //$NON-NLS-1$
                                        connectionId);
                        break;
                    }

                    // Now wait for some time for the server to respond.
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.TRACE,
                                    "Waiting on cancel request [CONNECTION_ID=%d] %d.", //$NON-NLS-1$
                                    connectionId, cancelWaitTime);
                    // Waits up to cancelWaitTime on the job before the loop rechecks its state.
                    mdxJob.wait(cancelWaitTime);
                    // The full requested wait is deducted even if the job finished early, so the
                    // budget counts requested rather than actual waiting time.
                    timeLeftToCancel -= cancelWaitTime;
                    // Caclculate next wait time
                    cancelWaitTime = Math.min(cancelWaitTime
                            * CANCEL_WAIT_INCREMENT_FACTOR, timeLeftToCancel);
                    // Skips the short poll wait below, since this pass has already waited.
                    continue;
                }
                // Wait briefly for the job before checking its state again.
                mdxJob.wait(QUERY_WAIT_TIME);
            }

            // Cancellation is rechecked after the loop, so a cancel that arrives as the job
            // finishes still wins: even a Completed job ends in OperationCanceledException, and
            // the cellset is never fetched.
            if (mEnvironment.getCancelManager().isRequestCancelled()) {

                // The branch order mirrors the loop: version shortfalls come first, because in
                // those cases no cancel was sent and the job's state says nothing about one.
                if (TM1Connection.getAPI().getVersion() < RECOVERABLE_CANCEL_MIN_CLIENT_VERSION) {

                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.WARN,
                                    "Abandonning the connection [CONNECTION_ID=%d] - the TM1 client does not support recoverable cancel.", //$NON-NLS-1$
                                    connectionId);
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.CONN_VALIDATE,
                                    LogLevel.WARN,
                                    "Invalidating the connection [CONNECTION_ID=%d] - the TM1 client does not support recoverable cancel.", //$NON-NLS-1$
                                    connectionId);
                    mConnection.invalidate();
                } else if (mConnection.getServer().getVersion() < RECOVERABLE_CANCEL_MIN_SERVER_VERSION) {
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.WARN,
                                    "Abandonning the connection [CONNECTION_ID=%d] - the TM1 server does not support recoverable cancel.", //$NON-NLS-1$
                                    connectionId);
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.CONN_VALIDATE,
                                    LogLevel.WARN,
                                    "Invalidating the connection [CONNECTION_ID=%d] - the TM1 server does not support recoverable cancel.", //$NON-NLS-1$
                                    connectionId);
                    mConnection.invalidate();
                } else if (mdxJob.getState() == StateType.Completed) {
                    // A Completed or Cancelled job after a recoverable cancel leaves the
                    // connection valid, so only a trace is logged.
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.TRACE,
                                    "The server successfully cancelled the current query [CONNECTION_ID=%d] - query completed.", //$NON-NLS-1$
                                    connectionId);
                } else if (mdxJob.getState() == StateType.Cancelled) {
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.TRACE,
                                    "The server successfully cancelled the current query [CONNECTION_ID=%d] - query canceled.", //$NON-NLS-1$
                                    connectionId);
                } else if (mdxJob.getState() == StateType.Failed) {
                    // A job that failed during cancellation leaves the connection in an unknown
                    // state, so the connection is invalidated.
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.WARN,
                                    "Abandonning the connection [CONNECTION_ID=%d] due to MDX request failure.", //$NON-NLS-1$
                                    connectionId);
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.CONN_VALIDATE,
                                    LogLevel.WARN,
                                    "Invalidating the connection [CONNECTION_ID=%d] due to MDX request failure.", //$NON-NLS-1$
                                    connectionId);
                    mConnection.invalidate();
                } else {
                    // The server has not responded within the cancel timeout,
                    // so the connection is abandoned.
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.DATA_MDX_CANCEL,
                                    LogLevel.WARN,
                                    "Abandonning the connection [CONNECTION_ID=%d] due to exceeding cancel request timeout.", //$NON-NLS-1$
                                    connectionId);
                    TM1Log.TM1LogWrapper
                            .log(TM1Log.CONN_VALIDATE,
                                    LogLevel.WARN,
                                    "Invalidating the connection [CONNECTION_ID=%d] due to exceeding cancel request timeout.", //$NON-NLS-1$
                                    connectionId);
                    mConnection.invalidate();
                }
                // Thrown on every cancelled path, after any invalidation, so callers see one
                // exception type whatever the server did.
                throw new OperationCanceledException();
            }

            if (mdxJob.getState() == StateType.Completed) {
                // Collects the result of the Completed job; this runs before the finally block
                // disposes the job.
                Cellset cellset = mConnection.getServer().executeMDXEnd(mdxJob);
                long elapsedTime = System.currentTimeMillis() - startTime;
                TM1Log.TM1LogWrapper
                        .log(TM1Log.DATA_MDX,
                                LogLevel.TRACE,
                                "Finished query execution [CONNECTION_ID=%d, PREFETCH_DATA=%b, RsapiDatasetName=%s] in %d milliseconds.", //$NON-NLS-1$
                                connectionId, prefetchData, datasetName,
                                Long.valueOf(elapsedTime));

                // Logs the cellset contents through TM1ViewLogger before returning it.
                TM1ViewLogger viewLogger = new TM1ViewLogger(cellset);
                viewLogger.logCellset();

                return cellset;
            }

            // A Failed job with no cancel request: the server's exception is logged with its stack
            // trace and rethrown unchanged.
            if (mdxJob.getState() == StateType.Failed) {
                // oops, there was something wrong on server side
                TM1Exception error = mdxJob.getException();
                TM1Log.TM1LogWrapper
                        .log(TM1Log.DATA_MDX,
                                LogLevel.ERROR,
                                "Query execution [CONNECTION_ID=%d, PREFETCH_DATA=%b, RsapiDatasetName=%s] failed with error: \n%s", //$NON-NLS-1$
                                connectionId, prefetchData, datasetName,
                                ExceptionUtil.getStackTrace(error));
                throw error;
            }

            // Reached only for other states with no cancel pending, such as Cancelled when this
            // method sent no cancel.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                    "Unexpected MDX state type returned by the TM1 api."); // $NON-NLS-1$
        } finally {
            // Null when executeMDXBegin threw; otherwise the job is disposed both after a normal
            // return and on every exception.
            if (mdxJob != null) {
                mdxJob.dispose();
            }
        }
    }
}

package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.OperationCanceledException;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogDataHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.Operation;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.norbevia.tm1.AsyncJob;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.StateType;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Arrays;

/**
 * Runs MDX through the asynchronous job API so that a query-context cancel can be noticed while
 * the server is still working. Partition and caching settings are read when execute is called.
 */
public class TM1MDXQuery {
	
	// Minimum client API and server versions that support recoverable cancellation of queries
	private static final int RECOVERABLE_CANCEL_MIN_CLIENT_VERSION = 90520100;
	private static final int RECOVERABLE_CANCEL_MIN_SERVER_VERSION = 90520100;
	
	// The time in milliseconds to wait when executing queries asynchronously before checking the state.
	// Lower values make the query provider more responsive but will consume more CPU resources.
	// Higher values will cause less impact but limit responsiveness.
	private static final int QUERY_WAIT_TIME = 20;

	// The maximum time in milliseconds to wait for a query to be cancelled before stopping waiting and invalidating the connection.
	private static final int MAX_CANCEL_WAIT_TIME = 30000;
	
	// The initial amount of time to wait when attempting to cancel a query.
	private static final int FIRST_CANCEL_WAIT_TIME = 100;
	
	// The factor by which the wait time for cancel will be progressively increased with each attempt to check the state of the query.
	private static final int CANCEL_WAIT_INCREMENT_FACTOR = 2;
	
	private final TM1Connection mConnection;
	private final IQueryContext mQueryContext;
	
	/**
	 * Starts as an empty array, not null, so the debug log and executeMDXBegin always get an array
	 * unless a caller sets null.
	 */
	private long[] mPartitions = new long[0];
	private boolean mCachingCells = false;
	
	private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_providers");

	public TM1MDXQuery(
			TM1Connection connection,
			IQueryContext queryContext
	) {
		mConnection = connection;
		mQueryContext = queryContext;
	}
	
	/**
	 * @return Array with the ID's for the partitions on which the data should be fetched.
	 */
	public long[] getPartitions() {
		return mPartitions;
	}

	/**
	 * Sets partitions for querying the data. If no partitions are defined then the server and/or the TM1 API will choose the partitions to use.
	 * @param partitions
	 */
	public void setPartitions(long[] partitions) {
		mPartitions = partitions;
	}

	public boolean isCachingCells() {
		return mCachingCells;
	}
	
	/**
	 * When enabled, the server side cache for the specified partitions will also be updated. Cache entries are keyed by the Cellset
	 * returned by executing the MDX. If the MDX string is the same then the same Cellset is returned as long as the cache entries are not
	 * evicted from server side memory due to cube recalc.
	 */
	public void setCachingCells(boolean isCachingCells) {
		mCachingCells = isCachingCells;
	}
	
	/**
	 * Executes the MDX Query asynchronously using the AsyncJob API, the main difference being the ability to cancel
	 * the request. The query will continue to run on the server side but we no longer wait for it's completion.
	 * If the query is cancelled due to a recoverable job state then this query object and the underlying query will remain
	 * usable. If not then the query should no longer be used.
	 * @param mdx The MDX string to execute.
	 * @return The data from the query.
	 * @throws OperationCanceledException if the query was cancelled.
	 * @throws TM1Exception if the query failed.
	 */
	public Cellset execute(String mdx) throws TM1Exception {
		
		// Identity hashes only tag log lines so one query and its connection can be matched across
		// messages. They are not unique keys.
		final int queryId = System.identityHashCode(this);
		final int connectionId = System.identityHashCode(mConnection);
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Began MDX data query [CONNECTION_ID=%h, QUERY_ID=%h, PARTITIONS=%s, IS_CACHING=%b] \n%s", connectionId, queryId, Arrays.toString(mPartitions), mCachingCells, mdx),
					getClass().getName() + "::execute()");
		}
		if (logger.isAuditDebugEventEnabled()) {
			logger.auditDebugEvent(new AuditLogBaseEvent("", "", "", Operation.QUERY, 
					LogDataHelper.createFunctionDebugLogData("execute", "MDXQuery", String.format("MDX for query [CONNECTION_ID=%h, QUERY_ID=%h]: \n%s", connectionId, queryId, mdx))));
		}
		PerfLogEvent event = null;
		if (logger.isPerfDebugEnabled()) {
			event = logger.startPerfDebug(getClass().getName(), "execute", "Start executing");
		}
		
		// The job is created outside the try, so dispose runs only for a job that was actually
		// created.
		AsyncJob mdxJob = mConnection.getServer().executeMDXBegin(mdx, mPartitions, mCachingCells);
		
		try {
			
			// Attempt to cancel the query using a backoff algorithm until either we reach the maximum wait time
			// or the query finishes (completed/failed/cancelled).
			int cancelWaitTime = FIRST_CANCEL_WAIT_TIME;
			int timeLeftToCancel = MAX_CANCEL_WAIT_TIME;
			// Polls while the job runs. Without a cancel it waits QUERY_WAIT_TIME between state
			// checks.
			while (mdxJob.getState() == StateType.Running) {	
				if (mQueryContext.isCanceled()) {
					// Older client or server versions cannot cancel and recover, so the loop stops
					// waiting and the connection is invalidated below.
					if (!supportsRecoverableCancel()) {
						break;
					}
					if (logger.isWarnEnabled()) {
						logger.warn(String.format("Cancelling data query [CONNECTION_ID=%h, QUERY_ID=%h]", connectionId, queryId),
							getClass().getName() + "::execute()");
					}
					// Cancel is sent again on every pass while the job still reports Running.
					mdxJob.cancel();
					// Checked before waiting, so the total cancel wait never goes past
					// MAX_CANCEL_WAIT_TIME.
					if (timeLeftToCancel <= 0 || cancelWaitTime > timeLeftToCancel) {
						logger.error(String.format("Cancel timed out [CONNECTION_ID=%h, QUERY_ID=%h]", connectionId, queryId),
							getClass().getName() + "::execute()");
						break;
					}
					mdxJob.wait(cancelWaitTime);
					timeLeftToCancel -= cancelWaitTime;
					// Caps the next wait to the time left, so the last wait uses up the remaining
					// budget exactly.
					cancelWaitTime = Math.min(CANCEL_WAIT_INCREMENT_FACTOR * cancelWaitTime, timeLeftToCancel);
					continue;
				}
				mdxJob.wait(QUERY_WAIT_TIME);
			}
			
			// Also reached when the cancel came after the job left Running. That case is handled
			// by the state checks that follow.
			if (mQueryContext.isCanceled()) {
				if (logger.isInfoEnabled()) {
					logger.info(String.format("Cancelling data query [CONNECTION_ID=%h, QUERY_ID=%h]", connectionId, queryId),
						getClass().getName() + "::execute()");
				}
				if (!supportsRecoverableCancel()) {
					logger.warn(String.format("Data query abandoned [CONNECTION_ID=%h, QUERY_ID=%h]", connectionId, queryId),
						getClass().getName() + "::execute()");
					mConnection.invalidate();
					throw new OperationCanceledException();
				}
				// A job that finished or was cancelled leaves the connection usable, so only the
				// operation is reported as cancelled.
				if (mdxJob.getState() == StateType.Completed || mdxJob.getState() == StateType.Cancelled) {
					throw new OperationCanceledException();
				}
				logger.warn(String.format("Data query abandoned [CONNECTION_ID=%h, QUERY_ID=%h]", connectionId, queryId),
					getClass().getName() + "::execute()");
				// The job is still running or failed after a cancel, so the connection is dropped.
				// Control then falls through to the state checks below, which may still return a
				// completed result or throw.
				mConnection.invalidate();
			}
			
			if (mdxJob.getState() == StateType.Failed) {
				TM1Exception error = mdxJob.getException();
				logger.error(String.format("Data query failed [CONNECTION_ID=%h, QUERY_ID=%h]: \n%s", connectionId, queryId, error.getMessage()),
					getClass().getName() + "::execute()");
				throw error;
			}
			else if (mdxJob.getState() == StateType.Completed) {
				// Fetches the result while the job is still alive. The finally block disposes it
				// only after this call.
				Cellset cellset = mConnection.getServer().executeMDXEnd(mdxJob); 
				if (event != null) {
					logger.stopPerfDebug(event, "Finished executing");
				}
				return cellset;
			}
			else {
				// Reached for any state other than Failed or Completed, for example Running after
				// a cancel timeout.
				throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Unexpected AsyncJob state: " + mdxJob.getState());
			}
		}
		finally {
			// Runs on every exit path, including the cancel exceptions thrown above.
			mdxJob.dispose();
		}
	}

	private boolean supportsRecoverableCancel() {
		return mConnection.getAPI().getVersion() >= RECOVERABLE_CANCEL_MIN_CLIENT_VERSION && mConnection.getServer().getVersion() >= RECOVERABLE_CANCEL_MIN_SERVER_VERSION;
	}
}

package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheListener;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Options for test runs, reachable through the ExecutionEnvironment: hit count tracking, tracking of concurrent tasks and modifiable data source
 * capabilities.
 * 
 */
public class TestEnvironmentOptions {
	private final static int NUM_SECONDS_TO_WAIT = 60;

	private final TestHitCountTracker theCount = new TestHitCountTracker();

	/**
	 * The modifiable data source capabilities, may be null.
	 */
	private IDataSourceCapabilities modifiableCapabilities = null;

	/**
	 * Concurrent task {@link Future} objects to wait for before continuing.
	 * <p>
	 * <b>WARNING:</b> Modifications to concurrentTasks is to be synchronized with <b>this</b>.
	 */
	private final List<WeakReference<Future<Void>>> concurrentTasks = new ArrayList<WeakReference<Future<Void>>>();

	/**
	 * Whether to search for unexpected duplicate ordinals when pipelining; always true.
	 */
	public boolean searchForUnexpectedDuplicateOrdinalsWhenPipelining() {
		return true;
	}

	/**
	 * Get test and stats counters.
	 */
	public TestHitCountTracker getHitCountTracker() {
		return theCount;
	}

	/**
	 * Only a weak reference is held, so recording a future does not keep it alive.
	 */
	public synchronized void addConcurrentTaskFuture(Future<Void> future) {
		concurrentTasks.add(new WeakReference<Future<Void>>(future));
	}

	public synchronized void waitForAllConcurrentTasksToComplete() throws InterruptedException, ExecutionException, TimeoutException {
		// Futures that are no longer referenced elsewhere may have been collected and are skipped.
		for (WeakReference<Future<Void>> wrFuture : concurrentTasks) {
			Future<Void> future = wrFuture.get();
			if (future != null) {
				// Each task is waited on separately for up to 60 seconds, so the total wait can
				// reach 60 seconds times the number of tasks.
				future.get(NUM_SECONDS_TO_WAIT, TimeUnit.SECONDS);
			}
		}
		// The list is cleared only if every wait succeeds; a timeout or task failure leaves all
		// entries in place for the next call.
		concurrentTasks.clear();
	}

	public IDataSourceCapabilities getModifiableCapabilities() {
		return modifiableCapabilities;
	}

	public void setModifiableCapabilities(final IDataSourceCapabilities modifiableCapabilities) {
		this.modifiableCapabilities = modifiableCapabilities;
	}

	/**
	 * TestHitCounterTracker collects metrics from XQE SessionContext and threads associated with it
	 * <ul>
	 * <li>ICacheMetrics for each cache - See getters of TestHitCountTracker</li>
	 * <li>how many pipelined results sets were used in this session
	 * <li>how many pipelined callables were used during this session
	 * <li>how many streaming iterators were created during this session
	 * </ul>
	 * 
	 */
	public static class TestHitCountTracker {

		private final CacheMetricsTracker mResultSetCacheListener = new CacheMetricsTracker(false); // SessionContext
		private final CacheMetricsTracker mExpressionCacheListener = new CacheMetricsTracker(false);
		private final CacheMetricsTracker mDataCacheListener = new CacheMetricsTracker(true); // Measure
		private final CacheMetricsTracker mAggregateCacheListener = new CacheMetricsTracker(true); // Portion of DB query
		private final CacheMetricsTracker mAggregateCubeListener = new CacheMetricsTracker(true); // Portion of DB query
		private final CacheMetricsTracker mFactQueryListener = new CacheMetricsTracker(true); // Full DB query
		private final CacheMetricsTracker mAggregateRollupTasksListener = new CacheMetricsTracker(false);
		private final CacheMetricsTracker mPushdownListener = new CacheMetricsTracker(false); // Pushdown attempts

		// how many pipelined result sets were used during this session
		private int pipelinedRS = 0;
		// how many pipelined callables were used during this session
		private int pipelinedCallables = 0;
		// how many streaming iterator objects have been created during this session
		private int streamingIterators = 0;

		/**
		 * Get the testCountTracker associated with the calling thread
		 * 
		 * @return testCountTracker
		 */
		public static TestHitCountTracker current() {
			// Returns null when the thread has no execution environment or no test options, so
			// callers must check for null.
			ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
			if (execEnv == null) {
				return null;
			}
			TestEnvironmentOptions teo = execEnv.getTestEnvironmentOptions();
			if (teo == null) {
				return null;
			}
			return teo.getHitCountTracker();
		}

		/**
		 * Does nothing when the calling thread has no tracker.
		 */
		public static void updateFromQueryMetrics(ROLAPQueryExecuteMetrics queryMetrics) {
			TestHitCountTracker thct = TestHitCountTracker.current();
			if (thct != null) {
				// Fact and aggregate metrics
				thct.getDataCacheListener().incrementHits(queryMetrics.getDataCacheHits());
				thct.getAggregateCacheListener().incrementHits(queryMetrics.getAggrCacheHits());
				thct.getAggregateCubeListener().incrementHits(queryMetrics.getAggrCubeHits());
				// Query metrics
				thct.getFactQueryListener().incrementHits(queryMetrics.getFetchCount());
				thct.getAggregateRollupTaskListener().incrementHits(queryMetrics.getNumAggregateQueryTasks());
			}
		}

		public void resetAll() {
			mResultSetCacheListener.clear();
			mExpressionCacheListener.clear();
			mDataCacheListener.clear();
			mAggregateCacheListener.clear();
			mAggregateCubeListener.clear();
			mFactQueryListener.clear();
			mPushdownListener.clear();
			mAggregateRollupTasksListener.clear();

			pipelinedRS = 0;
			pipelinedCallables = 0;
			streamingIterators = 0;
		}

		/**
		 * The counters are plain ints without synchronization, so increments from several threads
		 * may be lost.
		 */
		public final int getPipelinedResultSets() {
			return pipelinedRS;
		}

		public void incrementNumberOfPipelineResultSets() {
			pipelinedRS++;
		}

		public final int getPipelinedCallables() {
			return pipelinedCallables;
		}

		public void incrementNumberOfPipelineCallables() {
			pipelinedCallables++;
		}

		public final int getStreamingIterators() {
			return streamingIterators;
		}

		public void incrementNumberOfStreamingIterators() {
			streamingIterators++;
		}

		/**
		 * How many results sets have been saved or reused within a SessionContext
		 * 
		 * @return cachemetrics
		 */
		public ICacheListener getResultSetCacheListener() {
			return mResultSetCacheListener;
		}

		public CacheMetricsTracker getExpressionCacheListener() {
			return mExpressionCacheListener;
		}

		/**
		 * @return how many measure values (in tuple cells) have been saved or reused within a single SessionContext
		 */
		public CacheMetricsTracker getDataCacheListener() {
			return mDataCacheListener;
		}

		/**
		 * How many aggregate regions were saved or reused within a SessionContext
		 * 
		 * @return metics
		 */
		public CacheMetricsTracker getAggregateCacheListener() {
			return mAggregateCacheListener;
		}

		/**
		 * How many cubes (ANR) were saved or reused within a SessionContext
		 * 
		 * @return metrics
		 */
		public CacheMetricsTracker getAggregateCubeListener() {
			return mAggregateCubeListener;
		}

		/**
		 * How many queries against the data-warehouse were performed within a SessionContext.
		 * 
		 * @return metrics
		 */
		public CacheMetricsTracker getFactQueryListener() {
			return mFactQueryListener;
		}

		/**
		 * Pushdown attempts within a SessionContext.
		 * 
		 * @return pushdownListener
		 */
		public CacheMetricsTracker getPushdownListener() {
			return mPushdownListener;
		}

		public CacheMetricsTracker getAggregateRollupTaskListener() {
			return mAggregateRollupTasksListener;
		}
	}
}

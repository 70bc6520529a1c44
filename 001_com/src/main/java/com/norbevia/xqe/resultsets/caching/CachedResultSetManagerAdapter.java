package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

/**
 * Query Caching adapter class
 * 
 */
public class CachedResultSetManagerAdapter {

	// Default values of the threshold and maxMemory configuration parameters.
	private static final int THRESHOLD_DEFAULT = 250;
	/**
	 * The default maximum memory value passed to each cached result set.
	 */
	private static final int MAX_MEMORY_DEFAULT = 4;

	// Delegate class
	private CachedResultSetManager cacheManager = null;

	public CachedResultSetManagerAdapter() {
		// Read configuration parameters
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		int memory = config.getIntProperty("general.queryReuse.data[@maxMemory]", MAX_MEMORY_DEFAULT);
		int threshold = config.getIntProperty("general.queryReuse.data[@threshold]", THRESHOLD_DEFAULT);
		
		// Initialize delegate class
		cacheManager = new CachedResultSetManager(true, memory, threshold);
	}
	
	/**
	 * Rebuilding replaces the cache map, so entries cached before this call are no longer
	 * reachable through this adapter.
	 */
	public void configure(){
		
		// Read configuration parameters
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		int memory = config.getIntProperty("general.queryReuse.data[@maxMemory]", MAX_MEMORY_DEFAULT);
		int threshold = config.getIntProperty("general.queryReuse.data[@threshold]", THRESHOLD_DEFAULT);
		
		// Configure delegate class
		cacheManager.configure(true, memory, threshold);
	}
	
	/*
	 * Adapts creation of CachedResultSet to Query Reuse/Intelligence capabilities
	 * This method includes all the usage tracking code
	 * The executionPlan must be synchronized here (runTree synchronization)
	 */
	public ITabularResultSet getOrCreateResultSet(XDataContext context, XNode executionPlan, ReleasableResourceTracker tracker, String key) {
		// Lookup and creation happen under the plan's lock, so two threads asking for the same
		// plan cannot both execute it.
		ITabularResultSet oResult = null;

		// Lock the plan while we look for the query, since executing
		// the query may update the plan, which may not be thread safe.
		synchronized (executionPlan) {
			// Look for the query
			oResult = cacheManager.getCachedResultSet(key);

			// Account for a miss and increment the indicator
			if (oResult == null) {
				// Usage tracking may be off or have no indicator for this report, so a null
				// indicator is skipped.
				IUsageIndicator indicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, 
						UsageIndicatorCategory.REUSED_QUERY_CACHE_MISSES, context.getEnvironment().getRequestEnvironment().getReportName());
				if (indicator != null) {
					indicator.add(1L);
				}
			} else {
				// Get and account for a hit, increment the indicator
				IUsageIndicator indicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, 
						UsageIndicatorCategory.REUSED_QUERY_CACHE_HITS, context.getEnvironment()
						.getRequestEnvironment().getReportName());
				if (indicator != null) {
					indicator.add(1L);
				}
			}

			// And if it's not there, we need to run it, and put it in the cache
			if (oResult == null) {
				ITabularResultSet iResult = null;
				// The plan runs in a context with no parent, so the cached result does not depend
				// on the request that first asked for it.
				XDataContext detachedContext = new XDataContext(null, context.getEnvironment());
				// Holds a reference on the context only while the plan runs; the cached result set
				// keeps using the same context afterwards.
				detachedContext.incrementRefCount();
				try {
					// The cast requires the plan to yield a TabularHybridResultSet; any other type
					// throws ClassCastException.
					iResult = (TabularHybridResultSet) executionPlan.execute(detachedContext);
				} finally {
					detachedContext.decrementRefCount();
				}
				
				if(context.getEnvironment().getRequestEnvironment().isValidateRequest()){
					// Validation requests return the uncached result, so nothing is stored under
					// the key.
					return iResult;
				}
				
				// The caller gets back the same object stored in the cache.
				oResult = cacheManager.createCachedResultSet(detachedContext, iResult, null, tracker, key, null);
			}
		}

		return oResult;
	}

	// Adapter methods
	public void clearCache() {
		cacheManager.release();
	}

	/**
	 * Passed on as an absolute cutoff time: entries last used before it are removed.
	 */
	public void clearCachedResultSet(long minRetentionPeriod) {
		cacheManager.removeResultSet(minRetentionPeriod);
	}

	public void removeResultSet(String key) {
		cacheManager.removeResultSet(key);
	}

	/**
	 * @see com.norbevia.xqe.resultsets.caching.CachedResultSetManager#getMaxMemory()
	 */
	public int getMaxMemory() {
		return cacheManager.getMaxMemory();
	}

	/**
	 * @see com.norbevia.xqe.resultsets.caching.CachedResultSetManager#setMaxMemory(int)
	 */
	public void setMaxMemory(int newValue) {
		cacheManager.setMaxMemory(newValue);
	}

	/**
	 * @see com.norbevia.xqe.resultsets.caching.CachedResultSetManager#getThreshold()
	 */
	public int getThreshold() {
		return cacheManager.getThreshold();
	}

	/**
	 * @see com.norbevia.xqe.resultsets.caching.CachedResultSetManager#setThreshold(int)
	 */
	public void setThreshold(int newValue) {
		cacheManager.setThreshold(newValue);	
	}
	
	
}

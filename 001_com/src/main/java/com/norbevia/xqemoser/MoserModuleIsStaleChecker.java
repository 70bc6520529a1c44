package com.norbevia.xqemoser;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.SingletonHelper;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletResponse;

/**
 * Based on the configured isStaleCheckPeriod, the module manager periodically checks to see if module definitions have
 * changed or not. A module definition is an object that combines a module ID and an ETag. If the module definition has
 * changed meaning the module is stale, the module definition and the connections registered for the module are
 * removed from the cache.
 */
public class MoserModuleIsStaleChecker {

	private static final long DEFAULT_ISSTALE_PERIOD_IN_MILLISECONDS = 30000;
	private static long wakeupIntervalInMillis = -1;
	
	private static SingletonHelper<MoserModuleIsStaleChecker> singletonHelper =
			new SingletonHelper<MoserModuleIsStaleChecker>() {

		@Override
		protected MoserModuleIsStaleChecker newInstance() {
			return new MoserModuleIsStaleChecker();
		}

		@Override
		protected void releaseImpl(MoserModuleIsStaleChecker theInstance) {
			theInstance.cancelIsStaleCheckerThread();
		}

		@Override
		protected void initializeImpl(MoserModuleIsStaleChecker theInstance) {
		}
	};
	
	// key: module definition(Pair of "module ID" and ETag)  Value: if the module is stale or not 
	private Map<Pair,Boolean> isModuleStaleMap;
	
	// key: module ID  Value: list of connections associated with the module
	private Map<String,ConcurrentLinkedQueue<MoserMetadataConnection>> connectionCache;

	IMoserModuleReader moduleReader = null;
	
	private IsModuleStaleCheckTask staleCheckerTask;
	
    private XQELogger logger = null;

	private MoserModuleIsStaleChecker() {
		logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ModuleManager.StaleChecker", LogLevel.TRACE);
		
		moduleReader = MoserModuleManager.getRESTModuleReader();
		initCaches();
		startIsStaleCheckerThread();		
	}

	public static MoserModuleIsStaleChecker getInstance() {
		return singletonHelper.getInstance();
	}
		
	public static void releaseInstance() {
		singletonHelper.releaseInstance();
	}
	
	/**
	 * Adds the connection to the module's queue and records this module ID and ETag pair as not
	 * stale, replacing any earlier flag for the same pair.
	 */
	public void registerConnection(MoserMetadataConnection conn, String moduleId, String etag) {
		log("Registering module=" + moduleId + " etag=" + etag);
		ConcurrentLinkedQueue<MoserMetadataConnection> connList = new ConcurrentLinkedQueue<MoserMetadataConnection>();
		// putIfAbsent makes concurrent registrations for the same module share one queue; the
		// freshly built queue is used only when no queue existed yet.
		ConcurrentLinkedQueue<MoserMetadataConnection> listToAdd = connectionCache.putIfAbsent(moduleId, connList);
		if (listToAdd == null) {
			listToAdd = connList;
		}
		listToAdd.add(conn);
		
		isModuleStaleMap.put(getPair(moduleId, etag), Boolean.FALSE);		
	}
	
	public void deregisterConnection(MoserMetadataConnection conn, String moduleId, String etag) {
		log("Deregistering module=" + moduleId + " etag=" + etag);
		
		ConcurrentLinkedQueue<MoserMetadataConnection> connList = connectionCache.get(moduleId);
		if (connList != null) {
			connList.remove(conn);
			if (connList.isEmpty()) {
				connectionCache.remove(moduleId);
			}
			// The ETag pair is dropped even while other connections of the module stay registered,
			// so a later checkIsStale for that pair answers true until it is registered again.
			isModuleStaleMap.remove(getPair(moduleId, etag));
		} else if (connList == null) {
			isModuleStaleMap.remove(getPair(moduleId, etag));
		}
	}

	/**
	 * Checks if the module represented by the module definition is stale and returns the result.
	 *  
	 * @param moduleId - module ID
	 * @param etag - ETag in string representation
	 * @return true if the module is stale or if there is no cache about the module.
	 *   false if the module is not stale.
	 */
	public boolean checkIsStale(String moduleId, String etag) {
		// getPair builds a new Pair on each call, so the lookup works only if Pair compares its
		// first and second values in equals and hashCode.
		Boolean b = isModuleStaleMap.get(getPair(moduleId, etag));
		if (b == null) {
			// not in the table yet, module might be stale
			log("CheckIsStale returning true because module not in isModuleStaleMap");
			return true;
		} else if (b) {
			log("CheckIsStale returning true.");
			return b;
		} else {
			log("CheckIsStale returning false.");
			return b;
		}
	}
	
	public static void setWakeupInterval(long intervalInMillis) {
		wakeupIntervalInMillis = intervalInMillis;
	}
	
	// Private methods 
	
	private void initCaches() {
		isModuleStaleMap = new ConcurrentHashMap<Pair, Boolean>();
		connectionCache = new ConcurrentHashMap<String, ConcurrentLinkedQueue<MoserMetadataConnection>>();
	}
	
	private void startIsStaleCheckerThread() {
		log("Starting background thread.");
		
		// A positive interval set through setWakeupInterval before the first getInstance wins;
		// otherwise the configured period is read, defaulting to 30000 ms, and then kept for later
		// instances.
		if (wakeupIntervalInMillis <= 0) {
			XQEConfiguration config =  XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			wakeupIntervalInMillis = config.getLongProperty("general.isStaleCheckPeriod[@value]", 
					DEFAULT_ISSTALE_PERIOD_IN_MILLISECONDS);
		}
		
		staleCheckerTask = new IsModuleStaleCheckTask();
		// The first check runs one interval after start, not at once, and a fixed rate is kept
		// even if a run ends late.
		QueryEngine.getInstance().getTimer().scheduleAtFixedRate(staleCheckerTask, wakeupIntervalInMillis, wakeupIntervalInMillis);		
	}
	
	private void log(String message) {
		if (logger.isOn()) {
			logger.log(message);
		}
	}
	
	/**
	 * Cancelling the task stops later runs; the timer itself belongs to the query engine and is
	 * left running.
	 */
	protected void cancelIsStaleCheckerThread() {
		if (staleCheckerTask != null) {
			log("Stopping background thread.");			
			staleCheckerTask.cancel();
		}
	}
		
	/**
	 * Scheduled tasks to check if module is stale or not:
	 */
	private class IsModuleStaleCheckTask extends TimerTask {		
		/**
		* Main method for the task that gets run every: wakeupIntervalInMillis
		*/
		@Override
		public void run() {
			log("Start checking modules are stale.");
			
			// Remembers each module ID's result within one run; once a module is found stale, its
			// other ETags reuse that result, while a not-stale result is checked again per ETag.
			Map<String, Boolean> checkedModules = new HashMap<String, Boolean>();
			
			// Iterate through all module definitions
			Set<Pair> moduleEtagPairsSet = new HashSet<Pair>(isModuleStaleMap.keySet());
			for (Pair moduleAndEtag : moduleEtagPairsSet) {			
				String moduleId = (String)moduleAndEtag.getFirst();
				Boolean staleFlag = checkedModules.get(moduleId);				
				if (staleFlag == null || !staleFlag.booleanValue()) {
					staleFlag = isStale(moduleId, (String)moduleAndEtag.getSecond());
					checkedModules.put(moduleId, staleFlag);
				}
				
				if (staleFlag.booleanValue()) {
					log("Module " + moduleId + " is stale. Removing from cache.");

					// Only this ETag pair is removed here; other pairs of the same module ID are
					// removed when the loop reaches them, since they share the cached result.
					isModuleStaleMap.remove(moduleAndEtag);
					
					// All connections of the module are dropped at once, whatever ETag they were
					// registered with.
					connectionCache.remove(moduleId);
				}				
			}
						
			log("End checking modules are stale.");
		}
		
		/**
		 * Asks the reader for the module with the given ETag; only a 304 Not Modified answer
		 * counts as not stale.
		 */
		private boolean isStale(String moduleId, String etag) {
		    try {
		    	JSONObject jObj = moduleReader.read(moduleId, null, null, null, etag, null);
				String responseCodeStr = (String) jObj.get("responseStatus");
				int status = Integer.parseInt(responseCodeStr);
				return (status != HttpServletResponse.SC_NOT_MODIFIED);
			} catch (Throwable t) {
			}
		    
		    // Any failure, such as a read error, a missing status or a non-numeric status, is
		    // treated as stale, so the module is evicted rather than kept.
		    return true;
		}
	}
	
	private Pair getPair(String moduleId, String etag) {
		Pair moduleAndEtag = new Pair();
		moduleAndEtag.setFirst(moduleId);
		moduleAndEtag.setSecond(etag);
		
		return moduleAndEtag;
	}
}

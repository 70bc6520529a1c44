/*
 * Runs one query group on an executor thread during a preload. It binds the thread to the given
 * execution environment and registers the thread under the request ID. It then executes every
 * query in the group, builds a parameter definition through the strategy and stores it on the
 * group. Finally the strategy iterates the results into storage with that definition. The thread
 * registration is removed in all cases, while elapsed time is recorded only when the run succeeds.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRPreloadCellsLogger;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqebifw.cubingservices.DQThreadContext;

import java.util.concurrent.Callable;

/**
 * A helper class that implements callable, which is executed by executor services 
 * to execute the queries for the iterateAndPopulate query
 *
 */
public class V5QueryGroupWorker implements Callable<Boolean> 
{
	ExecutionEnvironment execEnv;
	
	private V5QueryGroup queryGroup;
	
	private DMRQueryStrategy strategy;
	
	private DMRCube cube;
	
	private AdaptiveCubeletStorageManager storageManager;
	
	public V5QueryGroupWorker(DMRCube pCube, DMRQueryStrategy pStrategy, AdaptiveCubeletStorageManager pStorageManager, ExecutionEnvironment executionEnvironment, V5QueryGroup v5QueryGroup) 
	{
		super();
		
		execEnv = executionEnvironment;
		queryGroup = v5QueryGroup;
		cube = pCube;
		strategy = pStrategy;
		storageManager = pStorageManager;
	}
	
	
	@Override
	public Boolean call() throws Exception 
	{
		long startTime = System.currentTimeMillis();
		// Associate this worker thread with this execution environment
		ExecutionEnvironmentContext.enter ( execEnv );
		// The request ID is read after the context is entered; it keys both the thread
		// registration and its removal.
		String requestID = execEnv.getRequestEnvironment().getRequestID();
		Thread currentThread = Thread.currentThread();
		try
		{
			DQThreadContext.getInstance().addRequestThread( requestID, currentThread );
			
			DMRPreloadCellsLogger.logToXQELog("Start executing...");
			
			// Runs the group's queries one after another in this environment, and each query is
			// told to create a new connection pool.
			V5QueryResult result = queryGroup.execute ( execEnv );
			
			DMRPreloadCellsLogger.logToXQELog("Finish executing...");
			
			// Create parameter definition for populate
			AdaptiveCubeletStorageManager.ParamDefinition param = strategy.getNewParamDefinition ( cube, storageManager );
		
			// Setting the param object into the queryGroup
			queryGroup.setParam ( param );
			
			DMRPreloadCellsLogger.logToXQELog("Start iterating and populating...");
			
			// Failures while iterating are logged under "I&P" and rethrown, so the caller sees
			// this call fail.
			try {
				// Iterate the results
				strategy.iterateResults ( queryGroup, null, result, param );		
			}catch (Exception e){
				DMRPreloadCellsLogger.logERRORToXQELog("I&P", e);
				throw e;
			}
			DMRPreloadCellsLogger.logToXQELog("Finish iterating and populating...");
		}
		finally
		{
			// Runs even on failure, so the request never keeps a reference to a finished thread.
			DQThreadContext.getInstance().removeThread( requestID, currentThread );
		}
		// Reached only when no exception occurred, so failed runs add no timing.
		long endTime = System.currentTimeMillis();
		//Keeping track of each thread's elapsed time
		IUsageIndicator indicator = UsageTrackingService.getIndicator(
				UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.DMRCONCURRENTPRELOAD, "Thread "+currentThread.getId()+"|subqueryExecTime");
		// The indicator is named by thread ID, so times from runs on the same pool thread go to
		// the same indicator.
		indicator.add(endTime-startTime);
		
		// Success is always reported as true; a failure shows up only as a thrown exception.
		return true;
	}
	
	public V5QueryGroup getV5QueryGroup ()
	{
		return queryGroup;
	}
}

/*
 * Serves one DMR cube as an MDX metadata provider and stores per-query inputs: level info,
 * referenced measures and detail filters. Catalog and cube lookups can only ever return the cube
 * passed to setCube. The cube's CubeContext decides whether a result set may be cached and
 * supplies the key and gate that make identical concurrent MDX runs wait for each other.
 * preLoadCellValues works in two phases. First it runs a clone of the query through the shared
 * pre-cell-loading strategy to collect crossjoined sets, then it loads those sets through the
 * caller's DMRQueryStrategy, either serially or concurrently depending on a governor.
 * getQueryStrategy reads the flags on that shared strategy, so its answer depends on which phase
 * is running.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.CubicsDimensionalResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DMRProvider extends Provider
{

	private MDXLevelInfo queryLevelInformation = null;
	private List<IMeasure> referencedMeasures = null;
	/**
	 * Starts as an empty list, so getDetailFilters returns a non-null list until a setter stores
	 * something else.
	 */
	private List<CogMDXDetailFilter> detailFilters = new ArrayList<CogMDXDetailFilter>();

	private MetadataConnection modelProvider = null;
	private DMRCube cube = null;

	/**
	 * One instance is shared by both preload phases and is linked into every DMRQueryStrategy that
	 * getQueryStrategy creates, so its flags and limit are seen by all of them.
	 */
	protected DMRQueryStrategyPreCellLoading dummyQueryStrategey = new DMRQueryStrategyPreCellLoading();

	public MetadataConnection getModelProvider()
	{
		return modelProvider;
	}

	public void setModelProvider(MetadataConnection theModelProvider)
	{
		this.modelProvider = theModelProvider;
	}

	/**
	 * Does nothing; the provider only becomes usable once setCube has supplied a cube.
	 */
	public void connect() throws com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException
	{

	}

	/**
	 * Returns an array of zero or one element: the cube's catalog name, or nothing when no cube is
	 * set.
	 */
	public String[] getCatalogs() throws com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException
	{
		String[] result = new String[0];

		ArrayList<String> resultList = new ArrayList<String>();

		if (cube != null)
		{
			resultList.add(cube.getCatalogName());
		}

		result = resultList.toArray(new String[resultList.size()]);

		return result;
	}

	public String[] getCubeNames(String catalogName) throws com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException
	{
		String[] result = new String[0];
		ArrayList<String> resultList = new ArrayList<String>();

		// A null or empty catalogName matches any catalog. For example, getCubeNames("") returns
		// the cube's name whatever catalog it belongs to.
		if ((cube != null) && (catalogName == null || catalogName.length() == 0 || cube.getCatalogName().equals(catalogName))) {
			resultList.add(cube.getName());
		}

		result = resultList.toArray(new String[resultList.size()]);

		return result;
	}

	/**
	 * Matches on cube name alone. retrieveCube also requires the catalog name to be equal, so a
	 * null catalogName never matches there.
	 */
	public Cube getCube(String cubeName) throws com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException
	{
		if (null != cube && cube.getName().equals(cubeName))
		{
			return cube;
		}

		return null;
	}

	public Cube retrieveCube(String catalogName, String cubeName)
		throws com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException
	{
		if (null != cube && (cube.getName().equals(cubeName)) && cube.getCatalogName().equals(catalogName))
		{
			return cube;
		}

		return null;
	}

	public void setCube(DMRCube dmrCube)
	{
		this.cube = dmrCube;
	}

	public QueryStrategy getQueryStrategy()
	{
		// While tuples are being collected, every caller gets the shared pre-loading strategy.
		// Otherwise each call builds a new DMRQueryStrategy that is linked to the shared one.
		if (dummyQueryStrategey.getInProcessOfPreCellLoading())
			return dummyQueryStrategey;
		
		DMRQueryStrategy qs = new DMRQueryStrategy();
		qs.setPreLoadingStrategy(dummyQueryStrategey);
		
		return qs;
	}
	
	public IExternalAggregateStrategy getExternalAggregateStrategy()
	{
		return new DMRExternalAggregateStrategy(cube);
	}
	

	public void setMDXQueryInfo(MDXLevelInfo levelInfo)
	{
		this.queryLevelInformation = levelInfo;
	}

	public MDXLevelInfo getMDXQueryInfo()
	{
		return this.queryLevelInformation;
	}

	public void setMeasureInfo(List<IMeasure> measures)
	{
		referencedMeasures = measures;
	}

	public List<IMeasure> getMeasureInfo()
	{
		return referencedMeasures;
	}

	public void setDetailFilters(List<CogMDXDetailFilter> theDetailFilters)
	{
		detailFilters = theDetailFilters;
	}

	public List<CogMDXDetailFilter> getDetailFilters()
	{
		return detailFilters;
	}

	/**
	 * The cast assumes the cube is a DMRCube; passing any other ICube type throws
	 * ClassCastException.
	 */
	public boolean isResultSetCacheEnabled(ICube dmrCube)
	{
		return ((DMRCube) dmrCube).isResultSetCacheEnabled();
	}

	public boolean isResultSetCacheable(MDXQuery mdxQuery, XDataContext dataContext, ICubeResultSet executedResultSet,
		long elapsedQueryTime)
	{
		// Only CubicsDimensionalResultSet results can be cached. Caching also requires that the
		// cube has a context, that the context accepts the query parameters, and that the result
		// is not empty.
		if (executedResultSet instanceof CubicsDimensionalResultSet)
		{
			// Reads the context of this provider's own cube, not of a cube taken from mdxQuery.
			CubeContext context = this.cube.getCubeContext();
			if (null == context)
				return false;

			if (context.checkParametersForResultCache(mdxQuery, dataContext) == false)
				return false;

			if (((CubicsDimensionalResultSet) executedResultSet).getResultSet().isEmpty())
				return false;

			return true;
		}

		return false;
	}

	public ICubeResultSetCache getResultSetCache(ICube dmrCube)
	{
		return ((DMRCube) dmrCube).getResultSetCache();
	}

	public Object getKeyBlockingSameMDXExecution(ICube theCube, MDXQuery mdxQuery, XDataContext dataContext)
	{
		// Returning null turns off blocking, either because the cube flag is off or because there
		// is no context. Otherwise the context builds the key that identical queries share.
		if (((DMRCube) theCube).getBlockingSameMDXExecution() == false)
			return null;
		
		CubeContext context = ((DMRCube) theCube).getCubeContext();
		if (null == context)
			return null;

		return context.makeCacheKey(theCube, mdxQuery, dataContext);
	}

	public CountDownLatch getExistingGate(ICube theCube, Object cacheKey, CountDownLatch newGate)
	{
		CubeContext context = ((DMRCube) theCube).getCubeContext();
		if (null == context)
			return null;

		// The context decides whether an existing gate for cacheKey is returned or newGate is
		// used; without a context the result is null.
		return context.getExistingGate(cacheKey, newGate);
	}

	public boolean waitForCompleteOrTimeout(CountDownLatch gate)
	{
		boolean good = false;
		try
		{
			// Waits at most two minutes. It returns false both on timeout and on interruption, so
			// the caller cannot tell the two apart.
			good = gate.await(2, TimeUnit.MINUTES); 
		}
		catch (InterruptedException e)
		{
			// fail to await for existing gate
			good = false;
		}

		return good;
	}

	public boolean isInProcessOfPreCellLoading()
	{
		return dummyQueryStrategey.getInProcessOfPreCellLoading();
	}
	
	public void preLoadCellValues(SelectQuery query, InterpreterContext interpreterContext, MDXQuery mdxQuery)
	{
		DMRQueryStrategyPreCellLoading.log(mdxQuery, " check if preload is applicable.");
		
		// A value of zero or less means preload does not apply to this query. A positive value
		// becomes the limit on the shared strategy.
		int nSetting = DMRQueryStrategyPreCellLoading.getPreLoadCellsThreshold(cube, query, mdxQuery);
		if (nSetting <= 0)
		{
			DMRQueryStrategyPreCellLoading.log(mdxQuery, " preload is not applicable.");
			return;
		}
		
		List<CrossJoinedSet> allCJS = null;
		
		DMRQueryStrategyPreCellLoading.log(mdxQuery, " preload starts to collect tuples.");
		
		IExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
		// Pushes a separate data context for the cloned run so the caller's context is left
		// untouched; it is popped in the finally block.
		XDataContext context = env.pushDataContext();
		try
		{
			// Must run before cloning, because from here on getQueryStrategy hands out the shared
			// pre-loading strategy.
			enterPreCellLoading(nSetting);
			
			InterpreterContext clonedContext = new InterpreterContext(interpreterContext); // uses the pushed data context
			clonedContext.setXDataContext(context);
			context.setInterpreterContext(clonedContext);
			// A fresh CalculationCache keeps values computed in the speculative run out of the
			// real query's cache.
			clonedContext.setCalculationCache(new CalculationCache());

			// Both the context and its calculation engine must point at the shared strategy so
			// every data request of the cloned query passes through it.
			clonedContext.setQueryStrategy(dummyQueryStrategey);
			((CalculationEngine)clonedContext.getCalculationEngine()).setQueryStrategy(dummyQueryStrategey);
			
			SelectQuery clonedQuery = new SelectQuery(query, clonedContext.getCalculationEngine());
			clonedQuery.execute(clonedContext);
			
			// allCJS is assigned only when the cloned run finishes. Any caught exception leaves it
			// null, which ends the preload below.
			allCJS = dummyQueryStrategey.getCrossJoinedSet();
		}
		catch (InterpreterException e)
		{
		}
		catch (OperationCanceledException e)
		{			
		}
		catch(RequestCanceledException e)
		{			
		}
		catch (RuntimeException e)
		{
		}
		finally
		{
			// Runs even on failure: it clears the in-process flag and the collected state, then
			// pops the pushed context.
			exitPreCellLoading();
			env.popDataContext(context);
		}
		
		if (allCJS == null)
		{
			DMRQueryStrategyPreCellLoading.log(mdxQuery, " preload fails to collect tuples.");
			return; // tuples collection failed
		}
		
		DMRQueryStrategy qs = null;
		try
		{
			// The cast assumes the caller's engine holds a DMRQueryStrategy. A null strategy skips
			// loading, but the finish message is still logged.
			qs = (DMRQueryStrategy)(interpreterContext.getCalculationEngine()).getQueryStrategy();
			if (qs != null)
			{
				DMRQueryStrategyPreCellLoading.logWithReportName(mdxQuery, " preload starts to load cells: ");
				
				// turn on preLoading
				dummyQueryStrategey.setPreloading(true);
				// For the load phase, preloading is switched on and lowest-level loading is
				// switched off. The finally block restores both.
				dummyQueryStrategey.setLoadLowestLevel(false);
				
				// determine governor value and log to preloadCells log file
				final Governors govs = cube.getModelCube().getGovernors();
				final Governors.DMRPreloadCellsExecutionMode executionMode = govs.getDMRPreloadCellsExecutionMode();
				final RequestEnvironment requestEnvironment = (RequestEnvironment)env.getRequestEnvironment();
				final int maxSeverityLevel = requestEnvironment.getMaxSeverityLevel();
				// The governor message is built only if the preload log is at info level or the
				// request's maximum severity is info. Each target is then checked on its own.
				if (DMRPreloadCellsLogger.isPreloadLoggerOnAtInfoLevel() 
						|| maxSeverityLevel == ResponseMessage.SEVERITY_INFO_INT) 
				{
					final IMessageKey.Param1 messageKey = XQEMessageKeys.EXE_PreloadCellsGovernorValue;
					final Locale productLocale = XQEMessages.getCurrProductLocale();
					final String executionModeString = executionMode.toString();
					final String governorValueLogMessage = XQEMessages.getMessage(messageKey, productLocale, executionModeString);
					if (DMRPreloadCellsLogger.isPreloadLoggerOnAtInfoLevel())
					{
						// log to preloadCells log file
						DMRPreloadCellsLogger.logToXQELog(governorValueLogMessage);  
					}
					// log as DMR Diagnostics message node
					if (maxSeverityLevel == ResponseMessage.SEVERITY_INFO_INT)
					{
						final ResponseMessage.ResponseMessageType msgType = ResponseMessage.ResponseMessageType.DMR_NODE_TYPE_INT;
						final ResponseMessage message = new ResponseMessage(msgType, governorValueLogMessage);
						final ResponseMessageFolder folder = requestEnvironment.getResponseMessageFolder();
						folder.appendExecutionResponseMessage(message);
					}
				}
				
				// CONCURRENTLY passes the whole list in one call; any other mode executes the sets
				// one at a time in list order. The sets are marked as preloaded only if loading
				// completes without an exception.
				if (executionMode.equals(Governors.DMRPreloadCellsExecutionMode.CONCURRENTLY))
				{
					// concurrent execution: call preloadConcurrently to execute entire list
					qs.preloadCellValuesConcurrently(allCJS);
				}
				else
				{
					// serial execution: iterate list and call execute for each crossjoined set
					for(CrossJoinedSet aCJS : allCJS)
						qs.execute(aCJS,null);
				}
				
				// cells are loaded now
				dummyQueryStrategey.setIsPreLoaded();
			}
			DMRQueryStrategyPreCellLoading.logWithReportName(mdxQuery, " preload finishes loading cells: ");
		}
		catch (InterpreterException ie1)
		{
		  // ignore it: preloading is speculative, a failure must not stop the query
		  DMRPreloadCellsLogger.logERRORToXQELog(ie1);
		  // The cause is logged separately so the underlying failure also appears in the preload
		  // log.
		  if (ie1.getCause() != null)
		  {
			DMRPreloadCellsLogger.logERRORToXQELog(ie1.getCause());
		  }
		}
		catch (OperationCanceledException oce1)
		{
		  // ignore it
		  DMRPreloadCellsLogger.logERRORToXQELog(oce1);
		  if (oce1.getCause() != null)
		  {
			DMRPreloadCellsLogger.logERRORToXQELog(oce1.getCause());
		  }
		}
		catch (RequestCanceledException rce1)
		{
		  // ignore it
		  DMRPreloadCellsLogger.logERRORToXQELog(rce1);
		  if (rce1.getCause() != null)
		  {
			DMRPreloadCellsLogger.logERRORToXQELog(rce1.getCause());
		  }
		}
		catch (RuntimeException re1)
		{
		  // ignore it (we're making a best effort, speculative call)
		  DMRPreloadCellsLogger.logERRORToXQELog(re1);
		  if (re1.getCause() != null)
		  {
			DMRPreloadCellsLogger.logERRORToXQELog(re1.getCause());
		  }
		}
		finally
		{
			// Whatever the outcome, the shared strategy is returned to its normal state:
			// lowest-level loading on, preloading off.
			dummyQueryStrategey.setLoadLowestLevel(true);
			dummyQueryStrategey.setPreloading(false);
		}
	}
	
	/**
	 * Sets the limit before raising the flag so the strategy already has its threshold when
	 * collection starts.
	 */
	private void enterPreCellLoading(int limit)
	{
		dummyQueryStrategey.setLimit(limit);
		dummyQueryStrategey.setInProcessOfPreCellLoading(true);
	}
	
	private void exitPreCellLoading()
	{
		// Clears the flag before clearing the strategy's state; after this, getQueryStrategy
		// creates normal strategies again.
		dummyQueryStrategey.setInProcessOfPreCellLoading(false);
		dummyQueryStrategey.clear();
	}
}

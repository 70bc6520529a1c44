/*
 * Runs one MDX SELECT node of the runtree and returns its cube result set. executeImpl reuses the
 * provider held by the data context's interpreter context or builds one with initializeProvider,
 * then resolves the cube with initProviderCube. It then either serves a result from the provider's
 * result set cache or runs the query with executeWithInterpreter and offers the result back to the
 * cache. Identical executions on the same cube can wait on a CountDownLatch gate so that one
 * thread runs the query and the others re-read the cache. executeWithInterpreter builds a fresh
 * interpreter context and then applies the initial context set, the WITH clause, the slicer, the
 * cell properties and the axes, in that order. Priming reports and priming sub queries run in full
 * but give the caller an empty result set with the same number of axes.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProps;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSAPVariables;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.CubeRequestMetrics;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.CubicsDimensionalResultSet;
import com.norbevia.xqe.resultsets.md.EmptyCubeResultSet;
import com.norbevia.xqe.resultsets.md.SubqueryCubicsDimensionalResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProvider;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabProvider;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5ConnectionInfo;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRCubeForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRProviderForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContextFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Session;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMediator;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CubeManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.AbstractCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Element;

public class XMdxSelect extends XMdxNode
{
    
    private static final long   serialVersionUID          = 1L;
    /**
     * Each of the two ATTRIBUTE_ names below is used both as an XML attribute read in capture and
     * as the node property key under which that value is stored.
     */
    private static final String ATTRIBUTE_CUBENAME        = "cubeName";
    private static final String ATTRIBUTE_CELLPROPERTIES  = "cellProperties";
    private static final String ATTRIBUTE_SAPVARIABLES    = "sapVariables";
    /**
     * Key under which executeWithInterpreter stores the built SelectQuery in the data context,
     * read back by getSelectQuery(XDataContext).
     */
    private static final String PROPERTY_SELECTQUERY      = "selectQuery";
    public static final String  PROPERTY_IDENTIFIER       = "identifier";
    /**
     * Trace-level logger for start and end of execution and cache decisions; error paths also log
     * through it at LogLevel.ERROR.
     */
    private static final XQELogger TRACE_LOGGER = 
    		XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.TRACE);
    
    /**
     * Cell property names as given in the query; executeWithInterpreter upper-cases them when it
     * copies them onto the SelectQuery. processAddContextNode replaces the list under the write
     * lock, and executeWithInterpreter reads it under the read lock.
     */
    private List<String>        cellProps;
    
    private final ReadWriteLock cellPropsLock = new ReentrantReadWriteLock();

    /** The query of the last execution, for the caller that ran the runtree (its data context is gone by then). */
    private volatile SelectQuery selectQuery;
    
    /**
     * When true, executeWithInterpreter skips cell value preloading and wraps the result in a
     * SubqueryCubicsDimensionalResultSet instead of a CubicsDimensionalResultSet.
     */
    private boolean isSubQuery;
    
    /**
     * When true, a relational source gets DMRProviderForPreciseLoading in initializeProvider and a
     * DMRCubeForPreciseLoading in initProviderCube; other source types ignore it.
     */
    private boolean isDummyRun;
    
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMDXSELECT;
    }
    
    @Override
    protected IValue executeImpl(XDataContext dataContext)
    {
    	// At least one child is required, and the parent must be the XMdxLocal node that supplies
    	// the MDXQuery, data source and catalog used below.
    	if(this.getNumberChildren() == 0)
    	{
    		throw new MDXEngineException("X01425",
    				new String[]{""});
    	}
        if (!(getParent() instanceof XMdxLocal))
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed);
        }
 
        // A data context that already has an interpreter context lends its provider, so nested
        // executions share one provider and query context; otherwise a new provider is built for
        // this data source.
        InterpreterContext interpreterContext = dataContext.getInterpreterContext();
        Provider provider = null;
        if(interpreterContext != null)
        {
            provider = interpreterContext.getProvider();
        }
        XMdxLocal   parent              = ((XMdxLocal)getParent());
        MDXQuery    mdxQuery            = parent.getMDXQuery();
        ExecutionEnvironment exeEnv             = (ExecutionEnvironment) dataContext.getEnvironment();

        if(provider == null)
        {
            provider = initializeProvider(parent, exeEnv);
        }
        ICubeResultSet executedResultSet = null;
        
        // The trace context entered here is exited in the outer finally, whichever of the return
        // paths is taken.
        TraceContext traceContext = TraceContext.enter();
        
        if (TRACE_LOGGER.isOn())
        {
        	TRACE_LOGGER.log(OperationEnum.START, "Started execution of MDX Runtree:\n" + mdxQuery.getMDX());
        }
        // Computed once here and reused for every cache decision and for the empty-result choice
        // at the end.
        boolean isPrimingReport = isPrimingReport();
        try
        {
	        ICube cube = null;
	        boolean resultSetCacheEnabled = false;
	        long elapsedQueryTime = 0;
	        
	        try
	        {        
	            // Throws for a null cube with the cube name as the message argument, since
	            // everything below needs the cube.
	            cube = initProviderCube(provider, parent, exeEnv);
	            
	            if (cube == null)
	            {
	            	throw new InterpreterException("X01425",
		                    new String[]{getCubeName()});
	            }
	            
	            CubeRequestMetrics cubeRequestMetrics = exeEnv.getRequestEnvironment().getRequestMetrics().getCubeMetrics(cube);
	            // Paired with queryExit in the finally below, so the ROLAP context is left even
	            // when execution or caching throws.
	            ROLAPContext.queryEnter((ExecutionEnvironment) dataContext.getEnvironment());   
	            try 
	            {
	            	if (provider.isRemoveNonExistentTuplesEnabled(exeEnv)) {
	            		((Cube)cube).setRemoveNonExistentTuples();
	            	}
	            	// The cache is consulted only when the provider enables it for this cube and
	            	// the report is not a priming report, because priming runs must execute
	            	// against the source.
	            	resultSetCacheEnabled = provider.isResultSetCacheEnabled(cube);
	            	
	            	// Becomes true only on the gate-owner path, so the plain execution after the
	            	// cache block does not run the query a second time.
	            	boolean executed = false;
	            	
	            	if (resultSetCacheEnabled && !isPrimingReport)
	            	{
	            		if (TRACE_LOGGER.isOn())
	                    {
	            			TRACE_LOGGER.log("Result set cache is enabled for cube " + cube.getName());
	                    }
	            		HighPrecisionStopWatch resultSetCacheTime = new HighPrecisionStopWatch(true);
	            		ICubeResultSetCache cache = provider.getResultSetCache(cube);
	            		
	            		// A cache hit is returned at once, wrapped with the cache-cells-always
	            		// hint, and recorded as a hit in the cube's request metrics.
	            		ICubeResultSet cachedResultSet = cache.getResultSet(mdxQuery, dataContext, getId());
	            		
	            		if (null != cachedResultSet)
	            		{
	                        cubeRequestMetrics.addResultSetCacheRequest(
	                        		resultSetCacheTime.getElapsedTimeInMilliseconds(), true);
	            			return new CubeHybridResultSet(dataContext, cachedResultSet, getId(),
	            					CacheHints.cacheCellsAlways());
	            		}
	            		else
	            		{
	            			// A non-null key means identical MDX on this cube should be
	            			// serialized. getExistingGate is given newGate and returns null when
	            			// this thread is the first, and that thread must count newGate down
	            			// when it is done.
	            			Object cacheKey = provider.getKeyBlockingSameMDXExecution(cube,
	            					mdxQuery, dataContext);
	            			if (cacheKey != null)
	            			{
	            				CountDownLatch newGate = new CountDownLatch(1);
	            				CountDownLatch gate = provider.getExistingGate(cube, cacheKey, newGate);
	            				// Another execution holds the gate, so this thread waits on it. If
	            				// the wait returns true the cache is read again, and on a second
	            				// miss control falls through to execute the query itself at the
	            				// !executed check.
	            				if (gate != null)
	            				{
	            					//Gate and Timeout
	            					if (provider.waitForCompleteOrTimeout(gate))
	            					{
	            						//Re-fetch from result cache
	            						ICubeResultSet refetchCachedResultSet = 
	            								cache.getResultSet(mdxQuery, dataContext, getId());
	            						if (null != refetchCachedResultSet)
	            						{
	            		                    cubeRequestMetrics.addResultSetCacheRequest(
	            		                    		resultSetCacheTime.getElapsedTimeInMilliseconds(), true);
	            		                    return new CubeHybridResultSet(dataContext, refetchCachedResultSet,
	            		                    		getId(), CacheHints.cacheCellsAlways());
	            						}
	            					}
	            					//No cached result for this MDX after waiting on the gate
	            					cubeRequestMetrics.addResultSetCacheRequest(
	                                		resultSetCacheTime.getElapsedTimeInMilliseconds(), false);
	            				}
	            				else
	            				{
	            					//Gate was null, meaning this is a first time execution
		            				cubeRequestMetrics.addResultSetCacheRequest(
		                            		resultSetCacheTime.getElapsedTimeInMilliseconds(), false);
	            					// This thread owns newGate. The finally block opens it even if
	            					// execution throws, so waiting threads are never blocked on a
	            					// gate that is never released.
	            					try
	            					{
				                		long startTime = System.currentTimeMillis();
				                		// Set before the call so that, on the cacheable path, the
				                		// result is not computed again by the !executed block.
				                		executed = true;
								        executedResultSet = executeWithInterpreter(dataContext,
								                interpreterContext, provider, cube, mdxQuery);
							            elapsedQueryTime = System.currentTimeMillis() - startTime;
	            						if(provider.isResultSetCacheable(mdxQuery, dataContext, 
	            								executedResultSet, elapsedQueryTime))
				                		{
				                			// Cleared so the post-execution caching block below
				                			// does not try to store the same result a second time,
				                			// even when cacheResultSet returns null.
				                			resultSetCacheEnabled = false;
				                			CubeHybridResultSet r = cacheResultSet(cache, mdxQuery,
	    	        								dataContext, executedResultSet);
	    	        						// A null from cacheResultSet means the store failed,
	    	        						// so execution continues and the uncached
	    	        						// executedResultSet is returned by the code after the
	    	        						// outer try.
	    	        						if (r != null)
	    	        						{
	    	        							return r;
	    	        						}
				                		}
	            					}
	            					finally
	            					{
	            						//Just in case there was an exception, we should close the gate
	            						// to release the request threads
	            						newGate.countDown();
	            					}
	            				}
	            			}
	            			else
	            			{
	            				//No blocking key
	            				cubeRequestMetrics.addResultSetCacheRequest(
	                            		resultSetCacheTime.getElapsedTimeInMilliseconds(), false);
	            			}
	            		}
	            	}
	            	
	            	// Reached when caching is off, no blocking key was given, or the wait on
	            	// another thread's gate did not produce a cached result.
	            	if (!executed)
	            	{
	            		long startTime = System.currentTimeMillis();
	    				
	    				executedResultSet = executeWithInterpreter(dataContext,
	    						interpreterContext, provider, cube, mdxQuery);
	    				elapsedQueryTime = System.currentTimeMillis() - startTime;
		            }
	             
	            }
	            finally 
	            {
	                ROLAPContext.queryExit((ExecutionEnvironment) dataContext.getEnvironment());
	            }
	        }
	        catch(InterpreterException e)
	        {
	            // Interpreter failures from cube lookup or execution leave as MDXEngineException,
	            // after the ROLAP context has been exited.
	            throw new MDXEngineException(e);
	        }
	        // Caching for results that were run outside the gate-owner path; elapsedQueryTime is
	        // passed so the provider can judge cacheability partly by cost.
	        if (resultSetCacheEnabled && !isPrimingReport)
	        {
	        	if(provider.isResultSetCacheable(mdxQuery, dataContext, 
	        			executedResultSet, elapsedQueryTime))
	        	{
	        		ICubeResultSetCache cache = provider.getResultSetCache(cube);
	        		
	        		CubeHybridResultSet r = cacheResultSet(cache, mdxQuery, dataContext, executedResultSet);
	        		if (r != null)
	        		{
	        			return r;
	        		}
	        	}
	        }
        }
        finally
        {
        	TRACE_LOGGER.log(OperationEnum.END, "Finished execution of MDX Runtree.");
        	traceContext.exit();
        }
        // The priming flag on the query context is set by executeWithInterpreter when the
        // referenced query is named "Priming sub Query". Either kind of priming run releases the
        // real result and returns an empty set with the same axis count.
        if(isPrimingReport || provider.getQueryContext().isPrimingQuery())
        {
			EmptyCubeResultSet emptyResultSet = 
					new EmptyCubeResultSet(dataContext, executedResultSet.getNumAxes(), getId());
			
			executedResultSet.release();
			return emptyResultSet;
        }
        // The normal uncached path: the interpreter result is wrapped with the same
        // cache-cells-always hint used for cache hits.
        return new CubeHybridResultSet(dataContext, executedResultSet, getId(), 
        		CacheHints.cacheCellsAlways());
    }

	/**
	 * Reads the priming prefix from XQE configuration on each call. An empty or absent prefix
	 * means no report counts as priming; otherwise the current report name must start with the
	 * prefix.
	 */
	private boolean isPrimingReport() {
		boolean isPrimingReport = false;

		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);

		String primingReportPrefix = 
				xqeConfiguration.getStringProperty("qsPrimingReportNamePrefix", "");
		
		if(!primingReportPrefix.isEmpty())
		{
			String reportName = QueryStrategy.getReportName();
			isPrimingReport = reportName.startsWith(primingReportPrefix);
		}
		return isPrimingReport;
	}

	/**
	 * Executes each property node listed as required by the MDX query against the data context,
	 * before the axes are evaluated. A null list means there is nothing to execute.
	 */
	private void initRequiredProperties(MDXQuery mdxQuery, XDataContext context) {
		List<XMdxProperty> properties = mdxQuery.getRequiredProperties();
	
		if(properties != null)
		{
			for (XMdxProperty prop : properties) {
				prop.execute(context);
			}
		}
	}

	/**
	 * Stores the result and returns a wrapper over the cached copy: ROLAP sources get the
	 * cache-all hint, others get cache-cells-always. Any exception is logged and gives null, and
	 * the original result is released only after a successful store, so on failure the caller
	 * still owns a usable result set.
	 */
	private CubeHybridResultSet cacheResultSet(
			ICubeResultSetCache cache, MDXQuery mdxQuery,
			XDataContext dataContext, ICubeResultSet executedResultSet) 
	{
		boolean storeSucceeded = false;
		try
		{
			ICubeResultSet cachedResultSet = cache.storeResultSet(
					mdxQuery, dataContext, getId(), executedResultSet);
			storeSucceeded = true;
			if (DataSourceTypeEnum.isROLAP(mdxQuery.getDataSourceType()))
			{
				return new CubeHybridResultSet(dataContext,
						cachedResultSet, getId(), CacheHints.cacheAll());
			}
			else
			{
				return new CubeHybridResultSet(dataContext,
						cachedResultSet, getId(), CacheHints.cacheCellsAlways());
			}
		}
		catch(Exception ex)
		{
			TRACE_LOGGER.log(LogLevel.ERROR, ex);
			//eat the exception
		}
		finally
		{
			if (storeSucceeded)
			{
				executedResultSet.release();
			}
		}
		return null;
	}

    /**
     * Builds a fresh InterpreterContext and evaluates the SELECT. Steps run in this order: query
     * context, initial context set, cacheable-expression tables, WITH clause, slicer, cell
     * properties, required properties, axes, and then SelectQuery.execute. It returns a
     * dimensional result set over the query's result.
     */
    protected ICubeResultSet executeWithInterpreter(XDataContext dataContext,
            InterpreterContext interpreterContext, Provider provider, ICube cube, MDXQuery mdxQuery)
    {
    	// Only the session is carried over from any existing interpreter context; the calculation
    	// engine and everything else are rebuilt below.
    	Session session = null;
        if(interpreterContext != null)
        {
            session = interpreterContext.getSession();
        }
        IXQEQueryNode[] nodes = getChildrenOfType(XNodeTypeEnum.XMDXCALCULATIONENGINE);
        // Exactly one calculation engine child is required, because its value supplies the
        // ICalculationEngine for the new context.
        if (nodes.length != 1)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed);
        }
        
        ICubeResultSet executedResultSet = null;
        try
        {
	        CubicsValue cv = (CubicsValue) ((XMdxCalculationEngine) nodes[0]).executeImpl(null);
	        interpreterContext = new InterpreterContext(provider, (ICalculationEngine) cv.getCubicsObject());
	        interpreterContext.setSession(session);
	        interpreterContext.setXDataContext(dataContext);
	        
	        XMdxLocal localNode = (XMdxLocal)getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
	        // The local node keeps the resolved cube for the rest of this execution.
	        localNode.setLocalCube(cube);
	        
	        String queryName = null;
	        if(mdxQuery != null)
	        {
	        	queryName = mdxQuery.getRefQueryProperty();
	        }
	        // The provider's query context is shared across executions that use this provider, so
	        // each flag below is set explicitly every time rather than left from a previous run.
	        QueryContext qc = provider.getQueryContext();
	        qc.setXmdxSelectId(getId());
	        if(queryName != null)
	        {
	        	qc.setQueryName(queryName);
	        }
	        if(queryName != null && queryName.equals("Priming sub Query"))
	        {
	        	qc.setPrimingQuery(true);
	        }
	        else
	        {
	        	qc.setPrimingQuery(false);
	        }
	        if (mdxQuery != null)
	        {
	        	qc.setSummaryRequested(mdxQuery.isSummaryMeasureInQuery());
	        	int iDMRQuerySummaryOptimizationLevel = 0;
	        	if (!mdxQuery.isRelationaCrosstab() )
	            {
		        	//relational crosstab queries bypass this optimization
	        		iDMRQuerySummaryOptimizationLevel = mdxQuery.getDMRAggregateSummaryOptimizationLevel();
	            }
	        	qc.setDMRQuerySummaryOptimizationLevel( iDMRQuerySummaryOptimizationLevel);
	        	// The interactive flag changes only when the query has governors; otherwise it
	        	// keeps its earlier value.
	        	if (mdxQuery.getGovernors() != null)
	        		qc.setInteractive( mdxQuery.getGovernors().isInteractive() );
	        }
	        interpreterContext.setQueryContext(qc);
	        interpreterContext.setCube(cube);
	        // The initial context set is built from hierarchy default members before the WITH
	        // clause and slicer, so the slicer is pushed on top of it.
	        initializeInterpreterContextContextSet(cube, interpreterContext);
	        qc.setVDFilter(localNode.getVDFilter());
	        qc.setHasUnResolvedDefaultMember(localNode.hasUnResolvedDefaultMember());
        }
        catch(InterpreterException e)
        {
            throw new MDXEngineException(e);
        }
        // These per-query tables are built from this node's subtree before any child node is
        // executed.
        Block.buildCacheableExpList(this, interpreterContext);
        NamedSet.buildInlineNamedSetRefCountTable(this, interpreterContext);
        
        // Must happen before processWithClause and initializeWhereTuple, because
        // initializeWhereTuple reads the interpreter context back from the data context in order
        // to push the slicer.
        dataContext.setInterpreterContext(interpreterContext);
        // A WITH clause, when present, is always the first child; its calculated members and named
        // sets are registered before the slicer and axes refer to them.
        if(getChild(0) instanceof XMdxFormulaSpecification)
        {
            ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
            processWithClause(calculationEngine, dataContext);
        }
        
        ITuple whereTuple = initializeWhereTuple(dataContext);
        
        SelectQuery query = interpreterContext.createSelectQuery();
        query.setSubQuery(false);
        query.setWhereTuple(whereTuple);
        // save the query in the dataContext
        dataContext.setProperty(PROPERTY_SELECTQUERY, query);
        selectQuery = query;
        
        try
        {
            // Acquired interruptibly; an interrupt while waiting on the lock ends the request with
            // RequestCanceledException.
            cellPropsLock.readLock().lockInterruptibly();
            try
            {
                if (this.cellProps != null)
                {
                    for (int i = 0; i < cellProps.size(); i++)
                    {
                        query.addCellProperty(cellProps.get(i).toUpperCase());
                    }
                }
            }
            finally
            {
                cellPropsLock.readLock().unlock();
            }
        }
        catch (InterruptedException ie)
        {
            throw new RequestCanceledException();
        }
        
        // Only XMdxAxisSpecification children count as axes. Their number is set on the query
        // before any axis is executed, so a two-axis SELECT sets 2 first and then runs the axes in
        // child order.
        List<IXQEQueryNode> axes = new LinkedList<IXQEQueryNode>();
        for (int i = 0; i < getNumberChildren(); i++)
        {
            if (getChild(i) instanceof XMdxAxisSpecification)
            {
                axes.add(getChild(i));
            }
        }
        query.setNumberOfAxes(axes.size());
        if(mdxQuery != null)
        {
        	initRequiredProperties(mdxQuery, dataContext);
        	// Priming information is set up only when the query carries a calc-to-priming-mode
        	// map.
        	if (mdxQuery.getCalcToPrimingModeMap() != null)
        	{
        		interpreterContext.initPrimingInfo(mdxQuery.getCalcToPrimingModeMap());
        	}
        }
        try
        {
	        for (int i = 0; i < axes.size(); i++)
	        {
	        	XMdxAxisSpecification axis = (XMdxAxisSpecification) axes.get(i);
	        	axis.execute(dataContext);
	        }
	        // Null members produced while the axes were evaluated are removed before the query is
	        // executed.
	        query.removeNullMembers();
            interpreterContext.setXDataContext(dataContext);
	
	        Boolean nullTag = (Boolean) getPropertyValue("nullTag");
	        if (nullTag != null)
	        {
	            query.setContainsNullTag(nullTag.booleanValue());
	        }
	        ResultSetConfiguration config = interpreterContext.getResultSetConfiguration();
	        // Pipeline processing is turned off for the execution and its previous value, returned
	        // by the setter, is put back afterwards.
	        boolean pipeEnablePreviousValue = config.setSupportPipelineProcessing(false);
	        interpreterContext.setQueryAxesHierarchies(query.getAxes());
	        // Cell values are preloaded only for a top-level SELECT that has an MDXQuery;
	        // subqueries skip this step.
	        if (!isSubQuery)
            {
                if (mdxQuery != null)
                {
                    provider.preLoadCellValues(query, interpreterContext, mdxQuery);
                }
            }
	        query.execute(interpreterContext);
	        // The axis hierarchies are visible on the interpreter context only while the query
	        // executes.
	        interpreterContext.setQueryAxesHierarchies(null);
	        config.setSupportPipelineProcessing(pipeEnablePreviousValue);
        }
        catch (InterpreterException e)
        {
        	TRACE_LOGGER.log(LogLevel.ERROR, e);
        	logMDXQuery(mdxQuery);
            throw new MDXEngineException(e);
        }
		catch (OperationCanceledException oce) 
        {
			//Just pass it
			throw oce;
		}
	    catch (RequestCanceledException rce) 
		{
			//Just pass it
			throw rce;
		}
		catch (RuntimeException re) 
		{
        	TRACE_LOGGER.log(LogLevel.ERROR, re);
        	logMDXQuery(mdxQuery);
			throw re;
		}
        // Each axis size is checked against the maximum result size, except for priming reports
        // and priming queries, whose results are discarded anyway.
        if(!isPrimingReport() && !provider.getQueryContext().isPrimingQuery())
        {
			ISet resultSetAxes[] = query.getResultSet().getAxes();
			for (ISet axis : resultSetAxes) 
			{
				ResourceMonitor.checkMaxSetSize(axis.size(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxResultSize);
			}
        }
        if ( isSubQuery )
        {
            executedResultSet = new SubqueryCubicsDimensionalResultSet(dataContext, query.getResultSet(),
    					getId());
        }
        else
        {
            executedResultSet = new CubicsDimensionalResultSet(dataContext, query.getResultSet(), getId());
        }
        return executedResultSet;
    }
    
	/**
	 * Prints each axis's tuples and then each cell's ordinal and value to the stream. The
	 * iterators signal the end by returning null and are released in finally blocks even when
	 * printing fails.
	 */
	private static void dumpResultSet(ICubeResultSet resultSet, PrintStream printer) 
	{
		int numAxes = resultSet.getNumAxes();
		for (int axis = 0; axis < numAxes; axis++) 
		{
			printer.println("[Axis " + axis + "]");
			XIterator edgeIter = resultSet.getAxisIterator(axis);
			try{
				while (true) {
					ITuple t = (ITuple) edgeIter.next();
					if (null == t) {
						break;
					}
					printer.print("   ");
					printer.println(t);
				}
			}
			finally{
				edgeIter.release();
			}
		}
		printer.println("[Cells]");
		XCellIterator cellIter = resultSet.getCellIterator();
		try{
			while (true) {
	            ICell cell = cellIter.next();
	            if (null == cell) {
	                break;
	            }
	            printer.printf("   Ord: %d, Value: %s\n",
	                    cell.getOrdinal(), cell.getValue());
	        }
		}
		finally{
			cellIter.release();
		}
			
        printer.flush();
	}

    /**
     * Writes the formatted MDX text at error level for diagnosis; a null query writes nothing.
     */
    public void logMDXQuery(MDXQuery mdxQuery) {
    	if(mdxQuery != null)
    	{
    		StringBuilder mdxText = new StringBuilder();
    		mdxQuery.writeFormattedText(mdxText);
    		XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine",
    				LogLevel.ERROR);
    		logger.log(mdxText.toString());
    	}
    }

    /**
     * Splits the cellProperties attribute on commas without trimming, so "VALUE,FORMATTED_VALUE"
     * becomes two entries; a missing attribute gives an empty list. The raw attribute text and the
     * cube name are stored as node properties.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        cellProps = new LinkedList<String>();
        String strProps = inputNode.attributeValue(ATTRIBUTE_CELLPROPERTIES);
        String[] res = strProps == null ? new String[0] : strProps.split(",");
        for (int i = 0; i < res.length; i++)
        {
            cellProps.add(res[i]);
        }
        setPropertyValue(ATTRIBUTE_CELLPROPERTIES, strProps);
        setPropertyValue(ATTRIBUTE_CUBENAME, inputNode.attributeValue(ATTRIBUTE_CUBENAME));
    }
    
    /**
     * Adds the cell properties and the cube name to the trace dump after the base node's
     * information.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        dumpProperty(trace, ATTRIBUTE_CELLPROPERTIES);
        dumpProperty(trace, ATTRIBUTE_CUBENAME);
    }
    
    /**
     * A cube specification sets the cube name from the text of its first grandchild and returns. A
     * cell properties node rebuilds the list under the write lock from its ASTCellProperty
     * children only and skips any other child kind.
     */
    @Override
    protected void processAddContextNode(MDXQueryNode contextNode)
    {
        if (contextNode instanceof ASTCubeSpecification)
        {
            String cubeName = ((ASTMDXNode) contextNode.getChild(0).getChild(0)).getText();
            setPropertyValue(ATTRIBUTE_CUBENAME, cubeName);
            return;
        }
        if (contextNode instanceof ASTCellProps)
        {
            try
            {
                cellPropsLock.writeLock().lockInterruptibly();
                try
                {
                    IXQEQueryNode[] children = contextNode.getChildren();
                    cellProps = new LinkedList<String>();
                    for (int i = 0; i < children.length; i++)
                    {
                        IXQEQueryNode child = contextNode.getChild(i);
                        if (child instanceof ASTCellProperty)
                        {
                            cellProps.add(((ASTMDXNode) child.getChild(0)).getText());
                        }
                    }
                    // The stored property joins the names with a comma and a space, so VALUE and
                    // FORMAT_STRING give "VALUE, FORMAT_STRING".
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < cellProps.size(); i++)
                    {
                        if (i > 0)
                        {
                            sb.append(", ");
                        }
                        sb.append(cellProps.get(i));
                    }
                    setPropertyValue("cellProperties", sb.toString());
                }
                finally
                {
                    cellPropsLock.writeLock().unlock();
                }
            }
            catch (InterruptedException ie)
            {
                throw new RequestCanceledException();
            }
        }
    }
    
    /**
     * Executes the WITH clause child and registers what it returns. A result that is not an
     * Object[] registers nothing, and elements that are neither calculated members nor named sets
     * are ignored.
     */
    private void processWithClause(ICalculationEngine calculationEngine, XDataContext context)
    {
        Object formulas = null;
        formulas = executeXMdxChildNode(0, context);
        if (formulas instanceof Object[])
        {
            for (int i = 0; i < ((Object[]) formulas).length; i++)
            {
                if (((Object[]) formulas)[i] instanceof CalculatedMember)
                {
                    CalculatedMember calculatedMem = (CalculatedMember) ((Object[]) formulas)[i];
                    // a calculated member defined twice is an error
                    if (calculationEngine.getStatementCalculatedMember(calculatedMem.getUniqueName()) != null)
                    {
                    	// A second definition with the same unique name stops the query with error
                    	// X80001; named sets get no such check and are added as they come.
                    	throw new MDXEngineException("X80001",
                                new String[]{calculatedMem.getUniqueName()});
                    }
                    else
                    {
                        calculationEngine.addCalculatedMember(calculatedMem);
                    }
                }
                else
                {
                    if (((Object[]) formulas)[i] instanceof NamedSet)
                    {
                        calculationEngine.addNamedSet((NamedSet) ((Object[]) formulas)[i]);
                    }
                }
            }
        }
    }
    
    @SuppressWarnings("javadoc")
    public String getCubeName()
    {
        return (String) getPropertyValue(ATTRIBUTE_CUBENAME);
    }
    
    /**
     * Reads the query stored in the given data context by executeWithInterpreter; null if that
     * context never ran this node.
     */
    @SuppressWarnings("javadoc")
    public SelectQuery getSelectQuery(XDataContext context)
    {
        return (SelectQuery) context.getProperty(PROPERTY_SELECTQUERY);
    }

    /** The select query of this node's last execution. */
    public SelectQuery getSelectQuery()
    {
        return selectQuery;
    }

    /**
     * Picks the provider class and catalog from the data source type. TM1 and Essbase take the
     * catalog from the model data source's "catalog" metadata property. SAP BW uses the model
     * name, or $INFOCUBE when the cube name starts with "$". ROLAP uses a fixed catalog name. Any
     * other source gets a DMR-family provider. Without an MDXQuery, the provider is looked up by
     * the local node's provider name instead.
     */
    private Provider initializeProvider(XMdxLocal xmdxlocal, ExecutionEnvironment exeEnvironment)
    {
        
        Provider providerInterface = null;
        QueryContext qc = null;
        String catalogName = null;
        MDXQuery mdxQuery = xmdxlocal.getMDXQuery();
        if(mdxQuery != null)
        {
        	RequestEnvironment requestEnvironment = exeEnvironment.getRequestEnvironment();
	        // With an MDXQuery, the query context is a new V5 connection info for the request's
	        // run locale; without one it comes from QueryContextFactory.
	        qc = V5ConnectionInfo.getNewInstance(requestEnvironment.getRunLocale());
	        IDataSource dataSource = xmdxlocal.getDataSource();
	        ICube theModelCube = mdxQuery.getReferencedCube();
	        String providerType = dataSource.getType();
	        if (DataSourceTypeEnum.isTM(providerType))
	        {
	            providerInterface = Provider.getNewProvider(LOLAPProvider.class.getName());
	            Map<String, Object> properties = theModelCube.getModelDataSource().getMetadataProperties();
	            catalogName = (String)properties.get("catalog");
	        }
	        else if (DataSourceTypeEnum.isSAPBW(providerType))
	        {
	        	providerInterface = Provider.getNewProvider(LOLAPProvider.class.getName());
	        	catalogName  = theModelCube.getConnection().getModelName();
	        	if (getCubeName().startsWith("$"))
	        	{
	        		catalogName = "$INFOCUBE";
	        	}
	        }
	        else if (DataSourceTypeEnum.isEssbase(providerType))
	        {
	        	providerInterface = Provider.getNewProvider(LOLAPProvider.class.getName());
	            Map<String, Object> properties = theModelCube.getModelDataSource().getMetadataProperties();
	            catalogName = (String)properties.get("catalog");
	        }
	        else if (DataSourceTypeEnum.isROLAP(providerType))
	        {
	            providerInterface = Provider.getNewProvider(ROLAPProvider.class.getName());    
	            catalogName = "ROLAP Catalog";
	        }
	        else
	        {
	        	String className = null;
	        	// The relational crosstab provider is chosen when the local node's parent is a
	        	// relational crosstab, and this takes precedence over a dummy run.
	        	if(xmdxlocal.getParent().getType() == XNodeTypeEnum.XRELATIONALCROSSTAB)
	        	{
	        		className = RelationalCrosstabProvider.class.getName();
	        	}
	        	else if ( isDummyRun)
	        	{
	        		className = DMRProviderForPreciseLoading.class.getName();
	        	}
	        	else
	        	{
	        		className = DMRProvider.class.getName();
	        	}
	            providerInterface = Provider.getNewProvider(className);
	            catalogName  = theModelCube.getConnection().getModelName();
	            qc.setDMR(xmdxlocal.isDMR());
	            boolean setOneMeasurePerSubquery = false;
	            // The two capability flags are read only for DMR; a non-DMR relational source
	            // always gets oneMeasurePerSubquery false, and its extra-measures flag is left
	            // unset.
	            if (xmdxlocal.isDMR()) {
	                setOneMeasurePerSubquery = dataSource.getCapabilities()
	                                                     .getBooleanValue("oneMeasurePerSubquery");
		            boolean bLoadExtraReportMeasures = dataSource.getCapabilities().getBooleanValue("loadOtherReportMeasuresWhenLoadMeasure", false);
		            qc.setLoadExtraReportMeasures( bLoadExtraReportMeasures );
	            }
	            qc.setOneMeasurePerSubquery(setOneMeasurePerSubquery);
	        }
        } 
        else
        {
            String providerName = xmdxlocal.getProviderName();
            providerInterface = Provider.getProvider(providerName);
            catalogName = xmdxlocal.getCatalog();
            qc = QueryContextFactory.newInstance();
        }
        // Both branches end by setting the catalog and query context and by setting the Profile
        // property to the local node's catalog, whatever catalog was chosen above.
        qc.setCatalogName(catalogName);
        providerInterface.setQueryContext(qc);
        providerInterface.setProperty("Profile", xmdxlocal.getCatalog());
        return providerInterface;
    }
    
    /**
     * Resolves the cube for the provider built by initializeProvider, so each type branch casts
     * the provider to the class that method chose for that type. Without an MDXQuery the provider
     * looks the cube up by cube name.
     */
    ICube initProviderCube(Provider providerInterface, XMdxLocal xmdxlocal, ExecutionEnvironment exeEnvironment)
    {
    	MDXQuery mdxQuery = xmdxlocal.getMDXQuery();
        if(mdxQuery == null)
        {
        	return providerInterface.getCube(getCubeName());
        }
        ICube referencedModelcube = mdxQuery.getReferencedCube();
        IDataSource dataSource = xmdxlocal.getDataSource();
        ICube cube = null;
        AbstractCubeManager cubeManager = null;
        String providerType = dataSource.getType();
        if (DataSourceTypeEnum.isSAPBW(providerType))
            {
            	cubeManager = CubeManager.getCubeManager();
            	MDXSAPVariables sapVariables = (MDXSAPVariables)mdxQuery.getPropertyValue(ATTRIBUTE_SAPVARIABLES);
            	String strSAPvars = null;
            	// SAP variables become part of the cube request only when at least one is set;
            	// otherwise null is passed.
            	if(sapVariables != null && sapVariables.getSAPVariableCount() > 0)
            	{
            		strSAPvars = sapVariables.toString();
            	}
                cube = cubeManager.getCube(dataSource, exeEnvironment, referencedModelcube, strSAPvars, xmdxlocal);
                ((LOLAPProvider) providerInterface).setCube((LOLAPCube) cube);
            }
            else if (DataSourceTypeEnum.isTM(providerType))
            {
            	cubeManager = CubeManager.getCubeManager();
            	// TM1 cubes are requested with the model connection's expression locale as a
            	// string, while Essbase passes null in that position.
            	String modelCubeExprLocal = LocaleConverter.localeToStr(referencedModelcube.getConnection().getExpressionLocale());
            	cube = cubeManager.getCube(dataSource, exeEnvironment, referencedModelcube, modelCubeExprLocal, xmdxlocal);
            	((LOLAPProvider) providerInterface).setCube((LOLAPCube) cube);
            }
            else if (DataSourceTypeEnum.isEssbase(providerType))
            {
            	cubeManager = CubeManager.getCubeManager();
            	cube = cubeManager.getCube(dataSource, exeEnvironment, referencedModelcube, null, xmdxlocal);
            	((LOLAPProvider) providerInterface).setCube((LOLAPCube) cube);
            }
            else if (DataSourceTypeEnum.isROLAP(providerType))
            {
                // ROLAP cubes come from the ROLAP cube manager by cube name. The first query
                // strategy descendant, if any, is attached to the query context, and the plan root
                // is associated with the cube when it is a PlannedV5QuerySet.
                ROLAPCubeManager cubeMgr = ROLAPCubeManager.getInstance();
                cube = cubeMgr.getCube(getCubeName());
                QueryContext qc = providerInterface.getQueryContext();
                TraceContext.get().addAttribute("rolapCube", cube.getName());
                XQueryStrategy xQueryStrategy = (XQueryStrategy) getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XQUERYSTRATEGY, false);
                if(xQueryStrategy != null)
                {
                	qc.setQueryStrategyProfileNode(xQueryStrategy);
                }
                ROLAPContext.queryInit(getCubeName(), exeEnvironment);
                IPlanningEnvironment planEnv = this.getPlanningEnvironment();
                IXQEQueryNode rootNode = planEnv.getRoot(); //PlannedV5QuerySet
                if(rootNode instanceof PlannedV5QuerySet)
                {
                    cubeMgr.associatePlanToCube((PlannedV5QuerySet)rootNode, (ROLAPCube)cube);
                }
            }
            else if ( isDummyRun)
            {
            	cube = new DMRCubeForPreciseLoading(referencedModelcube, xmdxlocal);
            	((DMRProvider) providerInterface).setCube((DMRCube) cube);
            }
            else // must be a relational data source
            {
                cubeManager = CubeContextManager.getCubeContextManager();

				// Any non-relational source that reaches this branch is rejected with
				// XQERuntimeException.
				if (!dataSource.isRelational())
				{
					// here we do not allow for other datasource types
					throw new XQERuntimeException();
				}
				// The DMR cube is attached to the provider and then loaded from the local node's
				// tabular stream. A relational crosstab cube also adjusts its data item types to
				// the enclosing RSAPI dataset.
				cube = cubeManager.getCube(dataSource, exeEnvironment, referencedModelcube, null,
	                    xmdxlocal);
				((DMRProvider) providerInterface).setCube((DMRCube) cube);
				((DMRCube) cube).loadFromTabularStream(xmdxlocal);
				if(cube instanceof RelationalCrosstabCube)
				{
					RSAPIDataset rootRSAPIDataset = (RSAPIDataset) this.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
					((RelationalCrosstabCube)cube).adjustRSAPIDataItemDataTypes(rootRSAPIDataset);
				}
			}
		return cube;
		}

    /**
     * Builds one tuple of default members, at most one per hierarchy, and sets it on the context
     * as a single-set cross join that serves as the initial context.
     */
    private void initializeInterpreterContextContextSet(ICube cube, InterpreterContext context)
    {
        // Builds the initial context set from the default member of each hierarchy.
        Cube theCube = (Cube)cube;
        List<IHierarchy> cubeHierarchies = theCube.getHierarchies();
        
        LOLAPMediator<Boolean> mediator = 
                new LOLAPMediator<Boolean>(
                      // applies to TM1 cubes with multiple hierarchy support
                      () -> theCube instanceof LOLAPTM1Cube && theCube.multipleHierarchySupport(),
                      // version of the TM1 server
                      () -> ((LOLAPTM1Cube)theCube).getTM1ServerVersion());
        // Slots in mems are filled in order; a hierarchy that the mediator condition skips does
        // not advance memIdx, so the unused tail stays null and is dropped later.
        Hierarchy currHierarchy = null;
        IMember[] mems = new IMember[cubeHierarchies.size()];
        int memIdx = 0;
        for (int hierIdx = 0; hierIdx < cubeHierarchies.size(); hierIdx++)
        {
            try
            {
                currHierarchy = (Hierarchy)cubeHierarchies.get(hierIdx);
                final Hierarchy hier = currHierarchy;
                
                Dimension dim = (Dimension)hier.getDimension();
                
                // Skip non-default hierarchies of multi-hierarchy dimensions when the mediator applies
                if (!mediator.execute(LOLAPMediator.Condition.LESS_THAN, 
                                    "11.8.00600.6", 
                                    () -> (dim.getHierarchyCount() > 1) && 
                                        !dim.getDefaultHierarchy().equals(hier))
                        || !Boolean.TRUE.equals(mediator.getResult()))
                {
                    // Attribute dimensions contribute the cube's dummy member for the hierarchy
                    // rather than a real default.
                    if (dim.isAttributeDimension())
                    {
                        //We will not let any attribute be as default member
                    	mems[memIdx] = ((Cube)cube).getDummyMember(hier);
                    }
                    else
                    {
                    	//TM1: use the provider default member for non-measure hierarchies
                    	if (!dim.isMeasuresDimension() && theCube instanceof LOLAPTM1Cube)
                    	{
                        	mems[memIdx] = hier.getProviderDefaultMember();
                    	}
                    	else
                        {
                            mems[memIdx] = MemberOperations.getDefaultMemberOp(cube, hier, context);
                        }
                        // A calculated default member is swapped for the matching calculated
                        // member defined in this query when one exists, via
                        // resolveCalculatedDefaultMemberFromQuery.
                        if(mems[memIdx] instanceof CalculatedMember)
                        {
                        	mems[memIdx] = resolveCalculatedDefaultMemberFromQuery(this, hier, (CalculatedMember) mems[memIdx]);
                        }
                    }
                    // for data source could not find a default member
                    // for the hierarchy
                    if (mems[memIdx] == null)
                    {
                        XQEDebugLog.out.println("Hierarchy " + hier.getUniqueName()
                                            + " contains no default member. Creating empty initial context");
                    }
                    // memIdx advances even when the default member is null, so null entries come
                    // both from hierarchies without a default and from the unused tail.
                    memIdx++;
                }
            }
            catch(MetadataException e)
            {
                // A metadata failure names the hierarchy being processed in error X01408.
                throw new MDXEngineException("X01408",e,
                                             new String[]{"Hierarchy: " + currHierarchy.getUniqueName()});
            }
        }
        // Nulls are dropped, so five hierarchies with one skipped and one lacking a default give a
        // tuple of three members.
        List<IMember> removeNulls = new ArrayList<IMember>();
        for(int j = 0; j < mems.length; j++)
        {
        	IMember mem = mems[j];
        	if(mem != null)
        	{
        		removeNulls.add(mem);
        	}
        }
        
        mems = removeNulls.toArray(new IMember[removeNulls.size()]);
        
        Tuple tuple = new Tuple(mems, cube);
        Set sets[] = new Set[] {new Set(tuple)};
        context.setInitialContextSet(new CrossJoinedSet(sets));
    }

    /**
     * Looks for a calculated member in the enclosing XMdxLocal that corresponds to the provider's
     * calculated default member. Each map value's physical part is rebuilt as a provider unique
     * name with the "RO" prefix and compared to the provider member's unique name. The first
     * match's key is then sought among the query's calculated member nodes by their identifier
     * names. Any miss returns the provider member unchanged.
     */
    public static CalculatedMember resolveCalculatedDefaultMemberFromQuery(
			XMdxNode node, IHierarchy hier,	CalculatedMember providerDefaultMember) 
	{
    		// find a calculated member in the query select which
    	    // is the same (has the same meaning) as the default member
    	if(node != null)
    	{
	    	IXQEQueryNode xMdxLocal  = node.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
	    	if(xMdxLocal != null)
	    	{
	    		Map<String, String> nameMap = ((XMdxLocal)xMdxLocal).getCalculatedMemberUniqueNameMap();
	    		String calcName = null;
	    		if (nameMap != null)
	    		{
	    			for(Map.Entry<String, String> entry : nameMap.entrySet())
	    			{
	    				String nameFromProvider = providerDefaultMember.getUniqueName();
	    				String nameFromMap = UniqueNameGenerator.createProviderMemberUniqueName
	    						("RO", UniqueNameGenerator.extractPhysicalPartFromNorbeviaMUN(entry.getValue()));
	    				if(nameFromProvider.equals(nameFromMap))
	    				{
	    					calcName = entry.getKey();
	    					break;
	    				}
	    			}
	    		}
	    		if(calcName != null)
	    		{
	    			// get all calculated members
	    			IXQEQueryNode[] calcList = xMdxLocal.getDescendantsOfType(XNodeTypeEnum.XMDXCALCULATEDMEMBER, false);
					// find out the calculated member
	    			for(IXQEQueryNode calc : calcList)
	    			{
	    				XMdxCalculatedMember member = (XMdxCalculatedMember)calc;
	    				String[] identifiers = (String[])member.getPropertyValue("identifier");
	    				String uniqueName = UniqueNameGenerator.createUniqueName(identifiers);
	    				if(calcName.equals(uniqueName))
	    				{
	    					// The replacement takes the provider member's level, the query's
	    					// identifiers and node, and keeps links to the provider member and its
	    					// V5 unique name.
	    					CalculatedMember calculatedDefaultMember = new CalculatedMember(calcName, 
	    							providerDefaultMember.getLevel(), 
	    							null, 
	    							identifiers, 
	    							member);
	    					calculatedDefaultMember.setOriginalCalculatedMember(providerDefaultMember);
	    					calculatedDefaultMember.setOriginalV5Name(providerDefaultMember.getV5UniqueName());
	    					return calculatedDefaultMember;
	    				}
	    			}		
	    		}
	    	}
    	}
    	return providerDefaultMember;
    }

    /*
     * See if a where clause exists. If it does, take that tuple to use, else the default tuple set will be used
     */
    private ITuple initializeWhereTuple(XDataContext context)
    {
        // Every slicer child is executed, and when there are several the last one's tuple is kept.
        ITuple whereTuple = null;
        IXQEQueryNode[] selectChildren = getChildren();
        
        for(int i=0; i < selectChildren.length; i++)
        {
            if(selectChildren[i] instanceof XMdxSlicerSpecification)
            {
                CubicsValue cubicsValue = (CubicsValue)((XMdxNode)selectChildren[i]).execute(context);
                whereTuple = (ITuple)cubicsValue.getCubicsObject();
            }
        }
        
        // Without a slicer the where tuple is empty and no context is pushed, so the initial
        // default-member context alone applies.
        if (whereTuple == null)
        {
            whereTuple = new Tuple(new IMember[0]);
        }
        
        InterpreterContext interpreterContext = context.getInterpreterContext();
        // A non-empty slicer tuple is pushed as a one-set cross join above the initial context
        // set; the caller must already have placed the interpreter context in the data context.
        if(whereTuple.size() > 0)
        {
            Set[] sets = {new Set(whereTuple)};
            try
            {
                interpreterContext.pushContext(new CrossJoinedSet(sets));

            } 
            catch (InterpreterException e) 
            {
                throw new MDXEngineException(e);
            }
        }
        return whereTuple;
    }
 
    /**
     * Must be set before execution, because it decides preloading and the result set class in
     * executeWithInterpreter.
     */
    public void setIsSubquery(boolean b)
    {
        isSubQuery = b;
    }
    
    /**
     * Must be set before execution, because initializeProvider and initProviderCube read it when
     * choosing the relational provider and cube.
     */
    public void setIsDummyRun(boolean b )
    {
    	isDummyRun = b;
    }
}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CubeRequestMetrics;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.SQLQueryMetrics;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.relational.jdbc.util.DirectAccessJDBCValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetToListAdaptor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.IPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QueryType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.AggregateCacheLoader;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateDimensionRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateHierarchyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDirtyDataCompensation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationMetrics;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCellsNotFoundException;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateSelector;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderAggregateCombination;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderAggregateSelection;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderCombination;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderSelection;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.ROLAPPushdownAdapter;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.ClosableIterator;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ConfigurationValues;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;
import com.norbevia.xqe.util.primitive.IteratorLong;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.icu.text.NumberFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ROLAPQueryStrategy extends V5ProviderQueryStrategy
{
    // Member group key shared by all leaf members of a parent-child hierarchy.
    private static final String MEMBER_GROUP_PCH_LEAF = "PCH_Leaf";
    // Manages the logic of prefetching project measures.
    private MeasurePrefetchManager prefetchManager = null;
    // The cube hierarchy used for efficiently accessing cube hierarchies and measures
    // during cubelet operations.
    private Hierarchy [] cubeHierarchies = null;
    // The index in the cubeHierarchies where the measures hierarchy is located.
    private int cubeMeasureHierarchyIndex = -1;
    // The map from the cube hierarchy name to index in the cubeHiearchies array.
    private HashMapObjectInt<String> hierToIndex = null;
    // An optional hint specifying the cubelet in which to look for data.
    private String cubeletHint = null;
    // Metrics from the last query execution.
    private ROLAPQueryExecuteMetrics lastQueryMetrics = null;
    // Whether or not the ROLAP QueryStrategy was generated by the CubeBuilder.
    private boolean isSystemGenerated = false;
    
    private final static IPushdownAdapter PUSHDOWN_ADAPTER = new ROLAPPushdownAdapter();
    
    @Override
    public IPushdownAdapter getPushdownAdapter() {
    	return PUSHDOWN_ADAPTER;
    }
    
    public void setSystemGenerated(boolean systemGenerated) {
        isSystemGenerated = systemGenerated;
    }
    
    private boolean isOverfetchingAllowed()
    {
        return !getPushDownMode() || mPushdownManager.isOverfetchingAllowed();
    }
    
    @Override
    protected void executeAndFetchFromStore(CrossJoinedSet reqSet,
            IResultSet resultSet, ICube iCube) throws InterpreterException
    {
    	ZipiTimer zipiTimer = ZipiBridge.startTimer("DCExecutionInQueryStrategy",
    			ZipiContext.getQRDName()); 
    	try
    	{
            tryToExecuteAndFetchFromStore(reqSet, resultSet,
                    iCube);
    	}
    	finally
    	{
    		if(zipiTimer != null)
    			zipiTimer.stop();
    	}
    }
    /**
     * Stores the results of a cube query in the cache.
     * @param reqSet The set to fetch (must be a CrossJoinedSet).
     * @param resultSet By-reference result parameter which is set to the current result set.
     * @param iCube The cube for this query result set.
     * @throws InterpreterException
     */
    private void tryToExecuteAndFetchFromStore ( CrossJoinedSet reqSet,
                                   IResultSet resultSet,
                                   ICube iCube
                                 )
                          throws InterpreterException
{
    // A negative size signals that the ordinal space overflowed a long; noOverflowSize reports the
    // true count for the message.
    if( reqSet.size() < 0 ) {
        // Report that the ordinal space is too large.  
        NumberFormat nf = NumberFormat.getInstance();
        throw new XQERuntimeException(XQEMessageKeys.ROL_OrdinalSpaceTooLarge, nf.format(reqSet.noOverflowSize()));
    }

    // Enter TraceContext.
    TraceContext traceCtx = TraceContext.enter();        
    traceCtx.addAttribute("rolapCube", getCube().getName()); // add model query info to it
    ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", "Started execution of Query Strategy.");
        
    ROLAPQueryExecuteMetrics queryMetrics =
            new ROLAPQueryExecuteMetrics(resultSet.cellCount());
    XQueryStrategy queryStrategyProfiler = (XQueryStrategy) getInfoData().getQueryStrategyProfileNode();
    queryMetrics.setProfileNode(queryStrategyProfiler);
    lastQueryMetrics = queryMetrics;

    // Start recording general query time for update to cube metrics.
    long startTime = System.nanoTime();

    ROLAPCube cube = (ROLAPCube) getCube();
    queryStrategyProfiler.begin();
    boolean needToRemoveCubeName = false;

    try {
        needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());

        IBlockTupleStorage blockStorage = cube.getBlockTupleStorage();

        Hierarchy [] hierarchies = getCubeHierarchies(); 
        
        int measuresIndex = getCubeMeasuresHierarchyIndex();
        ISet setToFetch = reqSet;
        IMember [] measuresMembers = reqSet.getMembers(hierarchies[measuresIndex]);
        prefetchManager = new MeasurePrefetchManager(measuresMembers, measuresIndex);
        
        // If the push down flag is set, we need to try to execute pushdown
        // retrieval when we came to here for the first time. If it succeeds,
        // the cache population is done, and we can simply return; otherwise,
        // we continue executing cube retrieval on ROLAP side.
        if(getPushDownMode() && mPushdownManager.executePushdown(setToFetch, measuresMembers, resultSet, blockStorage))
        {
        	mPushdownManager.setPushdownExecutionFinished(true);
        	return;
        }
        
        // We need to skip empty sets here.
        if ( setToFetch.isEmpty() ) {
            return;
        }
        
        setToFetch = populateResultSetFromCache(setToFetch, resultSet, blockStorage, cube.getAggregateCache(), queryMetrics, cube);
        
        // If the returned set is empty, there is nothing else to do.
        if ( setToFetch == null || setToFetch.isEmpty() ) {
            return;
        }

        // May add measures that were not requested to the set to fetch (measure prefetch).
        setToFetch = prefetchManager.injectPrefetchMeasures(hierarchies,
					                                        setToFetch,
					                                        cube.getConfigMeasuresThreshold());
        // Only base cubes go to the database; for others, cells missing from the caches stay
        // unfilled.
        if ( cube instanceof ROLAPBaseCube ) {
            SetSelections setSel = new SetSelections(setToFetch);
            executeColdCacheToTupleStorage(setSel, resultSet, blockStorage, queryMetrics, QueryType.USER_REPORT_QUERY);
        }

    } finally {
        // Runs on every exit, including the early returns, so that context, metrics and tracing
        // are always cleaned up.
        ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        
        if (queryMetrics.getDataCacheHits() > 0)
            incrementCacheHits(queryMetrics.getDataCacheHits());
        
        cube.getMetrics().recordQueryTime(queryMetrics.getDataQueryTimeAsNano(), System.nanoTime() - startTime);
        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
            ExecuteQueryStrategyLogMsg logMsg = new ExecuteQueryStrategyLogMsg(reqSet.size(), queryMetrics);
            logMsg.setReportName(getReportName());
            ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance", logMsg.toString());
        }
        TestEnvironmentOptions.TestHitCountTracker.updateFromQueryMetrics(queryMetrics);
        RequestEnvironment reqEnv =
                (RequestEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
        CubeRequestMetrics reqMetrics = reqEnv.getRequestMetrics().getCubeMetrics(cube);
        reqMetrics.update(queryMetrics);
        if (resultSet instanceof PipelineResultSet)
        {
            reqMetrics.incrementPipelineWaitTime(((PipelineResultSet) resultSet).getTotalCellEnqueueWaitTime());
        }
        queryStrategyProfiler.end();
        traceCtx.exit();
    }
}

    /**
     * Retrieves whatever data is possible from the cache (could be nothing) and populates
     * the result set.  Returns the part of the input set that is not in the cache,
     * and therefore needs to be retrieved from the database.
     * @param setToFetch The result set specified by the MDX query.
     * @param resultSet Result parameter for set of cells that match the query.
     * @param dataCache Data cache to retrieve tuple values from.
     * @param aggregateCache In-memory aggregate cache to retrieve tuple values from.
     * @param queryMetrics Performance metrics for this execution.
     * @param cube The cube being queried.
     * @return The part of the set that still has to be fetched.
     * @throws InterpreterException
      */
    public ISet populateResultSetFromCache(
            ISet setToFetch,
            IResultSet resultSet,
            IBlockTupleStorage dataCache,
            IBlockTupleStorage aggregateCache,
            ROLAPQueryExecuteMetrics queryMetrics,
            ROLAPCube cube)
    throws InterpreterException
    {

        // determine if the queries are being logged.
        WorkloadLogger logger = cube.getWorkloadLogger();
        boolean isLogging = logger.isLoggingQueries();

        // @TODO: Only do this allocation if ROLAP queries are being traced.
        // This logging is only done when there are hits in the data cache.
        CrossJoinedSet setToFetchBeforeDataCache = (CrossJoinedSet)setToFetch;
        IHierarchy[] hierarchies = null;
        MemberLevelInfo preDataCacheLevelInfo = null;

        if (null != setToFetchBeforeDataCache) {
            hierarchies = setToFetchBeforeDataCache.getHierarchies();
            // Keep the levels that have actually been requested.
            preDataCacheLevelInfo = ((CrossJoinedSet) setToFetch).getMemberLevelInfo();
        }

        BlockTupleStorageFetchResult dataCacheFetchResult = null;
        if (dataCache != null)
        {
            queryMetrics.notifyOperationStart(XQueryStrategy.Operation.DATA_CACHE_RETRIEVAL);
            HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true);
            try {
                dataCacheFetchResult = dataCache.getTupleValues(
                    setToFetch,
                    new ResultSetToListAdaptor(resultSet),
                    cubeletHint);
                setToFetch = dataCacheFetchResult.createSet();
            }
            finally
            {
                queryMetrics.notifyOperationEnd(XQueryStrategy.Operation.DATA_CACHE_RETRIEVAL, resultSet.cellCount());

                BigInteger returnSetSize = BigInteger.ZERO;
                if ( setToFetch != null && setToFetch.size() != 0 ) {
                    returnSetSize = ((CrossJoinedSet) setToFetch).noOverflowSize();
                }
                // This assumes the input set is not null, because noOverflowSize is called on it
                // directly.
                queryMetrics.setDataCacheMetrics(setToFetchBeforeDataCache.noOverflowSize(),
                    returnSetSize,
                    timer.getElapsedTimeInMilliseconds());
            }
        }

        if (isLogging && queryMetrics.getDataCacheHits() > 0) {
            // Only do the logging if there have been cache hits
            Dimension measuresDim = (Dimension)cube.getMeasureDimension();
            IMember[] measuresMembers = setToFetchBeforeDataCache.getMembers(measuresDim);

            long postDataCacheCrossJoinSetSize = 0;
            MemberLevelInfo postDataCacheLevelInfo = null;
            if (null != setToFetch) {
                postDataCacheCrossJoinSetSize = setToFetch.size();
                postDataCacheLevelInfo = ((CrossJoinedSet) setToFetch).getMemberLevelInfo();
            }

            if (0 == postDataCacheCrossJoinSetSize) {

                logger.logFullDataCacheHit(
                        measuresMembers,
                        preDataCacheLevelInfo,
                        hierarchies);
            } else {
                logger.logPartialDataCacheHit(
                        measuresMembers,
                        preDataCacheLevelInfo,
                        postDataCacheLevelInfo,
                        hierarchies);
            }
        }

        if ( aggregateCache != null
            && setToFetch != null
            && !setToFetch.isEmpty() )
        {
            List<AggregateDefinition> aggDefinitions =
                ((AggregateCubeletStorage) aggregateCache).getAvailableAggregateDefinitions(true);
            if ( aggDefinitions.size() > 0 ) {
                ISet origSet = setToFetch;
                AggregateSelector.AggregateSelection aggregateSelection = null;
                setToFetch = BlockTupleStorageUtil.generateCrossJoinedSetInCubeHierarchyOrder(setToFetch);
                queryMetrics.notifyOperationStart(XQueryStrategy.Operation.AGGREGATE_CACHE_RETRIEVAL);
                long aggregateStartTime = System.currentTimeMillis();
                // there is no real way to find out how many cells were actually hit.
                // an approximation to this is the total number of possible cells in this set.
                long aggregateCacheAccesses = setToFetch.size();
                long aggregateCacheHits = 0;
                try {
                    AggregateSelector aggregateSelector = new AggregateSelector(aggDefinitions);
                    aggregateSelector.setAggregateCache((AggregateCubeletStorage)aggregateCache);
                    aggregateSelection = aggregateSelector.select(
                        (CrossJoinedSet) setToFetch
                    );
                    if ( aggregateSelection != null ) {
                        // In pipeline mode, computed cells are flagged so that later database rows
                        // are not taken for overfetch duplicates of them.
                        if ( resultSet.isPipelining() ) {
                            // In the pipeline case, the cells calculated by the aggregate retrieval engine
                            // can be confused for overfetch cells when they arrive back from the database.
                            // We mark them specially in the result set to avoid this scenario.
                            try {
                                ((IPipelineResultSet)resultSet).doNotTrackAddedCellsAsPossibleFutureDuplicates();
                            } catch (InterruptedException e) {
                                throw new XQERuntimeException(e);
                            }
                        }
                        if ( aggregateSelection.isDirectMatch() ) {
                            // It is possible that the aggregate is a 1:1 with query data.
                            BlockTupleStorageFetchResult fetchResult =
                                    aggregateCache.getTupleValues( setToFetch,
                                                                   new ResultSetToListAdaptor(resultSet),
                                                                   aggregateSelection.getAggregateDefintion().getName()
                                                                 );
                            setToFetch = fetchResult.createSet();
                            // A direct match must cover every cell; otherwise the catch below
                            // restores the original set and falls back to the database.
                            if ( setToFetch.size() != 0 ) {
                                // If these aggregates did not cover the entire result there is a problem.
                                XQERuntimeException e =
                                    new AggregateCellsNotFoundException(
                                            XQEMessageKeys.EXE_AggregateDidNotSolveEntireQuery,
                                            UniqueNameGenerator.createUniqueName(aggregateSelection.getAggregateDefintion().getName()),
                                            getCube().getUniqueName()
                                    );
                                throw e;
                            }
                        } else {
                            IMember [][] querySetMembers = (IMember [][]) null;
                            if ( dataCacheFetchResult != null ) {
                                // The selections from the data cache fetch are preferred, as the
                                // data cache may have already reduced the query.
                                querySetMembers = dataCacheFetchResult.getSelectionsToFetch();
                            } else {
                                querySetMembers = setToFetch.getMembers(setToFetch.getHierarchies());
                            }
                            AggregateCalculationEngine calcEngine =
                                new AggregateCalculationEngine( (CrossJoinedSet) setToFetch );
                            AggregateCalculationMetrics metrics = new AggregateCalculationMetrics();
                            calcEngine.setSourceData( aggregateSelection.getAggregateDefintion().getStorageLocation(),
                                                      aggregateSelection,
                                                      querySetMembers,
                                                      metrics);
                            setToFetch = calcEngine.calculate(resultSet, metrics);
                            queryMetrics.setAggregateCalculationMetrics(metrics);

                            if (dataCache != null)
                            {
                                // Populate the data cache with the calculated and overfetched cells.
                                List<IResultSet> rsList = Arrays.asList(calcEngine.getCalculatedResultSet(),
                                                                        calcEngine.getOverfetchResultSet());
                                CachePopulator.startPopulation(cube, dataCache, origSet, rsList);
                            }
                        }
                        // Hits are approximated by the number of cells requested, since the real
                        // count is unknown.
                        aggregateCacheHits = aggregateCacheAccesses;
                    }
                } catch ( AggregateCellsNotFoundException e ) {
                    // Fall back to the original set if the aggregate could not satisfy it.
                    setToFetch = origSet;
                    aggregateSelection = null;
                    ROLAPLog.logError("ROLAPCubes.AggregateCache",
                        "ROLAPQueryStrategy is skipping aggregate cache fetch because of exception: ", e);
                } finally {
                    queryMetrics.notifyOperationEnd(XQueryStrategy.Operation.AGGREGATE_CACHE_RETRIEVAL, resultSet.cellCount());
                }
                long totalInMemoryAggregateTime = System.currentTimeMillis() - aggregateStartTime;
                queryMetrics.setInMemoryAggregateMetrics(totalInMemoryAggregateTime,
                                                            ((CrossJoinedSet)origSet).noOverflowSize(),
                                                            aggregateCacheHits > 0);
                cube.getDataCacheInContext().recordInMemoryAggregateCacheStats(aggregateCacheHits,
                                                                               aggregateCacheAccesses);
                incrementCacheMisses(queryMetrics.getAggrCacheHits(), getInfoData(), (ROLAPCube) getCube());

                // log the aggregate query.
                if (null != aggregateSelection && isLogging) {
                    logger.logAggregateCacheHit ((CrossJoinedSet)origSet,
                                                 aggregateSelection.getAggregateDefintion().getName(),
                                                 totalInMemoryAggregateTime,
                                                 queryMetrics.getAggrCacheHits());
                }
            }
        }
        return setToFetch;   
    }

    
    
    /**
     * createSetSelectionPerCombination will call prepareV5ProviderCombinations with the measures for the SOME aggregates and then
     * return an array of the correct set selection for covered sets based on the combination
     * @param originalSelections The original MDX selection.
     * @param measures The measures with same aggregates.
     * @return The correct set selection which should be run for covered sets.
     * @throws InterpreterException
     */
    private Collection<SetSelections> createSetSelectionPerCombination( Collection<IMember>[] originalSelections, Collection<IMember> measures )
    	throws InterpreterException
    {
        Collection<SetSelections> returnSelections = new ArrayList<SetSelections>();
        SetSelections newSetSelection = SetSelections.createSetSelections(originalSelections,
                                                                          measures,
                                                                          getCubeMeasuresHierarchyIndex()
                                                                         );        
        List<V5ProviderCombination> combinations = prepareV5ProviderCombinations(newSetSelection, true);
        for ( V5ProviderCombination combination : combinations ) {
            Collection<IMember> [] selections = V5ProviderSelection.getSelectionsFromCombination(combination.getSelections());
            returnSelections.add( new SetSelections(selections) );
        }
        return returnSelections;
    }

    /**
     * Execute the passed setSelection.  If an external aggregate table covers all of the selections, just execute the passed setSel.
     * If a portion of setSel, run an aggregate query against the covered portion and then remove the already selected portion and
     * then continue with the normal executeColdCache
     * @param modifiedSetSel
     * @param resultSet
     * @param queryMetrics
     * @param groupQueryOut
     * @param tupleValueIteratorListOut
     * @param rsapiResultSetsToReleaseOut
     * @throws InterpreterException
     *
     */
    private void executeV5ProviderColdCacheImpl(   SetSelections modifiedSetSel,
                                                                   IResultSet resultSet,
                                                                   ROLAPQueryExecuteMetrics queryMetrics,
                                                                   ROLAPQueryGroup groupQueryOut,
                                                                   ArrayList<TupleValueIterator> tupleValueIteratorListOut,
                                                                   ArrayList<RSAPIResultSet> rsapiResultSetsToReleaseOut )
        throws InterpreterException
   {
       ROLAPBaseCube cube = (ROLAPBaseCube) getCube();
       if ( ! cube.getConfigIsDisableExternalAggregates() ) {
            // If possible, run a query against each external cube, until all aggregates and the
            // modifiedSetSel is exhausted or no more aggregates can be found.
           ROLAPMetaAggregateCube [] aggrCubes = cube.getModelCube().getAggregateCubes();
           List<V5ProviderCombination> combinations = null;
           for ( ROLAPMetaAggregateCube aggrCube : aggrCubes ) {
               if (combinations==null) {
                   combinations = prepareV5ProviderCombinations(modifiedSetSel, true);
               }

               // Each aggregate cube handles the part it covers; the remainder moves on to the
               // next cube and finally to the fact query.
               SetSelections coveredSet = v5ProviderCoveredSetsByAggregate(aggrCube, modifiedSetSel, combinations);
               if ( coveredSet != null ) {
                    List<V5ProviderCombination> alreadyCalculatedCombinations = null;
                    boolean isSetSelFullyCovered = false;
                    if (modifiedSetSel != null
                        && modifiedSetSel.size() == coveredSet.size())
                    {
                        isSetSelFullyCovered = true;
                        // When the whole selection is covered, the combinations already computed
                        // can be reused.
                        alreadyCalculatedCombinations = combinations;
                    }
                    executeV5ProviderQueries(coveredSet, resultSet, true, groupQueryOut, tupleValueIteratorListOut,
                                             rsapiResultSetsToReleaseOut, queryMetrics, alreadyCalculatedCombinations);     
                   
                   if (isSetSelFullyCovered)
                   {
                       return;
                   }
                   else if ( coveredSet != null ) {
                       // Combinations are recomputed for the reduced selection on the next cube.
                       combinations = null;
                       modifiedSetSel = modifiedSetSel.selectionExcept(coveredSet,
                                                                                               getCubeHierarchies()
                                                                                              );
                   }
                 }
            }
        }
       executeV5ProviderQueries(modifiedSetSel, resultSet, false, groupQueryOut, tupleValueIteratorListOut, rsapiResultSetsToReleaseOut, queryMetrics, null);
    }
    

    public void executeColdCacheToTupleStorage( SetSelections origSetSel,
                                                IResultSet resultSet,
                                                IBlockTupleStorage blockStorage,
                                                ROLAPQueryExecuteMetrics queryMetrics,
                                                QueryType queryType)
        throws InterpreterException
    {
        ROLAPBaseCube cube = (ROLAPBaseCube) getCube();

        // ROLAP Cubes use the real querymodel to bring back tuples, and therefore COULD do some fancy
        // thing to pre-evaluate query iterators and that sort of thing to do predicate optimization.
        // rather than try to do that now, it is an issue for future consideration.  By opening all of
        // the connectivity up front like this, there is a certain forced optimality in that only one
        // iteration per request is required to populate the cache for any query.
        ArrayList<TupleValueIterator> tupleValueIteratorList = new ArrayList<TupleValueIterator>();
        ArrayList<RSAPIResultSet> rsapiResultSetsToRelease = new ArrayList<RSAPIResultSet>();
        ROLAPQueryGroup groupQuery = new ROLAPQueryGroup();
        try {

            SetSelections[] setSelections;
            if ( !cube.getConfigIsDisableExternalAggregates() &&
                 cube.getModelCube().getAggregateCubes().length > 0
               )
            {
                setSelections = generateSetSelectionsToPreventIncompleteSetsCustom(origSetSel);
                // The split may drop prefetch measures, so the original selection is trimmed to
                // match before it keys the cache.
                origSetSel = updateSetSelectionForDiscardedPrefetchMeasures(origSetSel, setSelections);
            } else {
                setSelections = new SetSelections[] {origSetSel};
            }

            for ( SetSelections setSel : setSelections ) {
                executeV5ProviderColdCacheImpl(setSel, resultSet, queryMetrics, groupQuery,
                                               tupleValueIteratorList, rsapiResultSetsToRelease);
            }

            // Population happens once over all iterators, so that each query is iterated a single
            // time.
            populateTupleStorageFromTupleValueIterators(origSetSel, tupleValueIteratorList, groupQuery, queryType, blockStorage);
            
        } finally {
            // Close every single tuple value iterator regardless of any exceptions that occured during population of the tuple cache.
            for ( TupleValueIterator tupleValueIterator : tupleValueIteratorList ) {
                try {
                    tupleValueIterator.close();
                    if (!isSystemGenerated)
                    {
                        incrementCacheMisses(tupleValueIterator.getCellValueCount(), getInfoData(), (ROLAPCube) getCube());
                    }
                } catch ( Throwable ex ) {
                    ROLAPLog.logError("Exception", "v5Exception caught in TupleValueIterator.close()", ex);
                }
            }
            
            for ( RSAPIResultSet rs : rsapiResultSetsToRelease)
            {
                rs.release();
            }
        }
    }

    /**
     * getMeasuresSatisfiedByAggregateUsingCombination will take the combination and return the set of measure members that
     * can be satisfied by the passed aggregateCube.
     * @param selections
     * @param aggregateCube
     * @return
     */
    private Collection<IMember> getMeasuresSatisfiedByAggregateUsingCombination( List<V5ProviderSelection> selections, ROLAPMetaAggregateCube aggregateCube ) {
        int measuresIndex = -1;
        ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = null;
        for( int i=0; i < selections.size(); i++ )
        {
        	List<IMember> memberList = selections.get(i).getMembersList();
            IMember firstMember = memberList.get(0);
            if ( firstMember.getDimension().isMeasuresDimension() ) {
                measuresIndex = i;
            } else {
                ROLAPLevel level = (ROLAPLevel) firstMember.getLevel();
                if ( ! level.isAllLevel() ) {
                    if ( compoundKeyMappings == null ) {
                        compoundKeyMappings = new ArrayList<ROLAPCompoundKeyMapping>();
                    }
                    ROLAPCompoundKeyMapping mapping = new ROLAPCompoundKeyMapping(false);
                    mapping.setLevel(level);
                    compoundKeyMappings.add(mapping);

                }
            }
        }

        Collection<IMember> matchedMeasures = new HashSet<IMember>();
        if ( measuresIndex >= 0 ) {
            ROLAPBaseCube cube = (ROLAPBaseCube) getCube();
            List<IMember> measureSelections = selections.get(measuresIndex).getMembersList();
            for ( IMember measure : measureSelections) {
                ROLAPMeasure [] measureList = new ROLAPMeasure[1]; 
                measureList[0] = (ROLAPMeasure)measure;
                if (ROLAPQuery.doesAggregateSatisfyQuery(aggregateCube, measureList, false, compoundKeyMappings, cube,null)) {
                    matchedMeasures.add(measure);
                }
            }
        }
        return matchedMeasures;
    }

    /**
     * v5ProviderCoveredSetsByAggregate will determine if an entire combination contains selections that are satisiable
     * by the passed aggregateCube. If some of the combination can be (as masured by setSel reduction), return that set
     * @param aggregateCube
     * @param setSel
     * @return
     * @throws InterpreterException
     */
    private SetSelections v5ProviderCoveredSetsByAggregate( ROLAPMetaAggregateCube aggregateCube,
                                                              SetSelections setSel,
                                                              List<V5ProviderCombination> combinations)
        throws InterpreterException
    {
    	ZipiTimer zipiTimer = ZipiBridge.startTimer("DCDetermineOfCoveredSetByAggregates",
    			ZipiContext.getQRDName()); 
    	try
    	{
    		return tryToFindCoveredSetsByAggregate(aggregateCube, setSel, combinations);
    	}
    	finally
    	{
    		if(zipiTimer != null)
    			zipiTimer.stop();
    	}
    }
    /**
     * tryToFindCoveredSetsByAggregate will determine if an entire combination contains selections that are satiable
     * by the passed aggregateCube. If some of the combination can be (as masured by setSel reduction), return that set
     * @param aggregateCube
     * @param setSel
     * @return
     * @throws InterpreterException
     */
    private SetSelections tryToFindCoveredSetsByAggregate( ROLAPMetaAggregateCube aggregateCube,
                                                              SetSelections setSel,
                                                              List<V5ProviderCombination> combinations)
        throws InterpreterException
    {
        long startTime = System.currentTimeMillis();
        SetSelections coveredSet = null;
        Hierarchy [] hierarchies = getCubeHierarchies();
        int measuresIdx = getCubeMeasuresHierarchyIndex();

        boolean returnOriginalSetSelection = true;
        try {

            for (int i=0; i< combinations.size(); i++) {

                V5ProviderCombination combination = combinations.get(i);
                Collection<IMember> matchedMeasures = getMeasuresSatisfiedByAggregateUsingCombination(combination.getSelections(), aggregateCube);
                if ( matchedMeasures.size() > 0 ) {
                    // If matchedMeasures is not empty, we keep going, knowing that the
                    // measures all match what the aggregates satisfy


                    // Prefetch: is the matched measure set matching only the prefetch measures?.
                    if(prefetchManager != null &&
                    	prefetchManager.isQueryOnlyForPrefetchedMeasures(matchedMeasures))
                    {
                        // When the matched measures are all prefetch measures, no aggregate query
                        // is worth running.
                        return(null);
                    }

                    Collection<IMember> [] selections = setSel.getSelections(hierarchies);
                    boolean measuresAreModified = (selections[measuresIdx].size() != matchedMeasures.size()) ||
                                                  !(matchedMeasures.containsAll(selections[measuresIdx]));
                    Collection<IMember> [] modifiedSelections = V5ProviderSelection.getSelectionsFromCombination(combination.getSelections());
                    if ( measuresAreModified ) {
                        returnOriginalSetSelection = false;
                        modifiedSelections[measuresIdx] = matchedMeasures;
                    }

                    if ( aggregateCube.hasAggregateSlice() ) {
                        // If a slicer exists for the aggregate, we need to see if the modified selections have a slicer
                        // selection partly or wholly in the query modified selections.  If partly, then the original setSel
                        // cannot be returned because there would be an incomplete query executed against the v5provider..  The array
                        // returned must be stored in a new modifiedSelections array that is the same size of the hierarchies
                        Collection<IMember>[] newModifiedSelections = updateSelectionsBySlice(aggregateCube, modifiedSelections);
                        if ( newModifiedSelections != null ) {
                            returnOriginalSetSelection = false;
                            // An empty array means the slice shares no members with the request,
                            // so this combination is skipped.
                            if ( newModifiedSelections.length == 0 ) {
                                // This is the case where the slicer for the aggregate has no overlap with what
                                // is being asked for in the setSel.  In short that results in a NO OP.
                                continue;
                            } else {
                                modifiedSelections = newModifiedSelections;
                            }
                        }
                    }

                    if ( returnOriginalSetSelection ) {
                        coveredSet = setSel;
                        return coveredSet;
                    } else {
                        coveredSet = new SetSelections(modifiedSelections);

                        // Discard the covered set when running it against the aggregate
                        // would not reduce the query set.
                        if ( coveredSet.size() == setSel.size() ) {
                        } else if ( ROLAPMeasure.containsCustomMeasures( modifiedSelections[measuresIdx] ) ) {
                            // Custom measures are kept regardless of the reduction of the set size.
                        } else {
                            int changedHierarchies = setSel.numHierarchiesReduced(coveredSet, hierarchies);
                            // Reducing two or more hierarchies at once is judged not to shrink the
                            // query, so the aggregate is not used.
                            if ( changedHierarchies >= 2 ) {
                                if ( ROLAPLog.isOn("ROLAPQuery", LogLevel.TRACE) ) {
                                    ROLAPLog.logTrace("ROLAPQuery",
                                             "Determined running query against aggregate cube: " +
                                             aggregateCube.getName() + " would not reduce the query set."  
                                            );
                                }
                                coveredSet = null;
                            }
                        }
                        return coveredSet;
                    }
                }
            }
            return coveredSet;
        } finally {
            if ( ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
                long setSize = 0;
                if ( coveredSet != null ) {
                    setSize = coveredSet.size();
                }
                ROLAPLog.log (
                    "ROLAPQuery.Performance",
                    "v5Time to determine covered set by the aggregate: " +
                    (System.currentTimeMillis() - startTime) + "v5ms, size of covered set: " + setSize + ", v5name: " + aggregateCube.getName()                     
                );
             }
        }
    }


    protected String generateQueryName ( int i ) {
         return getReportName() + ": Query" + i;
    }
    

    /**
     * updateSelectionsBySlice will interrogate all of the aggregate dimension refs for those whose aggregate
     * rules have been associated with a slice.  The selections are then pruned to the members covered by the
     * slice.  Returns null if nothing changed, and an empty array if no possible tuple could be satisfied.
     * @param aggregateCube
     * @param selections
     * @return
     */
    private Collection<IMember>[] updateSelectionsBySlice( ROLAPMetaAggregateCube aggregateCube, Collection<IMember> [] selections ) {
		
		HashMapObjectInt<String> hierToIndexMap = getHierToIndexMap();
        Collection<IMember> [] newSelections = null;
        for ( ROLAPMetaAggregateDimensionRef dimRef : aggregateCube.getAggregateDimensionRefs() ) {
            for ( ROLAPMetaAggregateHierarchyRef aggrHierarchy : dimRef.getAggregateHierarchyRefs() ) {
                if ( aggrHierarchy.getAggregateSlice() != null ) {
                    IHierarchy hierarchy = getCube().getHierarchy(aggrHierarchy.getName());
                    int hierIdx = hierToIndexMap.get(hierarchy.getUniqueName());
                    ILevel sliceLevel = aggrHierarchy.getAggregateSliceLevel(hierarchy);
                    Collection<IMember> intersectSet = new HashSet<IMember>();
                    if ( sliceLevel != null ) {
                        for (IMember member : selections[hierIdx]) {
                            ILevel level = member.getLevel();
                            // A member is inside the slice when it is on the slice level and in
                            // the slice, when it is above it and all its descendants at the slice
                            // level are in it, or when it is below it and its slice-level ancestor
                            // is in it.
                            if ( sliceLevel.getIndex() == level.getIndex() ) {
                                if ( aggrHierarchy.getAggregateSlice().containsMember(member) ) {
                                    intersectSet.add(member);
                                }
                            } else {
                                // The cases are handled explicitly: same level, member above the
                                // slice level, and member below the slice level.
                                if ( sliceLevel.getIndex() > level.getIndex() ) {
                                    // Here we go from where we are (parent level) to the child level specified.  All
                                    // children must be in the slicer to include the parent member.
                                    ArrayList<IMember> descendants = ((ROLAPMemberProxy) member).getDescendants(sliceLevel); 
                                    boolean matching = true;
                                    for (IMember descendantMember : descendants) {
                                        if ( ! aggrHierarchy.getAggregateSlice().containsMember(descendantMember) ) {
                                            matching = false;
                                            break;
                                        }
                                    }
                                    if ( matching ) {
                                        intersectSet.add(member);
                                    }
                                } else {
                                    // The heuristic here is go back up the chain to find the ancestor
                                    IMember parent = member.getParent();
                                    while ( parent != null ) {
                                        if ( parent.getLevel().equals(sliceLevel) ) {
                                            break;
                                        } else {
                                            parent = parent.getParent();
                                        }
                                    }
                                    if ( aggrHierarchy.getAggregateSlice().containsMember(parent) ) {
                                        intersectSet.add(member);
                                    }
                                }
                            }
                        }
                    }
                    // Empty overlap on any sliced hierarchy makes the whole request unsatisfiable,
                    // so an empty array is returned at once.
                    if ( intersectSet.isEmpty() ) {
                        return ArrayCast.uncheckedCast( new Collection[0] );
                    } else if ( intersectSet.size() != selections[hierIdx].size() ) {
                        // The copy is made lazily, so that null can signal that nothing changed.
                        if ( newSelections == null ) {
                            // we only copy the selections if there is a change that needs to
                            // be brought back
                            newSelections = SetSelections.copySelections(selections);
                        }
                        newSelections[hierIdx] = intersectSet;
                    }
                }
            }
        }
        return newSelections;
    }
    
    private void populateHierarchyInfo()
    {
    	// Lazily built once; the hierarchy order in the cube defines the index used by every
    	// selection array.
    	if(cubeHierarchies == null)
    	{
    		List<IHierarchy> cubeHierarchiesList = ((Cube)getCube()).getHierarchies();
        	cubeHierarchies = cubeHierarchiesList.toArray(new Hierarchy[0]);
            hierToIndex = new HashMapObjectInt<String>();
            for(int i = 0 ; i < cubeHierarchiesList.size(); i++)
            {
            	Hierarchy hier = (Hierarchy)cubeHierarchiesList.get(i);
            	hierToIndex.put(hier.getUniqueName(), i);
            }
            IDimension measuresDim = getCube().getMeasureDimension();
            cubeMeasureHierarchyIndex = getHierToIndexMap().get(measuresDim.getDefaultHierarchy().getUniqueName());
    	}
    		
    }
    
    @Override
    public HashMapObjectInt<String> getHierToIndexMap()
    {
    	if(hierToIndex == null)
    		populateHierarchyInfo();
    	return hierToIndex;
    }
    
    public Hierarchy [] getCubeHierarchies()
    {
           if (cubeHierarchies == null){
              populateHierarchyInfo();
           }
           return(cubeHierarchies);
    }
    
    public int getCubeMeasuresHierarchyIndex()
    {
           if (cubeHierarchies == null){
              populateHierarchyInfo();
           }
           return(cubeMeasureHierarchyIndex);
    }
    
	public static class TupleValueIterator implements ClosableIterator<TupleValue> {
		
    	private final boolean queryTraceLoggingOn = ROLAPLog.isOn("ROLAPQuery", LogLevel.TRACE);
    	private final boolean performanceInfoLoggingOn = ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO);
    	private final static String NEWLINE = System.getProperty("line.separator");
    	
    	private V5ProviderQueryResult queryResult;
    	protected final ROLAPQuery query;
    	private final IResultSet queryResultSet;
    	private IValue[] currentRow = null;
    	private IMember[] currentTuple = null;
    	private TupleValue nextTupleValue = null;
    	private int measureSelIdx;
    	FormatId[] measureFormatIds;
    	long cellValueCount = 0;
        long initialRsSize;

        private long rowCount;
        private long discardedRowCount;
        
        private TupleOrdinalCalculationCache ordinalCalcCache;
        private final List<long[]> cachedOrdinalList;
        private final int[] keyMappingIndexToMemberIndex;
        private final int measureTupleIndex;
        private int measuresOffset;
        private final boolean isMetricsOnlyResultSet;

        // The following 2 variables are used when a common instance of a
        // TupleValue is to be re-used for multiple calls to next() and the
        // measureDoubleValue contained in it is to be re-populated with different
        // values on every nextMeasure() invocation. This knowledge is provided
        // by the caller using setReuseTupleObjects() method.
        private TupleValue commonTupleValue = null;
		private DoubleValue commonDoubleValue = null;
        private boolean hasMoreData = true;
        protected final ROLAPQueryExecuteMetrics queryMetrics;
        private HighPrecisionStopWatch dataQueryStartTime;
        private final boolean callNotifyEndAtClose;
	    CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

	    /* Constructor for V5ProviderQueryStrategy */
	    public TupleValueIterator( HashMapObjectInt<String> hierToIndexMap,
	    		                   V5ProviderQueryResult queryResultIter,
	    						   ROLAPQuery queryObj,
	    						   IResultSet resultSet,
	    						   ROLAPQueryExecuteMetrics metrics,
                                   boolean internallyManageNotifyStartAndEnd)
	    {
            this(hierToIndexMap, queryObj, resultSet, metrics, internallyManageNotifyStartAndEnd);
            initializeForFetch(queryResultIter);
	    }

	    /* Constructor for V5Provider PushdownExecution */
	    public TupleValueIterator( HashMapObjectInt<String> hierToIndexMap,
				   				   ROLAPQuery queryObj,
				   				   IResultSet resultSet,
				   				   ROLAPQueryExecuteMetrics metrics,
                                   boolean internallyManageNotifyStartAndEnd )
	    {
	        queryMetrics = metrics;
            callNotifyEndAtClose = internallyManageNotifyStartAndEnd;
            query = queryObj;
            queryResultSet = resultSet;
            isMetricsOnlyResultSet = queryResultSet instanceof AggregateCacheLoader.MetricsOnlyResultSet;
            cachedOrdinalList = new ArrayList<long[]>();
            ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = query.compoundKeyMappings;
            if ( compoundKeyMappings != null ) {
                keyMappingIndexToMemberIndex = new int[compoundKeyMappings.size()];
                for ( int j = 0; j < compoundKeyMappings.size(); j++ ) {
                    ROLAPCompoundKeyMapping mapping = compoundKeyMappings.get(j);
                    int tupleIndex = hierToIndexMap.get(mapping.getLevel().getHierarchy().getUniqueName()
                                                    );                      
                    keyMappingIndexToMemberIndex[j] = tupleIndex;
                }
            } else {
                keyMappingIndexToMemberIndex = new int[0];
            }
            
            if ( !query.measureSelections.isEmpty() ) {
                // Measure selections are all from the same hierarchy.
                IMember measure = query.measureSelections.get(0);
                measureTupleIndex = hierToIndexMap.get(measure.getHierarchy().getUniqueName());
            } else {
            	measureTupleIndex = -1;
            }
        }

        protected void initializeForFetch(V5ProviderQueryResult queryResultIter) {
            try {
                queryResult = queryResultIter;
                currentTuple = query.getOutputTuple();
                measureSelIdx = Integer.MAX_VALUE;
                measuresOffset = query.getMeasuresOffset();

                if (queryResultSet != null) {
                  initialRsSize = queryResultSet.cellCount();
                }

                if (queryResultSet != null && queryResultSet.getMetadata() != null) {
                    ordinalCalcCache = new TupleOrdinalCalculationCache(queryResultSet.getMetadata().getQuerySet());
                } else {
                    ordinalCalcCache = null;
                }

                cacheMeasureFormats();

                int numFormatCols = 0;
                if (queryResult != null) {
                    FormatId[] colFormatIds = queryResult.getProviderQueryResultIter().getColumnFormat();
                    numFormatCols = colFormatIds.length;
                }

                currentRow = new IValue[numFormatCols];

                if (callNotifyEndAtClose) {
                    notifyStart();
                }
            } catch (RuntimeException ex) {
                // The partial result is released if initialisation fails.
                close();
                throw ex;
            } catch (Throwable ex) {
                close();
                throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
            }
        }

	    protected void notifyStart() {
		    if (performanceInfoLoggingOn) {
		      ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance",
			        "Started iterating result set for data query: " + query.getName());
		    }

		    XQueryStrategy.Operation operation = XQueryStrategy.Operation.CUBE_RETRIEVAL;
		    if (query.usingExternalAggregateTable()){
		       operation = XQueryStrategy.Operation.AGGREGATE_CUBE_RETRIEVAL;
		    } else {
		       // For fact queries an AGGREGATE_CUBE_RETRIEVAL start is also signalled, though
		       // notifyEnd ends only CUBE_RETRIEVAL.
		       queryMetrics.notifyOperationStart(XQueryStrategy.Operation.AGGREGATE_CUBE_RETRIEVAL);
		    }
		    dataQueryStartTime = new HighPrecisionStopWatch(true);
		    queryMetrics.notifyOperationStart(operation);
	    }


	    protected void notifyEnd() {
	      long fetchTimeInMillis =  dataQueryStartTime.getElapsedTimeInMilliseconds();
	      if (isQueryExecutePartOfFetch()) {
	        fetchTimeInMillis = fetchTimeInMillis - query.getQueryMetrics().getSqlExectuteTime();
	      }
	      query.getQueryMetrics().setRowFetchData(fetchTimeInMillis, rowCount,
	    	        discardedRowCount, measureFormatIds.length);
	      XQueryStrategy.Operation operation = XQueryStrategy.Operation.CUBE_RETRIEVAL;
	      if (query.usingExternalAggregateTable()){
	         operation = XQueryStrategy.Operation.AGGREGATE_CUBE_RETRIEVAL;
	      }
	      // Since this object is also used for pushdown, which may not have a result set
	      // when the query returns no data, make sure we cover all possible scenarios.
	      int cellCount = 0;
	      if(queryResultSet != null)
	      {
	    	  cellCount = queryResultSet.cellCount();
	      }
	      queryMetrics.notifyOperationEnd(operation, cellCount, query.isPushdownQuery());
	      queryMetrics.getSqlQueryMetrics().add(query.getQueryMetrics());

	      if (performanceInfoLoggingOn) {
	        ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance",
	          String.format(
	            "Finished iterating result set for data query: %s" + NEWLINE +
	            "  Iterated %d rows from the database" + NEWLINE +
	            "  Discarded %d rows overfetched due to filter simplification" + NEWLINE +
	            "  Fetched %d total values from %d measure columns",
	            query.getName(), rowCount, discardedRowCount,
	            cellValueCount, measureFormatIds.length));
	      }
	    }

        private void cacheMeasureFormats() {
            measureFormatIds = new FormatId[query.measureSelections.size()];
            int i = 0;
            for (ROLAPMeasure measure : query.measureSelections) {
                FormatId formatId = measure.getFormatId();

                if (formatId != null) {
                    measureFormatIds[i++] = formatId;
                } else {
                    String measureFormat = (String) measure.getProperty("format");

                    formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                    if (measureFormat != null) {
                        formatId = FormatService.getInstance().registerV5Format(measureFormat, null);
                    }

                    measureFormatIds[i++] = formatId;
                }
            }
        }

        @Override
        public boolean hasNext() {
            if ( nextTupleValue == null && hasMoreData ) {
                nextTupleValue = getNext();
            }
            hasMoreData = (nextTupleValue != null);
            return hasMoreData;
        }

        @Override
        public TupleValue next() {
            if(cancelManager != null && cancelManager.isRequestCancelled())
            {
            	throw new OperationCanceledException();
            }     
            if ( nextTupleValue == null && hasMoreData ) {
                nextTupleValue = getNext();
            }
            TupleValue retTupleValue = nextTupleValue;
            nextTupleValue = null;
            hasMoreData = (retTupleValue != null);
            return retTupleValue;
        }

        private TupleValue getNext() {
            if ( queryResult == null ) {
                return null;
            }
            TupleValue tupValue = getNextMeasure();
            if (tupValue != null) {
                return tupValue;
            }

            IROLAPQueryResultIterator queryResultIter = queryResult.getProviderQueryResultIter();
            FormatId[] formatIds = queryResultIter.getColumnFormat();

             while( queryResultIter.hasNext()) {
                rowCount++;
                IValue[] values = queryResultIter.next().getColumns();
                
                if ( values.length > 0) {
                    for ( int j = 0; j < currentRow.length; j++ ) {
                        IValue v = values[j];
                        if (v instanceof TextValue) {
                           ((TextValue)v).setCollator(null);
                        }
                        if (v instanceof DirectAccessJDBCValue) {
                            if (v.getDataType().getJDBCType() == java.sql.Types.DOUBLE && (!FormatId.isDefaultFormatId(formatIds[j]))) {
                                ((DoubleValue)((DirectAccessJDBCValue)v).getValue()).setFormatId(formatIds[j]);
                            }
                        }
                        currentRow[j] = v;
                    }
                }

                boolean haveMatch = true;
                ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = query.compoundKeyMappings;
                if ( compoundKeyMappings != null ) {
                    for ( int j = 0; j < compoundKeyMappings.size() && haveMatch; j++ ) {
                        ROLAPCompoundKeyMapping mapping = compoundKeyMappings.get(j);
                        IMember member = mapping.getMemberForRowResult(currentRow);
                        if ( member != null ) {
                            int tupleIndex = keyMappingIndexToMemberIndex[j];
                            currentTuple[tupleIndex] = member;
                        } else {
                            // A row with no matching member is discarded unless it belongs to a
                            // recursive hierarchy that is not restricted to leaf members.
                            if( ! mapping.hasRecursiveHierarchy()
                                || mapping.isPchSelectionForLeafMembersOnly()
                            )
                            {
                                haveMatch = false;
                            }
                        }
                    }
                }

                if ( ! haveMatch ) {
                    discardedRowCount++;
                    if ( queryTraceLoggingOn ) {
                        ROLAPLog.logTrace("ROLAPQuery",
                                          "TupleValueIterator: Row does not match a key mapping: " +
                                          Arrays.toString(currentRow)
                                         );
                    }
                    continue;
                }

                // A matched row restarts the measure cursor; it starts at MAX_VALUE so that the
                // first getNextMeasure call returns nothing before any row has been read.
                measureSelIdx = 0;
                tupValue = getNextMeasure();
                if (tupValue != null) {
                    return tupValue;
                }
            }
            return tupValue;
        }

        private TupleValue getNextMeasure() {
            TupleValue tupValueWithNextMeasure = null;
            ArrayList<ROLAPMeasure> measuresSelections = query.measureSelections;
            while ( measureSelIdx < measuresSelections.size() && tupValueWithNextMeasure == null) {
                IMember measure = measuresSelections.get(measureSelIdx);
                currentTuple[measureTupleIndex] = measure;
                // A measure column outside the row is logged and skipped instead of failing the
                // fetch.
                if (measuresOffset+measureSelIdx >= currentRow.length) {
                    ROLAPLog.logError("ROLAPQuery", " Error Index ="+(measuresOffset+measureSelIdx)+ " of row " + Arrays.toString(currentRow));
                    } else {
                    try {
                        IValue value = currentRow[measuresOffset + measureSelIdx];
                        if(value != null && value.getDataType().isNumeric())
                        {
                            double theValue = 0;
                            if (value instanceof DirectAccessJDBCValue) {
                                theValue = ((DirectAccessJDBCValue)value).getDouble();
                            } else {
                                theValue = ((Value)value).getDouble();
                            }
                            // A zero that is not null is kept; only null values are skipped.
                            if(theValue != 0 || !value.isNull())
                            {
                                DoubleValue doubleValue;
                                if (commonTupleValue == null)
                                {
                                    // The tuple is cloned because currentTuple is overwritten for
                                    // every row and measure.
                                    Tuple dataTuple = new Tuple(currentTuple.clone(),
                                            false, measure.getDimension().getCube());
                                    
                                    doubleValue = DataValueFactory.createDoubleValue();
                                    Cell cell = new Cell(-1L, doubleValue);
                                    tupValueWithNextMeasure = new TupleValue(dataTuple, cell);
                                }
                                else
                                {
                                    // In reuse mode the same TupleValue is returned each time, so
                                    // a caller must consume it before calling next again.
                                    tupValueWithNextMeasure = commonTupleValue;
                                    doubleValue = commonDoubleValue;
                                }

                                doubleValue.set(theValue);

                                boolean bFormatIdSet = false;

                                if(value instanceof DirectAccessJDBCValue &&
                                    value.getDataType().getJDBCType() == java.sql.Types.DOUBLE
                                    )
                                {
                                    FormatId fId = ((DoubleValue)((DirectAccessJDBCValue)value).getValue()).getFormatId();
                                    // The measure's own format wins over the column format, and
                                    // the default format is the last resort.
                                    if(!FormatId.isDefaultFormatId(measureFormatIds[measureSelIdx]))
                                    {
                                        doubleValue.setFormatId(measureFormatIds[measureSelIdx]);
                                        bFormatIdSet = true;
                                    }
                                    else if (!FormatId.isDefaultFormatId(fId))
                                    {
                                        doubleValue.setFormatId(fId);
                                        bFormatIdSet = true;
                                    }
                                }

                                if (!bFormatIdSet)
                                {
                                    doubleValue.setFormatId(measureFormatIds[measureSelIdx]);
                                }

                                cellValueCount++;
                                if ( queryResultSet != null ) {

                                    List<long[]> ordinals = queryResultSet.getTupleOrdinals(
                                            tupValueWithNextMeasure.getTuple(), ordinalCalcCache, cachedOrdinalList);

                                    Cell c = null;
                                    boolean calc = false;
                                    // A metrics-only result set receives a null cell and only
                                    // counts it.
                                    if (!isMetricsOnlyResultSet) {
                                      c = new Cell(doubleValue);
                                      calc = c.isCalculation();
                                    }
                                    queryResultSet.addCell(ordinals, c, calc, false);
                                }
                            }
                        }
                    } catch ( Exception e ) {
                        ROLAPLog.logError("ROLAPQuery",
                                " DataProvider processing output gave up on " + Arrays.toString(currentRow) + " at " + (measuresOffset+measureSelIdx), e );
                    }
                }
                measureSelIdx++;
            }
            return tupValueWithNextMeasure;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
        	  // Release happens once and notifyEnd runs once, because queryResult is cleared after
        	  // the first close.
        	  if (null != queryResult) {
        	      queryResult.release();
        	      queryResult = null;

        	      if (callNotifyEndAtClose) {
        	        notifyEnd();
        	      }
        	  }
          }
          
        public long getCellValueCount()
        {
            return cellValueCount;
        }

        public long getNumResultSetCellsAdded() {
            if (queryResultSet == null) {
              return 0;
            } else {
              return queryResultSet.cellCount() - initialRsSize;
            }
        }

        protected boolean isQueryExecutePartOfFetch() {
          // Overridden when the query execution time is included in the fetch time.
          return false;
        }

        /**
         * Controls whether a single TupleValue and DoubleValue instance is reused
         * for every returned value instead of creating separate objects for each cell.
         *
         * @param reuse
         * @param cube
         */
        public void setReuseTupleObjects( boolean reuse, ICube cube )
        {
            ROLAPLog.getLogger( "ROLAPQuery.Performance", LogLevel.TRACE)
                    .log(LogLevel.TRACE, "Settting reuse tuple objects to "+ reuse);

            if (reuse) {
                Tuple commonTuple = new Tuple( query.getOutputTuple(), false, cube );
                commonDoubleValue = DataValueFactory.createDoubleValue();
                Cell commonCell = new Cell(0L, commonDoubleValue);
                commonTupleValue = new TupleValue( commonTuple, commonCell );
            } else {
                commonTupleValue = null;
                commonDoubleValue = null;
            }
        }
    }

    private void incrementCacheHits( long hitCount ) {
        CacheMetricsTracker metricsTracker = ((Cube)getCube()).getTupleStorageMetrics();
        if ( metricsTracker != null ) {
            metricsTracker.incrementHits(hitCount);
        }
        ROLAPCubeMetrics cubeMetrics = ((ROLAPCube)getCube()).getMetrics();
        if ( cubeMetrics != null ) {
            cubeMetrics.recordDataCacheAccess(hitCount, hitCount);
        }
    }
    
    protected static void incrementCacheMisses( long missCount, QueryContext info, ROLAPCube cube ){
        CacheMetricsTracker metricsTracker = cube.getTupleStorageMetrics();
        if ( metricsTracker != null ) {
            metricsTracker.incrementMisses(missCount);
        }
        ROLAPCubeMetrics cubeMetrics = cube.getMetrics();
        if ( cubeMetrics != null ) {
            cubeMetrics.recordDataCacheAccess(0, missCount);
        }
    }
    

    /**
     * executeV5ProviderQueries builds the v5provider queries for the selections and creates a tuple value
     * iterator for each of them, either executing the query right away or delaying it until it is iterated.
     * 
     * @param setToFetch The selections to fetch
     * @param resultSet The result set where the data is stored
     * @param isAgainstAggrTable Whether executing against an aggregate table or not
     * @param groupQueryOut Information for persistence about group queries
     * @param tupleValueIteratorListOut The top level iterator for iterating over the results
     * @param rsapiResultSetsToReleaseOut The RSAPI result sets the caller has to release
     * @param queryMetrics The metrics for this execution set
     * @param combinations Already calculated combinations, or null to calculate them
     * @throws InterpreterException
     */
    private void executeV5ProviderQueries ( SetSelections setToFetch,
                                            IResultSet resultSet,
                                            boolean isAgainstAggrTable,
                                            ROLAPQueryGroup groupQueryOut,
                                            ArrayList<TupleValueIterator> tupleValueIteratorListOut,
                                            ArrayList<RSAPIResultSet> rsapiResultSetsToReleaseOut,
                                            ROLAPQueryExecuteMetrics queryMetrics,
                                            List<V5ProviderCombination> combinations)
    	throws InterpreterException
    {
    	boolean delayedQueryExecution = getConfigDelayedQueryExecution();

        if ( ! delayedQueryExecution && ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
            ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", "Started executing to datasource");
            if ( ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
                ROLAPLog.logTrace("ROLAPQuery.Performance", "Requested set: " + setToFetch.getSet().toString());
            }
        }

        
        ROLAPBaseCube cube = (ROLAPBaseCube) getCube();
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        
        int origQueryCount = groupQueryOut.queryCount();

        buildROLAPQueries (setToFetch, isAgainstAggrTable, isOverfetchingAllowed(), true, groupQueryOut, combinations);
        
        try {
            // Tuple and value objects are reused only for a metrics-only result set, which never
            // keeps the cells it receives.
            boolean canReuseTupleValue = resultSet instanceof AggregateCacheLoader.MetricsOnlyResultSet;
	        // Execute individual queries only after all output measure names are
	        // know. Otherwise, if there are newly added measure formats, you can end up
	        // in a junk data situation.

            for ( int i = origQueryCount; i < groupQueryOut.queryCount(); i++ ) {
                if(cancelManager != null && cancelManager.isRequestCancelled())
                {
                	throw new OperationCanceledException();
                }

            	ROLAPQuery query = (ROLAPQuery)groupQueryOut.getQuery(i);

            	// In delayed mode the query runs on the first hasNext(); otherwise it runs now.
            	if (delayedQueryExecution) {
            	  TupleValueIterator tupleValueIterator =
            	      new QueryExecutionTupleValueIterator(getHierToIndexMap(), query, resultSet, queryMetrics, false,
                                                         rsapiResultSetsToReleaseOut, this, setToFetch);
                  tupleValueIterator.setReuseTupleObjects(canReuseTupleValue, cube);
            	  tupleValueIteratorListOut.add(tupleValueIterator);
            	} else {

            	  V5ProviderQueryResult v5Result =
            	      executeIndividualQuery(rsapiResultSetsToReleaseOut, queryMetrics, cube, query);
            	  try {

            	    // create tuple iterator over the result set
            	    TupleValueIterator tupleValueIterator =
            	        new TupleValueIterator(getHierToIndexMap(), v5Result, query, resultSet, queryMetrics, false);

                    tupleValueIterator.setReuseTupleObjects( canReuseTupleValue, cube );
            	    tupleValueIteratorListOut.add(tupleValueIterator);

            	    // since we did not excption assign the null to avoid the release.
            	    v5Result = null;
            	    if (!tupleValueIterator.hasNext()) {
            	      logMsgNoResultForQuery(query, null);
            	    }
            	  } catch ( RuntimeException ex ) {
            	    if ( v5Result != null ) {
            	      v5Result.release();
            	      v5Result = null;
            	    }
            	    throw ex;
            	  } catch ( Throwable ex ) {
            	    if ( v5Result != null ) {
            	      v5Result.release();
            	      v5Result = null;
            	    }
            	    throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
            	  }
            	}
          	}

            if (delayedQueryExecution
                && ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE))
            {
                ROLAPLog.logTrace("ROLAPQuery.Performance",
                                  "Built delayed query execution tupleValue iterator.  The query "
                                  + "is run the first time hasNext() is called on the iterator.");
            }
          } finally {
            if ( ! delayedQueryExecution && ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
                int nQueries = -1;
                if (combinations != null) {
                    nQueries = combinations.size();
                }
                ROLAPLog.logOpEnd( LogLevel.INFO, "ROLAPQuery.Performance", 
                                  "Finished executing to datasource with " + nQueries +" v5queries." );
            }
        }
    }

    private static boolean getConfigDelayedQueryExecution() {
        XQEConfiguration xqeConfig =
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
       // Read the rolap.delayedQueryExecution enabled setting, defaulting to true.
       boolean delayedQueryExecution =
             xqeConfig.getBooleanProperty("rolap.delayedQueryExecution[@enabled]", true);
        return delayedQueryExecution;
    }
    
    public V5ProviderQueryResult executeIndividualQuery (List<RSAPIResultSet> rsapiResultSetsToReleaseOut, ROLAPQueryExecuteMetrics queryMetrics,
            ROLAPBaseCube cube, ROLAPQuery query)
    {
    	ZipiTimer zipiTimer = ZipiBridge.startTimer("DCExecutingToDatasource");
    	try
    	{
    		return tryToExecuteIndividualQuery(rsapiResultSetsToReleaseOut, queryMetrics, cube, query);
    	}
    	finally
    	{
    		if(zipiTimer != null)
    			zipiTimer.stop();
    	}
    }

    
    private V5ProviderQueryResult tryToExecuteIndividualQuery (List<RSAPIResultSet> rsapiResultSetsToReleaseOut, ROLAPQueryExecuteMetrics queryMetrics,
                                                               ROLAPBaseCube cube, ROLAPQuery query)
    {
    	// start the timer to calculate the exact db execution time

    	long startTime = System.currentTimeMillis();
    	HighPrecisionStopWatch dataQueryStartTime = new HighPrecisionStopWatch(true);
    	// execute the aggregtable query.
    	V5ProviderQueryResult v5Result = query.execute( null );
        IROLAPQueryResultIterator result = null;

        if (v5Result != null) {
        	result = v5Result.getProviderQueryResultIter();

            // Take the RSAPI result set out of the request context so that the caller releases it.
            MultiRequestContext context = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
            // The RSAPI result set is taken from the request context so that it is released with
            // the other result sets rather than at the end of the request.
            RSAPIResultSet rs = context.removeResultset(result.getRSAPIDataset());
            if(rs != null)
            {
            	rsapiResultSetsToReleaseOut.add(rs);
            }
        }
        if (!isSystemGenerated) {
          recordCacheMissInfo(cube, startTime);
        }
        // Records only the execute time; notifyEnd subtracts it from the fetch time where
        // execution is part of the fetch.
        query.getQueryMetrics().setSqlExectuteTime(dataQueryStartTime.getElapsedTimeInMilliseconds());
        return (v5Result);
    }

    private void populateTupleStorageFromTupleValueIterators ( SetSelections setToFetch,
                                                               ArrayList<TupleValueIterator> tupleValueIteratorList,
                                                               ROLAPQueryGroup groupQuery,
                                                               QueryType queryType,
                                                               IBlockTupleStorage blockTupleStorage)
        throws InterpreterException
    {
        IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        RequestEnvironment reqEnv = (RequestEnvironment) execEnv.getRequestEnvironment();

        CancelManager cancelManager = execEnv.getCancelManager();

        // Fully populate the tuple storage cube here.  Just loop through the
        // iterators.  The block tuple storage will figure out how to retrieve
        // the whole set.  Note that for total retrieval we have to read the whole
        // set, therefore any early exit used by MDX for predicate processing on user
        // data queries is not relevant on loop counting size/count limits since the part
        // we read concerns only the cube being populated but not the query being executed.
        if (tupleValueIteratorList.size() > 0) {
            ROLAPBaseCube cube = (ROLAPBaseCube) getCube();
            WorkloadLogger workloadLogger = cube.getWorkloadLogger();

            // log query type and cell info if this is a user query
            for (int i = 0; i < tupleValueIteratorList.size(); i++) {
                workloadLogger.logQueryType(reqEnv , ((ROLAPQuery)groupQuery.getQuery(i)).getID(), queryType);
            }

            if(!getPushDownMode())
            {
                List<Iterator<TupleValue>> tvList = CollectionCast.uncheckedCast(tupleValueIteratorList);
                // Combine several tuple iterators into one.
                TupleValueGroupIterator groupIterator = new TupleValueGroupIterator(tvList);
                //groupIterator will not be added to any resultSet, therefore,
                //it is safe for it to notify its backing resultSet that its
                //done.
                groupIterator.setPeformNotifyOps(true);

                if (blockTupleStorage != null) {
                    blockTupleStorage.putTupleValues(setToFetch.getSet(), groupIterator, cubeletHint);
                } else {
                    // Without a data cache, just iterate over all values.
                    while(groupIterator.hasNext())
                    {
                      if(cancelManager != null && cancelManager.isRequestCancelled())
                        throw new OperationCanceledException();
                      groupIterator.next();
                    }
                }
                for (int i = 0; i < tupleValueIteratorList.size(); i++) {
                    workloadLogger.logCellInfo(reqEnv, ((ROLAPQuery)groupQuery.getQuery(i)).getID(), tupleValueIteratorList.get(i).cellValueCount);
                }
            } else {
                // In pushdown mode each iterator is cached through the pushdown adapter.
                for(TupleValueIterator tvi : tupleValueIteratorList)
                {
                    tvi.notifyStart();
                    ((ROLAPPushdownAdapter)getPushdownAdapter()).cachePushdownResult(blockTupleStorage, tvi, setToFetch, this);
                    tvi.notifyEnd();
                }
            }
        }
    }

    /**
     * buildHierarcyIndexToMemberGroups will take the setSel and all of the members in each hierarchy and put them in a HashMap which will
     * indicate if it is a match.  If the hashmap has less than setSel groups for a hierarchy, none will match.
     * @param setSel
     * @param isAgainstAggrTable
     * @return
     */
    
    protected HashMap<String, ArrayList<IMember>> [] buildHierarchyIndexToMemberGroups(SetSelections setSel, boolean isAgainstAggrTable)
    {
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

        boolean queryIncludesTID = IncrementManager.queryWillIncludeTidRange(((ROLAPCube) getCube()));
        Hierarchy [] hierarchies = getCubeHierarchies();
        int measuresIndex = getCubeMeasuresHierarchyIndex();
        int hierCount = hierarchies.length;
        Collection<IMember> [] selectionsByHierarchy = setSel.getSelections(hierarchies);
        HashMap<String, ArrayList<IMember>> [] hierarchyIndexToMemberGroups = (HashMap<String, ArrayList<IMember>> []) ArrayCast.uncheckedCast( new HashMap[hierCount] );

        for (int i = 0; i < hierCount; i++) {
            HashMap<String, ArrayList<IMember>> memberGroup = new HashMap<String, ArrayList<IMember>>();
            hierarchyIndexToMemberGroups[i] = memberGroup;
            ROLAPMetaHierarchy metaHierarchy = ((IROLAPHierarchy)hierarchies[i]).getMetaHierarchy();
            boolean isRecursive = (metaHierarchy != null && metaHierarchy.isRecursive());
            boolean isMeasure = (i == measuresIndex);
            Iterator<IMember> members = selectionsByHierarchy[i].iterator();
            int j = 0;
            while (members.hasNext()) {
                if(cancelManager != null && cancelManager.isRequestCancelled())
                {
                	throw new OperationCanceledException();
                }
                IMember member = members.next();
                String mergeKey = generateMemberGroupKey(member, isMeasure, isRecursive, isAgainstAggrTable, queryIncludesTID);

                ArrayList<IMember> memberGrouping = memberGroup.get(mergeKey);
                if (memberGrouping == null) {
                    memberGrouping = new ArrayList<IMember>();
                    memberGroup.put(mergeKey, memberGrouping);
                }
                memberGrouping.add(member);
                j++;
            }
        }
        return(hierarchyIndexToMemberGroups);
        
    }

    private String generateMemberGroupKey(IMember member, boolean isMeasure, boolean isRecursiveHierachy, boolean isAgainstAggrTable, boolean queryIncludesTID)
    {
        Level level = (Level) member.getLevel(); 
        String mergeKey = String.valueOf(level.getIndex());
        // If multiple measures from the same hierarchy are selected, and some of these are
        // semi-additive they cannot be combined into a single v5provider query. These queries
        // need to be separated on a measure by measure basis. Regular additive measures
        // must not be separated
        if ( ! isAgainstAggrTable || queryIncludesTID) {
            if (isMeasure) {
                if ( ((IROLAPMeasure)member).isSemiAggregate() ) {
                    // Each semi-additive measure gets its own key, so it lands in a separate
                    // query; additive measures share the plain level key and are combined.
                    mergeKey = "Asym" + member.getID() + ":" + level.getIndex();
                }
            } else 
            	if (isRecursiveHierachy) {
                // If multiple parentchild selections are in the same hierarchy and level, then we can only do one per
                // query execution due to different bindings for the recursive level.  So we artifically make a different
                // tuples list for each member selected, but if it is a leaf then this is a left outer join with base data
                // and can be merged into the standard tuples array. Note this is a transformation of scope for v5providers.
	            String memberID = null;
	            if (member instanceof IROLAPMember) {
                    // All leaf members of a parent-child hierarchy share one group, because they
                    // join as a left outer join with base data.
                    if ( ((IROLAPMember) member).isLeaf() ) {
                        return(MEMBER_GROUP_PCH_LEAF);
                    } else {
                        // Each non-leaf recursive member gets its own key, so that each binds the
                        // recursive level in its own query.
                        memberID = String.valueOf(((IROLAPMember) member).getROLAPOrdinal());
                    }
	            } else {
	                memberID = member.getName();
	            }

                mergeKey += (" " + memberID);
            }
        }
        return(mergeKey);
    }

    /**
     * prepareV5ProviderCombinations will take selections from all hierarchies and when possible put these on as few queries as possible.
     * @param setSel
     * @param isAgainstAggrTable
     * @return
     * @throws InterpreterException
     */
    private List<V5ProviderCombination> prepareV5ProviderCombinations( SetSelections setSel, boolean isAgainstAggrTable )
        throws InterpreterException
    {
        List<V5ProviderCombination> combinations = new ArrayList<V5ProviderCombination>();
        Hierarchy [] hierarchies = getCubeHierarchies();
        int hierCount = hierarchies.length;
        buildFLAggregatesRulesMap(setSel, hierarchies, getCubeMeasuresHierarchyIndex());
        HashMap<String, ArrayList<IMember>> [] hierarchyIndexToMemberGroups = buildHierarchyIndexToMemberGroups(setSel, isAgainstAggrTable);
        int [] groupIndexes = new int[hierCount];
        int [] groupCount = new int[hierCount];
        Object[][] hierIndexToKeyArray = new Object[hierCount][];

        for (int i = 0; i < hierCount; i++) {
                groupIndexes[i] = 0;
                groupCount[i] = hierarchyIndexToMemberGroups[i].size();

                // Every hierarchy needs at least one group, otherwise the odometer below would
                // index an empty key array.
                if (groupCount[i]==0) {
                    // The selection set does not specify a member in this hierarchy for all tuples.
                    // Since the SetSelection object is always fully-specified, this should never happen.
                    // But in case it does.
                    throw new XQERuntimeException(XQEMessageKeys.ROL_HierarchyMissingMemberInTuple, hierarchies[i].getUniqueName());
                }

                hierIndexToKeyArray[i] = hierarchyIndexToMemberGroups[i].keySet().toArray();
        }

        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        boolean notDone = true;
        boolean [] flag = new boolean[hierCount];
        int [] idx = new int[hierCount];
        // Odometer walk over the group indexes: the last hierarchy advances first, and a carry
        // moves left; the loop ends when hierarchy 0 wraps. For example, group counts {2,3} give 6
        // combinations.
        while (notDone) {
             
            V5ProviderCombination combination = new V5ProviderCombination();
            HashSet<IDimension> firstLastAggregatesDimensions = null;
            for (int i = 0; i < hierCount; i++) {
                if(cancelManager != null && cancelManager.isRequestCancelled())
                {
                	throw new OperationCanceledException();
                }
                IDimension dim = null;
                Object hierSels = hierarchyIndexToMemberGroups[i].get(hierIndexToKeyArray[i][groupIndexes[i]]);
                IROLAPHierarchy roh = null;
                if(hierSels instanceof List){
            	    List<?> hierSelsAsList = (List<?>)hierSels;
            	    if(hierSelsAsList.size() > 1){
            		    Object obj = hierSelsAsList.get(0);
            		    if(obj instanceof IROLAPMember){
            			    roh = ((IROLAPMember)obj).getROLAPHierarchy();
            			    dim = roh.getDimension();
            			    if(dim.isMeasuresDimension()){
            				   if(firstLastAggregatesMeasureMap.containsKey(obj)){
            					    firstLastAggregatesDimensions = firstLastAggregatesMeasureMap.get(obj);
            				    }
            			    }
            			    // Non-leaf recursive groups are split one member per combination; idx
            			    // tracks the next member and flag holds the odometer until all are
            			    // used.
            			    if( roh.isRecursive()
                                    && ! ((String)hierIndexToKeyArray[i][groupIndexes[i]]).contains(MEMBER_GROUP_PCH_LEAF)
                                    && (    ! isAgainstAggrTable || IncrementManager.queryWillIncludeTidRange(((ROLAPCube) getCube()))   ) 
                                    && idx[i] < hierSelsAsList.size()
                                ) 
            			    {
                            	hierSels = hierSelsAsList.get(idx[i]++);
                            	flag[i] = idx[i] < hierSelsAsList.size();
                            }
            	        }
            	    }
            	    else{
        	    		Object obj = hierSelsAsList.get(0);
        	    		if(obj instanceof IROLAPMember){
        	    			roh = ((IROLAPMember)obj).getROLAPHierarchy();
        	    			dim = roh.getDimension();
        	    			if(dim.isMeasuresDimension()){
        	    				if(firstLastAggregatesMeasureMap.containsKey(obj)){
        	    					firstLastAggregatesDimensions = firstLastAggregatesMeasureMap.get(obj);
        	            		}
        	                }
            	        }
            	    }
                }
                V5ProviderSelection v5ProviderSelections = new V5ProviderSelection (hierSels);
                combination.addSelection(v5ProviderSelections);
                
            }
            // While any recursive hierarchy still has members left, the same group indexes are
            // reused on the next pass.
            boolean rollIndexes = true;
            for (int i = 0 ; i < hierCount; i++) {
                if(flag[i]){
                    rollIndexes = false;
                    break;
                }
            }
            if(rollIndexes){
            	for (int i=hierCount-1; i >= 0; i--) {
                    groupIndexes[i]++;
                    // Reset the per-member cursor whenever the group changes.
                    idx[i] = 0;

                    if (groupIndexes[i] == groupCount[i]) {
                        if (i == 0) {
                            notDone = false;
                        }
                        groupIndexes[i] = 0;
                    } else {
                        break;
                    }
                }
            }
            // Here we need to check to see if the combination is aggregate(FL)
            if( ! (firstLastAggregateRules == null || firstLastAggregateRules.isEmpty())) {
            	combination = updateCombinationWithSemiAggregateRule(combination, firstLastAggregatesDimensions);
            }
            combinations.add(combination);            
        }
        // With first/last aggregate rules, the combinations are post-processed to account for
        // those rules.
        if( ! (firstLastAggregateRules == null || firstLastAggregateRules.isEmpty())) {
        	return (handleFirstLastAggregatesInCombinations(combinations, hierCount));	
        }		
        return (combinations);
    }


    private V5ProviderCombination updateCombinationWithSemiAggregateRule(V5ProviderCombination combination, HashSet<IDimension> firstLastAggregatesDimensions)
    {
        V5ProviderCombination result = new V5ProviderCombination();
        // Collects dimensions with more than one hierarchy that project a non-All member; their
        // All-level selections are not converted below.
        HashSet<IDimension> dimsProjectNotAllLevelMemberInCurrentCombination = new HashSet<IDimension>();
        for(V5ProviderSelection aSelection : combination.getSelections()){
        	IMember firstMember = aSelection.getFirstMember();
        	IDimension dim = firstMember.getDimension();
        	for (HashSet<IDimension> refDims : firstLastAggregatesMeasureMap.values()) {
        		if(refDims.contains(dim)){
        			if(dim.getHierarchyCount() > 1){
        		        if ( ! ((Level)firstMember.getLevel()).isAllLevel()) {
        	        		    dimsProjectNotAllLevelMemberInCurrentCombination.add(firstMember.getDimension());
        	        	}
        		        break;
        		    }
        	    }
            }
        }	
        for(V5ProviderSelection aSelection : combination.getSelections()){
        	IMember firstMember = aSelection.getFirstMember();
        	IDimension dim = firstMember.getDimension();
            boolean isAllLevelMember = ((Level) firstMember.getLevel()).isAllLevel();
            boolean bConvert = false;
            if (dim != null && firstLastAggregatesDimensions != null && firstLastAggregatesDimensions.contains(dim)){
            	bConvert = true;
            }
            // Null is not a part of the dimension so ignore
            if( firstMember instanceof NullMember){
            	bConvert = false;
            }
            if(bConvert && isAllLevelMember){
                if(dimsProjectNotAllLevelMemberInCurrentCombination.contains(firstMember.getDimension())){
                	bConvert = false;
                } else {
                	// Only the default hierarchy of the dimension is converted at the All level.
                	if(!(dim.getDefaultHierarchy().equals(firstMember.getHierarchy()))){
                		bConvert = false;
            	    }
                }
            }	
            if(bConvert){
            	V5ProviderAggregateSelection aggregateSelection = new V5ProviderAggregateSelection(aSelection.getMembersList(), dim);
            	result.addSelection(aggregateSelection);
            } else {
            	result.addSelection(aSelection);
            }
        }
        return (result);
    }

    
    @Override
    public ROLAPQuery combinationToV5ProviderQuery(int index, List<V5ProviderSelection> selections, boolean isAgainstAggrTable, boolean isOverFetchingAllowed, boolean isCustomAggregateAllowed)
    {
       return combinationToV5ProviderQuery(index, selections, isAgainstAggrTable, isOverFetchingAllowed, isCustomAggregateAllowed,
    		   null, null);
    }


	public ROLAPQuery combinationToV5ProviderQuery( int index, List<V5ProviderSelection> selections, boolean isAgainstAggrTable,
			                                        boolean isOverfetchingAllowed, boolean isCustomAggregateAllowed,
			                                        HashMap<Level, HashSet<IROLAPCommonMember>> levelToSelectionsMap,
			                                        HashMap<Level, ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>> levelToLevelKeysMap) {
	       ROLAPQuery result = null;
    	    String queryName = generateQueryName(index);
    	    boolean isAtLowestLevels = true;

    	    ROLAPBaseCube cube = (ROLAPBaseCube) getCube();

    	    IMember [] outputTuple = new IMember[getCubeHierarchies().length];
    	    HashMapObjectInt<String> hierToIndexMap = getHierToIndexMap();
    	    int measuresIndex = -1;

    	    result = new ROLAPQuery( queryName, cube.getSchema(), cube, false );
    	    
    	    // Record the query type so that aggregate table and fact queries can be told apart.
    	    if (isAgainstAggrTable) {
    	    	result.getQueryMetrics().setQueryType(SQLQueryMetrics.QueryType.AggregateTable);	
    	    }
    	    else {
    	    	result.getQueryMetrics().setQueryType(SQLQueryMetrics.QueryType.Fact);	
    	    }
    	    result.setXmdxNodeId(this.getInfoData().getXmdxSelectId());
    	    
    	    int predicateThresholdPercent = cube.getConfigPredicateThreshold();

    	    boolean completeLevel;
    	    Collection<ROLAPLevel> levels = new HashSet<ROLAPLevel>();

    	    boolean cubeHasPCH = cube.isPCH();
    	    Collection<ROLAPDimension> joinedDimensions = new HashSet<ROLAPDimension>();

    	    List<V5ProviderSelection> selectionList = selections;
            
    	    for ( int i = 0; i < selectionList.size(); i++ ) {
    	    	List<IMember> memberList = selectionList.get(i).getMembersList();
    	        IMember mem = memberList.get(0);

    	        // Only single-member selections fix a tuple position; multi-member positions are
    	        // filled per row from the key mappings.
    	        if (memberList.size() == 1) {
    	            int tupleIndex = hierToIndexMap.get(mem.getHierarchy().getUniqueName());
    	            outputTuple[tupleIndex] = mem; 
    	        }

    	        if ( mem.getDimension().isMeasuresDimension()) {
    	            measuresIndex = i;
    	        }
    	        // This relies on the measures selection being reached first in selection order;
    	        // otherwise a measures selection seen earlier leaves measuresIndex at -1 and is
    	        // treated as a level.
    	        if ( i != measuresIndex ) {
    	            // in cases here i is not measures, then the selection has a single level (by definition) in the hierarchy

    	            ROLAPLevel level = (ROLAPLevel) mem.getLevel();
    	            levels.add(level);
    	            if ( ! level.isAllLevel()  && ( (memberList.size() != 1) || !(mem instanceof NullMember) ) ) {
    	                // Add the selected members to a new instance of ROLAPCompoundKeyMapping.
    	                boolean isPCH = ((ROLAPHierarchy)level.getHierarchy()).isParentChild();
    	                joinedDimensions.add((ROLAPDimension) level.getHierarchy().getDimension());
    	                ROLAPCompoundKeyMapping keyMapping = new ROLAPCompoundKeyMapping (predicateThresholdPercent, isOverfetchingAllowed);
    	                // When every member of the level is selected and the cube has no
    	                // parent-child hierarchy, the key join is dropped and all values are
    	                // accepted.
    	                completeLevel = memberList.size() == level.getCardinality() ;
    	                if ( completeLevel && !cubeHasPCH ) {
    	                	// Levels which are complete cause an optimization of removing the table join for dim and key.
    	                	// when the query executes, it will recognize all members and non-null values as bracketing the data.
    	                	keyMapping.addAllMembersFromLevel(level);
    	                }
    	                else {
	                		HashSet<IROLAPCommonMember> memberSelections = null;
	                		// Key mappings of non-PCH levels are shared across queries through
	                		// these maps, so each level's selection and key set is built once per
	                		// batch.
	                		if ( levelToSelectionsMap!=null && !isPCH ) {
	                			memberSelections = levelToSelectionsMap.get(level);
	                		}
	                		if ( memberSelections==null ) {
    	                       keyMapping.addMemberSelections(memberList);
    	                       if ( levelToSelectionsMap!=null && !isPCH ) {
		                			levelToSelectionsMap.put(level, keyMapping.getRequestedMembers());
		                       }
	                		}
	                		else {
	                			keyMapping.setMemberSelections(level, memberSelections);
	                		}
    	                }
    	                
    	                ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> levelKeys = null;
    	                
    	                if (levelToLevelKeysMap != null && !isPCH) {
    	                	levelKeys = levelToLevelKeysMap.get(level);
    	                	if ( levelKeys == null ) {
    	                		levelKeys = keyMapping.getSelectionsLevelKeys();
    	                		levelToLevelKeysMap.put(level, levelKeys);
    	                	}
    	                }
    	                
    	                keyMapping.addToQuery(result, levelKeys);
    	                
    	            }
    	            
    	            if ( ! level.isBottomLevel() ) {
    	                isAtLowestLevels = false;
    	            }
    	        }
    	    }

    	    List<IMember> measuresSelections = selections.get(measuresIndex).getMembersList();

    	    boolean checkedHierCoverage = false;

            for ( IMember measure : measuresSelections ) {
                boolean addMeasure = true;
                AggregateTypeEnum aggrType = measure.getRegularAggregate();
                // UNKNOWN means custom aggregation; such a measure is only correct from an
                // aggregate table or at the lowest level of every hierarchy.
                if ( aggrType == AggregateTypeEnum.UNKNOWN ) {
                   if ( isCustomAggregateAllowed ) {
                      if ( ! checkedHierCoverage )
                      {
                       if ( isAtLowestLevels )
                       {
                          int nbrHierarchy=0;
                          for (IDimension dim:measure.getDimension().getCube().getDimensions())
                          {
                             if (!dim.isMeasuresDimension())
                                 nbrHierarchy += dim.getHierarchyCount();
                          }

                          // When the query touches fewer levels than the cube has non-measure
                          // hierarchies, some hierarchy is not at its lowest level.
                          if ( nbrHierarchy > levels.size())
                             isAtLowestLevels = false;
                       }                        
                       result.setIsAtLowestLevels(isAtLowestLevels);
                       checkedHierCoverage = true;
                  }

                      if ( !isAgainstAggrTable && !isAtLowestLevels )
                        addMeasure = false;
                      else
                        addMeasure = true;
                   }
                   else
                   { 
                      addMeasure = false;
                   }
                } 
                if ( addMeasure )
                    result.addMeasure((ROLAPMeasure) measure);
            }

    	    // A query left without measures is dropped; callers skip null.
    	    if ( result.measureSelections.size() == 0 ) {
    	        return (null);
    	    }

    	    // Add conditions against dimensions that might have dirty data
    	    if ( cube.getModelCube().isDbContainsDirtyData() ) {
    	        Collection<String> fmFiltersToAdd = new HashSet<String>();    
    	        for ( IDimension dim : cube.getDimensions()) {
    	            ROLAPDimension rolapDim = (ROLAPDimension) dim;
    	            
    	            // If the dimension has already been joined then no need to do it
    	            // again.  If it is measures or internal dimension then it can be ignored.
    	            // Otherwise add a join against this dimension filter.
    	            if ( ! rolapDim.isMeasuresDimension() && ! joinedDimensions.contains(rolapDim) && rolapDim.getType() != DimensionTypeEnum.INTERNAL ) {
    	                ROLAPMetaDimension metaDim = rolapDim.getMetaDimension();
    	                ROLAPMetaDirtyDataCompensation dirtyDataComp = metaDim.getDirtyDataCompensation();
    	                if ( null != dirtyDataComp ) {
    	                    // If we are going to apply the boolean filter we have to force this to do the dimension table join
    	                    // regardless of the completeLevel optimization.
    	                    joinedDimensions.add(rolapDim);
    	                    fmFiltersToAdd.add (dirtyDataComp.getFMFilter());
    	                } 
    	            }
    	        }
    	        for (String fmFilter : fmFiltersToAdd) {
    	            result.addJoinFilter(fmFilter);
    	        }
    	    }

    	    result.setOutputTuple ( outputTuple );
    	    return (result);
	}

    /**
     * getAggrCubeMaskToMeasures groups the measures by a 64 bit long bitmask of aggregate cube indexes.
     * For each bit with a 1 in it, the measure is satisfied by that particular aggregate.
     * For example 00000001 would indicate that the member is only satisfied by the first aggregate in the list.
     * If two aggregates have bits set, then that measure is satisfied by more than one aggregate. 000101 
     * indicates the first and third aggregates satisfy the query.
     * @param aggrCubes
     * @param measures
     * @param aggrCubeMaskToMeasures HashMap<Mask, Collection<IMembers>
     * @return a bitmask of the aggregate cubes that have an aggregate slice. If bit 1 is set, then aggrCubes[0] has a slice.
     */
    private long getAggrCubeMaskToMeasures(ROLAPMetaAggregateCube [] aggrCubes, Collection<IMember> measures,
                                           HashMapLongObject<Collection<IMember>> aggrCubeMaskToMeasures) {

        // Absent measures read as mask 0, meaning no aggregate covers them; they form their own
        // bucket.
        HashMapObjectLong<IMember> measureToAggrCubeMask = new HashMapObjectLong<IMember>(0L);

        // indicate if any collection of aggregates have a slicers or not.
        long bitMask = 1;
        long aggrCubesWithSlicers = 0;
        // compute the mask
        for (ROLAPMetaAggregateCube aggrCube : aggrCubes ) {
            if ( aggrCube.hasAggregateSlice() ) {
                aggrCubesWithSlicers = aggrCubesWithSlicers | bitMask;
            }
            for (IMember measure : measures ) {
                if ( aggrCube.getAggregateMeasure((ROLAPMeasure) measure) != null) {
                    long measureCubes = measureToAggrCubeMask.get(measure);
                    measureCubes = measureCubes | bitMask;
                    measureToAggrCubeMask.put(measure, measureCubes);
                }
            }
            // Shift to the bit of the next aggregate cube; the order must match aggrCubes.
            bitMask = bitMask << 1;
        }

        List<IMember> requestedMeasures = new ArrayList<IMember>();
        List<IMember> prefetchMeasures = new ArrayList<IMember>();
        splitMeasures(measures, prefetchManager, requestedMeasures, prefetchMeasures);
        boolean allowCubeMasksToBeDowngraded =
            ConfigurationValues.getBoolean("GroupMeasuresIntoFewerDBAggregateQueries", true);

        // Put the requested measures first, so that the prefetch measures are never downgraded.
        populateCubeMaskToMeasures(
            aggrCubeMaskToMeasures, measureToAggrCubeMask, requestedMeasures, allowCubeMasksToBeDowngraded);
        populateCubeMaskToMeasures(
            aggrCubeMaskToMeasures, measureToAggrCubeMask, prefetchMeasures, false);

        return aggrCubesWithSlicers;
    }

    private static void populateCubeMaskToMeasures( HashMapLongObject<Collection<IMember>> aggrCubeMaskToMeasures,
                                                    HashMapObjectLong<IMember> measureToAggrCubeMask,
                                                    Collection<IMember> measures,
                                                    boolean allowMasksToBeDowngraded )
    {
        for (IMember measure : measures) {
            long cubeMask = measureToAggrCubeMask.get(measure);
            if (allowMasksToBeDowngraded) {
                cubeMask = getBestFitMask(aggrCubeMaskToMeasures, cubeMask);
            }
            Collection<IMember> measuresWithMask = aggrCubeMaskToMeasures.get(cubeMask);
            if (measuresWithMask == null) {
                measuresWithMask = new HashSet<IMember>();
                aggrCubeMaskToMeasures.put(cubeMask, measuresWithMask);
            }
            measuresWithMask.add(measure);
        }
    }

    private static void splitMeasures( Collection<IMember> measures,
                                       MeasurePrefetchManager prefetchMgr,
                                       List<IMember> requestedMeasures,
                                       List<IMember> prefetchMeasures )
    {
        // Create the list once here and simply clear it each iteration.
        List<IMember> singleMeasureList = new ArrayList<IMember>(1);
        for (IMember measure : measures) {
            singleMeasureList.clear();
            singleMeasureList.add(measure);
            if ( prefetchMgr != null && prefetchMgr.isQueryOnlyForPrefetchedMeasures(singleMeasureList) )
            {
              prefetchMeasures.add(measure);
            } else {
              requestedMeasures.add(measure);
            }
        }
    }

    /**
     * Merges a measure into the existing mask bucket that shares the most aggregate bits with it,
     * so that fewer aggregate queries are issued. For example, a measure with mask 0110 and an
     * existing bucket 0011 share bit 0010; the 0011 bucket is moved to key 0010 and the measure
     * joins it.
     */
    private static long getBestFitMask( HashMapLongObject<Collection<IMember>> aggrCubeMaskToMeasures, long measureCubeMask ) {
        // If it is already in a mask bucket, stop.  No reason to downgrade out of it.
        if ( aggrCubeMaskToMeasures.get(measureCubeMask) != null ) {
            return measureCubeMask;
        }
        // Otherwise, iterate through the existing buckets and find a mask that has bits in common with this one,
        // One with the most bit matches wins.
        long bestFitMask = 0;
        long originalMask = 0;
        int numSetBitsInBestFitMask = 0;
        IteratorLong existingCubeMaskIter = aggrCubeMaskToMeasures.keySetIterator();
        while ( existingCubeMaskIter.hasNext() ) {
            long mask = existingCubeMaskIter.next();
            long maskWithThisMeasure = mask & measureCubeMask;
            int setBits = Long.bitCount(maskWithThisMeasure);
            // Strictly greater, so on ties the first bucket seen by the iterator wins.
            if ( setBits > numSetBitsInBestFitMask ) {
                numSetBitsInBestFitMask = setBits;
                bestFitMask = maskWithThisMeasure;
                originalMask = mask;
            }
        }

        // If we found an existing mask to downgrade to, we change that bucket in the hashmap and put in the new mask
        // key, adding the old bucket measure collection to the new bucket, or creating a new one.
        long maskToUse = measureCubeMask;
        // With no overlap at all, the measure keeps its own mask and starts a new bucket.
        if ( numSetBitsInBestFitMask > 0) {
            if ( (bestFitMask & originalMask) == 0 ) {
                throw new IllegalStateException("Downgrading measures to mask that has no bits in common...should never happen.");
            }
            // The old bucket is re-keyed under the narrower mask; its measures now go only to the
            // aggregates common to both.
            Collection<IMember> measures = aggrCubeMaskToMeasures.remove(originalMask);
            Collection<IMember> bestFitMaskMeasures = aggrCubeMaskToMeasures.get(bestFitMask);
            if ( bestFitMaskMeasures == null ) {
                aggrCubeMaskToMeasures.put(bestFitMask, measures);
            } else {
                bestFitMaskMeasures.addAll(measures);
            }
            maskToUse = bestFitMask;
        }
        return maskToUse;
    }
    
    /**
     * generateSelectionsBasedOnMeasuresAndSlicers groups the passed measures by the aggregates that satisfy them.
     * Measures with the same aggregate mask share one set selection, unless one of those aggregates has a slicer;
     * then a set selection is created for each combination.
     */
    private void generateSelectionsBasedOnMeasuresAndSlicers(ROLAPMetaAggregateCube [] aggrCubes,
									                         Collection<IMember> measuresIn,
									                         Collection<IMember> [] selectionsIn,
									                         Collection<SetSelections> setSelectionsOut)
       throws InterpreterException
    {

        // For each aggrCube, we create a bitmask.  For instance, if 8 aggregate cubes are being passed, 00001000 means measures
        // belongs only to the 4th aggregateCube.  If it is 00001001, then it belongs to the 1st and 4th aggregate
        // cubes.   Any 1 bit indicates the measure is in that corresponding aggregate.  
        
        HashMapLongObject<Collection<IMember>> aggrCubeMaskToMeasures = new HashMapLongObject<Collection<IMember>>();
        long aggrCubesWithSlicersMask = getAggrCubeMaskToMeasures(aggrCubes, measuresIn, aggrCubeMaskToMeasures );

        IteratorLong it = aggrCubeMaskToMeasures.keySetIterator();
        while ( it.hasNext() ) {
           long aggrCubeMask = it.next();
           Collection<IMember> measuresWithMask = aggrCubeMaskToMeasures.get(aggrCubeMask);

            // Prefetch: Discard selection with measures only for prefetch.
            if(prefetchManager != null &&
               prefetchManager.isQueryOnlyForPrefetchedMeasures(measuresWithMask))
            {
                continue;
            }

           // We have to return one selection set for each distinct set of measures AS LONG AS we have aggregate slices.
           // Therefore if two measures have the same mask (is in the same aggregates bitset positions), but there are
           // aggregate slices involved, we have to return two sets because the slicer needs to factor into the query
           // selections.
           if ( (aggrCubeMask & aggrCubesWithSlicersMask) == 0 ) {
                // If there are no slicers for this mask, we can return one set for all matching measures for this mask.
              SetSelections setSelections =
                   SetSelections.createSetSelections(selectionsIn, measuresWithMask, getCubeMeasuresHierarchyIndex());  
              setSelectionsOut.add(setSelections);
           } else {
              // If there is a slicer for any of the systems, we can't combine for this
              Collection<SetSelections> setSelections = createSetSelectionPerCombination(selectionsIn, measuresWithMask);
              setSelectionsOut.addAll(setSelections);
           }
        }
    }

    /**
     * Drops the prefetch measures that were discarded from the set selections from the original set selection.
     * @param origSetSelections
     * @param setSelections
     * @return
     */
    private SetSelections updateSetSelectionForDiscardedPrefetchMeasures(SetSelections origSetSelections,
                                                                         SetSelections [] setSelections)
    {
        // Only when prefetch measures were injected can some of them have been dropped by the
        // split above.
        if(prefetchManager != null && prefetchManager.addedPrefetchMeasures())
        {
            Hierarchy [] hierarchies = getCubeHierarchies();
            int measuresIndex = getCubeMeasuresHierarchyIndex();
            HashSet<IMember> reducedMeasures = new HashSet<IMember>();
            Collection<IMember> [] originalSelections = origSetSelections.getSelections(hierarchies);
            for(SetSelections setSelection : setSelections)
            {
                reducedMeasures.addAll(setSelection.getSelections(hierarchies)[measuresIndex]);
            }

            // If every original measure survived, the original selections are reused unchanged.
            if(reducedMeasures.containsAll(originalSelections[measuresIndex]))
            {
                return(origSetSelections);
            }
            return SetSelections.createSetSelections( originalSelections,
                                                      reducedMeasures ,
                                                      measuresIndex);
        }
        return(origSetSelections);
    }
    
    /**
     * seperateMeasuresByType will take the measures and split then into custom, semi, and others
     * @param measures
     * @param customAggrsOut
     * @param semiAggrsOut
     * @param otherAggrsOut
     */
    private void separateMeasuresByType(Collection<IMember> measures,
                                           Collection<IMember> customAggrsOut,
                                           Collection<IMember> semiAggrsOut,
                                           Collection<IMember> otherAggrsOut)
    {
        for (IMember member : measures) {
            ROLAPMeasure measure = (ROLAPMeasure) member;
            if ( measure.isSemiAggregate() ) {
                if ( measure.containsNonFirstLastAggregateRule() ) {
                    // Measures whose only rules are first and last aggregates are treated as others.
                    semiAggrsOut.add(measure);
                } else {
                    otherAggrsOut.add(measure);
                }
           } else {
               AggregateTypeEnum aggrType = measure.getRegularAggregate();
               if ( aggrType == AggregateTypeEnum.UNKNOWN ) {
                  customAggrsOut.add(measure);
               } else {
                  otherAggrsOut.add(measure);
               }
           }
        }
    }

    /**
     * generateSetSelectionsToPreventIncompleteSetsCustom will find out if there are any aggregate cubes that are associated with the cube.
     * If aggregate cubes exists, it will break the selections into multiple selections which when aggregated will prevent
     * returning the set which is custom aggregates. That means that one set is required for first, last or semi, and one
     * for any othe raggregate that would be sat isfied by the Fact table.
     * @param setSel
     * @return The updated setSel or the original setSel if aggregate cubes dont exist against this model
     * @throws InterpreterException
     */
    
    private SetSelections [] generateSetSelectionsToPreventIncompleteSetsCustom(SetSelections setSel)
        throws InterpreterException
    {
        // The big deal here is that we have to return a set of setSelections that will break apart when the aggregates are executed to prevent
        // the double counting.   We have to find out which aggregates satisfy together to avoid double counting.

        // If there are no aggregate cubes associated with the model, we return the
        // original setSel.
        ROLAPMetaAggregateCube [] aggrCubes = ((ROLAPBaseCube) getCube()).getModelCube().getAggregateCubes();
        if ( aggrCubes == null || aggrCubes.length == 0 ) {
            return new SetSelections[] {setSel};
        }
        // The cube masks are 64-bit longs, so only the first 64 aggregate cubes can be given a
        // bit.
        if ( aggrCubes.length > 64 ) {
            ROLAPLog.logError("ROLAPQuery",
                              "Dynamic Cubes can only process 64 aggregate cubes due to using an 8 byte long bitmask.  Only the first aggregate cubes will be considered."
                             );
               ROLAPMetaAggregateCube [] newAggrCubes = new ROLAPMetaAggregateCube[64];
               System.arraycopy(aggrCubes, 0, newAggrCubes, 0, 64);
               aggrCubes = newAggrCubes;
        }

        Hierarchy [] hierarchies = getCubeHierarchies();
        int measuresIndex = getCubeMeasuresHierarchyIndex();


        ArrayList<SetSelections> returnSelectionList = new ArrayList<SetSelections>(); 

        // Right now custom aggregates can cause double counting, so we are forced to separat etheir selecitons from
        // the standard aggregates in the list.   But this is driven by the combinations. For each combination that exists
        // where measures can be separated we must add into the list.
        Collection<IMember> customAggrs = new ArrayList<IMember>();
        Collection<IMember> semiAggrs = new ArrayList<IMember>();
        Collection<IMember> otherAggrs = new ArrayList<IMember>();
        Collection<IMember> [] origSelections = setSel.getSelections(hierarchies);
        // Custom, semi and other measures are kept in separate set selections so that mixing them
        // in one aggregate query cannot double count.
        separateMeasuresByType(origSelections[measuresIndex], customAggrs, semiAggrs, otherAggrs);

        // Prefetch: If the measures are only prefetched measures, then don't process them!
        if( prefetchManager != null &&
            prefetchManager.isQueryOnlyForPrefetchedMeasures(otherAggrs))
        {
            otherAggrs.clear();
        }

        // Process each measure type separately.
        // If the size is 0, then don't even bother because there is nothing to send.
        if ( otherAggrs.size() > 0 ) {
            generateSelectionsBasedOnMeasuresAndSlicers(aggrCubes, otherAggrs, origSelections, returnSelectionList);
        }
        if ( customAggrs.size() > 0 ) {
            generateSelectionsBasedOnMeasuresAndSlicers(aggrCubes, customAggrs, origSelections, returnSelectionList);
        }
        if ( semiAggrs.size() > 0 ) {
            generateSelectionsBasedOnMeasuresAndSlicers(aggrCubes, semiAggrs, origSelections, returnSelectionList);
        }

        return (returnSelectionList.toArray(new SetSelections[0]));
    }

    
	protected static void recordCacheMissInfo(ROLAPBaseCube cube, long startTime)
	{
	      long execTime = System.currentTimeMillis() -startTime;
	      CacheMetricsTracker metricsTracker = cube.getTupleStorageMetrics();
	      if ( metricsTracker != null ) {
	          metricsTracker.incrementAvgMissTime(execTime);
	          metricsTracker.incrementMissData(1);
	      }
	}
	

    /**
     * Prints a trace message indicating that an SQL query returned no results from
     * the database. Optionally, output the original exception, if available. Exception
     * can be available if this method is used in exception handler paths.
     * @param query The query that is being processed
     * @param ex Optional exception to log (may reveal more details about what happened).
     */
    public static void logMsgNoResultForQuery( IROLAPQuery query, XQERuntimeException ex ) {
        ROLAPLog.logTrace("ROLAPQuery", "No result for query " + query.getName());
        if ( ex != null ) {
            ROLAPLog.logError("ROLAPQuery","",ex);
        }
    }

    /**
     * Gets the metrics for the last query run by this strategy.
     * 
     * @return the query metrics for the last fetch
     */
    public final ROLAPQueryExecuteMetrics getLastQueryMetrics() {
    	return lastQueryMetrics;
    }
      
    /**
     * Sets the cubelet hint, specifying which cubelet storage to load data into.
     * @param aCubeletHint
     */
    @Override
    public final void setCubeletHint(String aCubeletHint) {
        cubeletHint = aCubeletHint;
    }
    
    /**
     * Gets the cubelet hint, specifying which cubelet storage to attempt to read or write
     * to for caching purposes.  May be null.
     * @return the cubeletHint
     */
    @Override
    public final String getCubeletHint() {
        return cubeletHint;
    }


    /**
      * Build cube queries based on the set selections, one for each combination.
      * @param setToFetch The set selections for generating the ROLAP queries
      * @param groupQueryOut The top level list of queries
      * @throws InterpreterException
      */

    public void buildROLAPQueries(SetSelections setToFetch,
                                       boolean isAgainstAggrTable,
                                       boolean isOverFetchingAllowed, 
                                       boolean isCustomAggregateAllowed,          
                                       ROLAPQueryGroup groupQueryOut,
                                       List<V5ProviderCombination> combinations)
    	throws InterpreterException
    {
        if(combinations == null)
        	combinations = prepareV5ProviderCombinations(setToFetch, isAgainstAggrTable);
        
        int numberOfCombinations = combinations.size();
        // Rejects the request up front if the number of database queries would exceed the resource
        // limit.
        ResourceMonitor.checkNumberOfDBQueries(numberOfCombinations);
        
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

        // For each combination, build the query
        HashMap<Level, HashSet<IROLAPCommonMember>> levelToSelectionsMap = new HashMap<Level, HashSet<IROLAPCommonMember>>();
        HashMap<Level, ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>> levelToLevelKeysMap =
        		new HashMap<Level, ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>>();
        int origQueryCount = groupQueryOut.queryCount();
        // Query names are numbered from 1 and continue after the queries already in the group,
        // because the group may hold queries from earlier calls.
        int comboIndex = origQueryCount + 1;
        for (V5ProviderCombination combination : combinations) {
            if(cancelManager != null && cancelManager.isRequestCancelled())
            {
            	throw new OperationCanceledException();
            }
            ROLAPQuery query = null;
            query =  combinationToV5ProviderQuery(comboIndex, combination.getSelections(), isAgainstAggrTable, isOverFetchingAllowed, isCustomAggregateAllowed,
            		levelToSelectionsMap, levelToLevelKeysMap);
            
            if (query != null && combination instanceof V5ProviderAggregateCombination){
            	query.setFLAggregateMemberFilter((V5ProviderAggregateCombination)combination);
            }
            
            if (query != null)
            {
                if (getPushDownMode())
                {
                	query.setPushdownManager(mPushdownManager);
                }
                groupQueryOut.addQuery(query);
                // Only queries that were built consume a number, so the names stay consecutive.
                comboIndex++;
            }
        }
    }

  /**
   * This class is responsible for determining whether or not the prefetch measures
   * are needed or not.  The strategy used is that it determines if they are and
   * if so, then it will add them to the set.  If it determines that a query is
   * only for prefetch measures, the query is not created or run down stream.
   *
   */
  private static final class MeasurePrefetchManager
  {
    private final static int PERCENTAGE_FACTOR = 100;
    private static final String AVOID_MSG =
        "Measures prefetch optimization avoided a query for only prefetched measures: ";

    /**
    * 30% threshold is the default value we use for
    * going with measures prefetch.
    */
    final static double DEFAULT_MEASURES_THRESHOLD = 0.3;

    /**
      * Records the index of the MEASURES dimension in the current cube.
      */
    private final int measureIdx;

    /**
     * The measures requested by the query.
     */
    private final IMember [] requestedMeasures;

    /**
      * If there are measures other than those in the existing query,
      * then they are placed here and treated as a pre-fetch.
      */
    private final IMember [] unrequestedMeasuresToInject;

    /**
      * This flag is set to true if measures have been added for
      * the sole reason of just prefetching them.
      */
    private boolean addedPrefetchMeasures = false;

    MeasurePrefetchManager( IMember[] measuresMembers, int measIdx) {
        measureIdx = measIdx;
        requestedMeasures = measuresMembers;
        unrequestedMeasuresToInject = getUnlistedSupportedMeasures(measuresMembers);
    }

    public boolean addedPrefetchMeasures() {
      return(addedPrefetchMeasures);
    }

    /**
    * injectPrefetchMeasures - checks if measures need to be prefetched.
    * If they do they are injected into the setToFetch.
    * @param hierarchies Cube hierarchies.
    * @param setToFetch The set to fetch.
    * @param measuresThreshold The threshold value defined on the cube.
    * @return The updated selection set.
    */
    public ISet injectPrefetchMeasures ( Hierarchy [] hierarchies, 
                                                ISet setToFetch,
                                                int measuresThreshold) {
        // If there are unlisted measures, then we explicitly add, and
        // do not fetch the partial set of measures.
        if ( unrequestedMeasuresToInject.length > 0 ) {
            // Only prefetch when enough of the measures were requested.
            if (optPrefetchAllMeasures(unrequestedMeasuresToInject, requestedMeasures, measuresThreshold )) {
                  if (unrequestedMeasuresToInject != null && unrequestedMeasuresToInject.length > 0) {
                      Collection<IMember> [] selections = ((Set)setToFetch).selectionsInHierarchies(hierarchies);
                      selections[measureIdx].addAll(Arrays.asList(unrequestedMeasuresToInject));
                      setToFetch = BlockTupleStorageUtil.createCjsFromMemberSelections(selections);
                      addedPrefetchMeasures = true;
                      if ( ROLAPLog.isOn("ROLAPQuery", LogLevel.INFO) ) {
                          ROLAPLog.log("ROLAPQuery",
                                   "Measures prefetch optimization added measures: "+ Arrays.toString(unrequestedMeasuresToInject));
                       }
                  }
            }
        }
        return setToFetch;
    }

    public boolean isQueryOnlyForPrefetchedMeasures(Collection<IMember> queryMeasures) {
        // Without injected measures nothing can be prefetch-only, so every query is treated as
        // needed.
        if(unrequestedMeasuresToInject.length == 0) {
            return(false);
        }
        // We need to be able to modify the collection.
        Collection<IMember> modifiableQueryMeasures = new HashSet<IMember>(queryMeasures);
        // removeAll returns false when no requested measure was present, meaning every measure in
        // the query was added only for prefetch. An empty input also yields true here.
        boolean onlyPrefetchMeasures = ! modifiableQueryMeasures.removeAll(Arrays.asList(requestedMeasures));
        if ( onlyPrefetchMeasures && ROLAPLog.isOn("ROLAPQuery", LogLevel.INFO) ) {
            ROLAPLog.log("ROLAPQuery",
                         AVOID_MSG + modifiableQueryMeasures
                        );
        }
        return(onlyPrefetchMeasures);
    }

    private IMember[] getUnlistedSupportedMeasures(IMember[] measuresSelections) {
        List<IMember> mbrList = getAllMeasuresFromCube(measuresSelections);
        removeUnsupportedMeasureTypes(mbrList);
        removeAlreadySelectedMeasures(measuresSelections, mbrList);
        return mbrList.toArray(new IMember[mbrList.size()]);
    }

    private void removeAlreadySelectedMeasures(IMember[] measuresSelections,
                                                            List<IMember> mbrList) {
        for (int meaIdx = 0; meaIdx < measuresSelections.length; meaIdx++) {
            IMember selectedMeasure = measuresSelections[meaIdx];
            for (int i = 0; i < mbrList.size(); i++) {
                ROLAPMeasure rm = (ROLAPMeasure) mbrList.get(i);
                if (rm.getName().equals(selectedMeasure.getName())){
                    mbrList.remove(i);
                }
            }
        }
    }

    /**
     * Remove calculated, semi, unsupported and hidden measures.
     * @param mbrList List ROLAPMeasures
     */
    private static void removeUnsupportedMeasureTypes(List<IMember> mbrList) {
        ListIterator<IMember> listIterator = mbrList.listIterator();
        while (listIterator.hasNext()) {
            ROLAPMeasure rm = (ROLAPMeasure) listIterator.next();
            // Calculated measures are not supported.
            if (rm.isCalculatedMember() ) {
                listIterator.remove();
            } else if (rm.isSemiAggregate()){
                listIterator.remove();
            } else if ( rm.getRegularAggregate() == AggregateTypeEnum.UNSUPPORTED ||
                        rm.getRegularAggregate() == AggregateTypeEnum.CALCULATED ) {
                listIterator.remove();
            } else {
                if (!rm.isVisible()){
                    listIterator.remove();
                }
            }
        }
    }

    private List<IMember> getAllMeasuresFromCube(IMember[] measuresSelections) {
        List<IMember> mbrList = new ArrayList<IMember>();
        // Taking the first member and navigating to the measures
        // dimension is an easier way to get to the first level of all of them.
        if (measuresSelections.length > 0) {
            ROLAPDimension mDim = ((ROLAPMeasure) measuresSelections[0]).getROLAPDimension();
            ROLAPLevel allLevel = (ROLAPLevel) (mDim.getLevel(0));
            // get all members, visible or not
            mbrList = allLevel.getMembers(false, true);
        }
        return mbrList;
    }

    /**
    * Computes value of measures threshold.
    * @param measuresThreshold Configuration value.
    * @return threshold as a decimal number.
    */
    private static double getMeasuresThreshold(int measuresThreshold) {
        // The default is always overwritten below, so the configured value, clamped to 0..100, is
        // what takes effect.
        double threshold = DEFAULT_MEASURES_THRESHOLD;
        int arg = measuresThreshold;
        // Clamp to 0..100 so the ratio stays within 0.0..1.0; for example 150 becomes 1.0 and -5
        // becomes 0.0.
        if (arg < 0) {
            arg = 0;
        } else if (arg > PERCENTAGE_FACTOR) {
            arg = PERCENTAGE_FACTOR;
        }
        threshold = (((double) arg) / (PERCENTAGE_FACTOR));

        return (threshold);
    }

    /**
    * Checks if the measures prefetch can be done: true when the number of
    * requested measures reaches the threshold share of all measures.
     * @param unlistedMeasures Measures that were not requested.
     * @param listedMeasureSet Measures that were requested.
     * @param measuresThreshold Configuration value.
     * @return true if the measures prefetch can be done.
     */
    private static boolean optPrefetchAllMeasures(IMember[] unlistedMeasures, IMember[] listedMeasureSet, int measuresThreshold) {

        int measureCount = unlistedMeasures.length + listedMeasureSet.length;
        // Worked example: 3 requested plus 7 unrequested gives 10 measures; a threshold of 30
        // gives round(10 * 0.3) = 3, so 3 requested measures are enough to prefetch the other 7.
        double thr = Math.round(measureCount * getMeasuresThreshold(measuresThreshold));
        if (listedMeasureSet.length >= thr) {
            return (true);
        }

        return (false);
    }
  }
}

/*
 * Answers cell requests on a virtual cube by querying each of its source cubes and merging their
 * cell values into one result set. execute may first mark error cells for tuples that no source
 * cube can supply, if the configuration enables it. When the data cache is usable, it then serves
 * what it can from block tuple storage, so only the uncached part of the set is fetched. The rest
 * is split by hierarchy, and one SourceCubeQuery per source cube runs on a thread pool, returning
 * its result set with index maps back to the virtual selections. SourceCubeResultIterator walks
 * those results in virtual-ordinal order so calculateMergedValue can combine matching cells with
 * the cube's or a member's merge operator. Merged cells go to the caller's result set and, with
 * the cache on, back into tuple storage, while timing and hit counts are written in finally blocks
 * so they are recorded even when a step throws.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CubeRequestMetrics;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.VirtualCubeRequestMetrics;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSetIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetToListAdaptor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SecuredResultSetHelper;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite.ICompositionCalculator;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XProfileInfoCollector;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

/**
 * Instance fields carry state between the steps of one execute: memberCmps is cleared before each
 * data cache fetch and reused for the write-back, and lastQueryMetrics is replaced at each
 * execute.
 */
public class ROLAPVirtualQueryStrategy extends QueryStrategy {

    /**
     * Merge operator ids produced by opStringToId and switched on in calculateMergedValue. Id 0
     * stands for an unrecognized operator string, and Integer.MIN_VALUE is used separately in the
     * per-member op arrays to mean no override.
     */
    final static  int MERGE_OP_SUM      = 1;
    final static  int MERGE_OP_MULTIPLY = 2;
    final static  int MERGE_OP_MINUS    = 3;
    final static  int MERGE_OP_DIVIDE   = 4;
    final static  int MERGE_OP_MAX      = 5;
    final static  int MERGE_OP_MIN      = 6;
    final static  int MERGE_OP_NOP      = 7;

    /**
     * Given to each HashMapObjectInt<IMember> selection map built here, and also returned by
     * getDefaultSelectionForMissingHierarchies as a negative count meaning a default member could
     * not be used.
     */
    private final static int SELECTIONTOINDEXBYHIER_NULL_VALUE = -1;
    private final static String NEWLN = System.getProperty("line.separator");

    /**
     * Member compositions from the virtual security manager, computed lazily by
     * constructBlockStorageRequest only when the cube has security restrictions; cleared before
     * each cache fetch so the fetch and the later write-back of the same execute share one
     * computation.
     */
    private HashMapObjectLong<IMember> memberCmps = null;
    /**
     * Copied into every block storage request; set through setCubeletHint.
     */
    private String cubeletHint = null;
    /**
     * Metrics of the most recent execute, kept so getLastQueryMetrics can report them after the
     * call returns.
     */
    private ROLAPQueryExecuteMetrics lastQueryMetrics = null;

    /**
     * Taken from the execution environment current when this strategy is constructed; when it is
     * null, every cancellation check in this strategy is skipped.
     */
    CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
    
    /**
     * Runs the strategy under a ZipiTimer named for this phase; the timer may be null, so it is
     * stopped only when one was started, and it is stopped even if execution throws.
     */
    @Override
	public void execute(final CrossJoinedSet cjs, final IResultSet resultSet)
            throws InterpreterException {
        final ZipiTimer zipiTimer = ZipiBridge.startTimer("DCExecutionInQueryStrategy", ZipiContext.getQRDName());
        try {
            tryToExecute(cjs, resultSet);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * Order of work: error cells, an optional data cache lookup that narrows the set, then source
     * cube querying for whatever the cache did not return. The finally block is bookkeeping that
     * must run even on failure or cancellation, including ending the profiler begun before the try
     * and leaving the trace context entered at the top.
     */
    private void tryToExecute(final CrossJoinedSet cjs, final IResultSet resultSet)
            throws InterpreterException {
        // The trace context entered here is exited in the outer finally, so all work in between is
        // tagged with the virtual cube's name.
        final com.norbevia.xqe.trace.TraceContext traceCtx = com.norbevia.xqe.trace.TraceContext.enter();
        traceCtx.addAttribute("rolapCube", this.getCube().getName());
        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", "Started execution of Virtual Query Strategy.");

        // Seeded with the number of cells the result set already holds.
        final ROLAPQueryExecuteMetrics queryMetrics = new ROLAPQueryExecuteMetrics(resultSet.cellCount());

        // The profile node is cast to XQueryStrategy and begun before the try, so the end call in
        // finally always matches it.
        final XQueryStrategy queryStrategyProfiler = (XQueryStrategy) this.getInfoData().getQueryStrategyProfileNode();
        queryMetrics.setProfileNode(queryStrategyProfiler);

        lastQueryMetrics = queryMetrics;  //save for XQE server performance metrics
        long startTime = System.nanoTime();

        queryStrategyProfiler.begin();
        try {
            // An empty crossjoin skips all fetching, but the finally block still records metrics
            // and closes the profiler and trace.
            if (cjs.size() > 0) {
                ISet setToFetch = cjs;

                SetSelections setSel = new SetSelections(setToFetch);
                // Error cells are added before any fetch, so they share the result set with cached
                // and merged values; populateErrorCells returns at once unless the configuration
                // enables it.
                populateErrorCells(setSel, resultSet);

                final ROLAPVirtualCube combiCube = (ROLAPVirtualCube) this.getCube();
                IBlockTupleStorage blockStorage = combiCube.getBlockTupleStorage();

                // Stays null unless the cache fetch supplies per-hierarchy selections for the
                // remaining set; null tells tryToExecuteToTupleStorage to derive them from the set
                // itself.
                IMember[][] memberSelections = null;
                if (isDataCacheEnabled() && !cjs.exceedsThreshold()) {   //only query the data cache if it is enabled and the tuple set does not exceed the MDX subquery threshold
                    queryMetrics.notifyOperationStart(XQueryStrategy.Operation.DATA_CACHE_RETRIEVAL);

                    final HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true /* autostart */);
                    try {
                        //always create new member compositions per request
                        memberCmps = null;
                        // The request's value list is an adaptor over the caller's result set
                        // rather than a new list.
                        final IBlockTupleStorageRequest request = constructBlockStorageRequest(setSel, combiCube, new ResultSetToListAdaptor(resultSet));

                        // The fetch reports what the cache could not answer: getSelectionsToFetch
                        // gives per-hierarchy member arrays and createSet gives the set still to
                        // query, which replaces setToFetch.
                        final BlockTupleStorageFetchResult fetchResult = ((CubeletStorage)blockStorage).getTupleValues(request);
                        memberSelections = fetchResult.getSelectionsToFetch();
                        setToFetch = fetchResult.createSet();
                    } finally {
                        // Runs even if the fetch throws. In that case setToFetch is still the full
                        // cjs, so the remaining size reported equals the requested size; a null or
                        // empty remaining set means the cache answered every tuple and is reported
                        // as zero.
                        queryMetrics.notifyOperationEnd(XQueryStrategy.Operation.DATA_CACHE_RETRIEVAL, resultSet.cellCount());

                        BigInteger returnSetSize = BigInteger.ZERO;
                        if ((setToFetch != null) && (setToFetch.size() != 0)) {
                            returnSetSize = ((CrossJoinedSet) setToFetch).noOverflowSize();
                        }
                        queryMetrics.setDataCacheMetrics(cjs.noOverflowSize(), returnSetSize, timer.getElapsedTimeInMilliseconds());
                    }
                }

                if ((setToFetch != null) && (!setToFetch.isEmpty())) {  //only run the query if there are tuples not found in the cache
                    // Passing the cache's member selections spares recomputing them from the set.
                    executeToTupleStorage(setToFetch, memberSelections, resultSet, blockStorage, queryMetrics);
                }
            }
        } finally {
            // Hits counted during the fetch go to the cube's tuple storage and data cache metrics;
            // zero hits leave those untouched.
            final long cacheHits = queryMetrics.getDataCacheHits();
            if (cacheHits > 0) {
                incrementCacheHits(cacheHits);
            }

            ((ROLAPCube) getCube()).getMetrics().recordQueryTime(queryMetrics.getVirutalCubeSourceCubeOperationDuration(),
                    System.nanoTime() - startTime);

            // The summary lists requested tuples, cache hits and the fetch count, and is formatted
            // only when INFO logging is on for this category.
            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
                final long cacheMisses = queryMetrics.getFetchCount();
                final String msg = String.format(
                        "Finished execution of Virtual Query Strategy for report %s" + NEWLN +
                        "   Requested %d tuples" + NEWLN +
                        "   Found %d tuples in data cache" + NEWLN +
                        "   Merged %d tuples from source cubes.",
                        getReportName(), cjs.size(), cacheHits, cacheMisses);
                ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance", msg);
            }

            TestEnvironmentOptions.TestHitCountTracker.updateFromQueryMetrics(queryMetrics);

            // Update the metrics for the cube
            final RequestEnvironment reqEnv = (RequestEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment()
                    .getRequestEnvironment();
            final CubeRequestMetrics reqMetrics = reqEnv.getRequestMetrics().getCubeMetrics(getCube());
            reqMetrics.update(queryMetrics);

            // Pipeline result sets also report how long cell enqueueing waited; other result sets
            // add nothing here.
            if (resultSet instanceof PipelineResultSet) {
                reqMetrics.incrementPipelineWaitTime(((PipelineResultSet) resultSet).getTotalCellEnqueueWaitTime());
            }

            queryStrategyProfiler.end();

            traceCtx.exit();
        }
    }
    
    /**
     * Wraps the source cube fetch and merge in their own ZipiTimer, stopped in finally.
     */
    private void executeToTupleStorage(final ISet setToFetch, final IMember[][] setToFetchMemberSelections,
            final IResultSet resultSet, final IBlockTupleStorage tupleStorage, final ROLAPQueryExecuteMetrics queryMetrics)
                    throws InterpreterException {
        final ZipiTimer zipiTimer = ZipiBridge.startTimer("DCExecutingToTupleStorage", ZipiContext.getQRDName());
        try {
            tryToExecuteToTupleStorage(setToFetch, setToFetchMemberSelections, resultSet, tupleStorage, queryMetrics);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * Turns the remaining set into per-hierarchy member lists of the virtual cube, runs one query
     * per source cube over them, and merges the results into resultSet and tupleStorage. Elapsed
     * time is added to the source cube duration metric even when a step throws, and tryToExecute
     * later records that duration as the query time.
     */
    private void tryToExecuteToTupleStorage(final ISet setToFetch, IMember[][] setToFetchMemberSelections,
            final IResultSet resultSet, final IBlockTupleStorage tupleStorage, final ROLAPQueryExecuteMetrics queryMetrics)
                    throws InterpreterException {
        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
            ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPQuery.Performance", "Started executing to Tuple Storage: " + setToFetch.toString());
        }

        final long dataQueryStartTime = System.nanoTime();
        // CUBE_RETRIEVAL is closed in finally with the result set's cell count, even when a source
        // query fails.
        queryMetrics.notifyOperationStart(XQueryStrategy.Operation.CUBE_RETRIEVAL);

        try {
            final ROLAPVirtualCube combiCube = (ROLAPVirtualCube) this.getCube();

            // Get the array of hierarchies for the combined cube
            final Hierarchy[] hierarchies = combiCube.getHierarchies().toArray(new Hierarchy[0]);
            final int hierCount = hierarchies.length;

            // now split the selections by hierarchy
            final ArrayList<IMember>[] selectionsByHierarchy =
                (ArrayList<IMember>[]) ArrayCast.uncheckedCast(new ArrayList[hierCount]);
            if (setToFetchMemberSelections == null) {
                //Only fetch the member selections here if the data cache did not already supply them.
                setToFetchMemberSelections = setToFetch.getMembers(hierarchies);
            }

            for (int i = 0; i < hierCount; ++i) {//for each hierarchy
                // The selections array must have one entry per hierarchy in that order; each entry
                // is copied into a list so later steps can address members by position.
                final IMember[] mems = setToFetchMemberSelections[i];

                final ArrayList<IMember> al = new ArrayList<IMember>();
                al.addAll(Arrays.asList(mems));

                selectionsByHierarchy[i] = al;
            }//for i

            final Map<Cube, SourceCubeQueryReturnType> cubeToSourceCubeQueryResult =
                new HashMap<Cube, SourceCubeQueryReturnType>();

            // A second, separate copy of each list is shared by every source cube query and by the
            // merge. All worker threads read these same lists, so they must not change while the
            // queries run.
            final ArrayList<IMember>[] vcSelectionsLists =
                (ArrayList<IMember>[]) ArrayCast.uncheckedCast(new ArrayList[selectionsByHierarchy.length]);
            for (int i = 0; i < selectionsByHierarchy.length; i++) {
                vcSelectionsLists[i] = new ArrayList<IMember>(selectionsByHierarchy[i]);
            }
            // Returns only after one result per source cube has been collected, keyed by source
            // cube in the map.
            performSourceCubeQueries(vcSelectionsLists, cubeToSourceCubeQueryResult);

            queryResultToTupleStorage(resultSet, tupleStorage, cubeToSourceCubeQueryResult, vcSelectionsLists, setToFetch);
        } finally {
            queryMetrics.incrementVirutalCubeSourceCubeOperationDuration(System.nanoTime() - dataQueryStartTime);
            queryMetrics.notifyOperationEnd(XQueryStrategy.Operation.CUBE_RETRIEVAL, resultSet.cellCount());

            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
                ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPQuery.Performance", "Finished executing to Tuple Storage.");
            }
        }
    }

    /**
     * Times the merge under its own ZipiTimer, stopped in finally.
     */
    private void queryResultToTupleStorage(final IResultSet resultSet, final IBlockTupleStorage tupleStorage,
            final Map<Cube, SourceCubeQueryReturnType> cubeToSourceCubeQueryResult,
            final ArrayList<IMember>[] vcSelections, final ISet fetchedSet) throws InterpreterException {
        final ZipiTimer zipiTimer = ZipiBridge.startTimer("DCMergingQueryResultsToTupleStorage", ZipiContext.getQRDName());
        try {
            tryToQueryResultToTupleStorage(resultSet, tupleStorage, cubeToSourceCubeQueryResult, vcSelections, fetchedSet);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * First precomputes, for each selected virtual member, the merge operator and precedence
     * configured on each of its source members. It then walks the source results in virtual order,
     * picks the operator for each output tuple, computes the value and adds it to resultSet. With
     * the data cache on, merged values are also written back to tuple storage, and a merged value
     * of null adds no cell.
     */
    private void tryToQueryResultToTupleStorage(final IResultSet resultSet, final IBlockTupleStorage tupleStorage,
            final Map<Cube, SourceCubeQueryReturnType> cubeToSourceCubeQueryResult,
            final ArrayList<IMember>[] vcSelections, final ISet fetchedSet) throws InterpreterException {
        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
            ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPQuery.Performance", "Started merging query results to Tuple Storage: " + fetchedSet.toString());
        }

        List<TupleValue> mergedResults = null;
        // Merged values are collected only when they can be written back to the data cache;
        // otherwise the list stays null and nothing is stored.
        if (isDataCacheEnabled() && !resultSet.getQuerySet().exceedsThreshold()) {
            mergedResults = new ArrayList<TupleValue>();
        }

        // Saved so the finally block can report how many cells the merge added.
        final int initialResultSetCellCount = resultSet.cellCount();
        final HighPrecisionStopWatch mergeOperationTime = new HighPrecisionStopWatch(true /* autostart */);
        try {
            final ROLAPVirtualCube combiCube = (ROLAPVirtualCube) this.getCube();
            final Cube[] cubes = combiCube.getSourceCubes();

            if (cubes.length == 2) {
                XQEDebugLog.out.println(" ->Cube A = " + cubes[0].getName());
                XQEDebugLog.out.println(" ->Cube B = " + cubes[1].getName());
            }

            // Maps each source cube to its position in getSourceCubes, the same index used by
            // source member pairs and by opCubeIndex.
            final HashMapObjectInt<Cube> cubeToIndex = new HashMapObjectInt<Cube>();
            for (int j = 0; j < cubes.length; j++) {
                cubeToIndex.put(cubes[j], j);
            }
            final String op = combiCube.getMergeOperator();
            // An unrecognized operator string gives id 0, which calculateMergedValue turns into
            // zero for every tuple that has a numeric operand.
            final int defaultOpId = opStringToId(op);
            if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                ROLAPLog.log("ROLAPCubes.Virtual", "Default merge operation = " + op + ", id = " + defaultOpId);
            }

            // Both maps are keyed by virtual member and hold one slot per source member, in
            // getSourceMembers order or, for shared dimensions, in the order of the dimension's
            // cube indexes. Integer.MIN_VALUE in an op array marks a slot with no configured
            // operator.
            final HashMap<IMember, int[]> memberToSourceMemberOpIds = new HashMap<IMember, int[]>();
            final HashMap<IMember, int[]> memberToSourceMemberOpPrecidence = new HashMap<IMember, int[]>();
            final HashMap<String, String> fqMemberNameToMergeOperator = combiCube.getROLAPVirtualCubeDef()
                    .getFqMemberNameToMergeOperator();
            final HashMap<String, String> fqMemberNameToPrecedence = combiCube.getROLAPVirtualCubeDef()
                    .getFqMemberNameToPrecedence();
            for (int i = 0; i < vcSelections.length; i++) {
                final IMember[] dimMembers = vcSelections[i].toArray(new IMember[vcSelections[i].size()]);

                // in the case of Shared Dimension, we must get entire SourceCube members from ShareableROLAPDimension
                boolean isSharedDimension = false;
                // For a shareable dimension the member stands for itself in every source cube the
                // dimension lists, so sharedMembers only supplies the slot count and its entries
                // are never read here.
                int sharedDimensionCubeIndexes[] = null;
                Pair[] sharedMembers = null;

                for (int j = 0; j < dimMembers.length; j++) {

                    // The dimension is checked on the first member only, so each selection list
                    // must hold members of a single dimension; an empty list adds nothing to the
                    // maps.
                    if (j == 0) {
                        isSharedDimension = dimMembers[0].getDimension().isShareable();
                        if (isSharedDimension) {
                            // get the virtual cube shared dimension data this once, they each members will share.
                            sharedDimensionCubeIndexes = ((ShareableROLAPDimension) dimMembers[0].getDimension())
                                .getVirtualCubeSourceCubeIndexes(getCube().getName());
                            sharedMembers = new Pair[sharedDimensionCubeIndexes.length];
                        }
                    }
                    Pair[] sourceMembers =
                        isSharedDimension ? sharedMembers : ((IROLAPMember) dimMembers[j]).getSourceMembers();
                    int[] opIds = new int[sourceMembers.length];
                    int[] opPrecidence = new int[sourceMembers.length];
                    for (int k = 0; k < sourceMembers.length; k++) {
                        final IMember sourceMember;
                        final Cube sourceMemberCube;
                        if (isSharedDimension) {
                            sourceMember = dimMembers[j];
                            sourceMemberCube = cubes[sharedDimensionCubeIndexes[k]];
                        } else {
                            sourceMember = (IMember) sourceMembers[k].getFirst();
                            sourceMemberCube = cubes[((Integer) sourceMembers[k].getSecond()).intValue()];
                        }

                        // Overrides are looked up by the source member's name qualified with its
                        // source cube, so one member name can carry different operators in
                        // different source cubes.
                        String fqName = ROLAPVirtualCube.getFullyQualifiedUniqueName(sourceMemberCube, sourceMember);
                        String mergeOpString = fqMemberNameToMergeOperator.get(fqName);
                        if (mergeOpString != null) {

                            opIds[k] = opStringToId(mergeOpString);
                            String precidenceString = fqMemberNameToPrecedence.get(fqName);
                            try {
                                // Integer.parseInt also throws NumberFormatException for a null
                                // string, so an operator configured without a precedence gets
                                // Integer.MIN_VALUE.
                                opPrecidence[k] = Integer.parseInt(precidenceString);
                            } catch (NumberFormatException e) {
                                opPrecidence[k] = Integer.MIN_VALUE;
                            }
                        } else {
                            opIds[k] = Integer.MIN_VALUE;
                        }
                    }
                    memberToSourceMemberOpIds.put(dimMembers[j], opIds);
                    memberToSourceMemberOpPrecidence.put(dimMembers[j], opPrecidence);
                }
            }

            SourceCubeQueryReturnType sourceResults[] = new SourceCubeQueryReturnType[cubes.length];
            for (int i = 0; i < cubes.length; i++) {
                sourceResults[i] = cubeToSourceCubeQueryResult.get(cubes[i]);
            }

            // The iterator yields one Cell array per output tuple, and both that array and the
            // registers array are overwritten by the next call, so each is used before advancing.
            SourceCubeResultIterator sourceCubeResultIter = new SourceCubeResultIterator(sourceResults, vcSelections);
            while (sourceCubeResultIter.hasNext()) {

                final Cell[] srcCells = sourceCubeResultIter.next();
                final int registers[] = sourceCubeResultIter.nextRegisters();

                // Checked once per merged tuple so a cancelled request stops a long merge.
                if (cancelManager != null) {
                    if (cancelManager.isRequestCancelled()) {
                        throw new OperationCanceledException();
                    }
                }

                // Operator choice starts from the cube default. The first overriding source member
                // met in hierarchy order wins, and a later one replaces it only with strictly
                // higher precedence. Example: members m1 (MIN, precedence 2) then m2 (NOP,
                // precedence 5) give NOP from m2's cube, while precedences 5 on m1 and 2 on m2
                // keep MIN.
                int opId = defaultOpId;
                int opCubeIndex = 0;

                int highestPrecidence = Integer.MIN_VALUE;
                boolean opIdInitialized = false;

                for (int j = 0; j < vcSelections.length; j++) {

                    // registers[j] is this tuple's position in the j-th selection list, as
                    // computed by the iterator.
                    final IMember member = vcSelections[j].get(registers[j]);
                    
                    final boolean isSharedDimension = member.getDimension().isShareable();
                    int[] sharedDimensionCubeIndexes = null;
                    final Pair[] sourceMembers;

                    // Built the same way as in the precompute loop, so k runs over the same slots
                    // as the cached op arrays.
                    if (isSharedDimension) {
                        sharedDimensionCubeIndexes =  ((ShareableROLAPDimension) member.getDimension()).getVirtualCubeSourceCubeIndexes(getCube().getName());
                        sourceMembers = new Pair[sharedDimensionCubeIndexes.length];
                    } else {
                        sourceMembers =  ((IROLAPMember)member).getSourceMembers();
                    }

                    int[] opIds =  memberToSourceMemberOpIds.get(member);
                    for (int k = 0; k < sourceMembers.length; k++) {

                        final Cube sourceMemberCube;
                        if (isSharedDimension) {
                            // The cube of the winning source member becomes opCubeIndex, which the
                            // NOP operator uses to prefer that cube's value.
                            sourceMemberCube = ((ROLAPVirtualCube) getCube()).getSourceCubes()[sharedDimensionCubeIndexes[k]];
                        } else {
                            int cubeIdx = ((Integer) (sourceMembers[k]).getSecond()).intValue();
                            sourceMemberCube = ((ROLAPVirtualCube) getCube()).getSourceCubes()[cubeIdx];
                        }
                        if (opIds[k] != Integer.MIN_VALUE) {

                            final int[] opPrecidences =  memberToSourceMemberOpPrecidence.get(member);

                            if (opIdInitialized == false || opPrecidences[k] > highestPrecidence ) {
                                opIdInitialized = true;
                                opId = opIds[k];
                                opCubeIndex = cubeToIndex.get(sourceMemberCube);
                                highestPrecidence = opPrecidences[k];

                                if (opId != defaultOpId) {
                                    if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                                        // This tuple is built only for the trace message; the
                                        // output tuple below is built separately.
                                        final Tuple outputTuple = SelectionsIterator.getTuple(vcSelections, registers);

                                        ROLAPLog.log("ROLAPCubes.Virtual",
                                                "Merge operator overridden. id =" + opId + NEWLN + "for Tuple " +
                                                outputTuple.toString() + NEWLN + "caused by Member " + member.getUniqueName());
                                    }
                                }

                            }
                        }
                    }                    
                }
                // A null value means no operand produced a result, and then no cell is added.
                final Value value = calculateMergedValue(srcCells, opId, opCubeIndex);
                if (value != null) {
                    final Tuple outputTuple = SelectionsIterator.getTuple(vcSelections, registers);
                    
                    // The output tuple's measure is cast to ROLAPVirtualMeasure; its own format
                    // id, when set, overrides the format derived from the operands.
                    final ROLAPVirtualMeasure measure = (ROLAPVirtualMeasure)outputTuple.getMember(this.getCube().getMeasureDimension());
                    final FormatId directFormatId = measure.getFormatId();
                    if (directFormatId != null)
                    {
                        value.setFormatId(directFormatId);                                        
                    }                    
                    
                    final Cell outputCell = new Cell(value);
                    // The same cell object goes into the caller's result set and, when caching,
                    // into mergedResults for the write-back.
                    resultSet.addCell(outputTuple, outputCell);

                    if (mergedResults != null) {
                        mergedResults.add(new TupleValue(outputTuple, outputCell));
                    }
                }
            }

            if (mergedResults != null) {
                // The miss metrics count merged values written back, not source cells read.
                incrementCacheMisses(mergedResults.size());

                // The write-back request uses the selections of the set that was fetched from the
                // source cubes, and reuses memberCmps from the earlier cache fetch when it is
                // still set.
                final IBlockTupleStorageRequest request = constructBlockStorageRequest(new SetSelections(fetchedSet), combiCube, mergedResults);
                ((CubeletStorage)tupleStorage).putTupleValues(request);
            }
        } finally {
            // Runs even on failure or cancellation, reporting merge time and the number of cells
            // the merge added; this cube's request metrics are cast to VirtualCubeRequestMetrics.
            final RequestEnvironment reqEnv = (RequestEnvironment)
                    ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
            final VirtualCubeRequestMetrics reqMetrics = (VirtualCubeRequestMetrics) reqEnv.getRequestMetrics().getCubeMetrics(getCube());
            reqMetrics.incrementVirtualCubeMerge(mergeOperationTime.getElapsedTimeInMilliseconds(), resultSet.cellCount() - initialResultSetCellCount);

            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
                int mergedResultsSize = 0;
                if (mergedResults != null) {
                    mergedResultsSize = mergedResults.size();
                }
                ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPQuery.Performance",
                        "Finished merging query results to Tuple Storage: " + mergedResultsSize + " values.");
            }
        }
    }

    /**
     * When the configuration enables it, fills resultSet with error values for tuples whose
     * members, taken together, lack a counterpart in every source cube, so no source query could
     * supply the cell. Only non-shared hierarchies that exist in every source cube are examined,
     * and hierarchies are combined two at a time.
     */
    private void populateErrorCells(final SetSelections setSelections, final IResultSet resultSet) {

        if (!ROLAPCubeManager.getInstance().getConfig().isVCMergeNonExistentMeasuresAsErrors()) {
            return;
        }
        final ROLAPVirtualCube combiCube = (ROLAPVirtualCube) this.getCube();

        final ROLAPCube[] cubes = combiCube.getSourceCubes();

        final Hierarchy[] hierarchies = combiCube.getHierarchies().toArray(new Hierarchy[0]);

        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
            ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance",
                    "Started populating result set with error cells for virtual cube " +
                    combiCube.getName() + "Set size: " + setSelections.size());
        }

        // One array of selected members per virtual hierarchy, in cube hierarchy order.
        IMember[][] memberSelections = setSelections.getSelectionsArrays(hierarchies, false);
        // selHasNullSrcMembers marks hierarchies that already have a list, selWithNullSrcMembers
        // holds each such list of members missing from some source cube, and nullSelToOrigSel
        // gives the hierarchy index of each list.
        boolean selHasNullSrcMembers[] = new boolean[memberSelections.length];
        List<List<IMember>> selWithNullSrcMembers = new ArrayList<List<IMember>>();
        List<Integer> nullSelToOrigSel = new ArrayList<Integer>();

        for (int hierIdx=0; hierIdx<memberSelections.length; hierIdx++) {

            boolean isSharedDimension = hierarchies[hierIdx].getDimension().isShareable();
            if (!isSharedDimension) {
                ROLAPVirtualHierarchy hierarchy = (ROLAPVirtualHierarchy) hierarchies[hierIdx];
                IHierarchy[] srcHierarchies = hierarchy.getSourceHierarchies();
                boolean checkHierarchy = true;

                // Skip hierarchies that have no counterpart in some source cube.
                for (IHierarchy srcHierachy : srcHierarchies) {
                    if (srcHierachy == null) {
                        checkHierarchy = false;
                        break;
                    }
                }

                if (checkHierarchy) {
                    List<IMember> nullSrcMembers = null;
                    for (int memIdx=0; memIdx<memberSelections[hierIdx].length; memIdx++) {
                        if (cancelManager != null) {
                            if (cancelManager.isRequestCancelled()) {
                                throw new OperationCanceledException();
                            }
                        }
                        IMember member = memberSelections[hierIdx][memIdx];
                        // Padding and security padding members are left out of the search.
                        if ((!((IROLAPMember)member).isPaddingMember()) && (!((IROLAPMember)member).isSecurityPaddingMember())) {
                            IMember[] sourceMembers = ((IROLAPVirtualMember)member).getOrderedSourceMembers();
                            for (int cubeIdx=0; cubeIdx<sourceMembers.length; cubeIdx++) {
                                // A member is appended once for each source cube it lacks, and the
                                // first such member creates its hierarchy's list.
                                if (sourceMembers[cubeIdx] == null) {
                                    if (!selHasNullSrcMembers[hierIdx]) {
                                        selHasNullSrcMembers[hierIdx] = true;
                                        nullSrcMembers = new ArrayList<IMember>();
                                        selWithNullSrcMembers.add(nullSrcMembers);
                                        nullSelToOrigSel.add(hierIdx);
                                    }
                                    nullSrcMembers.add(member);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Full copies of every hierarchy's selection, used as the base that each error set
        // narrows.
        ArrayList<IMember>[] vcSelectionsLists = (ArrayList<IMember>[]) ArrayCast.uncheckedCast(new ArrayList[memberSelections.length]);
        for (int i = 0; i < memberSelections.length; i++) {
            vcSelectionsLists[i] = new ArrayList<IMember>();
            vcSelectionsLists[i].addAll(Arrays.asList(memberSelections[i]));
        }

        ArrayList<IMember>[] nullSelectionsLists = (ArrayList<IMember>[]) ArrayCast.uncheckedCast(selWithNullSrcMembers.toArray(new ArrayList[selWithNullSrcMembers.size()]));

        int nullCount = 0;
        // Per combination, virtualMemWithNullSrcMem[c] holds the one member chosen to cover source
        // cube c, and origSelIdx[c] holds the hierarchy it came from.
        ArrayList<IMember>[] virtualMemWithNullSrcMem = (ArrayList<IMember>[]) ArrayCast.uncheckedCast(new ArrayList[cubes.length]);

        for (int cubeIdx=0; cubeIdx<cubes.length; cubeIdx++) {
            virtualMemWithNullSrcMem[cubeIdx] = new ArrayList<IMember>();
        }

        int[] origSelIdx = new int[cubes.length];

        long errorCellsAdded = resultSet.cellCount();

        // Every unordered pair of hierarchies with missing members is tried; with fewer than two
        // such hierarchies no error cells are added.
        for (int nullSelIdx1 = 0; nullSelIdx1 < nullSelectionsLists.length - 1; nullSelIdx1++) {
            for (int nullSelIdx2 = nullSelIdx1 + 1; nullSelIdx2 < nullSelectionsLists.length; nullSelIdx2++) {

                ArrayList<IMember>[] nullSelListComb = (ArrayList<IMember>[]) ArrayCast.uncheckedCast(new ArrayList[]{nullSelectionsLists[nullSelIdx1], nullSelectionsLists[nullSelIdx2]});
                SelectionsIterator itr = new SelectionsIterator(nullSelListComb);
                // The pair's crossjoin size is checked against the subquery size limit before
                // iterating.
                ResourceMonitor.checkMaxSetSize(itr.size(), this.getInfoData(), XQEMessageKeys.MDX_MaxSubQuerySize);
                while (itr.hasNext()) {
                    final int registers[] = itr.getNext();

                    nullCount = 0;
                    for (int cubeIdx=0; cubeIdx<cubes.length; cubeIdx++) {
                        virtualMemWithNullSrcMem[cubeIdx].clear();
                        origSelIdx[cubeIdx] = 0;
                    }

                    // Each member claims the first source cube it lacks whose slot is still free,
                    // and fills at most one slot. Example with cubes A and B: m1 lacks only B and
                    // m2 lacks only A, so m1 takes slot 1, m2 takes slot 0, nullCount reaches 2
                    // and the pair yields error cells. If both lacked only B, m2 finds slot 1
                    // taken and no error cells follow. As only two members are placed, the count
                    // reaches the cube count only for cubes with at most two sources.
                    for (int j = 0; j < nullSelListComb.length && nullCount < cubes.length; j++) {
                        
                        final IMember member = nullSelListComb[j].get(registers[j]);
                        IMember[] sourceMembers = ((IROLAPVirtualMember) member).getOrderedSourceMembers();
                        for (int cubeIdx=0; cubeIdx<sourceMembers.length; cubeIdx++) {
                            if (sourceMembers[cubeIdx] == null && virtualMemWithNullSrcMem[cubeIdx].size() == 0) {
                                virtualMemWithNullSrcMem[cubeIdx].add(member);
                                origSelIdx[cubeIdx] = nullSelToOrigSel.get(j == 0 ? nullSelIdx1 : nullSelIdx2);
                                nullCount++;
                                break;
                            }
                        }
                    }
                    if (nullCount >= cubes.length) {
                        // The error set keeps the full selections of all other hierarchies and
                        // narrows each covering hierarchy to its chosen member; clone copies only
                        // the array, so vcSelectionsLists itself is unchanged.
                        ArrayList<IMember>[] errorSelectionsLists = vcSelectionsLists.clone();
                        for (int i=0; i<virtualMemWithNullSrcMem.length; i++) {
                            errorSelectionsLists[origSelIdx[i]] = virtualMemWithNullSrcMem[i];
                        }

                        SelectionsIterator errorSelIter = new SelectionsIterator(errorSelectionsLists);
                        // Each error set is also checked against the subquery size limit, since it
                        // spans the full selection of every other hierarchy.
                        ResourceMonitor.checkMaxSetSize(errorSelIter.size(), this.getInfoData(), XQEMessageKeys.MDX_MaxSubQuerySize);
                        while (errorSelIter.hasNext()) {
                            final int errorSelIterRegisters[] = errorSelIter.getNext();
                            // Every tuple in the error set gets the shared TextValue.ERROR_VALUE.
                            final Value value = TextValue.ERROR_VALUE;
                            final Tuple outputTuple = SelectionsIterator.getTuple(errorSelectionsLists, errorSelIterRegisters);
                            final Cell outputCell = new Cell(value);
                            resultSet.addCell(outputTuple, outputCell);
                        }

                    }
                }
            }
        }

        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
            errorCellsAdded = resultSet.cellCount() - errorCellsAdded;

            ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance",
                    "Finished populating result set with error cells for virtual cube " +
                    combiCube.getName() + ". Number of error cells added to result set:  " + errorCellsAdded);
        }

    }

    /**
     * Builds the request used for both the cache fetch and the write-back from the hint, the
     * virtual cube's hierarchies, the requested selections and the value list. When the cube's
     * security manager has restrictions, the request also gets that manager as composition
     * calculator plus the member compositions, computed from setSel on first use and reused while
     * memberCmps is set.
     */
    private IBlockTupleStorageRequest constructBlockStorageRequest(final SetSelections setSel,
                                                                        final ROLAPVirtualCube combiCube, final List<TupleValue> values) {
        final IBlockTupleStorageRequest request = new BlockTupleStorageRequest();
        request.setHint(cubeletHint);

        final IHierarchy[] cubeHiers = combiCube.getHierarchies().toArray(
                new IHierarchy[combiCube.getHierarchies().size()]);
        request.setCubeHierarchies(cubeHiers);

        request.setRequestedSetSelections(setSel);
        request.setTupleValues(values);

        if (!((IROLAPSecurityManager) combiCube.getSecurityManager()).hasNoRestrictions()) {
            request.setCompositionCalculator((ICompositionCalculator) combiCube.getSecurityManager());
            if (memberCmps == null) {
                memberCmps = calculateMemberCompositions(setSel.getSelections(cubeHiers, false));
            }
            request.setMemberCompositions(memberCmps);
        }

        return request;
    }

    /**
     * Hits go to the tuple storage counter with their count, and to the cube metrics as a data
     * cache access given hitCount for both arguments.
     */
    private void incrementCacheHits(final long hitCount) {
        ((Cube) getCube()).getTupleStorageMetrics().incrementHits(hitCount);
        ((ROLAPCube) getCube()).getMetrics().recordDataCacheAccess(hitCount, hitCount);
    }

    /**
     * incrementMisses takes no count, so it rises by one per write-back, while the cube metrics
     * receive missCount.
     */
    private void incrementCacheMisses(final long missCount) {
        ((Cube) getCube()).getTupleStorageMetrics().incrementMisses();
        ((ROLAPCube) getCube()).getMetrics().recordDataCacheAccess(0, missCount);
    }

    /**
     * Combines the source cells of one tuple with operator opId. A null cell or a NaN double
     * counts as a missing operand and is skipped, and an error value in any cell is returned as
     * is. The result is null when no operand was used, and also for multiply and divide when any
     * operand was missing; a NaN result becomes a value in DIV_BY_ZERO state. The format id is
     * folded across the used cells.
     */
    private Value calculateMergedValue(final Cell[] sourceCells, final int opId, final int opCubeIndex) {
        double outputValue = 0.0;
        boolean allNull = true;
        boolean anyNull = false;
        FormatId outputFormatId = null;
        for (int j = 0; j < sourceCells.length; j++) {
            final Cell cell = sourceCells[j];
            if (cell == null) {
                anyNull = true;
            } else {
                Value v = (Value) cell.getValue();
                if (v.isError()) {
                    return v;
                }
                double value = cell.getDoubleValue();
                if (!Double.isNaN(value)) {
                    switch (opId) {
                    case 0:
                        // Unknown merge operator: the result is zero.
                        allNull = false;
                        outputValue = 0.0;
                        break;
                    case MERGE_OP_MULTIPLY:
                        if (allNull) {
                            // The first non-null operand starts the result.
                            allNull = false;
                            outputValue = value;
                        } else {
                            outputValue *= value;
                        }
                        outputFormatId = calculateMergeFormatId("Multiply", outputFormatId, cell);
                        break;
                    // Example: cells [10, 4] give 10 - 4 = 6, while cells [null, 4] give -4.
                    case MERGE_OP_MINUS:
                        if (allNull) {
                            // The first non-null operand starts the result; it is negated
                            // unless it comes from the first source cube.
                            allNull = false;
                            if (j == 0) {
                                outputValue = value;
                            } else {
                                outputValue = value * (-1.0);
                            }
                        } else {
                            outputValue -= value;
                        }
                        outputFormatId = calculateMergeFormatId("Subtract", outputFormatId, cell);
                        break;
                    // Example: [12, 3] gives 4; [12, 0] gives NaN, reported as division by zero;
                    // [null, 3] never starts a result and ends as null.
                    case MERGE_OP_DIVIDE:
                        if (allNull) {
                            // Only the first source cube can supply the dividend.
                            if (j == 0) {
                                outputValue = value;
                                allNull = false;
                            }

                        } else {
                            if (value != 0) {
                                outputValue /= value;
                            } else {
                                //NaN indicates a divide by zero
                                outputValue = Double.NaN;
                            }
                        }
                        outputFormatId = calculateMergeFormatId("Divide", outputFormatId, cell);
                        break;
                    case MERGE_OP_MAX:
                        if (allNull) {
                        	outputValue = value;
                            // The first non-null operand starts the result.
                            allNull = false;
                        } else if (value > outputValue) {
                       		outputValue = value;
               			}
                        outputFormatId = calculateMergeFormatId("Add", outputFormatId, cell);
                        break;
                    case MERGE_OP_MIN:
                        if (allNull) {
                        	outputValue = value;
                            // The first non-null operand starts the result.
                            allNull = false;
                        } else if (value < outputValue) {
                       		outputValue = value;
               			}
                        outputFormatId = calculateMergeFormatId("Add", outputFormatId, cell);
                        break;
                    // Example with opCubeIndex 1: [7, 9] takes 7, then 9 at index 1, giving 9,
                    // while [7, null] keeps 7. The index is compared with the cell's position j in
                    // sourceCells.
                    case MERGE_OP_NOP:
                        if (j == opCubeIndex || allNull) {
                            // Take the value of the operator's cube, or the first non-null value.
                            outputValue = value;
                            allNull = false;
                        }
                        outputFormatId = calculateMergeFormatId("Add", outputFormatId, cell);
                        break;
                    // Any id not handled above also sums; example [2, null, 5] gives 7.
                    case MERGE_OP_SUM:
                    default:
                        if (allNull) {
                            // The first non-null operand starts the result.
                            allNull = false;
                            outputValue = value;
                        } else {
                            outputValue += value;
                        }
                        outputFormatId = calculateMergeFormatId("Add", outputFormatId, cell);

                    }
                }else{
                    anyNull = true;
                }
            }
        }
        // if any operand is null, multiplication and division must return null
        if ((opId == MERGE_OP_MULTIPLY || opId == MERGE_OP_DIVIDE) && anyNull) {
            allNull = true;
        }
        Value value = null;
        // NaN is tested before allNull, so a division by zero is reported even when another
        // operand was missing.
        if (Double.isNaN(outputValue)) {
            value = DataValueFactory.createDoubleValue();
            value.setState(ValueState.DIV_BY_ZERO);
        } else if (!allNull) {
            value = DataValueFactory.createDoubleValue();
            if (outputFormatId != null) {
                value.setFormatId(outputFormatId);
            } else {
                // No operand carried a format, so the default number format is used.
                value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            }
            value.set(outputValue);
        }
        return value;
    }

    /**
     * Returns the format after folding in this cell: the cell's own format when none has been
     * accumulated yet, otherwise FormatService's result for both formats under the named
     * operation. A cell without a value or a format returns null, which resets the accumulated
     * format, so the next formatted cell starts over.
     */
    static FormatId calculateMergeFormatId( String operation, FormatId currentOutputFormatId, final Cell cell) {

        Value cellValue = (Value) cell.getValue();
        if (cellValue != null) {
            FormatId valueFormatId = cellValue.getFormatId();
            if (valueFormatId != null) {
                if (currentOutputFormatId == null) {
                    return valueFormatId;
                }
                List<FormatId> formatIdList = new ArrayList<FormatId>();
                formatIdList.add(currentOutputFormatId);
                formatIdList.add(valueFormatId);
                return FormatService.getInstance().formatResult(operation, formatIdList);
            }
        }

        return null;
    }

    /**
     * Flattens the selected members of all hierarchies into one list for the virtual security
     * manager; returns null when there is no manager or it has no restrictions.
     */
    private HashMapObjectLong<IMember> calculateMemberCompositions(final Collection<IMember>[] selections) {
        final ROLAPVirtualSecurityManager secManagerForCube = (ROLAPVirtualSecurityManager) ((Cube)getCube()).getSecurityManager();
        if (secManagerForCube != null && !secManagerForCube.hasNoRestrictions()) {
            // Need to calculate composition
            final ArrayList<IMember> membersList = new ArrayList<IMember>();
            for (Collection<IMember> dimMembers : selections) {
                membersList.addAll(dimMembers);
            }
            return secManagerForCube.calculateMemberCompositions(membersList);
        } else {
            return null;
        }
    }

    /**
     * Maps symbol or word forms case-insensitively, e.g. "product" and "*" both give
     * MERGE_OP_MULTIPLY, while any other string gives 0. The string must not be null.
     */
    static int opStringToId(final String op) {
        int opId = 0;
        if (op.equalsIgnoreCase("+") || op.equalsIgnoreCase("SUM")) {
            opId = MERGE_OP_SUM;
        } else if (op.equalsIgnoreCase("*") || op.equalsIgnoreCase("PRODUCT")) {
            opId = MERGE_OP_MULTIPLY;
        } else if (op.equalsIgnoreCase("-") || op.equalsIgnoreCase("MINUS")) {
            opId = MERGE_OP_MINUS;
        } else if (op.equalsIgnoreCase("/") || op.equalsIgnoreCase("DIVIDE")) {
            opId = MERGE_OP_DIVIDE;
        } else if (op.equalsIgnoreCase("MAX")) {
            opId = MERGE_OP_MAX;
        } else if (op.equalsIgnoreCase("MIN")) {
            opId = MERGE_OP_MIN;
        } else if (op.equalsIgnoreCase("NOP")) {
            opId = MERGE_OP_NOP;
        }
        return opId;
    }

    /**
     * Runs one SourceCubeQuery per source cube on the shared ThreadPool and takes one completed
     * future per cube, in completion order. A failure does not stop collection: the first
     * exception is kept with its cube's name and rethrown as an XQERuntimeException only after all
     * futures have been taken.
     */
    private void performSourceCubeQueries(final ArrayList<IMember>[] vcSelectionsLists,
                    final Map<Cube, SourceCubeQueryReturnType> cubeToSourceCubeQueryResult)
    throws InterpreterException {
        final ROLAPVirtualCube vCube = (ROLAPVirtualCube) this.getCube();
        final Cube[] cubes = vCube.getSourceCubes();

        final ThreadPool threadPool = ThreadPool.getInstance();
        final CompletionService<SourceCubeQueryReturnType> ecs =
            new ExecutorCompletionService<SourceCubeQueryReturnType>(threadPool);

        final HashMap<Future<SourceCubeQueryReturnType>, Cube> futureToCube =
                                                                           new HashMap<Future<SourceCubeQueryReturnType>, Cube>(cubes.length);

        // Cancellation is checked once before any task is submitted; the tasks and iterators make
        // their own checks.
        if (cancelManager != null) {
            if (cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }
        }

        int threadIndex = 1;
        for (final Cube sourceCube : cubes) {
            Callable<SourceCubeQueryReturnType> thread =
                new SourceCubeQuery((ROLAPCube) sourceCube, vCube,
                                    vcSelectionsLists, this.getInfoData());
            // Each task is decorated with its Zipi action and a label made of the virtual and
            // source cube unique names, numbered from 1 in submission order.
            thread = ROLAPCallable.decorateCallable(thread, ((ROLAPCallable<SourceCubeQueryReturnType>)thread).getZipiAction(),
                                                    vCube.getUniqueName() + "->" + sourceCube.getUniqueName(), threadIndex++);
            final Future<SourceCubeQueryReturnType> future = ecs.submit(thread);
            // futureToCube lets a failed future be traced back to its cube, since no result object
            // exists when get throws.
            futureToCube.put(future, sourceCube);
        }

        Throwable baseCubeException = null;
        String baseCubeWithException = "";

        for (int i = 0; i < cubes.length; i++) {
            Future<SourceCubeQueryReturnType> future = null;
            try {
                future = ecs.take();
                // get rethrows a task failure as an ExecutionException, caught below.
                final SourceCubeQueryReturnType result = future.get();
                Cube sourceCube = result.getSourceCube();

                cubeToSourceCubeQueryResult.put(sourceCube, result);
            } catch (final Throwable e) {
                // Only the first failure is reported; if take itself fails, the future is null and
                // the cube name stays empty.
                if (baseCubeException == null)
                {
                    baseCubeException = e;
                    if (future != null && futureToCube.get(future) != null) {
                        baseCubeWithException = futureToCube.get(future).getUniqueName();
                    }
                }
            }
        }

        if (baseCubeException != null)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_ExceptionInSourceCubeQuery, baseCubeException, baseCubeWithException);
        }
    }

    /**
     * The data cache is used only when the virtual cube has no tuple security and has block tuple
     * storage.
     */
    private boolean isDataCacheEnabled() {
        final ROLAPVirtualSecurityManager vsm =
                (ROLAPVirtualSecurityManager) ((ROLAPVirtualCube) getCube()).getSecurityManager();
        if (!vsm.hasTupleSecurity()) {
            return ((ROLAPCube) getCube()).getBlockTupleStorage() != null;
        }
        return false;
    }
    
    public final ROLAPQueryExecuteMetrics getLastQueryMetrics (){
    	return lastQueryMetrics;
    }
    
    @Override
	public final void setCubeletHint(final String aCubeletHint) {
        cubeletHint = aCubeletHint;
    }

    @Override
	public final String getCubeletHint() {
        return cubeletHint;
    }

    /**
     * Enumerates the crossjoin of the given lists as arrays of per-list positions, last list
     * varying fastest. Example with sizes [2, 3]: (0,0), (0,1), (0,2), (1,0), (1,1), (1,2). The
     * same int array is returned on every call, so callers must read it before the next getNext.
     */
    private static class SelectionsIterator {

        int[] tupleSlice;
        int[] dimSelectionsSize;
        int total= 1;
        int count = 0;
        long[] weights;
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

        SelectionsIterator(final ArrayList<IMember>[] vcSelections) {
            int numDims = vcSelections.length;
            tupleSlice = new int[numDims];
            dimSelectionsSize = new int[numDims];

            // total is the product of the list sizes; the loop stops at the first empty list,
            // leaving total 0 so hasNext is false at once.
            for (int i=0; i<numDims; i++) {
                dimSelectionsSize[i] = vcSelections[i].size();
                total *= dimSelectionsSize[i];
                tupleSlice[i] = 0;
                if (total == 0) {
                    break;
                }
            }

            // weights are row-major strides: the last is 1 and each earlier one is the product of
            // the later sizes, so sizes [2, 3, 4] give [12, 4, 1].
            long weight = 1L;
            weights = new long[numDims];
            for (int i=numDims-1; i>=0; i--) {
                weights[i] = weight;
                weight = weights[i] * dimSelectionsSize[i];
            }

        }

        public boolean hasNext () {
            return (count < total);
        }

        public int[] getNext () {
            if (cancelManager != null) {
                if (cancelManager.isRequestCancelled()) {
                    throw new OperationCanceledException();
                }
            }
            // The first call returns the all-zero start without incrementing.
            if (count == 0) {
                count++;
                return tupleSlice;
            }

            // Odometer step that increments the last position and carries leftwards on
            // wrap-around; count stops iteration after the final tuple, so the wrap back to all
            // zeros is never returned.
            for (int k = tupleSlice.length-1; k >= 0; k--) {
                tupleSlice[k]++;
                if (tupleSlice[k] != dimSelectionsSize[k]) {
                    break;
                }
                tupleSlice[k] = 0;
            }
            count++;
            return tupleSlice;
        }


        public long size () {
            return total;
        }

        /**
         * Builds a tuple from the member at each given position, one per list.
         */
        public static Tuple getTuple(final ArrayList<IMember>[] vcSelections, final int registers[]) {
            final IMember[] members = new IMember[registers.length];
            for (int j = 0; j < registers.length; j++) {
                members[j] = vcSelections[j].get(registers[j]);
            }
            return new Tuple(members, false);
        }

    }
    
    /**
     * Task that answers the virtual selections from one source cube. It maps them to that cube's
     * hierarchies, applies the cube's security, fills unmapped or hidden hierarchies with default
     * members and runs the source cube's own query strategy. On normal completion it returns its
     * result holder, whose result set is null when the query was skipped, together with the index
     * maps the merge needs to place source cells at virtual positions.
     */
    private static class SourceCubeQuery extends ROLAPCallable<SourceCubeQueryReturnType> {
	    /**
	     * SOURCE_HIERARCHY_DEFAULTED marks query positions with no virtual hierarchy.
	     * VIRTUAL_HIERARCHY_MAPPED and VIRTUAL_HIER_NOT_MAPPED_AND_NO_ALL_MEMBER are
	     * vcHierMappings values, where any other value is the position of the virtual ALL member;
	     * the two -1 constants belong to different arrays.
	     */
	    private static final int SOURCE_HIERARCHY_DEFAULTED = -1;
	    private static final int VIRTUAL_HIERARCHY_MAPPED = -1;
	    private static final int VIRTUAL_HIER_NOT_MAPPED_AND_NO_ALL_MEMBER = -2;
	    private static final String MSG_SRC_HIERS_UNSATISFIED =
	                    "does not map to any unhidden hierarchies of the source cube.";
	    private static final String MSG_NONCONF_ALLMEMBER =
	                    " Source members will merge only to the virtual ALL member.";
	    private static final String MSG_VIRTUAL_HIERARCHY = "Virtual hierarchy ";
	    private static final String MSG_HIERARCHY = "Hierarchy ";
	    private static final String TASK_DESCRIPTION = "Dynamic Cube Source Cube Query: ";
	
	    private final ROLAPCube mSourceCube;
	    private final ROLAPVirtualCube mVirtualCube;
	    private final ArrayList<IMember>[] mVcSelections;
	    private final SecurityManagerInterface securityManager;
	    private final QueryContext mVirtualQueryContext;
	    private final SourceCubeQueryReturnType result;
	    
	    SourceCubeQuery(final ROLAPCube sourceCube, final ROLAPVirtualCube virtualCube,
	                    final ArrayList<IMember>[] vcSelectionsLists, final QueryContext virtualQueryContext) {
	        super(virtualCube);
	        mSourceCube = sourceCube;
	        mVirtualCube = virtualCube;
	        mVcSelections = vcSelectionsLists;
	        mVirtualQueryContext = virtualQueryContext;
	        securityManager = mSourceCube.getSecurityManager();

	        // Created up front so getFilteredSourceCubeSelections can store its index maps in it
	        // before the query runs.
	        result = new SourceCubeQueryReturnType(sourceCube);
	        mZipiAction = "DCSourceCubeQuery";
	    }
	
	    /**
	     * Sets the source cube as the current cube name for this thread while the subquery runs,
	     * and removes it afterwards only if this call set it.
	     */
	    @Override
		public SourceCubeQueryReturnType callImpl() throws Exception {

	        final com.norbevia.xqe.trace.TraceContext traceCtx = com.norbevia.xqe.trace.TraceContext.enter();
	        traceCtx.addAttribute("rolapCube", mSourceCube.getName());

	        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", "Started execution of source cube query thread.");
	        boolean needToRemoveCubeName = false;
	        try {
	            needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mSourceCube.getName());
	            
	            performSubQuery();
	            return result;
	        } finally {
	            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
	            ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance", "Exiting source cube query thread.");
	            traceCtx.exit();
	        }
	    }

        /**
         * Returns without a result set when no tuples map to this cube, when defaulting fails or
         * leaves an unhidden hierarchy without selections, or when any set is empty. Otherwise it
         * runs the source cube's strategy over the crossjoin of mapped and defaulted selections.
         */
        private void performSubQuery() throws InterpreterException {
            final CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
            
            // Source hierarchies are numbered by their position in the source cube; these numbers
            // index selectionToIndexByHier and isDefaulted.
            final Hierarchy[] hierarchies = mSourceCube.getHierarchies().toArray(new Hierarchy[0]);
            int hierCount = hierarchies.length;
            
            HashMapObjectInt<IHierarchy> hierarchyToIndex = new HashMapObjectInt<IHierarchy>();
            for (int i=0; i<hierCount; i++) {
                hierarchyToIndex.put(hierarchies[i], i);
            }

            final ArrayList<Integer> srcSelectionHierarchyOrder = new ArrayList<Integer>();
            // Fills srcSelectionHierarchyOrder with source hierarchies in the order they first
            // receive a virtual member; a null return means some virtual hierarchy has neither a
            // member here nor an ALL member.
            final HashMapObjectInt<IMember>[] selectionToIndexByHier = getFilteredSourceCubeSelections(hierarchyToIndex, hierCount, srcSelectionHierarchyOrder);
            if (selectionToIndexByHier == null) {
                if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.INFO)) {
                    ROLAPLog.log("ROLAPCubes.Virtual",
                            "Source cube query unnecessary. No tuples map to the source cube.");
                }
                return;
            }

            boolean[] isDefaulted = new boolean[hierCount];
            // Appends hidden or unselected hierarchies after the mapped ones, each with its
            // default member.
            int numDefaultedHiers = getDefaultSelectionForMissingHierarchies(mSourceCube.getName(), hierarchies, srcSelectionHierarchyOrder,
                                                                             selectionToIndexByHier, hierarchyToIndex, isDefaulted);

            if (!isSubQueryNecessary(mSourceCube, isDefaulted, numDefaultedHiers)) {
                if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.INFO)) {
                    ROLAPLog.log("ROLAPCubes.Virtual",
                            "Source cube query unnecessary. Hierarchy constraints are unsatisfied.");
                }
                return;
            }

            // Sets are built in srcSelectionHierarchyOrder rather than source hierarchy order,
            // because the result's index maps are kept by that position. Each member's map value
            // is its slot, so the array is rebuilt in insertion order, which selIndexToVCSelIndex
            // relies on.
            final com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] sets = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[hierCount];
            for (int j = 0; j < hierCount; j++) {
                final int hierIdx = srcSelectionHierarchyOrder.get(j);

                final IMember[] selections = new IMember[selectionToIndexByHier[hierIdx].size()];
                final java.util.Set<IMember> mems = selectionToIndexByHier[hierIdx].keySet();
                for (IMember mem : mems) {
                    final int idx = selectionToIndexByHier[hierIdx].get(mem);
                    selections[idx] = mem;
                }

                sets[j] = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(Tuple.createTupleList(selections));
            }

            boolean cjsEmpty=false;
            for (int i = 0; i < sets.length; i++) {
                final com.norbevia.xqe.runtree.olap.mdx.interpreter.Set set = sets[i];
                // A hierarchy whose members were all removed by security leaves an empty set, and
                // any empty set empties the crossjoin, so the query is skipped.
                if (set.size() == 0) {
                    cjsEmpty=true;
                    break;                    
                }
            }
            if (!cjsEmpty) {
                // The source cube's own strategy receives the virtual query context and its cube
                // before it executes.
                final QueryStrategy qs = mSourceCube.getQueryStrategy();
                qs.setInfoData(mVirtualQueryContext);
                qs.setCube(mSourceCube);
                final CrossJoinedSet subQuery = new CrossJoinedSet(sets);
                // The temporary result set is secured with the source cube's security manager.
                final IResultSet tempResultSet = SecuredResultSetHelper.createSecuredResultSet(subQuery, mSourceCube.getSecurityManager());

                if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.INFO)) {
                    ROLAPLog.log("ROLAPCubes.Virtual",
                            "Executing source cube query for set:" + NEWLN + subQuery.toString());
                }

                // One more check right before the source query starts, using the cancel manager
                // read above from the execution environment of the thread running this task.
                if (cancelManager != null) {
                    if (cancelManager.isRequestCancelled()) {
                        throw new OperationCanceledException();
                    }
                }
                XQueryStrategy profiler = (XQueryStrategy)mVirtualQueryContext.getQueryStrategyProfileNode();
                // The nested execution is profiled in NESTED mode on the virtual query's profile
                // node.
                profiler.setMode(XProfileInfoCollector.ProfileMode.NESTED);
                
                qs.execute(subQuery, tempResultSet);
                // Only a completed query sets the result set; otherwise it stays null and the
                // result iterator leaves this cube out.
                result.setResultSet(tempResultSet);
            } else {
                if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.INFO)) {
                    ROLAPLog.log("ROLAPCubes.Virtual",
                            "Source cube query unnecessary. Empty set.");
                }
            }
        }

        /**
         * Gives every source hierarchy that received no selection, or is hidden in the virtual
         * cube definition, a single default member, marks it in isDefaulted and appends it to the
         * order list. Returns the number of such hierarchies, or -1 as soon as a default member is
         * calculated, leaving later hierarchies unvisited.
         */
        private int getDefaultSelectionForMissingHierarchies(final String sourceCubeName,
                final Hierarchy[] hierarchies, final ArrayList<Integer> srcSelectionHierarchyOrder,
                final HashMapObjectInt<IMember>[] selectionToIndexByHier,
                final HashMapObjectInt<IHierarchy> hierarchyToIndex, final boolean[] isDefaulted) {
            int numDefaultedHiers = 0;
            for (final Hierarchy hierarchy : hierarchies) {
                final int hierIdx = hierarchyToIndex.get(hierarchy);

                //only consider a hierarchy if it is missing or hidden
                if ((selectionToIndexByHier[hierIdx] == null) || (getHiddenFlagsForSourceCubeHierarchies()[hierIdx])) {
                    srcSelectionHierarchyOrder.add(hierIdx);
                    isDefaulted[hierIdx] = true;
                    numDefaultedHiers++;

                    final IMember defaultMember = getHierarchyDefaultMember(sourceCubeName, hierarchy);
                    if (ROLAPVirtualHierarchy.isCalculatedMember(defaultMember)) {
                        if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.WARN)) {
                            ROLAPLog.log("ROLAPCubes.Virtual",
                                         MSG_HIERARCHY + hierarchy.getUniqueName()
                                             + " could not be defaulted because the default member "
                                             + defaultMember.getUniqueName()
                                             + " is a calculation.");
                        }
                        //a calculated default member cannot be used, so the subquery is skipped
                        return SELECTIONTOINDEXBYHIER_NULL_VALUE;
                    }

                    // The default member gets slot 0 in a one-entry map, replacing any map the
                    // hierarchy had when it is hidden.
                    final HashMapObjectInt<IMember> defSelection = new HashMapObjectInt<IMember>(SELECTIONTOINDEXBYHIER_NULL_VALUE);
                    defSelection.put(defaultMember, 0);
                    selectionToIndexByHier[hierIdx] = defSelection;
                } else {
                    isDefaulted[hierIdx] = false;
                }
            }//for hierarchies
            return numDefaultedHiers;
        }

        /**
         * A source hierarchy counts as hidden when its cube-qualified name, or that of its
         * dimension, is listed as hidden in the virtual cube definition; flags are indexed by
         * source hierarchy position.
         */
        private boolean[] getHiddenFlagsForSourceCubeHierarchies() {
            final List<IHierarchy> hierarchies = mSourceCube.getHierarchies();
            final int hierCount = hierarchies.size();

            final boolean[] isHidden = new boolean[hierCount];

            final HashSet<String> hiddenHierarchies = mVirtualCube.getROLAPVirtualCubeDef().getHiddenHierarchies();
            final HashSet<String> hiddenDimensions = mVirtualCube.getROLAPVirtualCubeDef().getHiddenDimensions();
            for (int j = 0; j < hierCount; j++) {
                final String hiddenHierName = ROLAPVirtualCube.getFullyQualifiedUniqueName(mSourceCube, hierarchies.get(j));
                final String hiddenDimName = ROLAPVirtualCube.getFullyQualifiedUniqueName(mSourceCube, hierarchies.get(j).getDimension());
                isHidden[j] = hiddenHierarchies.contains(hiddenHierName) || hiddenDimensions.contains(hiddenDimName);
            }

            return isHidden;
        }

        /**
         * A default member configured for the cube-qualified hierarchy name is used when the
         * hierarchy can find it; otherwise the hierarchy's own default member is used.
         */
        private IMember getHierarchyDefaultMember(final String sourceCubeName, final Hierarchy hierarchy) {
            IMember defaultMember = null;
            final String defaultMemberName = mVirtualCube.getROLAPVirtualCubeDef().getVHierarchyUniqueNameToDefaultMember().get(
                    ROLAPVirtualCube.getFullyQualifiedUniqueName(sourceCubeName, hierarchy));
            if (defaultMemberName != null) {
                defaultMember = hierarchy.findMember(defaultMemberName);
            }

            if (defaultMember == null) {
                defaultMember = hierarchy.getDefaultMember();
            }

            return defaultMember;
        }

        /* Get Security filtered Source Cube Selections */
        private HashMapObjectInt<IMember>[] getFilteredSourceCubeSelections(final HashMapObjectInt<IHierarchy> hierarchyToIndex, final int hierCount, final ArrayList<Integer> srcSelectionHierarchyOrder) {

            // Builds, per source hierarchy, a map from selected source member to its slot in the
            // source query, leaving out members that security removes. For each query position it
            // also records which virtual hierarchy it serves and which virtual selection index
            // each slot came from. Each source member is taken once by unique name across all
            // hierarchies, and a virtual member contributes at most its first counterpart in this
            // cube.
            HashSet<String> alreadySeen = new HashSet<String>();

            final HashMapObjectInt<IMember>[] selectionToIndexByHier =
                (HashMapObjectInt<IMember>[]) ArrayCast.uncheckedCast(new HashMapObjectInt[hierCount]);
            final ArrayListInt[] selectionIndexToVCSelectionIndex = (ArrayListInt[]) ArrayCast.uncheckedCast(new ArrayListInt[hierCount]);
            final int[] hierarchyIndexToVCHierarchyIndex = new int[hierCount];
            Arrays.fill(hierarchyIndexToVCHierarchyIndex, SOURCE_HIERARCHY_DEFAULTED);

            // vcHierMappings[i] ends as VIRTUAL_HIERARCHY_MAPPED or the ALL member's position; the
            // remaining case makes the method return null.
            final int[] vcHierMappings = new int[mVcSelections.length];
            int vcSelHierIdx = -1;

            for (int i = 0; i < mVcSelections.length; i++) {

                boolean isSharedDimension = false;
                int sharedDimensionCubeIndexes[] = null;
                Pair[] sharedMembers = null;

                vcHierMappings[i] = VIRTUAL_HIERARCHY_MAPPED;
                boolean hasMemberInSourceCube = false;
                int indexOfAllMember = -1;
                IROLAPMember allMember = null;

                //the hierarchy lists are assumed to be homogeneous
                for (int j = 0; j < mVcSelections[i].size(); j++) {
                    final IMember virtualMember = mVcSelections[i].get(j);
                    if (j == 0) {
                        isSharedDimension = virtualMember.getDimension().isShareable();
                        if (isSharedDimension) {
                            // get the virtual cube shared dimension data this once, they each members will share.
                            sharedDimensionCubeIndexes = ((ShareableROLAPDimension) virtualMember.getDimension()).getVirtualCubeSourceCubeIndexes(mVirtualCube.getName());
                            sharedMembers = new Pair[sharedDimensionCubeIndexes.length];
                        }
                        // For shared dimensions, resolve the ALL member with the virtual cube as the current cube.
                        if (isSharedDimension) {
                            // The previous current cube name is removed and then restored around
                            // the lookup, so this thread's setting for the source cube survives
                            // it.
                            final String previousCurrentCubeName = ROLAPContext.getCurrentCubeName();
                            ROLAPContext.removeCurrentCubeName((previousCurrentCubeName != null));
                            try {
                                ROLAPContext.setCurrentCubeName(mVirtualCube.getName());
                                allMember = ((IROLAPMember) virtualMember).getROLAPHierarchy().getROLAPAllMember();
                            } finally {
                                ROLAPContext.removeCurrentCubeName(true);
                                if (previousCurrentCubeName != null) {
                                    ROLAPContext.setCurrentCubeName(previousCurrentCubeName);
                                }
                            }
                        } else {
                            allMember = ((IROLAPMember) virtualMember).getROLAPHierarchy().getROLAPAllMember();
                        }
                    }
                    // Remembering the ALL member's position lets an unmapped virtual hierarchy
                    // still place source cells on its ALL member.
                    if (virtualMember == allMember) {
                        indexOfAllMember = j;
                    }

                    final Pair[] sourceMembers =
                        isSharedDimension ? sharedMembers : ((IROLAPMember) virtualMember).getSourceMembers();

                    for (int k = 0; k < sourceMembers.length; k++) {
                        final IMember sourceMember;
                        final Cube sourceMemberCube;

                        if (isSharedDimension) {
                            sourceMember = virtualMember;
                            sourceMemberCube = mVirtualCube.getSourceCubes()[sharedDimensionCubeIndexes[k]];
                        } else {
                            sourceMember = (IMember) sourceMembers[k].getFirst();
                            sourceMemberCube = mVirtualCube.getSourceCubes()[((Integer) sourceMembers[k].getSecond()).intValue()];
                        }

                        if (sourceMember != null) {
                            final IHierarchy hier = sourceMember.getHierarchy();
                            final IDimension sourceDim = sourceMember.getDimension();

                            // Only the counterpart in this task's source cube is used, and the
                            // first one found ends the scan of this member's source members.
                            if (sourceMemberCube == mSourceCube) {
                                // A virtual hierarchy takes the next query position the first time
                                // one of its members maps here, even if security then filters that
                                // member; vcSelHierIdx advances in step with
                                // srcSelectionHierarchyOrder.
                                if (!hasMemberInSourceCube) {
                                    hasMemberInSourceCube = true;
                                    vcSelHierIdx++;
                                    hierarchyIndexToVCHierarchyIndex[vcSelHierIdx] = i;
                                }
                                final int hierIdx = hierarchyToIndex.get(hier);

                                // A source member reached from two virtual members gets one slot,
                                // recorded against the first virtual index only.
                                if (alreadySeen.add(sourceMember.getUniqueName())) {

                                    if (selectionToIndexByHier[hierIdx] == null) {
                                        selectionToIndexByHier[hierIdx] = new HashMapObjectInt<IMember>(SELECTIONTOINDEXBYHIER_NULL_VALUE);
                                        srcSelectionHierarchyOrder.add(hierIdx);
                                    }
                                    // The list of virtual indexes is addressed by the last
                                    // position added to srcSelectionHierarchyOrder.
                                    if (selectionIndexToVCSelectionIndex[srcSelectionHierarchyOrder.size()-1] == null) {
                                        selectionIndexToVCSelectionIndex[srcSelectionHierarchyOrder.size()-1] = new ArrayListInt();
                                    }

                                    // Members removed by security go into neither the map nor the
                                    // list, which keeps slot n and the n-th list entry pointing at
                                    // the same member. In a secured dimension, every member except
                                    // the hierarchy default is dropped without calling
                                    // applySecurity.
                                    if (securityManager != null) {
                                        //First check dimension security - we may be able to quickly filter out this member
                                        if (securityManager.isDimensionSecured(sourceDim) && sourceMember != hier.getDefaultMember()) {
                                            if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                                                ROLAPLog.log("ROLAPCubes.Virtual", "Source member filtered by security (dimension is secured): " + sourceMember.getUniqueName());
                                            }
                                        } else {
                                            IMember [] allowedMembers = securityManager.applySecurity(new IMember[] {sourceMember}, sourceMember.getHierarchy());
                                            if (allowedMembers!= null && allowedMembers.length > 0) {
                                                // The slot is the map size before insertion, so
                                                // slots run 0, 1, 2 in insertion order; j is the
                                                // member's index in the virtual selection list.
                                                selectionToIndexByHier[hierIdx].put(sourceMember, selectionToIndexByHier[hierIdx].size());
                                                selectionIndexToVCSelectionIndex[srcSelectionHierarchyOrder.size()-1].add(j);
                                            } else if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                                                ROLAPLog.log("ROLAPCubes.Virtual", "Source member filtered by security: " + sourceMember.getUniqueName());
                                            }
                                        }
                                    } else {
                                        selectionToIndexByHier[hierIdx].put(sourceMember, selectionToIndexByHier[hierIdx].size());
                                        selectionIndexToVCSelectionIndex[srcSelectionHierarchyOrder.size()-1].add(j);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }//members

                // if the virtual hierarchy has no member in the source cube, it can only
                // merge to its ALL member; without an ALL member no tuples map
                if (!hasMemberInSourceCube) {
                    if (indexOfAllMember == -1) {
                        vcHierMappings[i] = VIRTUAL_HIER_NOT_MAPPED_AND_NO_ALL_MEMBER;
                        if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                            final IHierarchy virtualHierarchy = mVcSelections[i].get(0).getHierarchy();
                            ROLAPLog.log("ROLAPCubes.Virtual",
                                         MSG_VIRTUAL_HIERARCHY + virtualHierarchy.getUniqueName() + MSG_SRC_HIERS_UNSATISFIED);
                        }
                        return null;
                    }
                    // computeVCSetOrdinals writes this ALL member position into every merged
                    // ordinal for the hierarchy.
                    vcHierMappings[i] = indexOfAllMember;
                    if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                        final IHierarchy virtualHierarchy = mVcSelections[i].get(0).getHierarchy();
                        ROLAPLog.log("ROLAPCubes.Virtual",
                                     MSG_VIRTUAL_HIERARCHY + virtualHierarchy.getUniqueName()
                                     + MSG_SRC_HIERS_UNSATISFIED + MSG_NONCONF_ALLMEMBER);
                    }
                }

            }//virtual selections

            // The maps are stored on the result holder before the query runs, and the merge reads
            // them after the future completes.
            result.setSelIndexToVCSelIndex(selectionIndexToVCSelectionIndex);
            result.setHierarchyIndexToVCHierarchyIndex(hierarchyIndexToVCHierarchyIndex);
            result.setVCHierarchyMappings(vcHierMappings);


            return selectionToIndexByHier;
        }

        /**
         * Allows the subquery only when the defaulted hierarchies are exactly the hidden ones.
         * Example: with source hierarchies Time and Product, Product hidden, Time mapped and
         * Product defaulted, both flag arrays are [false, true] and the query runs. If Product
         * were not hidden, its defaulted flag would not match and the query is skipped.
         */
        private boolean isSubQueryNecessary(final Cube cube, final boolean[] isDefaulted, final int numDefaultedHiers) {

            final Hierarchy[] hierarchies = cube.getHierarchies().toArray(new Hierarchy[isDefaulted.length]);
            final int hierCount = hierarchies.length;

            // a negative count means a hierarchy could not be defaulted,
            // so we will not execute the subquery
            if (numDefaultedHiers < 0) {
                return false;
            }

            boolean[] isHidden = getHiddenFlagsForSourceCubeHierarchies();

            for (int j = 0; j < hierCount; j++) {
                boolean shouldMerge = (isDefaulted[j] == isHidden[j]); //merge only if defaulted or hidden
                if (!shouldMerge) {
                	if (ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.INFO)) {
                        String explanation = " has no selections.";
                        if (isHidden[j]) {
                            explanation = " is hidden but could not be defaulted.";
                        }
                        ROLAPLog.log("ROLAPCubes.Virtual", "Hierarchy " + hierarchies[j].getUniqueName() + explanation);
                	}
                    return false;
                }
            }
            return true;
        }
        
        @Override
		public String toString() {
	    	return TASK_DESCRIPTION + mVirtualCube.getUniqueName() + " -> " + mSourceCube.getUniqueName();
	    }
    }

    /**
     * Per source cube result: its result set, null when the query was skipped, plus maps from
     * query positions to virtual hierarchy indexes, from source member slots to virtual selection
     * indexes, and from each virtual hierarchy to its mapping state.
     */
    private static class SourceCubeQueryReturnType {

        private final Cube mSourceCube;
        /**
         * Indexed by query position, then by source member slot; each value is the member's index
         * in its virtual selection list.
         */
        private ArrayListInt[] selIndexToVCSelIndex;
        /**
         * Indexed by query position; SOURCE_HIERARCHY_DEFAULTED at positions filled by default
         * members.
         */
        private int[] hierIndexToVCHierIndex;
        private int[] vcHierarchyMappings;
        private IResultSet mResultSet;

        SourceCubeQueryReturnType(final Cube sourceCube) {
            mSourceCube = sourceCube;
        }

        public IResultSet getResultSet() {
            return mResultSet;
        }

        public void setResultSet(final IResultSet resultSet) {
            this.mResultSet = resultSet;
        }

        public Cube getSourceCube() {
            return mSourceCube;
        }

        public void setSelIndexToVCSelIndex(final ArrayListInt[] selectionsMap) {
            selIndexToVCSelIndex = selectionsMap;
        }

        public ArrayListInt[] getSelIndexToVCSelIndex() {
            return selIndexToVCSelIndex;
        }

        public void setHierarchyIndexToVCHierarchyIndex(final int[] hierarchyMap) {
            hierIndexToVCHierIndex = hierarchyMap;
        }

        public int[] getHierarchyIndexToVCHierarchyIndex() {
            return hierIndexToVCHierIndex;
        }

        public void setVCHierarchyMappings(final int[] vcHierMaps) {
            vcHierarchyMappings = vcHierMaps;
        }
        
        public int[] getVCHierarchyMappings() {
            return vcHierarchyMappings;
        }

    }

    /**
     * Merge-joins source result sets by virtual ordinals. Each step yields one Cell per
     * non-skipped source, holding that source's cell for the smallest pending virtual tuple or
     * null where it has none, and nextRegisters gives that tuple's positions in the virtual
     * selection lists. Only the first two sources are compared. The pairing holds only when each
     * source yields cells in ascending virtual ordinal order.
     */
    private static class SourceCubeResultIterator implements Iterator<Cell[]> {

        /**
         * SRC_RESULT_IDX_BOTH means both pending cells belong to the same virtual tuple.
         */
        private static final int SRC_RESULT_IDX_0 = 0;
        private static final int SRC_RESULT_IDX_1 = 1;
        private static final int SRC_RESULT_IDX_BOTH = -1;

        private final SourceCubeQueryReturnType[] sourceResults;
        private final IResultSet[] sourceResultSets;
        private final ArrayList<IMember>[] vcSelections;

        private final IResultSetIterator[] sourceResultIters;
        private final Cell[] nextCells;
        private final Cell[] currentCells;
        private final int[][] vcSelectionOrdinals;
        private final int[] currentVCSelectionOrdinals;

        private int lowIndex;

        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        
        SourceCubeResultIterator(final SourceCubeQueryReturnType[] srcResults, final ArrayList<IMember>[] vcSels) {

            this.vcSelections = vcSels;
            // Skipped source queries have no result set and are left out, so Cell array positions
            // follow the remaining sources, not source cube indexes.
            ArrayList<SourceCubeQueryReturnType> srcResultList = new ArrayList<SourceCubeQueryReturnType>();
            for (int i = 0; i < srcResults.length; i++) {
                IResultSet srcResultSet = srcResults[i].getResultSet();
                if (srcResultSet != null) {
                    srcResultList.add(srcResults[i]);
                }
            }
            sourceResults = srcResultList.toArray(new SourceCubeQueryReturnType[srcResultList.size()]);
            sourceResultSets = new IResultSet[sourceResults.length];
            sourceResultIters = new IResultSetIterator[sourceResults.length];
            for (int i = 0; i < sourceResults.length; i++) {
                sourceResultSets[i] = sourceResults[i].getResultSet();
                sourceResultIters[i] = sourceResultSets[i].iterator();
            }

             // Primes every iterator with its first cell and that cell's virtual ordinals; an
             // empty source starts with a null pending cell.
             vcSelectionOrdinals = new int[sourceResultSets.length][];
            boolean hasNext = false;
            nextCells = new Cell[sourceResultIters.length];
            for (int i = 0; i < sourceResultIters.length; i++) {
                if (sourceResultIters[i].hasNext()) {
                    nextCells[i] = (Cell) sourceResultIters[i].next();
                    vcSelectionOrdinals[i] = computeVCSetOrdinals(i);
                    hasNext = true;
                } else {
                    nextCells[i] = null;
                }
            }

            // lowIndex is computed only when some source has a cell; otherwise hasNext is false
            // from the start.
            if (hasNext) {
                lowIndex = getLowIndex();
            }
            currentCells = new Cell[sourceResultIters.length];
            currentVCSelectionOrdinals = new int[vcSels.length];
        }

        @Override
		public boolean hasNext() {
            // A source is exhausted once its pending cell is null.
            for (int i = 0; i < nextCells.length; i++) {
                if (nextCells[i] != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
		public Cell[] next() {

            if (cancelManager != null) {
                if (cancelManager.isRequestCancelled()) {
                    throw new OperationCanceledException();
                }
            }
            // Both sources sit on the same tuple, so both cells are emitted and the ordinals come
            // from source 0, which equal those of source 1.
            if (lowIndex == SRC_RESULT_IDX_BOTH) {
                for (int i = 0; i < nextCells.length; i++) {
                    currentCells[i] = nextCells[i];
                }

                for (int i = 0; i < currentVCSelectionOrdinals.length; i++) {
                    currentVCSelectionOrdinals[i] = vcSelectionOrdinals[0][i];
                }

            } else {
                // Only the source with the smaller tuple contributes and the other slot is null,
                // which the merge treats as missing. Example: source 0 pending at (0,2) and source
                // 1 at (0,1) give [null, cell] with registers (0,1), and only source 1 advances.
                for (int i = 0; i < nextCells.length; i++) {
                    if (i == lowIndex) {
                        currentCells[i] = nextCells[i];
                    } else {
                        currentCells[i] = null;
                    }
                }

                for (int i = 0; i < currentVCSelectionOrdinals.length; i++) {
                    currentVCSelectionOrdinals[i] = vcSelectionOrdinals[lowIndex][i];
                }
            }

            // Advancing happens after copying, because the copied arrays are what the caller
            // reads.
            moveSourceIterators();
            lowIndex = getLowIndex();

            return currentCells;
        }

        /**
         * Positions in the virtual selection lists for the tuple of the last next; the array is
         * overwritten by the following call.
         */
        public int[] nextRegisters() {
            return currentVCSelectionOrdinals;
        }

        private void moveSourceIterators() {

            if (lowIndex == SRC_RESULT_IDX_BOTH) {
                moveSourceIterator(SRC_RESULT_IDX_0);
                moveSourceIterator(SRC_RESULT_IDX_1);

            } else {
                moveSourceIterator(lowIndex);
            }

        }

        /**
         * An exhausted source stays exhausted; otherwise its next cell and that cell's virtual
         * ordinals become pending.
         */
        private void moveSourceIterator(final int srcResultIdx) {

            if (nextCells[srcResultIdx] == null) {
                return;
            }

            if (!sourceResultIters[srcResultIdx].hasNext()) {
                nextCells[srcResultIdx] = null;
                return;
            }

            nextCells[srcResultIdx] = (Cell) sourceResultIters[srcResultIdx].next();
            vcSelectionOrdinals[srcResultIdx] = computeVCSetOrdinals(srcResultIdx);
        }

        /**
         * Compares the pending tuples of sources 0 and 1 lexicographically in virtual hierarchy
         * order. With one source the answer is always 0; when one side is exhausted the other
         * wins; equal tuples, or both exhausted, give SRC_RESULT_IDX_BOTH.
         */
        private int getLowIndex() {
            if (nextCells.length <= 1) {
                return SRC_RESULT_IDX_0;
            }
            if (nextCells[SRC_RESULT_IDX_0] != null && nextCells[SRC_RESULT_IDX_1] != null) {
                for (int i = 0; i < vcSelections.length; i++) {
                    if (vcSelectionOrdinals[SRC_RESULT_IDX_0][i] == vcSelectionOrdinals[SRC_RESULT_IDX_1][i]) {
                        continue;
                    } else if (vcSelectionOrdinals[SRC_RESULT_IDX_0][i] < vcSelectionOrdinals[SRC_RESULT_IDX_1][i]) {
                        return SRC_RESULT_IDX_0;
                    } else {
                        return SRC_RESULT_IDX_1;
                    }
                }
            } else if (nextCells[SRC_RESULT_IDX_0] != null && nextCells[SRC_RESULT_IDX_1] == null) {
                return SRC_RESULT_IDX_0;
            } else if (nextCells[SRC_RESULT_IDX_0] == null && nextCells[SRC_RESULT_IDX_1] != null) {
                return SRC_RESULT_IDX_1;
            }

            return SRC_RESULT_IDX_BOTH;
        }

        /**
         * Splits a cell's flat ordinal in its source crossjoin into one ordinal per set of that
         * query, using OrdinalMath's layout of the sets.
         */
        private long[] computeSrcSetOrdinals(final Cell cell, final ISet[] srcSelections) {
            final OrdinalMath ordinalMath = new OrdinalMath();

            final OrdinalMath.SetArrayInfo setArrayInfo = ordinalMath.getSetArrayInfo(srcSelections);
            final long[] srcSetOrdinals = ordinalMath.getSetOrdinals(cell.getOrdinal(), setArrayInfo);
            return srcSetOrdinals;
        }

        /**
         * Translates a pending cell's position into virtual selection positions: each
         * non-defaulted query position j supplies virtual hierarchy hierIndexToVCHierIndex[j] with
         * the virtual index of its slot. Example: sets [Time, Product] with map [2, -1] and source
         * ordinals [1, 0] give hierarchy 2 the value selIndexToVCSelIndex[0].get(1), while
         * defaulted Product adds nothing. Virtual hierarchies left unset stay 0.
         */
        private int[] computeVCSetOrdinals(final int resultIdx) {

            if (nextCells[resultIdx] == null) {
                return null;
            }

            long[] srcSetOrds = computeSrcSetOrdinals(nextCells[resultIdx], sourceResultSets[resultIdx].getQuerySet().getSets());
            int[] hierIndexToVCHierIndex = sourceResults[resultIdx].getHierarchyIndexToVCHierarchyIndex();
            ArrayListInt[] selIndexToVCSelIndex = sourceResults[resultIdx].getSelIndexToVCSelIndex();
            int[] vcSetOrdinals = new int[vcSelections.length];

            for (int j = 0; j < srcSetOrds.length; j++) {
                if (hierIndexToVCHierIndex[j] != SourceCubeQuery.SOURCE_HIERARCHY_DEFAULTED) {
                    vcSetOrdinals[hierIndexToVCHierIndex[j]] = selIndexToVCSelIndex[j].get((int) srcSetOrds[j]);
                }
            }

            // this handles the case where a hierarchy in the virtual cube is
            // hidden (or unmapped). In such cases, the virtual hierarchy must be
            // set to the correct virtual member in the vcSelections list.
            int[] vcHierMappings = sourceResults[resultIdx].getVCHierarchyMappings();

            for (int i = 0; i < vcSelections.length; i++) {
                if (vcHierMappings[i] != SourceCubeQuery.VIRTUAL_HIER_NOT_MAPPED_AND_NO_ALL_MEMBER &&
                		vcHierMappings[i] != SourceCubeQuery.VIRTUAL_HIERARCHY_MAPPED) {

                    vcSetOrdinals[i] = vcHierMappings[i];
                }
            }

            return vcSetOrdinals;
        }

        @Override
		public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}

/*
 * Answers the interpreter's cell requests for a LOLAP cube by combining a block tuple cache with
 * generated MDX queries. execute splits the requested cross join into sub-requests, first
 * separating provider default members and then forming symmetric sub-queries. For each sub-request
 * it asks IBlockTupleStorage for the tuples it still lacks and runs buildMDXStatement and
 * tryToExecuteRequest for those. buildMDXStatement fills shared instance state (selections per
 * hierarchy, unique-name maps, hierarchy order, slicer and attribute members, replaced levels),
 * and the inner CubeResultSetToReadOnlyListAdapter reads that state to turn provider cells back
 * into requested tuples. Iterating the adapter writes each value into the result set and feeds the
 * cache, so a build must come right before each execution. An optional pre-pass runs one
 * null-suppressed query before expressions are evaluated.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetToListAdaptor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.concurrent.Gate;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LOLAPQueryStrategy extends QueryStrategy {
    /**
     * MDX fragments used to assemble axis, slicer and filter expressions; CROSSJION_STR opens a
     * nested CROSSJOIN whose closing brackets are appended after the last set of an axis.
     */
    protected static final String CROSSJION_STR = "CROSSJOIN( ";
    protected static final String COMMA_STR = ", ";
    protected static final String CLOSE_BRACKET1_STR = "}";
    protected static final String OPEN_BRACKET1_STR = "{";
    protected static final String DOT_MEMBERS_STR = ".MEMBERS";
    protected static final String CLOSE_BRACKET_STR = ")";
    /**
     * Written before each axis set so the provider drops empty rows and columns.
     */
    protected static final String NON_EMPTY_MDX_STR = "  NON EMPTY  ";
    protected static final String STR_PERCENT = "%";
    /**
     * Fallback for the suppression threshold when the configured text does not parse as a long.
     */
    protected static final long SUPRESSION_THRESHOLD = 1000000L;
    protected static final int INT_PERCENT = 100;
    protected static final String NEWLINE_STR = "\n";
    /**
     * Set by buildMDXStatement or axisToWhereCondition when a measures or regular hierarchy's only
     * selection is a dummy member, and cleared only in resetQueryStrategy. While true, the axes
     * are forced into one and each returned axis tuple gets DUMMY_CELL instead of a provider
     * value.
     */
    protected boolean factLessQuery = false;
    /**
     * Set when a key-figure-structure hierarchy's only selection is a dummy member; like
     * factLessQuery it forces a single axis, and it keeps axisToWhereCondition from marking the
     * query factless.
     */
    protected boolean keyFigureRegularDimension = false;
    /**
     * tuplesCount first holds the whole request size and is then overwritten with the count still
     * missing from the cache; collectDataStatistics derives the null count, density and sparsity
     * from it and nonNullTuplesCount.
     */
    protected long tuplesCount = 0;
    protected long nullTuplesCount = 0;
    protected long nonNullTuplesCount = 0;
    protected double density = 0.0;
    protected double sparsity = 0.0;
    protected long queryExecuteAndWriteTime = 0;
    /**
     * Hierarchy returned by the cube when it takes the first single-selection hierarchy off the
     * slicer; buildMDXStatement then puts it on the rows or back in the slicer, depending on which
     * axes are used.
     */
    protected IHierarchy backupSlicerHier = null;
    /**
     * Members that make up the slicer, in slicer order, including those left out of the WHERE
     * clause; the adapter copies them into every result tuple.
     */
    protected ArrayList<IMember> slicerMembers = null;
    /**
     * Members of attribute hierarchies whose only selection is a dummy member; they are not mapped
     * by unique name but are placed directly in the tuple template.
     */
    protected ArrayList<IMember> attributeMemberList = null;
    /**
     * MDX text from the latest buildMDXStatement call; it is sent to the provider and also serves
     * as the gate key in execute.
     */
    protected StringBuilder mmdx;
    /**
     * Hierarchies in the order of the requested set, plus any model hierarchies added by
     * axisToWhereCondition; the adapter uses this order as the member positions of each result
     * tuple.
     */
    protected ArrayList<IHierarchy> mhierarchyList;
    protected OrderedMap<String> mproperties;
    /**
     * Per hierarchy, maps each requested member's unique name to the member; the adapter maps
     * provider members back through it, so a provider member missing here is dropped.
     */
    protected HashMap<IHierarchy, HashMap<String, IMember>> mmemberUniqueNameToMember;

    /**
     * Hierarchies whose axis was written as level .MEMBERS while fewer members were selected than
     * the fully loaded levels hold; populateCacheWithLevelMembers uses them to cache the extra
     * members' values.
     */
    private HashMap<IHierarchy, List<ILevel>> levelsReplaced = new HashMap<>();
    /**
     * Requested members per hierarchy from the latest buildMDXStatement, in request order; read
     * when placing hierarchies on axes and when writing their sets.
     */
    private HashMap<IHierarchy, ArrayList<IMember>> hierarchyToSelections = new HashMap<>();

    /**
     * Its INFO and TRACE levels decide whether timings and counts are appended to strBldr and
     * logged.
     */
    protected static XQELogger statsLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                                                              "QueryStrategyStatistics", LogLevel.INFO);
    protected static final String NEWLINE = java.lang.System.getProperty("line.separator");
    /**
     * Statistics text for the current sub-request; created only when the logger is on at INFO, and
     * replaced after each sub-request is logged.
     */
    protected StringBuilder strBldr;

    /**
     * Shared by every factless result cell; the static block sets its number and format before
     * DUMMY_CELL wraps it.
     */
    private static final Value DUMMY_VALUE = DataValueFactory.createDoubleValue();

    public static final List<String> MDX_EXECUTED = new ArrayList<>();

    /**
     * These four settings are read once, on the first setCube call, from the cube's capabilities.
     */
    private IDataSourceCapabilities capabilities;
    private boolean applySuppression;
    private String threshold;
    private boolean pushQueryContext;

    /**
     * Counts provider round trips across all instances; execute increments it after each
     * sub-request that got past the cache checks.
     */
    private static int queryCount = 0;

    private static final Cell DUMMY_CELL;

    public static int getQueryCount() {
        return queryCount;
    }

    public static void resetQueryCount() {
        queryCount = 0;
    }

    /**
     * Taken from the execution environment when the strategy is created; the result iterator
     * checks it before each value, so a cancelled request stops partway through reading.
     */
    private final CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment()
            .getCancelManager();

    static {
        // -1 indicates that there should be no visible effect from the dummy
        // value
        DUMMY_VALUE.set(-1.0);
        DUMMY_VALUE.setFormatId(FormatId.EMPTY_FORMAT_FID);
        // DUMMY_CELL wraps the value only after its number and format are set, so every factless
        // cell shares both.
        DUMMY_CELL = new Cell(DUMMY_VALUE);
    }

    public LOLAPQueryStrategy() {
        // The collections are created up front because buildMDXStatement clears them rather than
        // replacing them.
        mmemberUniqueNameToMember = new HashMap<>();
        mhierarchyList = new ArrayList<>();
        slicerMembers = new ArrayList<>();
        if (attributeMemberList == null) {
            attributeMemberList = new ArrayList<>();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void rebuildCalculatedMembersSets(CalculationEngine calculationEngine, IResultSet resultSet)
            throws InterpreterException {
        // Base and calculation sets are repopulated from the query set only when the suppression
        // pre-pass is enabled; otherwise the engine's sets are left as they are.
        if (suppressBeforeEvaluatingExpressionsEnabled()) {
            CrossJoinedSet querySet = resultSet.getQuerySet();
            calculationEngine.populateBaseAndCalculationSets(querySet);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void execute(CrossJoinedSet cjs, IResultSet iResultSet) throws com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException {
        // The interpreter result set must be an AbstractResultSet and the cube a LOLAPCube; either
        // cast throws ClassCastException otherwise.
        AbstractResultSet resultSet = (AbstractResultSet)iResultSet;
        LOLAPCube cube = (LOLAPCube) getCube();
        IBlockTupleStorage blockStorage = cube.getBlockTupleStorage();
        if (statsLogger.isOn(LogLevel.INFO)) {
            strBldr = new StringBuilder(NEWLINE);
        }
        // Whole request size; it is overwritten for each sub-request below.
        tuplesCount = cjs.size();

        ICubeResultSet cubeResult = null;

        QueryContext infoData = getInfoData();
        boolean providerDefaultMemberRequested = infoData.isProviderDefaultMemberRequested();
        boolean isPrimingQuery = infoData.isPrimingQuery();
        // Use querycontext only for large data set
        boolean useQueryContext = infoData.useQueryContext();
        // Example: with pushQueryContext on, no query context yet and a set that
        // BlockTupleStorageUtil reports as large, the context is switched on exactly when a VD
        // filter exists. The choice is stored back into the query context for later reads such as
        // getVDFilterWithQueryContext.
        boolean isLargeDataSet = BlockTupleStorageUtil.isLargeSet(tuplesCount);
        if (!useQueryContext && pushQueryContext && isLargeDataSet) {
            useQueryContext = infoData.getVDFilter() != null;
            infoData.setUseQueryContext(useQueryContext);
        }

        // The pre-pass runs only when no query context is used, the query is not a priming one,
        // suppression is configured and the non-empty-axes flags are present, and no provider
        // default member is requested. If it executes a query, cubeResult holds that result, and
        // the first provider request below reuses it instead of running its own.
        if (!useQueryContext && !infoData.isPrimingQuery() && suppressBeforeEvaluatingExpressionsEnabled() &&
                !providerDefaultMemberRequested) {
            cubeResult = executeWithSuppressionBeforeEvaluatingExpr(cjs, resultSet);
        }

        ResultSetToListAdaptor resultContainer = null;
        // A priming query gets no result container, so null is passed as the container to the
        // cache reads below.
        if (isPrimingQuery) {
            if ((isLargeDataSet && (infoData.hasUnResolvedDefaultMember() || !useQueryContext)) ||
                providerDefaultMemberRequested) {
                // skip priming query for large set with unresolved default member or no query context,
                // and for provider default member requests
                return;
            }
        }
        else {
            // Non-priming requests collect cached values through this adaptor over the result set.
            resultContainer = new ResultSetToListAdaptor(resultSet);
        }
        long ticks = java.lang.System.currentTimeMillis();
        
        // when provider default members are requested, tuples containing them are
        // split into separate sub-requests
        CrossJoinedSet pdmSubCjs = null;
        // With provider default members disabled, the iterator yields the request once. When
        // enabled, it yields one cross join per combination of regular and default-member
        // sub-sets, as built in initializeSubCrossJoinedSets.
        ProviderDefMemberSubSetIterator pdmSubIterator = new ProviderDefMemberSubSetIterator(cjs, providerDefaultMemberRequested);
        while(pdmSubIterator.hasNext()){
            pdmSubCjs = pdmSubIterator.next();

            // get symmetric set
            int minExcessTuplesForSplitQuery = capabilities
                    .getIntegerValue("lolap.minExcessTuplesForSplitQuery");
            double excessTuplesRatioForSplitQuery = capabilities
                    .getIntegerValue("lolap.excessTuplesRatioForSplitQuery");
            Iterator<CrossJoinedSet> iterator = null;
            if (minExcessTuplesForSplitQuery >= 0 && excessTuplesRatioForSplitQuery >= 0.0 &&
                    statsLogger.isOn(LogLevel.TRACE)) {
                strBldr.append("min Excess tuples :" + minExcessTuplesForSplitQuery
                        + ", ratio: " + excessTuplesRatioForSplitQuery).append(NEWLINE);
            }
            // SymmetricSubqueryIterator splits the subset into the sub-requests processed below,
            // using the two limits and appending its own statistics to strBldr.
            iterator = new SymmetricSubqueryIterator(pdmSubCjs, minExcessTuplesForSplitQuery,
                    excessTuplesRatioForSplitQuery, false, strBldr);
        
            int i = 0;
            while (iterator.hasNext()) {
                Set requestedCJS = iterator.next();
                i++;
                // symmetricTuples is the product of the per-hierarchy member counts; for example,
                // 3 and 4 members give 12 while requiredTuples may be 10. The gap is only logged.
                long requiredTuples = requestedCJS.size();
                long symmetricTuples = 1l;
                IMember[][] members = requestedCJS.getMembers(pdmSubCjs.getHierarchies());
                for (int k = 0; k < members.length; k++) {
                    symmetricTuples *= members[k].length;
                }
                if (statsLogger.isOn(LogLevel.INFO)) {
                    strBldr.append(
                            "Subquery " + i + " | RequiredTuples:" + requiredTuples + " SymmetricTuples:" + symmetricTuples)
                            .append(NEWLINE);
                }
                // Get data from block tuple storage cache
                ticks = java.lang.System.currentTimeMillis();
                tuplesCount = requestedCJS.size();
                ISet setToFetch = null;
                boolean useCache = false;
                // Operator precedence makes this (not delegated and non-empty) or query context.
                // In that case the cache is read and setToFetch becomes the tuples it still lacks;
                // otherwise the whole sub-request goes to the provider.
                if (!resultSet.getResultSetDelegateMode() && tuplesCount > 0 || useQueryContext) {
                    useCache = true;
                    setToFetch = blockStorage.getTupleValues(requestedCJS, resultContainer,
                        getVDFilterWithQueryContext()).createSet();
                }
                else {
                    setToFetch = requestedCJS;
                }
                // From here on, tuplesCount is the number of missing tuples and is the base for
                // the density statistics.
                tuplesCount = setToFetch.size();
        
                if (statsLogger.isOn(LogLevel.TRACE)) {
                    strBldr.append("BlockTupleStorage getTupleValues Time:" +
                            (java.lang.System.currentTimeMillis() - ticks)).append(NEWLINE);
                }
        
                // request not resolved by block tuple cache
                if ((setToFetch != null) && !setToFetch.isEmpty()) {
                    if (statsLogger.isOn(LogLevel.INFO)) {
                        strBldr.append("Query partially resolved or not resolved by the data cache")
                            .append(NEWLINE);
                    }
                    long ticks1 = java.lang.System.currentTimeMillis();
                    //Get data from LOLAP Provider for the missing cells in the request
                    //set generate string MDX and properties
                    buildMDXStatement(setToFetch);
                    // When the cache is in use, concurrent requests with identical MDX text are
                    // serialized: the first registers a closed Gate under the MDX, and later ones
                    // find it and wait.
                    if (useCache) {
                        String currMDX = mmdx.toString();
                        Gate newGate = new Gate();
                        newGate.close();
                        Gate gate = cube.getMDXExecutionGate().putIfAbsent(currMDX, newGate);
                        // Another request is running the same MDX. When its gate opens, or an
                        // interrupt ends the wait, the cache is read again and the provider is
                        // skipped if nothing is still missing.
                        if (gate != null) {
                            try {
                                gate.await();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            // get result again from cache
                            setToFetch = blockStorage.getTupleValues(setToFetch, resultContainer,
                                getVDFilterWithQueryContext()).createSet();
                            // Skip MDX query execution if results are in cache
                            if (setToFetch == null || setToFetch.isEmpty()) {
                                continue;
                            }
                        }
                        try {
                            // Without replaced levels, or when populateCacheWithLevelMembers
                            // returns false, the missing tuples are executed directly. When it did
                            // run the widened query, the cache is read once more for the original
                            // tuples, except for priming queries.
                            if (levelsReplaced.isEmpty()
                                    || !populateCacheWithLevelMembers(resultSet, setToFetch, cubeResult)) {
                                executeRequest(resultSet, setToFetch, cubeResult);
                            }
                            else if (!isPrimingQuery) {
                                // get result again from cache
                                setToFetch = blockStorage.getTupleValues(setToFetch, resultContainer,
                                    getVDFilterWithQueryContext()).createSet();
                                if (setToFetch == null || setToFetch.isEmpty()) {
                                    continue;
                                }
                            }
                        }
                        finally {
                            // Removes whatever gate is registered under this MDX and opens it so
                            // waiting requests re-read the cache, even when execution threw.
                            // Clearing cubeResult means only the first provider request reuses the
                            // pre-pass result.
                            gate = cube.getMDXExecutionGate().remove(currMDX);
                            if (gate != null) {
                                gate.open();
                            }
                            cubeResult = null;
                        }
                    }
                    else {
                        executeRequest(resultSet, setToFetch, cubeResult);
                        cubeResult = null;
                    }
                    // Reached only by sub-requests that got past the cache checks above; a
                    // continue skips both this count and the log.
                    queryCount++;
                    if (statsLogger.isOn(LogLevel.INFO)) {
                        strBldr.append("LOLAP Loading data cache Time: " + (java.lang.System.currentTimeMillis() - ticks1))
                                .append(NEWLINE);
                        statsLogger.log(LogLevel.INFO, strBldr.toString());
                    }
                }
                else {
                    if (statsLogger.isOn(LogLevel.TRACE)) {
                        strBldr.append("Query entirely resolved by the data cache").append(NEWLINE);
                        statsLogger.log(LogLevel.TRACE, strBldr.toString());
                    }
                }
                if (statsLogger.isOn(LogLevel.INFO)) {
                    // A new builder per sub-request keeps logged statistics from piling up.
                    strBldr = new StringBuilder(NEWLINE);
                }
            }
        }
        // Ends any delegation left on the result set once every sub-request has been handled.
        resultSet.undelegate();
    }

    private void executeRequest(AbstractResultSet resultSet, ISet setToFetch, ICubeResultSet cubeResult)
            throws InterpreterException {
        // The Zipi timer measures the provider data query; it may be null, and it is stopped even
        // when execution throws.
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQMDXEngineDataQuery", ZipiContext.getQRDName());
        try {
            tryToExecuteRequest(resultSet, setToFetch, cubeResult);
        }
        finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    private void tryToExecuteRequest(AbstractResultSet resultSet, ISet setToFetch, ICubeResultSet cubeResult)
            throws InterpreterException {
        LOLAPCube cube = (LOLAPCube) getCube();
        IBlockTupleStorage blockStorage = cube.getBlockTupleStorage();

        long ticks = java.lang.System.currentTimeMillis();
        // A non-null cubeResult comes from the suppression pre-pass and is used as it is;
        // otherwise the MDX from the last buildMDXStatement is sent with mproperties.
        if (cubeResult == null) {
            MDXQuery mdxQuery = new LOLAPMDXQuery(mmdx.toString(), cube, this.mhierarchyList);
            // For a LOLAPTM1Cube, PXJEnabled is set only when the cube allows null suppression.
            if (cube instanceof LOLAPTM1Cube) {
                boolean useNullSuppression = ((LOLAPTM1Cube) cube).isNullSuppressionAllowed();
                if (useNullSuppression) {
                    mdxQuery.setPropertyValue("PXJEnabled", true);
                }
            }
            cubeResult = cube.performExecuteRequest(mdxQuery, mproperties, cube);
        }

        CubeResultSetToReadOnlyListAdapter resultList = null;
        try {

            if (statsLogger.isOn(LogLevel.INFO)) {
                strBldr.append("LOLAP MDX Execute Time:");
                strBldr.append(java.lang.System.currentTimeMillis() - ticks);
                strBldr.append(NEWLINE);
            }

            // The axis 0 tuple count is passed to ResourceMonitor.checkMaxSetSize, with the
            // sub-query size message key, before any cell is read.
            if (cubeResult.getNumAxes() >= 1) {
                ResourceMonitor.checkMaxSetSize(cubeResult.getAxisSize(0), getInfoData(),
                        XQEMessageKeys.MDX_MaxSubQuerySize);
            }

            // Building the adapter reads all axis tuples and the slicer template; iterating it
            // writes each value into resultSet.
            resultList = new CubeResultSetToReadOnlyListAdapter(cubeResult, resultSet,
                    getCube());
            ticks = java.lang.System.currentTimeMillis();

            // put the data into the block tuple cache
            if ((!resultSet.getResultSetDelegateMode() && setToFetch.size() >= 0) ||
                    getInfoData().useQueryContext()) {
                blockStorage.putTupleValues(setToFetch, resultList.iterator(),
                    getVDFilterWithQueryContext());
            }
            else {
                // no data to cache -- but we still need to populate the result set
                // with values
                for (@SuppressWarnings("unused")
                TupleValue value : resultList) {
                    // iterating adds each cell to the result set
                }
            }

            if (statsLogger.isOn(LogLevel.TRACE)) {
                strBldr.append("BlockTupleStorage putTupleValues Time:" +
                        (java.lang.System.currentTimeMillis() - ticks))
                        .append(NEWLINE);
            }
            // Counts the values the iterator returned, that is, non-null cells that mapped to
            // requested members; the rest of the missing tuples count as null.
            nonNullTuplesCount = resultList.getNumberOfValues();
            collectDataStatistics();
            if (statsLogger.isOn(LogLevel.TRACE)) {
                strBldr.append("LOLAP Cell Fetch Time:" + resultList.getValueFetchingTime())
                        .append(NEWLINE);
            }
            queryExecuteAndWriteTime = java.lang.System.currentTimeMillis() - ticks;
            if (statsLogger.isOn(LogLevel.TRACE)) {
                strBldr.append("Query Execute and Write Time: " + queryExecuteAndWriteTime)
                        .append(NEWLINE);
            }
        }
        finally {
            // An interpreter failure here reaches the caller; both result objects are still
            // released.
            if (resultList != null) {
                resultList.release();
            }
            cubeResult.release();
        }
    }

    /**
     * Returns the VD filter only when the query context is in use, so cache calls receive it only
     * in that mode and null otherwise.
     */
    private String getVDFilterWithQueryContext() {
        QueryContext infoData = getInfoData();
        if (infoData.useQueryContext()) {
            return infoData.getVDFilter();
        }
        return null;
    }

    /**
     * Returns false without executing when the fetch set or result axis 0 is not a CrossJoinedSet.
     * Otherwise it adds every member of each replaced level to the unique-name map, so provider
     * cells for members that were not requested still map to tuples. It then swaps axis 0 for its
     * widened form, runs tryToExecuteRequest on the widened fetch set, and restores the original
     * axis before returning true.
     */
    private boolean populateCacheWithLevelMembers(AbstractResultSet resultSet, ISet setToFetch, ICubeResultSet cubeResult) throws InterpreterException
    {
        ISet updatedSet = createSetWithLevelMembers(setToFetch);
        //we will need to re-execute the MDX as the members that are contained within the levels, possibly, contain values
        //But first we need to populate the member map, so it wont fail into the resultList.Next().
        //Again this map will, in reality, be the input for the next MDX, but we will already added the values.
        if (updatedSet != null) {
            ISet currResultSetMetadataSet = resultSet.getAxis(0);
            ISet newResultSetMetadataSet = createSetWithLevelMembers(currResultSetMetadataSet);
            if (newResultSetMetadataSet != null) {
                List<ILevel> levelsSameHier = null;
                List<IMember> currLevelMembers = null;
                String mun = null;
                // Members already in the map keep their entry; only level members new to the map
                // are added.
                for (Map.Entry<IHierarchy, List<ILevel>> entry: levelsReplaced.entrySet()) {
                    IHierarchy hier = entry.getKey();
                    levelsSameHier = entry.getValue();
                    HashMap<String, IMember> dimMemberUniqueNameToMember =
                        mmemberUniqueNameToMember.get(hier);
                    for (ILevel level: levelsSameHier) {
                        currLevelMembers = level.getMembers();
                        for (IMember levelMember: currLevelMembers) {
                            mun = levelMember.getUniqueName();
                            if (!dimMemberUniqueNameToMember.containsKey(mun)) {
                                dimMemberUniqueNameToMember.put(mun, levelMember);
                            }
                        }
                    }
                }
                // The widened axis has to be in place during execution because the adapter adds
                // each cell to the result set; the original axis is put back afterwards.
                ISet[] axis = resultSet.getAxes();
                axis[0] = newResultSetMetadataSet;
                resultSet.getMetadata().setAxes(axis);
                tryToExecuteRequest(resultSet, updatedSet, cubeResult);
                axis[0] = currResultSetMetadataSet;
                resultSet.getMetadata().setAxes(axis);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a cross join in which each hierarchy with replaced levels contributes every member of
     * those levels; returns null when the set is not a CrossJoinedSet.
     */
    private ISet createSetWithLevelMembers(ISet originalSet) throws InterpreterException {
        if (!(originalSet instanceof CrossJoinedSet)) {
            return null;
        }
        ISet[] origChildrenSets = ((CrossJoinedSet) originalSet).getSets();
        List<ISet> newChildrenSets = new ArrayList<>();
        ITupleList childTupleList = null;
        IHierarchy[] childSetHierarchies = null;
        List<IMember> hierListSelections = null;
        IMember[] hierArraySelections = null;
        for (ISet set: origChildrenSets)
        {
            childSetHierarchies = set.getHierarchies();
            // A single-hierarchy child set is replaced by its level members when its hierarchy has
            // replaced levels, and is kept unchanged otherwise.
            if (childSetHierarchies.length == 1) {
                childTupleList = createTupleListFromLevel(childSetHierarchies[0]);
                if (childTupleList != null) {
                    newChildrenSets.add(new Set(childTupleList));
                    childTupleList = null;
                }
                else {
                    newChildrenSets.add(set);
                }
            }
            else {
                //in order to make sure that the tuple list will be what we want
                //(i.e, the correct combination of selections + a level),
                //we will have to use a weak guarantee: calculate the combination for each hierarchy
                //or, alternatively calculate the combinations for all hierarchies using a level.
                //since calculating mixtures is too heavy
                for (IHierarchy hier: childSetHierarchies) {
                    // A multi-hierarchy child is split into one set per hierarchy, holding either
                    // its level members or all of its selections from hierarchyToSelections. The
                    // result is therefore the full product of those lists, not the original tuple
                    // combinations. hierarchyToSelections must already hold these hierarchies from
                    // buildMDXStatement.
                    childTupleList = createTupleListFromLevel(hier);
                    if (childTupleList == null) {
                        hierListSelections = hierarchyToSelections.get(hier);
                        hierArraySelections = hierListSelections.toArray(
                            new IMember[hierListSelections.size()]);
                        childTupleList = SingleHierarchySimpleTupleList.construct(
                            hierArraySelections);
                    }
                    newChildrenSets.add(new Set(childTupleList));
                    childTupleList = null;
                }
            }
        }
        return new CrossJoinedSet(newChildrenSets.toArray(new ISet[newChildrenSets.size()]));
    }

    /**
     * Concatenates the members of every replaced level of the hierarchy, in level order, into one
     * single-hierarchy tuple list; returns null when the hierarchy has no replaced levels.
     */
    private ITupleList createTupleListFromLevel(IHierarchy hier) {
        IMember[] arrayMembersToReplace = null;
        List<IMember> listMembersToReplace = null;
        List<ILevel> levels = levelsReplaced.get(hier);
        listMembersToReplace = new ArrayList<>();
        if (levels != null && !levels.isEmpty()) {
            for (ILevel level: levels) {
                listMembersToReplace.addAll(level.getMembers());
            }
            arrayMembersToReplace = listMembersToReplace.toArray(
                new IMember[listMembersToReplace.size()]);
            return SingleHierarchySimpleTupleList.construct(arrayMembersToReplace);
        }
        return null;
    }

    /**
     * Rebuilds all per-request state from scratch for the given set, then writes mmdx and
     * mproperties. Hierarchies are sorted by selection count. Those with at most one selection go
     * to the slicer, and the rest alternate between columns and rows so the two tuple counts stay
     * close, unless a single axis is forced.
     */
    public void buildMDXStatement(ISet requestedSet)
    {

        LOLAPCube cube = (LOLAPCube) this.getCube();

        this.hierarchyToSelections.clear();
        this.mmemberUniqueNameToMember.clear();
        this.mhierarchyList.clear();
        this.slicerMembers.clear();
        this.levelsReplaced.clear();
        this.attributeMemberList.clear();

        IHierarchy[] hierarchies = requestedSet.getHierarchies();
        ArrayList<IMember> currentSelectionsInHierarchy = null;
        HashMap<String, IMember> hierMemberUniqueNameToMember = null;

        for (int j = 0; j < hierarchies.length; j++)
        {
            currentSelectionsInHierarchy = new ArrayList<>();

            // Selections of each hierarchy are kept in the order the set returns them.
            IMember[] mems = requestedSet.getMembers(hierarchies[j]);

            boolean skipGetCubicsMUN = false;
            LOLAPHierarchy hierarchy = (LOLAPHierarchy) hierarchies[j];
            hierMemberUniqueNameToMember = new HashMap<>();
            // mhierarchyList keeps the original, unsorted order, which the adapter uses as each
            // hierarchy's position in a result tuple.
            mhierarchyList.add(hierarchies[j]);

            for (int i = 0; i < mems.length; i++)
            {
                IMember m = mems[i];
                currentSelectionsInHierarchy.add(m);

                /* An attribute dimension whose only selection is a dummy member is not mapped
                 * by unique name; the member is kept in the attribute member list instead.
                 */
                if (hierarchy.getDimension().isAttributeDimension() && mems.length == 1
                        && ((IMemberCubics) mems[0]).isDummyMember()) {
                    skipGetCubicsMUN = true;
                    attributeMemberList.add(m);
                }

                if (!skipGetCubicsMUN) {
                    hierMemberUniqueNameToMember.put(m.getUniqueName(), m);
                }
            }

            // A dummy member as the only measures selection marks the query factless; on a
            // key-figure structure it sets keyFigureRegularDimension instead. Both flags stay set
            // until resetQueryStrategy.
            if (mems.length == 1) {
                if (hierarchy.getDimension().isMeasuresDimension() &&
                        ((IMemberCubics) mems[0]).isDummyMember()) {
                    factLessQuery = true;
                }
                else if (hierarchy.getDimension().isKeyFigureStructure() &&
                        ((IMemberCubics) mems[0]).isDummyMember()) {
                    this.keyFigureRegularDimension = true;
                }
            }

            hierarchyToSelections.put(hierarchies[j], currentSelectionsInHierarchy);
            mmemberUniqueNameToMember.put(hierarchy, hierMemberUniqueNameToMember);
        }
        // Sorting ascending by selection count puts single-selection hierarchies first and small
        // axes before large ones; for example, counts 4, 1, 3 become 1, 3, 4.
        Arrays.sort(hierarchies, new HierarchySelectionComparator(hierarchyToSelections));

        ArrayList<IHierarchy> slicer = new ArrayList<>();
        ArrayList<IHierarchy> axis0 = new ArrayList<>();
        ArrayList<IHierarchy> axis1 = new ArrayList<>();

        boolean putOnAxis0 = true;
        int axis0size = 1;
        int axis1size = 1;
        // The lolap.singleAxis capability forces one axis, and so do factless and key-figure
        // queries.
        boolean forceSingleAxis =
            this.capabilities.getStringValue("lolap.singleAxis", "false").equals("true");

        if (!forceSingleAxis) {
            forceSingleAxis = this.factLessQuery || keyFigureRegularDimension;
        }

        // With query context on, a measures hierarchy stays on an axis even with one selection,
        // because axisToSetExpression moves the measures outside the VD filter.
        boolean addVDFilter = getInfoData().useQueryContext();

        boolean copySlicerHier = true;

        for (int i = 0; i < hierarchies.length; i++)
        {
            IHierarchy hier = hierarchies[i];
            ArrayList<IMember> sels = hierarchyToSelections.get(hier);

            // A hierarchy with at most one selection goes to the slicer, except a measures
            // hierarchy when the VD filter will be added and the query is not factless.
            if (sels.size() <= 1 && (factLessQuery || !(hier.getDimension().isMeasuresDimension()) || !addVDFilter))
            {
                // Only the first slicer candidate, and only when no single axis is forced, is
                // offered to the cube for pushing onto the rows; when the cube returns null it
                // stays in the slicer.
                if (copySlicerHier && !forceSingleAxis) {
                    backupSlicerHier = ((LOLAPCube) this.getCube()).pushSingleMemberDimensionOnToRow(hier);
                    if (backupSlicerHier == null) {
                        slicer.add(hier);
                    }
                    copySlicerHier = false;
                } else {
                    slicer.add(hier);
                }
            }
            else
            {

                // For a positive selection count this reduces to axis0size < axis1size. Example:
                // sorted B(2), C(3), D(4). B goes to columns (2); C goes to rows (3) because the
                // rows are still empty and putOnAxis0 is false; D compares 2*4 with 3*4 and goes
                // to columns, giving 8 column tuples against 3 row tuples.
                if (axis1.size() > 0)
                {
                    putOnAxis0 =
                        (axis0size * sels.size()) < (axis1size * sels.size());
                }

                // A forced single axis puts every non-slicer hierarchy on the columns.
                if (putOnAxis0 || forceSingleAxis)
                {
                    axis0.add(hier);
                    axis0size *= sels.size();
                    putOnAxis0 = false;
                }
                else
                {
                    axis1.add(hier);
                    axis1size *= sels.size();
                    putOnAxis0 = true;
                }
            }
        }

        mmdx = new StringBuilder();
        mmdx.append("SELECT "  + NEWLINE_STR);

        /*
         * The single member hierarchy goes on the rows only when the
         * columns are the only axis used; otherwise it stays in the slicer.
         */
        if (backupSlicerHier != null) {
            // The first non-slicer hierarchy always lands on the columns, so the rows are used
            // only after the columns. The comma written before the rows below therefore always
            // follows a columns clause.
            if (axis0.size() > 0 && axis1.size() == 0) {
                axis1.add(backupSlicerHier);
            } else {
                slicer.add(backupSlicerHier);
            }
        }


        // Each axis is written as NON EMPTY, then its set expression, then the cube's axis
        // attributes, followed by the FROM clause, the WHERE tuple and the query attributes.
        if (axis0.size() > 0) {

            //axis0 is columns

            mmdx.append(NON_EMPTY_MDX_STR);

            mmdx.append(axisToSetExpression(axis0));

            mmdx.append(cube.getMDXAxisAttributes(0));

            mmdx.append(NEWLINE_STR);

        }

        if (axis1.size() > 0) {

            mmdx.append(",\n");

            mmdx.append(NON_EMPTY_MDX_STR);

            mmdx.append(axisToSetExpression(axis1));

            mmdx.append(cube.getMDXAxisAttributes(1));

            mmdx.append(NEWLINE_STR);
        }

        mmdx.append(cube.getMDXFromClause());

        // Passing mhierarchyList lets axisToWhereCondition append the model hierarchies of WHERE
        // members, so those hierarchies get tuple positions too.
        mmdx.append(axisToWhereCondition(slicer, mhierarchyList));

        mmdx.append(cube.getMDXQueryAttributes());

        // An extra variables clause supplied by the cube is appended last when it is non-null.
        String sapVariables = cube.getSAPVariables();
        if (sapVariables != null) {
            mmdx.append(" SAP VARIABLES ");
            mmdx.append(sapVariables);
        }

        // Request properties sent with the MDX, asking for a multidimensional, tuple-formatted
        // data result.
        mproperties = new OrderedMap<>();
        mproperties.put("Format", "Multidimensional");
        mproperties.put("AxisFormat", "TupleFormat");
        mproperties.put("Content", "Data");

        if (statsLogger.isOn(LogLevel.TRACE)) {
            strBldr.append("MDX: " + mmdx.toString()).append(NEWLINE);
        }

    }

    /**
     * Writes the WHERE tuple from the first selection of each slicer hierarchy and records every
     * one of those members in slicerMembers. Dummy members are never written. Other members are
     * written only when the cube accepts them and removeMember returns false. When no member is
     * written, the returned text is empty and no WHERE appears.
     */
    public String axisToWhereCondition(ArrayList<IHierarchy> axis, List<IHierarchy> hierarchySet)
    {
        StringBuilder result = new StringBuilder();
        boolean whereAdded = false;
        int count = 0;
        for (int i = 0; i < axis.size(); i++)
        {
            IHierarchy hier = axis.get(i);
            ArrayList<IMember> selections = hierarchyToSelections.get(hier);

            IMember m = selections.get(0);

            if (((IMemberCubics) m).isDummyMember()) {
                // If the dummy member is on a regular dimension
                // then it is not fact-less query, it is a regular
                // query with one level selected
                // if the dummy member is on an attribute dimension
                // then the actual selected dimension if on the rows or columns
                if (!this.keyFigureRegularDimension
                        && !((LOLAPDimension) hier.getDimension()).isAttributeDimension()) {
                    factLessQuery = true;
                }

                slicerMembers.add(m);
            }
            else
            {
                // The cube decides, per dimension and member, whether the member belongs in WHERE;
                // provider default and internal-dimension members are left out in any case.
                boolean addToWhereCondition = ((LOLAPCube)getCube()).addToWhereCondition(hier.getDimension(), m);

                if (removeMember(m))
                {
                    addToWhereCondition = false;
                }

                if (addToWhereCondition)
                {
                    if (!whereAdded) {
                        result.append(" WHERE (");
                        whereAdded = true;
                    }

                    // A separator precedes every written member after the first, as long as
                    // slicerMembers holds fewer entries than the slicer list.
                    if (count > 0 && this.slicerMembers.size() < axis.size()) {
                        result.append(COMMA_STR);
                    }

                    // The model hierarchy of a written member joins the hierarchy list if it is
                    // not already there, so the adapter gives it a tuple position.
                    IHierarchy hierarchy = ((LOLAPHierarchy) m.getHierarchy()).getModelHierarchy();
                    if (hierarchy != null && !hierarchySet.contains(hierarchy)) {
                        hierarchySet.add(hierarchy);
                    }

                    String uniqueName = ((LOLAPCube)this.getCube()).getMDXMemberUniqueName(m);
                    result.append(uniqueName);
                    count++;
                }

                // Members left out of WHERE are still recorded here, so they end up in the tuple
                // template.
                slicerMembers.add(m);
            }
        }

        if (whereAdded)
        {
            result.append(CLOSE_BRACKET_STR);
        }
        return result.toString();
    }

    /**
     * Writes one axis as nested CROSSJOINs of per-hierarchy sets. For hierarchies A, B, C the loop
     * writes CROSSJOIN( {A}, CROSSJOIN( {B}, {C} and the closing loop adds two brackets. With the
     * VD filter the expression becomes CROSSJOIN( Filter(<other hierarchies>, filter),
     * {measures}).
     */
    private String axisToSetExpression(ArrayList<IHierarchy> axis)
    {
        StringBuilder result = new StringBuilder();
        LOLAPCube cube = (LOLAPCube)this.getCube();

        // The filter is used only with query context, for non-factless queries, and on axes with
        // more than one hierarchy.
        boolean shouldAddFilter = getInfoData().useQueryContext() && !factLessQuery
                && axis.size() > 1;
        String vdFilter = null;
        ArrayList<IMember> measures = null;

        if (shouldAddFilter) {
            vdFilter = getInfoData().getVDFilter();
        }

        if (vdFilter != null) {
            IDimension measureDim = cube.getMeasureDimension();
            IHierarchy measureHier = null;
            for (IHierarchy hierKey: hierarchyToSelections.keySet()) {
                if (measureDim.equals(hierKey.getDimension())) {
                    measureHier = hierKey;
                    break;
                }
            }
            // The measures hierarchy is removed from the passed list itself, so the caller's axis
            // list changes too; its members are written after the filter.
            measures = hierarchyToSelections.get(measureHier);
            if (measures.size() > 0) {
                axis.remove(measureHier);
                // now we add measures later
                result.append(CROSSJION_STR);
            }

            // wrap the crossjoin with filter to filter rows that have none-null measures.
            // after that we add measures to the crossjoin result

            result.append("Filter(");
        }

        for (int i = 0; i < axis.size(); i++)
        {
            if (i != 0) {
                result.append(COMMA_STR);
            }

            if (i < (axis.size() - 1))
            {
                result.append(CROSSJION_STR);
            }

            IHierarchy hier = axis.get(i);

            // if we put vd filter, and it is measures dim, we replace measures
            // dimension with VD filter.
            if (vdFilter != null && hier.getDimension().isMeasuresDimension()) {
                continue;
            }

            ArrayList<IMember> selections = hierarchyToSelections.get(hier);
            int selCount = selections.size();

            result.append(OPEN_BRACKET1_STR);
            // levelBased stays true only if every selection has a level. Distinct levels are
            // collected in first-seen order using equals; for example, selections at levels Y, Q,
            // Y give [Y, Q].
            boolean levelBased = true;
            List<ILevel> levels = new ArrayList<>();
            int index = 0;
            for (int j = 0; j < selCount; j++)
            {
                ILevel level = selections.get(j).getLevel();
                if (level == null)
                {
                    levelBased = false;
                    break;
                }

                for (index = 0; index < levels.size(); index++) {
                    if (levels.get(index).equals(level)) {
                        break;
                    }
                }
                if (index >= levels.size()) {
                    levels.add(level);
                }
            }

            // Measures never use hierarchy .MEMBERS. The set is written as hierarchy .MEMBERS when
            // some selection has no level, as level .MEMBERS when all selections have one, as
            // DESCENDANTS of one collapsed ancestor, or else as an explicit member list.
            boolean useDotMembers =
                !(hier.getDimension().isMeasuresDimension()) &&
                useDotMembers(selCount, hier.getDimension(), false);
            if (!levelBased && useDotMembers) {
                result.append(hier.getUniqueName());
                result.append(DOT_MEMBERS_STR);
            }
            else if (levelBased && 
                    (useDotMembers || useLevelDotMembers(selCount, levels, false))) {
                //LevelUniqueName.MEMBERS
                if (levels.size() > 1) {
                    result.append("{");
                }
                for (index = 0; index < levels.size(); index++) {
                    result.append(levels.get(index).getUniqueName());
                    result.append(DOT_MEMBERS_STR);
                    if (index < levels.size() -1) {
                        result.append(COMMA_STR);
                    }
                }
                if (levels.size() > 1) {
                    result.append("}");
                }
                //Check if all members of the given levels have been loaded
                boolean membersLoaded = true;
                // When every level has all its members loaded and they outnumber the selections,
                // the query returns more members than requested, so the hierarchy is recorded and
                // execute can cache those extra values. Example: 40 selections from a loaded level
                // of 60 members.
                int levelsSelectionCound = 0;
                for (ILevel level: levels) {
                    if (!((Level)level).hasGotAllMembers()) {
                        membersLoaded = false;
                        break;
                    }
                    levelsSelectionCound += level.getMembers().size();
                }
                
                if (membersLoaded &&
                    selCount < levelsSelectionCound) {
                    this.levelsReplaced.put(hier, levels);
                }
            }
            else
            {
                // collapseMember returns common ancestors of the selections; only a single
                // ancestor with a level-based selection is written as DESCENDANTS(ancestor, level,
                // SELF).
                List<IMember> collapsedMember =
                    collapseMember(levelBased, selections, levels, false);
                if (levelBased && collapsedMember != null && collapsedMember.size() == 1)
                {
                    // DESCENDANTS(unique name of collapsedMember, level unique name,
                    // SELF) for a member if a level is selected
                    result.append("DESCENDANTS( ");

                    String uniqueName =
                        ((LOLAPCube)this.getCube()).getMDXMemberUniqueName(collapsedMember.get(0));
                    result.append(uniqueName);
                    result.append(COMMA_STR);
                    result.append(levels.get(0).getUniqueName());
                    result.append(COMMA_STR);
                    result.append(" SELF");
                    result.append(CLOSE_BRACKET_STR);
                }
                else
                {
                    boolean appendComma = false;
                    // In the explicit list, provider default and internal-dimension members are
                    // skipped, and appendComma writes separators only between written members.
                    for (int j = 0; j < selCount; j++)
                    {
                        IMember m = selections.get(j);
                        
                        if (!removeMember(m))
                        {
                            if (appendComma) {
                                result.append(COMMA_STR);
                                appendComma = false;
                            }
                            String uniqueName = ((LOLAPCube)this.getCube()).getMDXMemberUniqueName(m);
                            result.append(uniqueName);
                            appendComma = true;
                        }
                    }
                }
            }

            result.append(CLOSE_BRACKET1_STR);

        }
        // One closing bracket for each CROSSJOIN opened, which is one fewer than the number of
        // hierarchies left on the axis.
        for (int i = 0; i < axis.size() - 1; i++) {
            result.append(CLOSE_BRACKET_STR);
        }

        // Closes Filter with the VD filter text, then, when measures exist, closes the outer
        // CROSSJOIN with the measures set.
        if (vdFilter != null) {
            result.append(COMMA_STR);
            result.append(vdFilter);
            result.append(CLOSE_BRACKET_STR);

            // append measures
            if (measures != null && measures.size() != 0) {
                result.append(COMMA_STR);
                result.append(OPEN_BRACKET1_STR);
                for (int i = 0; i < measures.size(); i++) {
                    if (i != 0) {
                        result.append(COMMA_STR);
                    }
                    result.append(measures.get(i).getUniqueName());
                }
                result.append(CLOSE_BRACKET1_STR);
                result.append(CLOSE_BRACKET_STR);
            }
        }

        return result.toString();
    }

    /**
     * Decides whether a selection of selCount members is written as hierarchy .MEMBERS. A negative
     * lolap.maxAxisSelectionsIgnoreRatio disables the count-only rule. Example with
     * maxAxisSelections 100, ratio 0.5 and cardinality 300: 200 selections exceed both 100 and 150
     * and return true, while 120 exceed 100 but not 150, and since they do not equal 300 the
     * result is false.
     */
    public static boolean useDotMembers(int selCount, IDimension dim, boolean useExactMembers) {
        if (useExactMembers) {
            return false;
        }

        LOLAPCube lolapCube = (LOLAPCube) dim.getCube();
        IDataSourceCapabilities staticCapabilities = lolapCube.getCapabilities();

        // read the selection limits
        int maxAxisSelections = staticCapabilities.getIntegerValue("lolap.maxAxisSelections");
        double maxAxisSelectionRatio =
            staticCapabilities.getDoubleValue("lolap.maxAxisSelectionsRatio");

        // check ignore ratio
        int maxAxisSelectionsIgnoreRatio =
            staticCapabilities.getIntegerValue("lolap.maxAxisSelectionsIgnoreRatio");
        if (maxAxisSelectionsIgnoreRatio > -1 && selCount > maxAxisSelectionsIgnoreRatio) {
            // too many selections: use .MEMBERS regardless of the ratio
            return true;
        }

        // check selection ratio
        int cardinality = dim.getCardinality();
        if (cardinality < 1) {
            // cardinality is unknown - don't use .MEMBERS
            return false;
        }

        // Measures dimensions never pass the ratio or all-members rules; for them only the
        // ignore-ratio count can return true.
        if (!dim.isMeasuresDimension()) {
            // the selection is large both in count and relative to the cardinality
            if (selCount > maxAxisSelections && selCount > (cardinality * maxAxisSelectionRatio)) {
                return true;
            }

            // all members selected: use .MEMBERS unless the source is SAP BW
            if (selCount == cardinality
                    && !DataSourceTypeEnum.isSAPBW(lolapCube.getDatasourceType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same rules as useDotMembers, but the cardinality is the sum over the given
     * levels and the dimension is taken from the first level, so levels must be non-empty. Any
     * level with unknown cardinality returns false. Example: levels of 50 and 30 members with 80
     * selections give selCount == cardinality and return true unless the data source type is
     * excluded.
     */
    public static boolean useLevelDotMembers(int selCount, List<ILevel> levels, boolean useExactMembers) {
        if (useExactMembers) {
            return false;
        }

        IDimension dim = levels.get(0).getDimension();
        LOLAPCube lolapCube = (LOLAPCube) dim.getCube();
        IDataSourceCapabilities staticCapabilities = lolapCube.getCapabilities();

        // read the selection limits
        int maxAxisSelections = staticCapabilities.getIntegerValue("lolap.maxAxisSelections");
        double maxAxisSelectionRatio =
            staticCapabilities.getDoubleValue("lolap.maxAxisSelectionsRatio");

        // check ignore ratio
        int maxAxisSelectionsIgnoreRatio =
            staticCapabilities.getIntegerValue("lolap.maxAxisSelectionsIgnoreRatio");
        if (maxAxisSelectionsIgnoreRatio > -1 && selCount > maxAxisSelectionsIgnoreRatio) {
            // too many selections: use .MEMBERS regardless of the ratio
            return true;
        }

        // check selection ratio
        long cardinality = 0;
        for (ILevel level: levels) {
            if (level.getCardinality() < 1) {
                // cardinality is unknown - don't use .MEMBERS
                return false;
            }
            cardinality += level.getCardinality();
        }

        if (!dim.isMeasuresDimension()) {
            // the selection is large both in count and relative to the cardinality
            if (selCount > maxAxisSelections && selCount > (cardinality * maxAxisSelectionRatio)) {
                return true;
            }

            // all members selected: use .MEMBERS unless the source is SAP BW
            if (selCount == cardinality
                    && !DataSourceTypeEnum.isSAPBW(lolapCube.getDatasourceType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders hierarchies by how many selections hierarchyToSelections holds for each; every
     * compared hierarchy must be a key of that map.
     */
    public class HierarchySelectionComparator implements Comparator<Object>
    {
        HashMap<IHierarchy, ArrayList<IMember>> hierarchyToSelections;

        public HierarchySelectionComparator(HashMap<IHierarchy, ArrayList<IMember>> theHierarchyToSelections)
        {
            hierarchyToSelections = theHierarchyToSelections;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            ArrayList<IMember> selections1 = hierarchyToSelections.get(o1);
            ArrayList<IMember> selections2 = hierarchyToSelections.get(o2);
            // The difference of two non-negative sizes fits in an int, so the subtraction cannot
            // overflow.
            return selections1.size() - selections2.size();
        }
    }

    /**
     * Derives the null count, density and sparsity as percentages of tuplesCount; with tuplesCount
     * 0, the earlier density and sparsity remain. Example: 200 tuples and 50 values give 150 null,
     * density 25.0 and sparsity 75.0.
     */
    private void collectDataStatistics() {

        nullTuplesCount = tuplesCount - nonNullTuplesCount;

        if (tuplesCount > 0) {
            density =   (nonNullTuplesCount / (double)tuplesCount) * 100;
            sparsity = (nullTuplesCount / (double)tuplesCount) * 100;
        }

        if (statsLogger.isOn(LogLevel.TRACE) ) {

            strBldr.append("All Tuple Count = " + tuplesCount).append(NEWLINE);
            strBldr.append("TupleCount = " + nonNullTuplesCount).append(NEWLINE);
            strBldr.append("Density of data = " + density + STR_PERCENT)
                .append(NEWLINE);
            strBldr.append("Null Tuple Count = " + nullTuplesCount).append(NEWLINE);
            strBldr.append("Sparsity of data = " + sparsity + STR_PERCENT)
                .append(NEWLINE);
        }
    }

    /**
     * Read-only, single-pass view of one provider result as TupleValues. Construction reads all
     * axis tuples and builds a tuple template of slicer and attribute members. The one iterator
     * created there maps each non-null cell back to requested members, adds it to queryResultSet
     * and returns it. iterator() returns that same instance on every call, so the values can be
     * read only once.
     */
    private class CubeResultSetToReadOnlyListAdapter implements List<TupleValue> {

        private AbstractResultSet queryResultSet = null;
        private ICubeResultSet cubeResultSet = null;
        private long numberOfValues = 0;
        private long valueFetchingTime = 0;
        private HashMap<IDimension, Integer> dimensionToIndex = null;
        private HashMap<IHierarchy, Integer> hierarchyToIndex = null;
        /**
         * Member array indexed like hierarchyToIndex. Fixed positions hold slicer and attribute
         * members, axis positions are overwritten for each cell, and the array is cloned into each
         * returned tuple.
         */
        private IMember[] tupleTemplate = null;
        private int axisCount = 0;
        @SuppressWarnings("unchecked")
        ArrayList<ITuple>[] axisTuples;
        /**
         * Iterators created by getIterator, released together in release().
         */
        List<XCellIterator> cellIterators = new ArrayList<>(1);
        List<XIterator> axesIterators = new ArrayList<>();
        Iterator<TupleValue> iterator = null;
        private final LOLAPMediator<Boolean> mMediator;

        CubeResultSetToReadOnlyListAdapter(ICubeResultSet result, AbstractResultSet resultSet, ICube cube) {
            this.queryResultSet = resultSet;
            this.cubeResultSet = result;
            // The mediator receives the cube type check and the server version; the cast in the
            // version supplier runs only when that supplier is invoked.
            mMediator = new LOLAPMediator<>(
                () -> ICube.CubeTypeEnum.TMR == cube.getType(),
                () -> ((LOLAPTM1Cube)cube).getTM1ServerVersion());
            init();
        }

        @SuppressWarnings("unchecked")
        private void init() {
            // Positions follow mhierarchyList as buildMDXStatement left it, so the adapter must be
            // built before the next build changes it.
            IHierarchy[] originalHierarchyOrder = mhierarchyList.toArray(new IHierarchy[0]);

            this.hierarchyToIndex = new HashMap<>();
            for (int i = 0; i < originalHierarchyOrder.length; i++) {
                IHierarchy hierarchy = originalHierarchyOrder[i];
                this.hierarchyToIndex.put(hierarchy, new Integer(i));
            }

            // Copy data from the result returned by the provider to the block tuple storage
            long ticks = java.lang.System.currentTimeMillis();
            this.axisCount = cubeResultSet.getNumAxes();
            // A factless query must come back with at most one axis; more than one is reported as
            // an internal error.
            if (factLessQuery && (this.axisCount > 1)) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Factless query must have one axes only.");
            }
            // Axis iterators are drained and released here; only the cell or factless axis
            // iterator from getIterator stays open.
            if (!factLessQuery) {
                axisTuples = (ArrayList<ITuple>[])
                    ArrayCast.uncheckedCast(new ArrayList[this.axisCount]);
                for (int j = 0; j < this.axisCount; j++) {
                    axisTuples[j] = new ArrayList<>();
                    XIterator it = cubeResultSet.getAxisIterator(j);
                    try {
                        ITuple tuple = null;
                        while ((tuple = (ITuple) it.next()) != null) {
                            axisTuples[j].add(tuple);
                        }
                    } finally {
                        it.release();
                    }
                }
            }

            tupleTemplate = new IMember[originalHierarchyOrder.length];
            // A slicer member is placed in the template unless the mediator call returns true and
            // its result is TRUE; the check passed in is whether the member is a multi-hierarchy
            // slicer proxy.
            for (int j = 0; j < slicerMembers.size(); j++) {
                IMember member = slicerMembers.get(j);
                if (!mMediator.execute(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6",
                        () -> member instanceof LOLAPMemberProxy && ((LOLAPMemberProxy) member).isMultiHierarchySlicer())
                        ||
                    !Boolean.TRUE.equals(mMediator.getResult())) {
                    if (member != null) {
                        int hierIndex = this.hierarchyToIndex.get(member.getHierarchy()).intValue();
                        tupleTemplate[hierIndex] = member;
                    }
                }
            }

            // Attribute members overwrite any slicer member at the same position.
            for (int i = 0; i < attributeMemberList.size(); i++) {
                IMember member = attributeMemberList.get(i);
                if (member != null) {
                    int hierIndex = this.hierarchyToIndex.get(member.getHierarchy()).intValue();
                    tupleTemplate[hierIndex] = member;
                }
            }

            // The single iterator is created here, after the template is complete.
            iterator = getIterator();

            if (statsLogger.isOn(LogLevel.TRACE)) {
                strBldr.append("LOLAP Axis Fetch Time:" +
                        (java.lang.System.currentTimeMillis() - ticks))
                        .append(NEWLINE);
            }
        }
        
        public long getNumberOfValues() {
            return this.numberOfValues;
        }

        public long getValueFetchingTime() {
            return this.valueFetchingTime;
        }

        /**
         * Releases only the iterators opened by getIterator; init and isEmpty release their own.
         */
        public void release() {
            for (XIterator axesIter: axesIterators) {
                axesIter.release();
            }
            for (XCellIterator cellIter: cellIterators) {
                cellIter.release();
            }
        }

        /**
         * Probes a new iterator without disturbing the main one. A factless result with no axes is
         * never reported empty, because its iterator yields the template tuple once.
         */
        @Override
        public boolean isEmpty() {
            boolean bEmpty = false;

            if (factLessQuery) {
                if (this.axisCount == 0) {
                    return false;
                }

                XIterator iter = cubeResultSet.getAxisIterator(0);
                bEmpty = (iter.next() == null);
                iter.release();
            } else {

                XCellIterator iter = cubeResultSet.getCellIterator();
                bEmpty = !iter.hasNext();
                iter.release();
            }

            return bEmpty;
        }

        @Override
        public Iterator<TupleValue> iterator() {
            return iterator;
        }

        /**
         * Factless results iterate the axis 0 tuples, or a single template tuple when there is no
         * axis; all other results iterate cells.
         */
        private Iterator<TupleValue> getIterator() {
            if (factLessQuery) {

                XIterator iter = null;
                if (this.axisCount == 1) {
                    iter = cubeResultSet.getAxisIterator(0);
                    axesIterators.add(iter);
                }
                return new TupleValueIterator(iter);
            }

            XCellIterator iter = cubeResultSet.getCellIterator();
            cellIterators.add(iter);
            return new TupleValueIterator(iter);
        }

        /**
         * Every List operation other than isEmpty and iterator throws
         * UnsupportedOperationException, so callers may only iterate.
         */
        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(TupleValue o) {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean addAll(Collection<? extends TupleValue> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(int index, TupleValue element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(int index, Collection<? extends TupleValue> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean contains(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public TupleValue get(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int indexOf(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int lastIndexOf(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListIterator<TupleValue> listIterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ListIterator<TupleValue> listIterator(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public TupleValue remove(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public TupleValue set(int index, TupleValue element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<TupleValue> subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            throw new UnsupportedOperationException();
        }

        /**
         * Turns provider cells, or factless axis tuples, into TupleValues, skipping cells that are
         * null or do not map to requested members.
         */
        private final class TupleValueIterator implements Iterator<TupleValue>
        {
            XCellIterator baseCellIterator = null;
            XIterator baseAxesIterator = null;
            ITuple nextTuple = null;

            TupleValueIterator(XCellIterator iter)
            {
                baseCellIterator = iter;
            }

            TupleValueIterator(XIterator iter)
            {
                if (iter == null) {
                    // With no axis iterator, a copy of the template becomes the only tuple, and
                    // getTupleForFactlessQuery then maps its members by unique name.
                    nextTuple = new Tuple(tupleTemplate.clone(), false);
                }
                else {
                    baseAxesIterator = iter;
                }
            }

            @Override
            public boolean hasNext()
            {
                if (factLessQuery)
                {
                    // hasNext pulls the next axis tuple into nextTuple and keeps it until it is
                    // consumed, so repeated hasNext calls do not skip tuples.
                    if (nextTuple == null && baseAxesIterator != null) {
                        nextTuple = (ITuple)baseAxesIterator.next();
                    }
                    return (nextTuple != null);
                }
                // For cells, a true hasNext does not guarantee a value, since all remaining cells
                // may be skipped.
                return baseCellIterator.hasNext();
            }

            @Override
            public TupleValue next()
            {
                // Cancellation is checked once per call, before any cell is read.
                if (cancelManager != null && cancelManager.isRequestCancelled())
                {
                    throw new OperationCanceledException();
                }

                IValue cellValue = null;
                long ticks = java.lang.System.currentTimeMillis();
                // Skips cells until one maps to a tuple; when the source runs out, null is
                // returned instead of throwing NoSuchElementException.
                while (hasNext()) {
                    cellValue = internalNext(tupleTemplate);
                    if (cellValue != null) {
                        break;
                    }
                }
                if (cellValue == null) {
                    return null;
                }
                valueFetchingTime = valueFetchingTime +
                        (java.lang.System.currentTimeMillis() - ticks);

                // internalNext has written the axis members into tupleTemplate; cloning gives each
                // tuple its own array before the template is overwritten for the next cell.
                Tuple t = new Tuple(tupleTemplate.clone(), false);
                Cell c;
                if (factLessQuery) {
                    c = DUMMY_CELL;
                }
                else {
                    c = new Cell(cellValue);
                }

                // Adding the cell here is what makes iteration populate the result set, and the
                // empty loops in this class rely on it.
                if (queryResultSet != null) {
                    queryResultSet.addCell(t, c);
                }

                // numberOfValues counts returned values and later becomes nonNullTuplesCount.
                numberOfValues++;

                return new TupleValue(t, c);
            }

            private IValue internalNext(IMember[] tuple)
            {
                boolean foundValidTuple = false;
                IValue cellValue = null;

                if (factLessQuery)
                {
                    foundValidTuple = getTupleForFactlessQuery(tuple);
                    if (foundValidTuple) {
                        cellValue = DUMMY_VALUE;
                    }
                }
                else
                {
                    long ordinal = -1;
                    ICell cell = baseCellIterator.next();
                    if (cell == null) {
                        return null;
                    }
                    ordinal = cell.getOrdinal();
                    cellValue = cell.getValue();
                    // Negative ordinals and null values are skipped without touching the template.
                    if (ordinal < 0 || cellValue.isNull()) {
                        // cell is null
                    }
                    else {
                        foundValidTuple = getTupleForRegularQuery(ordinal, tuple);
                    }
                    if (!foundValidTuple) {
                        cellValue = null;
                    }
                }
                return cellValue;
            }

            /**
             * Consumes the buffered tuple and writes each mapped member at its hierarchy position;
             * any member that does not map rejects the whole tuple.
             */
            private boolean getTupleForFactlessQuery(IMember[] tuple) {
                if (nextTuple == null) {
                    return false;
                }
                ITuple currentTuple = nextTuple;
                nextTuple = null;
                for (int memTupleInx = 0; memTupleInx < currentTuple.size(); memTupleInx++)
                {
                    IMember member = getV5Member(currentTuple.getMember(memTupleInx));
                    if (member == null) {
                        return false;
                    }
                    int dimIndex = hierarchyToIndex.get(member.getHierarchy()).intValue();
                    tuple[dimIndex] = member;
                }
                return true;
            }

            /**
             * Axis 0 varies fastest. Example with 3 column tuples and 4 row tuples: ordinal 7
             * gives column 7 % 3 = 1, then 7 / 3 = 2 gives row 2 % 4 = 2. Members of both tuples
             * are written at their hierarchy positions, and one unmapped member rejects the cell.
             */
            private boolean getTupleForRegularQuery(long ordinal, IMember[] tuple) {
                // convert ordinal to corresponding axes positions
                for (int axisInx = 0; axisInx < axisCount; axisInx++) {
                    int index = (int)(ordinal % axisTuples[axisInx].size());
                    ordinal = ordinal / axisTuples[axisInx].size();
                    ITuple axisTuple = axisTuples[axisInx].get(index);

                    // convert position to members
                    for (int axisTupleInx = 0; axisTupleInx < axisTuple.size(); axisTupleInx++) {
                        IMember member = getV5Member(axisTuple.getMember(axisTupleInx));
                        if (member == null) {
                            return false;
                        }
                        int dimIndex = hierarchyToIndex.get(member.getHierarchy()).intValue();
                        tuple[dimIndex] = member;
                    }
                }
                return true;
            }

            /**
             * Maps a provider member to the requested member of the same hierarchy by unique name;
             * returns null when the hierarchy was not requested or the name is unknown.
             */
            private IMember getV5Member(IMember providerMember)
            {
                if (providerMember == null) {
                    return null;
                }

                /*
                 * Re-match the provider member against the requested metadata members:
                 * -Check provider member for null
                 * -Get provider member's hierarchy via getHierarchy
                 * -Look for metadata member
                 * -If metadata member is found, return it. Return null otherwise.
                 */
                String uniqueName = providerMember.getUniqueName();
                IHierarchy hierarchy = providerMember.getHierarchy();
                if (null == mmemberUniqueNameToMember.get(hierarchy)) { return null; }
                
                // From provider version 11.8.00600.6 on, when the only requested member of the
                // hierarchy is its provider default member, return that default member.
                HashMap<String, IMember> membersMap = mmemberUniqueNameToMember.get(hierarchy);
                // When the mediator call returns true with a TRUE result (the hierarchy's map
                // holds exactly one member, keyed by the hierarchy's provider default member
                // name), that default member is returned whatever the provider member's name.
                if (mMediator.execute(LOLAPMediator.Condition.GREATER_OR_EQUAL, "11.8.00600.6",
                        () -> membersMap.size() == 1 && membersMap
                                .get(((Hierarchy) hierarchy).getProviderDefaultMember().getUniqueName()) != null) &&
                        Boolean.TRUE.equals(mMediator.getResult())) {
                    return ((Hierarchy) hierarchy).getProviderDefaultMember();
                }
                return mmemberUniqueNameToMember.get(hierarchy).get(uniqueName);
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }

    }
    
    /**
     * Splits the request so tuples containing provider default members are fetched separately.
     * Each index set in setIndexes names, per position, either the regular set (i) or the
     * default-member set (-i-1). next() assembles that cross join, handing off to
     * SubDefMemberSetsIterator when a default-member set spans several dimensions.
     */
    private final class ProviderDefMemberSubSetIterator implements Iterator<CrossJoinedSet>
    {
        private Set[] defMemberSets;
        private HashSet<Integer>[] defMemberSetsDimIndexes;
        private Set[] otherSets;
        ArrayList<Integer> defMemberSetsIndexes;
        SubDefMemberSetsIterator subDefMemberSetIterator;
        ArrayList<Integer> otherSetsIndexes; 
        ArrayList<HashSet<Integer>> setIndexes = new ArrayList<>();
        Iterator<HashSet<Integer>> setIndexesIt;

        @SuppressWarnings("unchecked")
        private ProviderDefMemberSubSetIterator(CrossJoinedSet set, boolean enable) 
        {
            // In the enabled case, entries of this array are overwritten with the regular parts in
            // initializeSubCrossJoinedSets.
            otherSets = set.getSets();
            if (enable) {
                if (statsLogger.isOn(LogLevel.TRACE)) {
                    strBldr.append("Provider default member (NoMember) enabled.")
                            .append(NEWLINE);
                }
                defMemberSets = new Set[otherSets.length];
            	defMemberSetsDimIndexes = new HashSet[otherSets.length];
                initializeSubCrossJoinedSets();
            }
            else {
                // When disabled, a single index set marks every position as regular, so next()
                // yields one cross join of the original sets.
                HashSet<Integer> t = new HashSet<>();
                for (int i = 0 ;i < otherSets.length; i++) {
                    t.add(i);
                }
                setIndexes.add(t);
                setIndexesIt = setIndexes.iterator();
            }
        }

        @Override
        public boolean hasNext() {
            // Groups from a multi-dimension default-member set are drained before the next index
            // set is taken.
            if (subDefMemberSetIterator != null && subDefMemberSetIterator.hasNext()) {
                return true;
            }
            if (setIndexesIt.hasNext()) {
                return true;
            }
            return false;
        }

        @Override
        public CrossJoinedSet next() {
            if (subDefMemberSetIterator != null && subDefMemberSetIterator.hasNext()) {
                return subDefMemberSetIterator.next();
            }
            HashSet<Integer> s = setIndexesIt.next();
            
            Set[] nextSets = new Set[otherSets.length];
            int multiplDefMembersSetIndex = -1;
            Iterator<Integer> it = s.iterator();
            while (it.hasNext()) {
                int ind = it.next();
                // Negative indexes decode back to positions; for example, -3 becomes 3 - 1 = 2 and
                // selects defMemberSets[2].
                if (ind >= 0) {
                    nextSets[ind] = otherSets[ind];
                }
                else {
                    ind = (ind * (-1)) - 1;
                    // A default-member set whose default members span more than one dimension is
                    // split further; the position recorded here is the one handed to
                    // SubDefMemberSetsIterator.
                    if (defMemberSetsDimIndexes[ind].size() > 1) {
                        multiplDefMembersSetIndex = ind;
                    }
                    nextSets[ind] = defMemberSets[ind];
                }
            }
            
            if (multiplDefMembersSetIndex != -1) {
                subDefMemberSetIterator = new SubDefMemberSetsIterator(nextSets, 
                                                                       multiplDefMembersSetIndex);
                return subDefMemberSetIterator.next();
            }
            else {
                return new CrossJoinedSet(nextSets);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Example: set P has 3 tuples, one containing a default member, and set Q has 1 tuple. P
         * splits into 2 regular tuples and 1 default tuple, while Q, having one tuple, is left
         * whole. The index sets become {0,1} and {-1,1}, giving two cross joins: P-regular × Q and
         * P-default × Q.
         */
        private void initializeSubCrossJoinedSets() {          
            for (int i = 0; i < otherSets.length; i++) {
                ArrayList<Tuple> tuples = new ArrayList<>();
                ArrayList<Tuple> defMemberTuples = new ArrayList<>();
                // Sets of exactly one tuple are never split.
                if (otherSets[i].size() != 1) {
                    for (int t = 0; t < otherSets[i].size(); t++) {
                        Tuple tuple = (Tuple) otherSets[i].getTuple(t);
                        boolean defMemberTuple = false;
                        // A tuple goes to the default-member part at its first default member, and
                        // that member's dimension index is recorded.
                        for (int m =0 ; m < tuple.size(); m++) {
                            IMember mem = tuple.getMember(m);
                            if (mem.isProviderDefaultMember()) {
                                defMemberTuples.add(tuple);
                                if (defMemberSetsDimIndexes[i] == null ) {
                                    defMemberSetsDimIndexes[i] = new HashSet<>();
                                }
                                defMemberSetsDimIndexes[i].add(mem.getDimension().getIndex());
                                defMemberTuple = true;
                                break;
                            }
                        }
                        if (!defMemberTuple) {
                            tuples.add(tuple);
                        }
                    }
                    otherSets[i] = new Set(tuples.toArray(new Tuple[tuples.size()]));
                    if (!defMemberTuples.isEmpty()) {
                        defMemberSets[i] = new Set(defMemberTuples.toArray(
                            new Tuple[defMemberTuples.size()]));
                    }        
                }
            }
            defMemberSetsIndexes = new ArrayList<Integer>();  
            otherSetsIndexes = new ArrayList<Integer>();      
            for (int i = 0; i < otherSets.length; i++) { 
                if (defMemberSets[i] != null) {
                    // add the indexes with defMemberSets 
                    defMemberSetsIndexes.add(i);    
                }
                // A position whose regular part became empty cannot appear as regular.
                if (otherSets[i].size() > 0 ) {
                    otherSetsIndexes.add(i);                                
                }    
            }
            
            /*
             * Each index set picks, per position, either the regular set (index i)
             * or the set with default members (index -i-1). Only combinations that
             * cover every position are kept.
             */
            
            HashSet<Integer> s = new HashSet<>();
            
            // add the case when no NoMember is present
            if (otherSetsIndexes.size() == otherSets.length) {
                // The all-regular combination exists only when every position still has regular
                // tuples.
                s.addAll(otherSetsIndexes);
                setIndexes.add(s);      
            }
            
            //There were no NoMember sets, just return the InitCrossJoinedSet as it is
            if (defMemberSetsIndexes.isEmpty()) {
                setIndexesIt = setIndexes.iterator();
                return;
            }
            
            int min = 1;
            int max = defMemberSetsIndexes.size();
                    
            // For each count k of default-member positions, every k-subset replaces those regular
            // indexes with their negated form. Sets that do not cover every position, because an
            // empty regular part was not replaced, are dropped. Example: if P above held only
            // default tuples, {0,1} is not added but {-1,1} is.
            for (int i = min; i <= max; i++) {
                s = new HashSet<>();
                s.addAll(otherSetsIndexes); 
                ArrayList<ArrayList<Integer>> results = getCombinations(defMemberSetsIndexes, i);
                Iterator<ArrayList<Integer>> it = results.iterator();
                while (it.hasNext()) {
                    ArrayList<Integer> chosenDefMemberSets = it.next();
                    Iterator<Integer> dIter = chosenDefMemberSets.iterator();
                    HashSet<Integer> t = new HashSet<>();
                    t.addAll(s);
                    while (dIter.hasNext()) {
                        int dSet = dIter.next();
                        if (t.contains(dSet)) {
                            t.remove(dSet);
                        }
                        // add the negation to differentiate between
                        //  the otherSets and defMemberSets
                        t.add((-1)*dSet - 1);
                    }
                    
                    if (t.size() < otherSets.length) {
                        continue;
                    }       
                    setIndexes.add(t);
                }
            }
            setIndexesIt = setIndexes.iterator();  
        }
    }
    
    /**
     * Returns all subsets of the given size in order. For [0,2,3] choose 2, element 0 is paired
     * with each 1-subset of [2,3], giving [0,2] and [0,3], and then the 2-subsets of [2,3] add
     * [2,3]. When choose equals the list size, the passed list itself is returned as the one
     * subset.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<ArrayList<Integer>> getCombinations(ArrayList<Integer> available, 
                                                          int choose) {
        ArrayList<ArrayList<Integer>> result = new ArrayList<>(1);
        
        if (choose == 1) {
            for (Integer element: available) {
                ArrayList<Integer> list = new ArrayList<>(1);
                list.add(element);
                result.add(list);
            }
            return result;
        }
        if (choose == available.size()) {
            result.add(available);
            return result;
        }
        ArrayList<Integer> localAvailable = (ArrayList<Integer>)available.clone();
        int current = localAvailable.remove(0);
        ArrayList<ArrayList<Integer>> resultToIncludeCurrent = getCombinations(localAvailable, 
                                                                               choose-1);
        for (ArrayList<Integer> list: resultToIncludeCurrent) {
            ArrayList<Integer> listToIncludeCurrent = new ArrayList<>();
            listToIncludeCurrent.add(current);
            listToIncludeCurrent.addAll(list);
            result.add(listToIncludeCurrent);
        }
        ArrayList<ArrayList<Integer>> resultNotToIncludeCurrent = 
            getCombinations(localAvailable, choose);
        result.addAll(resultNotToIncludeCurrent);
        return result;
    }
    
    /**
     * Splits one default-member set into groups by the dimension indexes of the default members in
     * each tuple. A tuple joins the first group whose index list contains all of its own indexes,
     * and otherwise starts a new group. Each next() puts one group at the split position of
     * inputSets and wraps that array in a CrossJoinedSet; the same array is written on every call.
     */
    private class SubDefMemberSetsIterator implements Iterator<Set>
    {
        ArrayList<ArrayList<ITuple>> subDefMembersSets = new ArrayList<>();
        Iterator<ArrayList<ITuple>> subDefMembersSetsIter;
        ArrayList<ArrayList<Integer>> groupToDimensionIndexes = new ArrayList<>();
        Set[] inputSets = null;
        int dmSetIndex;
        
        SubDefMemberSetsIterator(Set[] sets, int defMemberSetIndex) {
            inputSets = sets;
            dmSetIndex = defMemberSetIndex;    
            Set defMembersSet = sets[defMemberSetIndex];
            
            for (int t = 0; t < defMembersSet.size(); t++) {
                ITuple tuple = defMembersSet.getTuple(t);
                ArrayList<Integer> dimIndexes = new ArrayList<>();
                for (int m = 0; m < tuple.size(); m++) {
                    IMember member = tuple.getMember(m);
                    if (member.isProviderDefaultMember()) {
                        dimIndexes.add(member.getDimension().getIndex());
                    }
                }
                boolean newGroup = true;
                for (int g = 0; g < groupToDimensionIndexes.size(); g++) {
                    // Grouping depends on order: tuples with default members in [1], [1,2], [1]
                    // form groups {first, third} and {second}, while the order [1,2], [1] puts
                    // both tuples in one group.
                    if (groupToDimensionIndexes.get(g).containsAll(dimIndexes)) {
                        subDefMembersSets.get(g).add(tuple);
                        newGroup = false;
                        break;
                    }                    
                }                
                if (newGroup) {
                    groupToDimensionIndexes.add(dimIndexes);
                    ArrayList<ITuple> tuplesList = new ArrayList<>();
                    tuplesList.add(tuple);
                    subDefMembersSets.add(tuplesList);
                }
            }
            subDefMembersSetsIter = subDefMembersSets.iterator();
        }
        
        @Override
        public boolean hasNext() {
            if (subDefMembersSetsIter.hasNext()) {
                return true;
            }
            return false;
        }

        @Override
        public CrossJoinedSet next() {
            List<ITuple> tuples = subDefMembersSetsIter.next();
            Set subSet = new Set(tuples.toArray(new Tuple[tuples.size()])); 
            inputSets[dmSetIndex] = subSet;
            return new CrossJoinedSet(inputSets);
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException();

         }
    }
    
    /**
     * Enabled only when the capability is set and the base strategy has supplied non-empty-axes
     * flags.
     */
    private boolean suppressBeforeEvaluatingExpressionsEnabled() {
        return nonEmptyAxes != null && applySuppression;
    }

    /**
     * Example: "500000" gives 500000; any text that Long.valueOf rejects falls back to
     * SUPRESSION_THRESHOLD.
     */
    private long suppressBeforeEvaluatingExpressionsThreshold() {
        long lThreshold;
        try {
            lThreshold = Long.valueOf(threshold);
        } catch (NumberFormatException e) {
            // Threshold default value is 1M.
            lThreshold = SUPRESSION_THRESHOLD;
        }
        return lThreshold;
    }
    
    /**
     * Axes containing calculated members limit suppression: with none, the flags are copied; with
     * exactly one, only that axis keeps its flag; with several, none do. Example: flags {true,
     * true} with calculated members only on axis 1 give {false, true}. Each axis must be a Set.
     */
    private boolean[] suppressAxes(AbstractResultSet resultSet, boolean[] nonEmptyAxes) {
        ISet[] axes = resultSet.getAxes();
        HashSet<Integer> axesWithCalculatedMembers = new HashSet<>();
        for (int i = 0; i < axes.length; i++) {
            if (((Set)axes[i]).getTupleList().containsCalculatedMembers()) {
                axesWithCalculatedMembers.add(i);
            }
        }
        boolean[] axesForNonEmpty = new boolean[axes.length];
        if (axesWithCalculatedMembers.size() > 1) {
            // may have updated axes with expressions
            return axesForNonEmpty;
        } else if (axesWithCalculatedMembers.size() == 1) {
            for (int i = 0; i < axes.length; i++) {
                if (nonEmptyAxes[i] && axesWithCalculatedMembers.contains(i)) {
                    axesForNonEmpty[i] = true;
                    break;
                }
            }
        } else {
            // All axes are simple, we can use null suppresion
            System.arraycopy(nonEmptyAxes, 0, axesForNonEmpty, 0, axes.length);
        }
        return axesForNonEmpty;
    }
    
    /**
     * Runs one null-suppressed query over the whole request before expressions are evaluated,
     * filling resultSet in delegate mode. Returns null when resultSet.size() is positive and below
     * the threshold, or when no axis qualifies for suppression. The cube result is returned
     * unreleased; execute hands it to the first provider request, which releases it.
     */
    private ICubeResultSet executeWithSuppressionBeforeEvaluatingExpr(
            CrossJoinedSet cjs,
            AbstractResultSet resultSet) throws InterpreterException
    {
        if (resultSet.size() > 0 &&
                resultSet.size() < suppressBeforeEvaluatingExpressionsThreshold()) {
            // Query results set size is less than threshold, let calculation engine to populate 
            // members as we don't want to execute sub-query  
            return null;
        }

        boolean[] suppressAxes = suppressAxes(resultSet, nonEmptyAxes);
        boolean delegate = false;
        for (boolean b: suppressAxes) {
            if (b) {
                delegate = true;
                break;
            }
        }
        if (!delegate) {
            return null;
        }

        // Delegate mode with the chosen axes must be set before iterating, so the adapter's cells
        // go through it.
        resultSet.delegate(suppressAxes);
        
        buildMDXStatement(cjs);
        MDXQuery mdxQuery =  new LOLAPMDXQuery(mmdx.toString(), getCube(), mhierarchyList);
        mdxQuery.setPropertyValue("PXJEnabled", true);
        ICubeResultSet cubeResult =
            ((LOLAPCube) getCube()).performExecuteRequest(mdxQuery, mproperties, getCube());
        CubeResultSetToReadOnlyListAdapter resultList = null;
        try {
            resultList = new CubeResultSetToReadOnlyListAdapter(cubeResult, resultSet, getCube());
            for (@SuppressWarnings("unused")
            TupleValue tValue: resultList) {
                // following will populate results to resultSet
            }
        } finally {
            if (resultList != null) {
                resultList.release();
            }
            // Resets the flags that the full-request build left set, so the per-sub-request builds
            // in execute start from cleared flags.
            resetQueryStrategy();
        }
        resultSet.undelegate();
        return cubeResult;
    }

    /**
     * Clears the flags and statistics that buildMDXStatement does not clear itself.
     */
    private void resetQueryStrategy()
    {
        factLessQuery = false;
        keyFigureRegularDimension = false;
        tuplesCount = 0;
        nullTuplesCount = 0;
        nonNullTuplesCount = 0;
        density = 0.0;
        sparsity = 0.0;
        queryExecuteAndWriteTime = 0;
        backupSlicerHier = null;
    }

    /**
     * Provider default members and members of INTERNAL dimensions are the ones generated MDX
     * leaves out of WHERE and explicit member lists.
     */
    public static boolean removeMember(IMember member) {
        return member.isProviderDefaultMember()
                || member.getDimension().getType() == DimensionTypeEnum.INTERNAL;
    }

    /**
     * Looks for ancestors whose descendants at the selected level cover the selections densely
     * enough to replace an explicit list. Only a single level without exact members qualifies, and
     * at least lolap.maxAxisSelections selections are needed. Parents are climbed until one
     * remains; a member whose parent or siblings are not fully loaded is kept as an ancestor
     * instead. Any missing parent or unknown descendant count returns null.
     */
    protected static List<IMember> collapseMember(boolean levelBased, ArrayList<IMember> selections,
                                                  List<ILevel> levels, boolean useExactMembers) {
        if (levels.size() == 1 && !useExactMembers) {
            IDimension dim = levels.get(0).getDimension();

            LOLAPCube lolapCube = (LOLAPCube) dim.getCube();
            IDataSourceCapabilities staticCapabilities = lolapCube.getCapabilities();

            // read the selection limits
            int maxAxisSelections = staticCapabilities.getIntegerValue("lolap.maxAxisSelections");
            double maxAxisSelectionRatio =
                    staticCapabilities.getDoubleValue("lolap.maxAxisSelectionsRatio");

            // check ignore ratio
            int maxAxisSelectionsIgnoreRatio =
                    staticCapabilities.getIntegerValue("lolap.maxAxisSelectionsIgnoreRatio");

            ILevel level = levels.get(0);
    
            if (selections.size() < maxAxisSelections) {
                return null;
            }
    
            HashSet<IMember> parents = new HashSet<>();
            Iterator<IMember> membersIt = selections.iterator();
            while (membersIt.hasNext()) {
                IMember m = membersIt.next();
                IMember parent = m.getParent();
                if (parent == null) {
                    return null;
                }
                parents.add(parent);
            }

            List<IMember> rootAncestors = new ArrayList<>();
            // Example: 60 selections, maxAxisSelections 50, ratio 0.5, all children of one fully
            // loaded member P with 80 children. parents is {P}, so this loop does not run. P's
            // count is 80, and 60 is not below 40, so [P] is returned and written as DESCENDANTS.
            while (parents.size() > 1) {
                HashSet<IMember> members = parents;
                parents = new HashSet<>();
                membersIt = members.iterator();
                while (membersIt.hasNext()) {
                    IMember m = membersIt.next();
                    IMember parent = m.getParent();
                    if (parent == null) {
                        return null;
                    }
                    if (!(parent instanceof LOLAPMemberProxy) ||
                        ((LOLAPMemberProxy) parent).hasGotAllChildren())
                    {
                        IMember[] siblings = m.getSiblings(true);
                        for (IMember sibling: siblings) {
                            if (sibling instanceof LOLAPMemberProxy &&
                                !((LOLAPMemberProxy) sibling).hasGotAllChildren()) {
                                rootAncestors.add(m);
                                break;
                            }
                        }
                        if (!rootAncestors.contains(m)) {
                            parents.add(parent);
                        }
                    }
                    else {
                        rootAncestors.add(m);
                        continue;
                    }
                }
            }
            
            // The remaining parents join the ancestors kept earlier, and their levels may differ.
            rootAncestors.addAll(parents);
            ILevel previousLevel = level.getPreviousLevel();
            int cardinality = 0;
            membersIt = rootAncestors.iterator();
            while (membersIt.hasNext()) {
                IMember m = membersIt.next();
                int descCardinality = descendantsCardinality(m, previousLevel.getIndex());
                // descendantsCardinality() returns -1 when some descendant
                // has not loaded all of its children
                if (descCardinality <= 0) {
                    return null;
                }
                
                cardinality += descCardinality;
            }

            // Past the ignore-ratio count the ancestors are used without checking the ratio, but
            // the cardinality check above still has to succeed.
            if (maxAxisSelectionsIgnoreRatio > -1 && selections.size() > maxAxisSelectionsIgnoreRatio) {
                return rootAncestors;
            }
            if (selections.size() < (cardinality * maxAxisSelectionRatio)) {
                return null;
            }
            return rootAncestors;
        }
        return null;
    }
    
    /**
     * Counts an ancestor's descendants one level below previousLevelIndex. A member at that level
     * counts its children cardinality, a member already deeper counts as 1, and higher members sum
     * over their children. Returns -1 as soon as a proxy child has not loaded all its children.
     */
    private static int descendantsCardinality(IMember member, int previousLevelIndex) {
        int index = member.getLevel().getIndex();
        if (index == previousLevelIndex) {
            return member.getChildrenCardinality();
        }
        else if (index > previousLevelIndex) {
            return 1;
        }
        int cardinality = 0;
        Iterator<IMember> childIt = member.getChildren().iterator();
        while (childIt.hasNext()) {
            IMember child = childIt.next();
            if (child instanceof LOLAPMemberProxy &&
                !((LOLAPMemberProxy)child).hasGotAllChildren()) {
                return -1;
            }
            int descendantCardinality = descendantsCardinality(child, previousLevelIndex);
            if (descendantCardinality < 0) {
                return -1;
            }
            cardinality += descendantCardinality;
        }
        return cardinality;
    }    
    
    /**
     * Capabilities and the suppression and query-context settings are read only on the first call;
     * a later cube keeps them.
     */
    @Override
    public void setCube(ICube c)
    {
        super.setCube(c);
        if (capabilities == null) {
            capabilities = ((LOLAPCube)c).getCapabilities();
            applySuppression = capabilities.getBooleanValue(
                    "mdx.suppression.beforeEvaluatingExpressions",
                    false);
            threshold = capabilities.getStringValue(
                    "mdx.suppression.beforeEvaluatingExpressions.threshold",
                    "");
            pushQueryContext = capabilities.getBooleanValue("mdx.pushQueryContextForDataFetching", false);
        }
    }
}

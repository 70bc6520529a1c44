/*
 * Loads one in-memory aggregate slice from the database into block tuple storage.
 * getMembersForSlice builds one member array per cube hierarchy from the aggregate's levels and
 * measures; loadSingleCacheSlice checks that space, turns it into a cross-joined set and runs a
 * system-generated cold-cache query that writes rows into the aggregate storage. A
 * MetricsOnlyResultSet stands in for the query result and only counts the cells it is handed.
 * validateAggregate then logs discarded rows or an empty result, and the cell count and current
 * increment id are stored on the definition. The current cube name is set in ROLAPContext for the
 * load and removed in the finally block.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.SQLQueryMetrics;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5ConnectionInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QueryType;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateUtilities;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AggregateCacheLoader
{
    private final static String REVIEW_MODEL_MSG = "Review the level key definitions and the join relationships (ex: The 1 to N cardinalities).  ";
    private final static String VIEW_SQL_MSG = "View the generated sql by adding the following log group '<eventGroup name=\"QueryService.SQL\" level=\"trace\"/>' and rerunning the aggregate load. ";
    private final static String AGGREGATE_MSG = "Aggregate ";
    private final static String CUBE_MODEL_PROBLEM_MSG = "This indicates a problem with the cube model or data.  ";
    private final static String CUBE_LOG_MSG = "Cube ";
    /**
     * Request ID given to the duplicated request environment, so the aggregate load's SQL runs
     * under its own request ID.
     */
    private final static String REQUEST_ID_FOR_AGGREGATE_POPULATION = "requestIDForAggregatePopulation";

    /**
     * Returns the query metrics filled in by the cold-cache execution; the caller gets them only
     * when the load reaches the end without throwing.
     */
    public static ROLAPQueryExecuteMetrics loadSingleCacheSlice(ROLAPBaseCube cube,
            IBlockTupleStorage aggregateCache,
            AggregateDefinition aggregateDefinition) throws InterpreterException
    {
        // Paired with logOpEnd in the finally block, so every started load logs an end even when
        // it throws.
        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPCubes.AggregateCache", CUBE_LOG_MSG + UniqueNameGenerator.createUniqueName(cube.getName()) + " started loading aggregate " + UniqueNameGenerator.createUniqueName(aggregateDefinition.getName()) + " from the database.");
        ROLAPQueryExecuteMetrics queryMetrics = new ROLAPQueryExecuteMetrics(0);
        // Starts false so that, if anything throws before the cube name is set, the finally block
        // passes false to removeCurrentCubeName.
        boolean needToRemoveCubeName = false;
        try {
            // get the members for our slice
            IMember[][] members = getMembersForSlice(cube, aggregateDefinition);

            // Make sure that the ordinal dimensional space for this slice is not too large
            if (!AggregateUtilities.validateDimensionalSize(members)) {
                // Thrown before any SQL runs, so an oversized slice never reaches the database.
                throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_DimensionSpaceTooLarge,
                        UniqueNameGenerator.createUniqueName(aggregateDefinition.getName()),
                        UniqueNameGenerator.createUniqueName(cube.getName()));
            }

            // Create the full CJS for the slice.  It should exactly match the members passed in above.
            CrossJoinedSet setToFetch = BlockTupleStorageUtil.createCjsFromMemberSelections(members, null, true);

            // A set past 2**63 ordinals is only logged, not rejected; the load continues.
            if (setToFetch.isLargeSet()) {
                ROLAPLog.log("ROLAPCubes.AggregateCache", CUBE_LOG_MSG + UniqueNameGenerator.createUniqueName(cube.getName()) + " has aggregate " + UniqueNameGenerator.createUniqueName(aggregateDefinition.getName())
                + " with a large ordinal dimenational space (greater than 2**63).");
            }

            // The per-hierarchy member collections travel with the cross-joined set so the query
            // strategy sees both the full set and its selections.
            Collection<IMember>[] membersInCollections = BlockTupleStorageUtil.arraysToSelectionSets(members);
            SetSelections setSel = new SetSelections(setToFetch, membersInCollections);
            ROLAPQueryStrategy queryStrategy = new ROLAPQueryStrategy();
            queryStrategy.setCube(cube);
            // The cubelet hint is the aggregate's name; the same name is used below to read the
            // loaded cubelet's size from the storage.
            queryStrategy.setCubeletHint(aggregateDefinition.getName());
            queryStrategy.setSystemGenerated(true);

            // The returned flag is kept so the finally block hands it back to
            // removeCurrentCubeName.
            needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());
            // No hierarchy is passed, so no report name is set on this environment.
            RequestEnvironment reqEnv = createRequestEnvironment(REQUEST_ID_FOR_AGGREGATE_POPULATION, null, cube.getName());
            QueryContext qc = V5ConnectionInfo.getNewInstance(reqEnv.getRunLocale());
            queryStrategy.setInfoData(qc);

            // Cells are counted here but not kept; the query strategy writes the data into
            // aggregateCache itself.
            ResultSet resultSet = new MetricsOnlyResultSet(setToFetch);
            queryStrategy.executeColdCacheToTupleStorage(setSel, resultSet, aggregateCache, queryMetrics, QueryType.AGGREGATE_LOAD_QUERY);

            // Only logs errors and never throws, so a slice with discarded rows or zero cells is
            // still recorded as loaded.
            validateAggregate(aggregateDefinition, queryMetrics, resultSet.cellCount());

            // set the cell count in the aggregateDefinition
            ((ROLAPAggregateDefinition) aggregateDefinition).setCellCount(resultSet.cellCount());
            // The increment id current at the end of the load becomes the aggregate's base
            // increment.
            int requestIncrementId = MultiRequestContext.getCurrentIncrementId(cube);
            ((ROLAPAggregateDefinition) aggregateDefinition).setBaseIncrementId(requestIncrementId);
            long cubeletSize = ((CubeletStorage)aggregateCache).getCubeletSize(aggregateDefinition.getName());
            ROLAPLog.log("ROLAPCubes.AggregateCache", CUBE_LOG_MSG + UniqueNameGenerator.createUniqueName(cube.getName()) + " successfully loaded aggregate " + UniqueNameGenerator.createUniqueName(aggregateDefinition.getName()) + " from the db with " 
                    + NumberFormat.getInstance().format(resultSet.cellCount()) + " cells using " + NumberFormat.getInstance().format(cubeletSize) + " bytes for increment " + requestIncrementId  + ".");
        } finally {
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
            ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPCubes.AggregateCache", CUBE_LOG_MSG + UniqueNameGenerator.createUniqueName(cube.getName()) + " ended loading aggregate " + UniqueNameGenerator.createUniqueName(aggregateDefinition.getName()) + " from the database. ");
        }
        return queryMetrics;
    }

    /**
     * Sums discarded and fetched rows over every SQL query of the load. Discarded rows take
     * precedence: with 3 discarded out of 1,000 fetched only the discard error is logged, even if
     * the cell count is zero. The zero-values error is logged only when nothing was discarded and
     * cellCount is 0.
     */
    private static void validateAggregate(AggregateDefinition aggregateDefinition, ROLAPQueryExecuteMetrics queryMetrics, int cellCount) {

        long totalDiscardedRows = 0;
        long totalRows = 0;
        for (SQLQueryMetrics sqlMetric : queryMetrics.getSqlQueryMetrics()) {
            totalDiscardedRows += sqlMetric.getNumberOfRowsDiscarded();
            totalRows += sqlMetric.getNumberOfRowsFetched();
        }
        if (totalDiscardedRows > 0) {

            ROLAPLog.logError("ROLAPCubes.AggregateCache", new StringBuilder()
            .append(AGGREGATE_MSG).append(UniqueNameGenerator.createUniqueName(aggregateDefinition.getName())).append(" has discarded ").append(NumberFormat.getInstance().format(totalDiscardedRows))
            .append(" out of ").append(NumberFormat.getInstance().format(totalRows))
            .append(" rows fetched.  In-memory aggregates are full slices, so no rows should ever be discarded.  ")
            .append(CUBE_MODEL_PROBLEM_MSG)
            .append(REVIEW_MODEL_MSG)
            .append(VIEW_SQL_MSG)
            .toString()
            );
        } else if(cellCount == 0) {
            ROLAPLog.logError("ROLAPCubes.AggregateCache", new StringBuilder()
            .append(AGGREGATE_MSG).append(UniqueNameGenerator.createUniqueName(aggregateDefinition.getName())).append(" has zero values.  ")
            .append("This is correct if the fact table has zero rows, otherwise it indicates a problem with either the cube model or data.  ")
            .append(REVIEW_MODEL_MSG)
            .append(VIEW_SQL_MSG)
            .toString()
            );
        }
    }

    /**
     * Builds the selection arrays indexed by each hierarchy's position in cube.getHierarchies(),
     * sized to one slot per level plus one for measures. Example: hierarchies [Time, Measures,
     * Product] with levels [Year, Category] give an array of 3 where slot 1 holds the measures,
     * slot 0 the Year members and slot 2 the Category members. Each level's hierarchy and the
     * measure hierarchy must appear in that list at an index below levels.size() + 1, or the array
     * store fails.
     */
    public static IMember[][] getMembersForSlice(ROLAPCube cube, AggregateDefinition aggregateDefinition)
    {
        List<IHierarchy> hiers = cube.getHierarchies();
        List<ILevel> levels = aggregateDefinition.getLevels();
        IMember[][] members = null;
        // create selection sets
        members = new IMember[levels.size() + 1][];
        // find the index of the measure hierarchy in the cube's hierarchies
        IHierarchy measureHier = cube.getMeasureDimension().getHierarchy(0);
        int measureHierarchyIndex = hiers.indexOf(measureHier);
        members[measureHierarchyIndex] = aggregateDefinition.getMeasures();
        // fill the selection sets
        for (int i = 0; i < levels.size(); i++) {
            ILevel level = levels.get(i);
            List<IMember> levelMembersList = level.getMembers();
            IMember[] levelMembers = new IMember[levelMembersList.size()];
            levelMembersList.toArray(levelMembers);
            // A level with no members would leave an empty selection for its hierarchy, so it is
            // rejected with an internal error.
            if (levelMembers.length == 0) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Could not get levelMembers for level " + level.getUniqueName()); 
            }

            IHierarchy hier = level.getHierarchy();
            int index = hiers.indexOf(hier); // the index of the level's hierarchy is equal to the
            // selection set array index to which the level
            // should be added
            members[index] = levelMembers;
        }
        return members;
    }

    /**
     * Works on the duplicate of the current request environment, setting the request ID, clearing
     * the sub-request ID and setting the cube name. A report name of the form dimension_hierarchy
     * is set only when a hierarchy is given.
     */
    private static RequestEnvironment createRequestEnvironment(String requestID,
            IHierarchy hierarchy, String cubeName)
    {
        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment().duplicate();
        reqEnv.setRequestID(requestID);
        reqEnv.setSubRequestID(null);
        if (hierarchy != null) {
            String reportName = hierarchy.getDimension().getName() + "_" + hierarchy.getName();
            reqEnv.setReportName( reportName );
        }
        reqEnv.setCubeName( cubeName );

        return reqEnv;
    }

    /**
     * This class allows us to get a result set with cell count information, but without actually
     * keeping any of the cells or ordinals. This is useful for loading aggregates.
     */
    public static class MetricsOnlyResultSet extends ResultSet
    {
        /**
         * Incremented by one per call to any add override, whatever that call carries.
         */
        private int addedCellCount = 0;
        /**
         * Shared by every instance and returned from getTupleOrdinals, so it must never be added
         * to, or all instances would see the entries.
         */
        private static final ArrayList<long[]> EMPTY_ORDINALS = new ArrayList<long[]>(); // an empty ArrayList<long[]>

        public MetricsOnlyResultSet(CrossJoinedSet qs)
        {
            super(qs);
        }

        /**
         * Counts one per call, not the cells of other: adding a result set holding 5 cells raises
         * the count by 1.
         */
        @Override
        public void add(IResultSet other, boolean combineExistingCells)
        {
            addedCellCount++;
        }

        @Override
        public void addCell(Cell c) {
            addedCellCount++;
        }

        @Override
        public void addCell(ITuple tuple, Cell c, boolean isCalc)
        {
            addedCellCount++;
        }

        @Override
        public void addCell(ITuple tuple, Cell c)
        {
            addedCellCount++;
        }

        @Override
        public void addCell(List<long[]> tupleOrdinals, Cell c, boolean isCalc, boolean alwaysDupCell)
        {
            addedCellCount++;
        }

        @Override
        public void addCell(List<TupleValue> tupleValues)
        {
            addedCellCount++;
        }

        @Override
        public List<long[]> getTupleOrdinals(ITuple tuple, TupleOrdinalCalculationCache cache, List<long[]> result)
        {
            // The result list and cache are ignored; no ordinals are computed because no cells are
            // kept.
            return EMPTY_ORDINALS;
        }

        @Override
        public int cellCount()
        {
            return addedCellCount;
        }
    }
}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadExceptionInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadTaskInfo;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Task that is used to load one or more aggregate cache cubelets into the
 * aggregate cache stored in a ROLAPBaseCube.
 * <P>
 * 
 * For stacked rollups an AggregateLoadTreeExecution is executed, which may load
 * aggregates from the database or roll them up from other aggregates. <br>
 * Otherwise the single aggregate definition given on construction is loaded
 * from the database using the AggregateCacheLoader.
 * <p>
 * Every successful or failed aggregate load is recorded as an
 * AggregateLoadTaskInfo.
 *
 */
public class AggregateLoadTask extends ROLAPCallable<AggregateLoadTaskResult> {

  /**
   * Action text that is used to report the ZIPI action for AggregateLoadTask
   * instances
   */
  private static final String ZIPI_AGGREGATE_LOAD = "DCAggregateLoad";
  /**
   * Description used to identify the AggregateLoadTask
   */
  private static final String TASK_DESCRIPTION = "Dynamic Cube Aggregate Load: ";
  /**
   * The cube to execute against.
   */
  private final ROLAPBaseCube cube;

  /**
   * The definition of the aggregate to load
   */
  private final AggregateDefinition aggregateDefinition;

  /**
   * The tree that will actually execute the aggregate rollups
   */
  private final AggregateLoadTreeExecution loadTree;

  /**
   * The names of the aggregates which will be loaded by this task
   */
  private final String aggregateNames;

  /**
   * The storage for aggregated results.
   */
  private final AggregateCubeletStorage aggregateCache;

  /**
   * Reservation added to the executing thread's ROLAPContext for the duration of the load and
   * removed afterwards; success callbacks also use its data cache to count loaded in-memory
   * aggregates.
   */
  private final ROLAPCubeReservation parentReservation;

  /**
   * One entry per aggregate success or failure, appended by the listener in callback order; the
   * live list is returned, not a copy.
   */
  private final List<AggregateLoadTaskInfo> aggregateLoadTaskInfos = new ArrayList<AggregateLoadTaskInfo>();

  /**
   * Task to load a single aggregate cache cubelet for a cube.
   * 
   * @param theCube the cube to use to load the aggregates.
   * @param theAggregateCache the aggregate cache to load aggregated values
   *          into.
   * @param theAggregateDefinition the definition of the aggregate to load data
   *          into.
   * @param theParentReservation the cube reservation held while loading.
   */
  public AggregateLoadTask(
      final ROLAPBaseCube theCube, final AggregateCubeletStorage theAggregateCache,
      final AggregateDefinition theAggregateDefinition, ROLAPCubeReservation theParentReservation) {
    super(theCube);
    cube = theCube;
    aggregateCache = theAggregateCache;
    aggregateDefinition = theAggregateDefinition;
    parentReservation = theParentReservation;
    // Both constructors set the same ZIPI action, so single and stacked loads are reported under
    // one action name.
    mZipiAction = ZIPI_AGGREGATE_LOAD;
    loadTree = null;
    // Exactly one of aggregateDefinition and loadTree is non-null; loadAggregate picks the path by
    // testing loadTree.
    aggregateNames = aggregateDefinition.getName();
  }

  /**
   * Task to load a bulk set of aggregate cache cubelets for a cube.
   *
   * @param theCube the cube to use to load the aggregates.
   * @param theAggregateCache the aggregate cache to load aggregated values
   *          into.
   * @param theLoadTree the tree of aggregates to load.
   * @param theParentReservation the cube reservation held while loading.
   */
  public AggregateLoadTask(
      final ROLAPBaseCube theCube, final AggregateCubeletStorage theAggregateCache,
      final AggregateLoadTreeExecution theLoadTree, final ROLAPCubeReservation theParentReservation) {
    super(theCube);
    cube = theCube;
    aggregateCache = theAggregateCache;
    aggregateDefinition = null;
    parentReservation = theParentReservation;
    mZipiAction = ZIPI_AGGREGATE_LOAD;
    loadTree = theLoadTree;
    // The tree's string form is used as the name, so toString and the trace attribute show every
    // aggregate in the tree.
    aggregateNames = theLoadTree.toString();
  }

  @Override
  public AggregateLoadTaskResult callImpl() throws Exception {
    ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
    return loadAggregate(env);
  }

  private AggregateLoadTaskResult loadAggregate(final ExecutionEnvironment executionEnv) throws Exception {
    TraceContext traceContext = TraceContext.enter();
    traceContext.addAttribute("rolapAggregate", aggregateNames);
    boolean threadRegistered = false;
    try {
      // The returned flag is passed back on deregistration so the outer finally only undoes a
      // registration this call made.
      threadRegistered = cube.registerCurrentThread(false);

      ROLAPLog.log("ROLAPCubes.AggregateCache", "Aggregate load began.");

      ROLAPContext context = ROLAPContext.get();
      // Added before any loading starts and removed in the inner finally, so the reservation is
      // released even when a load throws.
      context.addReservation(parentReservation, executionEnv);
      AggregateLoadListener aggregateLoadListener = new AggregateLoadListener();
      try {
        // Load the aggregates, either through the stacked rollup tree or directly.
        long startTimeMillis = System.currentTimeMillis();

        if (loadTree != null) {
          // Stacked loads report each aggregate through the listener; failures inside the tree are
          // counted rather than thrown here.
          loadTree.execute(aggregateLoadListener);

          // Example: 5000ms total with 3200ms from DB means about 1800ms went to rollups and tree
          // overhead.
          ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("Stacked aggregate load"
              + " finished in %,dms (%,dms was loading aggregates from DB),"
              + " %d loaded from the database containing %,d cells,"
              + " %d loaded from other aggregates containing %,d cells,"
              + " %d failed.",
              System.currentTimeMillis() - startTimeMillis,
              aggregateLoadListener.getTotalTimeLoadingAggregatesFromDB(),
              aggregateLoadListener.getNumAggregatesLoadedFromDB(),
              aggregateLoadListener.getNumCellsFromDB(),
              aggregateLoadListener.getNumAggregatesLoadedFromRollups(),
              aggregateLoadListener.getNumCellsFromRollups(),
              aggregateLoadListener.getNumFailedAggregates()));
        } else {
          // On the single-definition path a failure is recorded through the listener and then
          // rethrown, so the caller gets no result object.
          try {
            ROLAPQueryExecuteMetrics theSqlMetrics = AggregateCacheLoader.loadSingleCacheSlice(
                cube, aggregateCache, aggregateDefinition);
            // Non-null metrics mark this as a database load, so it is counted under DB totals
            // rather than rollups.
            aggregateLoadListener.aggregateLoadSuccessful(aggregateDefinition, theSqlMetrics,
                System.currentTimeMillis() - startTimeMillis);
          } catch (Exception ex) {
            aggregateLoadListener.aggregateLoadFailed(
                aggregateDefinition, true, ex);
            throw ex;
          }

          ROLAPLog.log("ROLAPCubes.AggregateCache",
              "Aggregate load succeeded.");
        }
      } finally {
        // Removed before the result is built, so the reservation is never held past the load
        // itself.
        context.removeReservation(parentReservation);
      }

      // Only rollup successes are counted here; DB successes are carried as the size of the
      // metrics collection.
      int numSuccess = aggregateLoadListener.getNumAggregatesLoadedFromRollups();
      Collection<ROLAPQueryExecuteMetrics> sqlMetrics = aggregateLoadListener.getMetricsFromAggregateLoadedFromDB();
      int numFailed = aggregateLoadListener.getNumFailedAggregates();
      return new AggregateLoadTaskResult(numSuccess, sqlMetrics, numFailed);
    } finally {
      // Runs on every exit path, including the rethrown single-load failure.
      cube.deregisterCurrentThread(false, threadRegistered);
      traceContext.exit();
    }
  }

  public List<AggregateLoadTaskInfo> getAggregateLoadTaskInfo() {
    return aggregateLoadTaskInfos;
  }

  @Override
  public String toString() {
    return TASK_DESCRIPTION + cube.getName() + ": " + aggregateNames;
  }

  /**
   * Inner class so callbacks can write directly into the task's aggregateLoadTaskInfos list and
   * aggregateCache. Counters are plain fields with no synchronization.
   */
  private class AggregateLoadListener implements IAggregateLoadListener {
    private long numCellsFromDB = 0;
    private long numCellsFromRollups = 0;
    private List<ROLAPQueryExecuteMetrics> metricsFromAggregateLoadedFromDB = new ArrayList<ROLAPQueryExecuteMetrics>();
    private int numAggregatesLoadedFromRollups = 0;
    private int numFailedAggregates = 0;
    private long totalTimeLoadingAggregatesFromDB = 0;

    /**
     * @return the number of cells loaded from the DB.
     */
    public long getNumCellsFromDB() {
      return numCellsFromDB;
    }

    /**
     * @return the number of cells loaded from rollups of other aggregates in
     *         the currently loading tree.
     */
    public long getNumCellsFromRollups() {
      return numCellsFromRollups;
    }

    /**
     * @return the number of aggregates successfully loaded from the DB.
     */
    public int getNumAggregatesLoadedFromDB() {
      // The DB success count is derived from the metrics list, so each DB success must add exactly
      // one metrics entry.
      return metricsFromAggregateLoadedFromDB.size();
    }

    /**
     * @return the ROLAPQueryExecuteMetrics objects of the aggregates loaded
     *         from the DB.
     */
    public List<ROLAPQueryExecuteMetrics> getMetricsFromAggregateLoadedFromDB() {
      return metricsFromAggregateLoadedFromDB;
    }

    /**
     * @return the number of aggregates successfully loaded from the currently
     *         loading rollup tree.
     */
    public int getNumAggregatesLoadedFromRollups() {
      return numAggregatesLoadedFromRollups;
    }

    /**
     * @return the number of aggregate which failed the load.
     */
    public int getNumFailedAggregates() {
      return numFailedAggregates;
    }

    /**
     * @return the total time spent loading aggregates from the DB.
     */
    public long getTotalTimeLoadingAggregatesFromDB() {
      return totalTimeLoadingAggregatesFromDB;
    }

    @Override
    public void aggregateLoadSuccessful(final AggregateDefinition succeededAggregateDefinition,
        final ROLAPQueryExecuteMetrics theSqlMetrics, final long aggregateLoadTime) {
      String aggregateName = succeededAggregateDefinition.getName();
      ((ROLAPAggregateDefinition)succeededAggregateDefinition).setStorageLocation(aggregateCache);
      aggregateCache.notifyAggregateDefinitionLoaded(
          succeededAggregateDefinition);
      // Incremented for every success, whether loaded from the DB or rolled up.
      parentReservation.getDataCache().incrementLoadedInMemoryAggregateCount();

      AggregateLoadTaskInfo aggregateLoadTaskInfo = new AggregateLoadTaskInfo();
      aggregateLoadTaskInfo.setAggregateDefinition(succeededAggregateDefinition);
      aggregateLoadTaskInfo.setAggregateName(aggregateName);
      // Size is read from the cache after notifyAggregateDefinitionLoaded, so the cubelet must
      // already be registered under its name.
      aggregateLoadTaskInfo.setAggregateSizeInBytes(aggregateCache.getCubeletSize(aggregateName));
      aggregateLoadTaskInfo.setAggregateSizeInCells(succeededAggregateDefinition.getCellCount());
      aggregateLoadTaskInfo.setAggregateLoadTime(aggregateLoadTime);
      aggregateLoadTaskInfos.add(aggregateLoadTaskInfo);

      // A null metrics object is what marks a success as a rollup from other aggregates rather
      // than a DB load.
      if (theSqlMetrics != null) {
        // The cell count is cast to int before it is added to the long total, so counts above
        // Integer.MAX_VALUE wrap before accumulation.
        numCellsFromDB += (int)succeededAggregateDefinition.getCellCount();
        metricsFromAggregateLoadedFromDB.add(theSqlMetrics);
        totalTimeLoadingAggregatesFromDB += aggregateLoadTime;
      } else {
        numCellsFromRollups += (int)succeededAggregateDefinition.getCellCount();
        ++numAggregatesLoadedFromRollups;
      }
    }

    @Override
    public void aggregateLoadFailed(final AggregateDefinition failedAggregateDefinition,
        final boolean rollupFailed, final Exception failureException) {
      AggregateLoadTaskInfo aggregateLoadTaskInfo = new AggregateLoadTaskInfo();
      aggregateLoadTaskInfo.setAggregateDefinition(failedAggregateDefinition);
      aggregateLoadTaskInfo.setAggregateName(failedAggregateDefinition.getName());
      // No size or load time is set for failures, only the exception info.
      aggregateLoadTaskInfo.setAggregateLoadExceptionInfo(new AggregateLoadExceptionInfo(failureException));
      aggregateLoadTaskInfos.add(aggregateLoadTaskInfo);
      ++numFailedAggregates;
    }
  }
}

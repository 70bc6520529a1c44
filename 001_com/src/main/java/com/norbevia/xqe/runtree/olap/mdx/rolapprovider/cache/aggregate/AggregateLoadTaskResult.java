package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;

import java.util.Collection;

/**
 * Encapsulates the result of executing an <code>AggregateLoadTask</code>,
 * providing information about the success or failure the bulk load of the
 * aggregate cache cubelets.
 *
 */
public class AggregateLoadTaskResult {

  /**
   * The number of aggregates that were loaded from other aggregates.
   */
  private int numLoadedFromOtherAggregates;

  /**
   * The ROLAPQueryExecuteMetrics of the queries executed to load aggregates
   * from the database.
   */
  private Collection<ROLAPQueryExecuteMetrics> metricsFromDBExecution;

  /**
   * The number of aggregates that failed to load.
   */
  private int numFailedAggregates;

  /**
   * Results of loading aggregates.
   *
   * @param numSuccessfulFromOtherAggregates the number of aggregates that were
   *          successfully loaded from other aggregates.
   * @param theMetricsFromDBExecution the metrics of the aggregates loaded from
   *          the database.
   * @param numFailed the number of aggregates that failed to load
   */
  public AggregateLoadTaskResult(final int numSuccessfulFromOtherAggregates,
      final Collection<ROLAPQueryExecuteMetrics> theMetricsFromDBExecution,
      final int numFailed) {
    // The collection is stored as given, not copied, so later changes by the producer remain
    // visible here.
    numLoadedFromOtherAggregates = numSuccessfulFromOtherAggregates;
    metricsFromDBExecution = theMetricsFromDBExecution;
    numFailedAggregates = numFailed;
  }

  /**
   * @return the number of aggregate successfully loaded.
   */
  public int getNumSuccessfullyLoadedAggregates() {
    // Example: 2 rollups and 3 DB metrics give 5. Each DB success contributes one metrics entry,
    // so its size is the DB count.
    return numLoadedFromOtherAggregates + metricsFromDBExecution.size();
  }

  /**
   * @return the number of aggregates successfully loaded from the DB.
   */
  public int getNumSuccessfullyLoadedFromDB() {
    // A null collection throws NullPointerException here and in
    // getNumSuccessfullyLoadedAggregates.
    return metricsFromDBExecution.size();
  }

  /**
   * @return the number of aggregates successfully loaded from the cache of
   *         other aggregates.
   */
  public int getNumSuccessfullyLoadedFromOtherAggregates() {
    return numLoadedFromOtherAggregates;
  }

  /**
   * @return the number of aggregates that failed to load.
   */
  public int getNumFailedAggregates() {
    return numFailedAggregates;
  }

  /**
   * @return the ROLAPQueryExecuteMetrics associated with the queries executed
   *         to load aggregates from the database.
   */
  public Collection<ROLAPQueryExecuteMetrics> getMetricsFromDBExecution() {
    return metricsFromDBExecution;
  }
}

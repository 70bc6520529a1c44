package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

/**
 *AggregateCalculationMetrics holds a variety of metrics recorded by aggregate calculations.
 *
 *This includes 
 *1. aggregateFetchTime : The total time spent fetching data (aggregate results, detail results) a data source
 *   (usually a relational database)
 *2. aggregateRollupTime : The total time spent rolling up aggregate results and/or detail results on
 *   an O system.
 *3. cellsInAggregateQuery : The number of cells found within aggregates.  This excludes
 *   re-fetched cells.
 *4. cellsInRequestedQuery : The number of cells requested by a user.  This does not account
 *   for cell duplication from break out of aggs + non covered or extra cells that may be fetched
 *   to fill in missed aggregations.
 *5. cellRollupLocations : The number of aggregate definitions used by the aggregate calculation to
 *    roll up
 *
 */
public class AggregateCalculationMetrics {

	/**
	 * Times and cell counts start at zero so a fresh instance can serve as the starting point for
	 * add().
	 */
	private long aggregateFetchTime = 0L;
	private long aggregateRollupTime = 0L;
	private long cellsInAggregateQuery = 0L;
	private long cellsInRequestedQuery = 0L;
	/**
	 * Kept as an int, unlike the long counters, so a very large sum from add() can wrap around.
	 */
	private int cellRollupLocations = 0;
	//If this AggregateCalculationMetrics would be representing multiple aggregate calculations, how many 
	//are represented. 
	private int numberOfMetrics = 1;
	
	/**
	 * @return the aggregateFetchTime
	 */
	public final long getAggregateFetchTime() {
		return aggregateFetchTime;
	}
	/**
	 * @return the aggregateRollupTime
	 */
	public final long getAggregateRollupTime() {
		return aggregateRollupTime;
	}
	/**
	 * @return the cellsInAggregateQuery
	 */
	public final long getCellsInAggregateQuery() {
		return cellsInAggregateQuery;
	}
	/**
	 * @return the cellsInRequestedQuery
	 */
	public final long getCellsInRequestedQuery() {
		return cellsInRequestedQuery;
	}
	/**
	 * @param aAggregateFetchTime the aggregateFetchTime to set
	 */
	public final void setAggregateFetchTime(final long aAggregateFetchTime) {
		aggregateFetchTime = aAggregateFetchTime;
	}
	/**
	 * @param aAggregateRollupTime the aggregateRollupTime to set
	 */
	public final void setAggregateRollupTime(final long aAggregateRollupTime) {
		aggregateRollupTime = aAggregateRollupTime;
	}
	/**
	 * @param aCellsInAggregateQuery the cellsInAggregateQuery to set
	 */
	public final void setCellsInAggregateQuery(final long aCellsInAggregateQuery) {
		cellsInAggregateQuery = aCellsInAggregateQuery;
	}
	/**
	 * @param aCellsInRequestedQuery the cellsInRequestedQuery to set
	 */
	public final void setCellsInRequestedQuery(final long aCellsInRequestedQuery) {
		cellsInRequestedQuery = aCellsInRequestedQuery;
	}
	/**
	 * @return the cellRollupLocations
	 */
	public final int getCellRollupLocations() {
		return cellRollupLocations;
	}
	/**
	 * @param aCellRollupLocations the cellRollupLocations to set
	 */
	public final void setCellRollupLocations(int aCellRollupLocations) {
		cellRollupLocations = aCellRollupLocations;
	}
	/**
	 * @return the numberOfMetrics
	 */
	public final int getNumberOfMetrics() {
		return numberOfMetrics;
	}
	
	/**
	 * Adds the aggregate fetch time, rollup time, cell counts etc from another AggregateCalculationMetrics.
	 * Also increments number of metrics.
	 * @param other
	 */
	public final void add(AggregateCalculationMetrics other){
		// All counters are summed with no overflow check; other must be non-null. Adding an
		// instance to itself doubles every field, including numberOfMetrics.
		this.aggregateFetchTime += other.getAggregateFetchTime();
		this.aggregateRollupTime += other.getAggregateRollupTime();
		this.cellsInAggregateQuery += other.getCellsInAggregateQuery();
		this.cellsInRequestedQuery += other.getCellsInRequestedQuery();
		this.cellRollupLocations += other.getCellRollupLocations();
		// Each instance starts at 1, so merging two fresh metrics gives 2 and merging an already
		// merged pair (2) with a fresh one gives 3.
		this.numberOfMetrics += other.getNumberOfMetrics();
	}
}

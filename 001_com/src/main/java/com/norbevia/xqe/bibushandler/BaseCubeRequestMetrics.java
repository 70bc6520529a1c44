/*
 * Accumulates execution metrics for one cube: on top of the counters kept by CubeRequestMetrics,
 * it adds aggregate-cache totals and gathers the SQLQueryMetrics of every ROLAPQueryExecuteMetrics
 * passed to update. State in this class grows only through update. toString then sums the gathered
 * SQL metrics, formats all counters into a multi-line report and adds one numbered line per SQL
 * statement.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class BaseCubeRequestMetrics extends CubeRequestMetrics {
	private int aggregateCacheNumberOfRequests=0;
	private long aggregateCacheTotalTime=0;
	/**
	 * BigInteger keeps cell counts summed over many requests from overflowing.
	 */
	private BigInteger aggregateCacheCellsRequested=BigInteger.ZERO;
	private BigInteger aggregateCacheCellsNotFound=BigInteger.ZERO;
	private long aggregateCacheNonNullCellsSolved=0;
	/**
	 * Final and returned as is by getSqlQueryMetrics, so callers get the live list that update
	 * appends to.
	 */
	private final List<SQLQueryMetrics> sqlQueryMetrics= new ArrayList<SQLQueryMetrics>();


	public BaseCubeRequestMetrics(String theCubeName) {
		super(theCubeName);
	}

	public int getAggregateCacheNumberOfRequests() {
		return aggregateCacheNumberOfRequests;
	}

	public long getAggregateCacheTotalTime() {
		return aggregateCacheTotalTime;
	}

	public BigInteger getAggregateCacheCellsRequested() {
		return aggregateCacheCellsRequested;
	}

	public BigInteger getAggregateCacheCellsNotFound() {
		return aggregateCacheCellsNotFound;
	}

	public long getAggregateCacheNonNullCellsSolved() {
		return aggregateCacheNonNullCellsSolved;
	}

	public List<SQLQueryMetrics> getSqlQueryMetrics() {
		return sqlQueryMetrics;
	}

	@Override
	public void update(ROLAPQueryExecuteMetrics qsMetrics) {
		super.update(qsMetrics);
		// SQL metrics are appended for every execution, whether or not it used the aggregate
		// cache.
		sqlQueryMetrics.addAll(qsMetrics.getSqlQueryMetrics());
		// The aggregate-cache fields change only for executions that made an aggregate-cache
		// request, so the request count matches the number of such executions.
		if(qsMetrics.hadAggregateCacheRequest()){
			aggregateCacheTotalTime+=qsMetrics.getTotalInMemoryAggregateTime();
			aggregateCacheNonNullCellsSolved+=qsMetrics.getAggrCacheHits();
			aggregateCacheCellsRequested=aggregateCacheCellsRequested.add(qsMetrics.getAggregateCacheRequestSetSize());
			// The return-set size is counted as cells not found, so toString reports requested
			// minus not found as solved: with 100 cells requested and 30 returned, it shows 70
			// solved.
			aggregateCacheCellsNotFound=aggregateCacheCellsNotFound.add(qsMetrics.getAggregateCacheReturnSetSize());
			aggregateCacheNumberOfRequests++;
		}
	}

	@Override
	public String toString() {
		String formatString="Cube %s\n"
				+"Cache threads waited %,dms enqueing cells to the pipelineResultSet.\n"
				+"ResultSetCache: %,d requests in %,dms with %,d hits.\n"
				+"ExpressionCache: %,d requests in %,dms with %,d hits.\n"
				+"DataCache: %,d requests in %,dms solved %,d (%,d non null) out of %,d tuples.\n"
				+"AggregateCache: %,d requests in %,dms solved %,d (%,d non null) out of %,d tuples.\n"
				+"SQL Statement Summary: %,d calls took %,dms to execute, %,dms to fetch %,d rows, %,d rows discarded, resulting in %,d values.";
		// The SQL totals are not stored; they are summed again from the list each time toString
		// runs.
		long totalSqlExecuteTime=0;
		long totalSqlFetchTime=0;
		long totalSqlRowsFetched=0;
		long totalSqlRowsDiscarded=0;
		long totalValuesCreated=0;
		for(SQLQueryMetrics sqlQueryMetric:sqlQueryMetrics){
			totalSqlExecuteTime+=sqlQueryMetric.getSqlExectuteTime();
			totalSqlFetchTime+=sqlQueryMetric.getSqlFetchTime();
			totalSqlRowsFetched+=sqlQueryMetric.getNumberOfRowsFetched();
			totalSqlRowsDiscarded+=sqlQueryMetric.getNumberOfRowsDiscarded();
			totalValuesCreated+=sqlQueryMetric.getNumberOfValues();
		}
		// Arguments follow the placeholders in order, and both solved figures are requested minus
		// not found, computed with BigInteger.subtract.
		String txt=String.format(formatString,
				getCubeName(),
				getTotalPipelineWaitTime(),
				getResultSetCacheNumberOfRequests(),
				getResultSetCacheTotalTime(),
				getResultSetCacheNumberOfHits(),
				getExprCacheNumberOfRequests(),
				getExprCacheTotalTime(),
				getExprCacheNumberOfHits(),
				getDataCacheNumberOfRequests(),
				getDataCacheTotalTime(),
				getDataCacheCellsRequested().subtract(getDataCacheCellsNotFound()),
				getDataCacheNonNullCellsSolved(),
				getDataCacheCellsRequested(),
				aggregateCacheNumberOfRequests,
				aggregateCacheTotalTime,
				aggregateCacheCellsRequested.subtract(aggregateCacheCellsNotFound),
				aggregateCacheNonNullCellsSolved, 
				aggregateCacheCellsRequested,
				sqlQueryMetrics.size(),
				totalSqlExecuteTime,
				totalSqlFetchTime,
				totalSqlRowsFetched,
				totalSqlRowsDiscarded,
				totalValuesCreated);
		StringBuilder sb=new StringBuilder(txt);
		// Appends one line per statement, numbered from 1 in list order, each holding that
		// metric's own toString.
		for(int i=0;i<sqlQueryMetrics.size();i++){
			sb.append("\n #");
			sb.append(String.valueOf(i+1));
			sb.append(": ");
			sb.append(sqlQueryMetrics.get(i).toString());
		}

		return sb.toString();
	}

}

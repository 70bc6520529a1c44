/*
 * Collects execution statistics for one query's cell population. Each cell-count notification
 * passes the running cell total, and the method works out how much it grew since the last call.
 * That growth is credited to the counter for its source (data cache, aggregate cache, aggregate
 * cube or base-cube fetch), and also to pushdown hits when pushdown is on. notifyOperationStart
 * and notifyOperationEnd bracket an operation and forward the cell delta to an optional profile
 * node. Other setters record cache set sizes, timings and aggregate calculation metrics, and the
 * aggregate getters fall back to zero when none are attached.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.SQLQueryMetrics;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationMetrics;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ROLAPQueryExecuteMetrics
{
    /**
     * Where a batch of newly populated cells came from; it selects which counter notifyCellCount
     * updates.
     */
    public enum PopulationSource
    {
        DATA_CACHE,
        AGGREGATE_CACHE,
        AGGREGATE_CUBE,
        BASE_CUBE;
    }
    
    
    /**
     * Cell total at the last notification; each delta is measured against it, so callers must
     * report a running total, not a per-step count.
     */
    private int prevCellCount = 0;
    private int dataCacheHits = 0;
    private int aggrCacheHits = 0;
    private int aggrCubeHits = 0;
    private BigInteger dataCacheRequestSetSize = BigInteger.ZERO;
    private BigInteger dataCacheReturnSetSize = BigInteger.ZERO;
    private BigInteger aggregateCacheRequestSetSize = BigInteger.ZERO;
    private BigInteger aggregateCacheReturnSetSize = BigInteger.ZERO;
    private long dataCacheTotalTime = 0;
    /**
     * Returned as the live list by getSqlQueryMetrics, so entries are added through that getter;
     * getDataQueryTime sums it.
     */
    private final List<SQLQueryMetrics> sqlQueryMetrics = new ArrayList<SQLQueryMetrics>();
    private int fetchCount = 0;
    private int pushdownHits = 0;
    private int resultSetCacheHits = 0;
    private long virutalCubeSourceCubeOperationDuration = 0;
    
    private long totalInMemoryAggregateTime = 0L;
    
    private AggregateCalculationMetrics aggregateCalcMetrics = null;
    
    private XQueryStrategy qsProfileNode;
    
    /**
     * The given count is the baseline for the first delta; starting at 100, a first report of 150
     * credits 50 cells.
     */
    public ROLAPQueryExecuteMetrics(final int aPrevCellCount) 
    {
        this.prevCellCount = aPrevCellCount;
    }

    public void setProfileNode(final XQueryStrategy profileNode) 
    {
        this.qsProfileNode = profileNode;
    }
    
    /**
     * Same as the three-argument form with pushdown off.
     */
    public int notifyCellCount(final int newCellCount, final PopulationSource source) 
    {
        return this.notifyCellCount(newCellCount, source, false);
    }
    
    public int notifyCellCount(final int newCellCount, final PopulationSource source,
        final boolean pushdownMode) 
    {
        // Growth since the previous total: previous 100 and new 130 give 30; a smaller new total
        // gives a negative delta that is subtracted from the counter.
        final int newHits = newCellCount - this.prevCellCount;
        switch (source) 
        {
            case DATA_CACHE:
                this.dataCacheHits += newHits;
                break;

            case AGGREGATE_CACHE:
                this.aggrCacheHits += newHits;
                break;

            case AGGREGATE_CUBE:
                this.aggrCubeHits += newHits;
                break;

            case BASE_CUBE:
                // Cells read from the base cube are counted as fetches rather than hits.
                this.fetchCount += newHits;
                break;

            default:
                break;
        }
        // Pushdown is tracked on top of the source counter, so these cells are counted in both.
        if (pushdownMode) 
        {
            this.pushdownHits += newHits;
        }
        // Move the baseline forward so the next call sees only cells added after this one.
        this.prevCellCount = newCellCount;
        return newHits;
    }
    
    public final int getPrevCellCount()
    {
        return prevCellCount;
    }

    public final int getAggrCubeHits()
    {
        return aggrCubeHits;
    }

    public final int getFetchCount()
    {
        return fetchCount;
    }

    public final int getPushdownHits()
    {
        return pushdownHits;
    }

    /**
     * Adds execute and fetch time of every recorded SQL query; an empty list gives 0.
     */
    public final long getDataQueryTime()
    {
        long totalTime = 0;
        
        for (SQLQueryMetrics sqlMetric : this.sqlQueryMetrics)
        {
            totalTime += sqlMetric.getSqlExectuteTime() + sqlMetric.getSqlFetchTime();
        }
        
        return totalTime;
    }
    
    public final long getDataQueryTimeAsNano()
    {
        // Treats the summed time as milliseconds, so 5 becomes 5,000,000 nanoseconds.
        return TimeUnit.NANOSECONDS.convert(getDataQueryTime(), TimeUnit.MILLISECONDS);
    }
    
    public final int getAggrCacheHits()
    {
        return aggrCacheHits;
    }

    public final int getDataCacheHits()
    {
        return dataCacheHits;
    }

    public final int getResultSetCacheHits()
    {
        return resultSetCacheHits;
    }

    /**
     * Adds to the running total, so repeated calls accumulate.
     */
    public void incrementResultSetCacheHits(int inRSCHits)
    {
        resultSetCacheHits += inRSCHits;
    }
    
    public final void notifyOperationStart(final XQueryStrategy.Operation op)
    {
        // Without a profile node, starting an operation records nothing.
        if (this.qsProfileNode != null)
        {
            this.qsProfileNode.notifyOperationStart(op);
        }
    }

    public final void notifyOperationEnd(
        final XQueryStrategy.Operation op, 
        final int newCellCount, 
        final boolean pushdownMode) 
    {
        // Maps the operation to its source, records the cell delta, then reports that same delta
        // to the profile node for the operation.
        final PopulationSource source = this.opToPopulationSource(op);
        final int delta = this.notifyCellCount(newCellCount, source, pushdownMode);
        if (this.qsProfileNode != null) 
        {
            this.qsProfileNode.notifyOperationEnd(op, delta);
        }
    }

    public final void notifyOperationEnd(
        final XQueryStrategy.Operation op, 
        final int newCellCount) 
    {
        // Same as the pushdown overload with pushdown off.
        final PopulationSource source = opToPopulationSource(op);
        final int delta = this.notifyCellCount(newCellCount, source);
        if (this.qsProfileNode != null) 
        {
            this.qsProfileNode.notifyOperationEnd(op, delta);
        }
    }
    
    private PopulationSource opToPopulationSource(final XQueryStrategy.Operation op) 
    {
        // Only the four retrieval operations map to a source; any other operation yields null.
        PopulationSource source = null;
        switch (op) 
        {
            case CUBE_RETRIEVAL:
                source = PopulationSource.BASE_CUBE;
                break;

            case DATA_CACHE_RETRIEVAL:
                source = PopulationSource.DATA_CACHE;
                break;

            case AGGREGATE_CACHE_RETRIEVAL:
                source = PopulationSource.AGGREGATE_CACHE;
                break;

            case AGGREGATE_CUBE_RETRIEVAL:
                source = PopulationSource.AGGREGATE_CUBE;
                break;

            default:
                break;
        }
        return source;
    }
    
    public final long getTotalInMemoryAggregateTime()
    {
        return totalInMemoryAggregateTime;
    }
    
    public final void setInMemoryAggregateMetrics(
        final long aTotalInMemoryAggregateTime, 
        final BigInteger requestSetSize, 
        final boolean solvedEntireSet)
    {
        // Overwrites earlier values rather than adding to them.
        this.totalInMemoryAggregateTime = aTotalInMemoryAggregateTime;
        this.aggregateCacheRequestSetSize = requestSetSize;
        // The return set size changes only when solvedEntireSet is false, where it takes the
        // request size; otherwise it keeps its earlier value.
        if (solvedEntireSet == false)
        {
            this.aggregateCacheReturnSetSize = requestSetSize;
        }
    }

    public final AggregateCalculationMetrics getAggregateCalculationMetrics()
    {
        return aggregateCalcMetrics;
    }

    public final void setAggregateCalculationMetrics(AggregateCalculationMetrics metrics) 
    {
        this.aggregateCalcMetrics = metrics;
    }

    /**
     * This and the following aggregate getters return 0 when no AggregateCalculationMetrics object
     * has been attached.
     */
    public final long getAggregateSubQueryTime()
    {
        if (aggregateCalcMetrics != null)
        {
            return aggregateCalcMetrics.getAggregateFetchTime();
        }
        else
        {
            return 0L;
        }
    }
    
    public final long getAggregateRollupTime()
    {
        if (aggregateCalcMetrics != null)
        {
            return aggregateCalcMetrics.getAggregateRollupTime();
        }
        else
        {
            return 0L;
        }
    }
    
    public final long getAggregateQueryCellCount()
    {
        if (aggregateCalcMetrics != null)
        {
            return aggregateCalcMetrics.getCellsInAggregateQuery();
        }
        else
        {
            return 0L;
        }
    }

    public final int getAggregateQueryCellRollupLocations()
    {
        if (aggregateCalcMetrics != null)
        {
            return aggregateCalcMetrics.getCellRollupLocations();
        }
        else
        {
            return 0;
        }
    }
    
    public final int getNumAggregateQueryTasks()
    {
        if (aggregateCalcMetrics != null)
        {
            // One less than the metric count reported by the aggregate metrics; 4 metrics give 3
            // tasks.
            return aggregateCalcMetrics.getNumberOfMetrics()-1;
        }
        else
        {
            return 0;
        }
    }

    public BigInteger getDataCacheRequestSetSize()
    {
        return this.dataCacheRequestSetSize;
    }

    /**
     * Replaces all three data-cache values; nothing accumulates across calls.
     */
    public void setDataCacheMetrics(
        final BigInteger requestSetSize, 
        final BigInteger returnSetSize,
        final long requestTime)
    {
        dataCacheRequestSetSize = requestSetSize;
        dataCacheReturnSetSize = returnSetSize;
        dataCacheTotalTime = requestTime;
    }

    /**
     * True when data-cache hits were recorded or a request set size other than zero was stored.
     */
    public boolean hadDataCacheRequest()
    {
        return this.dataCacheHits != 0 || 
            !BigInteger.ZERO.equals(this.dataCacheRequestSetSize);
    }

    /**
     * Same test as hadDataCacheRequest, applied to the aggregate cache counters.
     */
    public boolean hadAggregateCacheRequest()
    {
        return this.aggrCacheHits != 0 || 
            !BigInteger.ZERO.equals(this.aggregateCacheRequestSetSize);
    }

    public BigInteger getDataCacheReturnSetSize()
    {
        return this.dataCacheReturnSetSize;
    }

    public BigInteger getAggregateCacheRequestSetSize()
    {
        return aggregateCacheRequestSetSize;
    }
    
    public BigInteger getAggregateCacheReturnSetSize()
    {
        return aggregateCacheReturnSetSize;
    }

    public long getDataCacheTotalTime()
    {
        return this.dataCacheTotalTime;
    }

    public List<SQLQueryMetrics> getSqlQueryMetrics()
    {
        return this.sqlQueryMetrics;
    }
    
    public long getVirutalCubeSourceCubeOperationDuration()
    {
        return this.virutalCubeSourceCubeOperationDuration;
    }
    
    public void incrementVirutalCubeSourceCubeOperationDuration(long duration)
    {
        this.virutalCubeSourceCubeOperationDuration = duration;
    }
}

/*
 * Accumulates cube-level statistics for a request: a request count, total time and hit figures for
 * each of the data cache, expression cache and result-set cache, plus a pipeline wait total. The
 * add, update and increment methods only add to these totals, and nothing in the class resets
 * them. No method synchronizes, so each counter reflects exactly the calls made on that instance.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;

import java.math.BigInteger;

public abstract class CubeRequestMetrics
{
    private String cubeName = null;

    /**
     * Request counters are int and rise by one per call, while the summed times are long.
     */
    private int dataCacheNumberOfRequests = 0;
    private long dataCacheTotalTime = 0;
    /**
     * Cell counts are BigInteger, so totals summed over many large requests cannot overflow.
     * BigInteger is immutable, so each add in update returns a new value that replaces the field.
     */
    private BigInteger dataCacheCellsRequested = BigInteger.ZERO;
    private BigInteger dataCacheCellsNotFound = BigInteger.ZERO;
    private long dataCacheNonNullCellsSolved = 0;

    private int exprCacheNumberOfRequests = 0;
    private long exprCacheTotalTime = 0;
    private int exprCacheNumberOfHits = 0;
    
    private int resultSetCacheNumberOfRequests = 0;
    private long resultSetCacheTotalTime = 0;
    private int resultSetCacheNumberOfHits = 0;

    private long totalPipelineWaitTime = 0;
    
    public CubeRequestMetrics(String theCubeName)
    {
        cubeName = theCubeName;
    }
    
    public String getCubeName()
    {
        return cubeName;
    }

    public int getDataCacheNumberOfRequests()
    {
        return dataCacheNumberOfRequests;
    }

    public long getDataCacheTotalTime()
    {
        return dataCacheTotalTime;
    }

    public BigInteger getDataCacheCellsRequested()
    {
        return dataCacheCellsRequested;
    }
    
    public BigInteger getDataCacheCellsNotFound()
    {
        return dataCacheCellsNotFound;
    }
    
    public long getDataCacheNonNullCellsSolved()
    {
        return dataCacheNonNullCellsSolved;
    }
    
    public int getExprCacheNumberOfRequests()
    {
        return exprCacheNumberOfRequests;
    }

    public long getExprCacheTotalTime()
    {
        return exprCacheTotalTime;
    }

    public int getExprCacheNumberOfHits()
    {
        return exprCacheNumberOfHits;
    }

    public int getResultSetCacheNumberOfRequests()
    {
        return resultSetCacheNumberOfRequests;
    }

    public long getResultSetCacheTotalTime()
    {
        return resultSetCacheTotalTime;
    }
    
    public int getResultSetCacheNumberOfHits()
    {
        return resultSetCacheNumberOfHits;
    }
    
    /**
     * Each call counts one request and adds its time, and it counts a hit only when hit is true.
     * For example, calls with times 5, 7 and 3 and hits true, false and true give 3 requests,
     * total time 15 and 2 hits.
     */
    public void addResultSetCacheRequest(long requestTime, boolean hit)
    {
        resultSetCacheNumberOfRequests++;
        resultSetCacheTotalTime += requestTime;
        if (hit) {
            resultSetCacheNumberOfHits++;
        }
    }
    
    public void addExpressionCacheRequest(long requestTime, boolean hit)
    {
        exprCacheNumberOfRequests++;
        exprCacheTotalTime += requestTime;
        if (hit) {
            exprCacheNumberOfHits++;
        }
    }
    
    /**
     * Folds in one execute's metrics only when that execute reported a data cache request.
     * Otherwise nothing changes, so dataCacheNumberOfRequests counts only executes that touched
     * the data cache.
     */
    public void update(ROLAPQueryExecuteMetrics qsMetrics)
    {
        if (qsMetrics.hadDataCacheRequest())
        {
            dataCacheTotalTime += qsMetrics.getDataCacheTotalTime();
            // The execute's data cache hit count is what is added to the non-null cells solved
            // total.
            dataCacheNonNullCellsSolved += qsMetrics.getDataCacheHits();
            
            dataCacheCellsRequested = dataCacheCellsRequested.add(qsMetrics.getDataCacheRequestSetSize());
            // The not-found total grows by the size of the return set, while the requested total
            // grows by the size of the request set.
            dataCacheCellsNotFound = dataCacheCellsNotFound.add(qsMetrics.getDataCacheReturnSetSize());
            dataCacheNumberOfRequests++;
        } 
    }
    
    /**
     * @return Returns the totalPipelineWaitTime.
     */
    public long getTotalPipelineWaitTime()
    {
        return totalPipelineWaitTime;
    }
    
    /**
     * Increment Pipeline Wait Time.
     * @param waitTime the wait time to add
     */
    public void incrementPipelineWaitTime(long waitTime)
    {
        totalPipelineWaitTime+=waitTime;
    }
}

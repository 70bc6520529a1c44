/*
 * Callback for the result of each aggregate load.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;

/**
 * Interface for monitoring the success/failing of an aggregate load
 *
 */
public interface IAggregateLoadListener
{
    /**
     * The query metrics may be null when the aggregate was built internally; the load time is in
     * milliseconds.
     */
    void aggregateLoadSuccessful(AggregateDefinition aggregateDefinition, 
    		                     ROLAPQueryExecuteMetrics queryMetrics, 
    		                     long loadTime);
    
    /**
     * A false flag means the failure happened while building from values rolled up in memory.
     */
    void aggregateLoadFailed(AggregateDefinition aggregateDefinition, 
    		                 boolean loadFromDB, 
    		                 Exception e);
}

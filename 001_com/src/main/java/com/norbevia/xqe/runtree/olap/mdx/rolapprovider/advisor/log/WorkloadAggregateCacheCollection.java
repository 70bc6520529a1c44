package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects aggregate cache hit counts and execution times, keyed by
 * aggregate name.
 */
public class WorkloadAggregateCacheCollection
{
    /**
     * A class for storing atomic data about aggregate cache hits.
     */
    public class AggregateCacheHitData
    {
        
        /**
         * Name of the aggregate that matches for the query.
         */
        private String mAggregateName = null;
        
        /**
         * Number of times this aggregate was matched.
         */
        private int mNumberOfHits = 0;
        
        /**
         * The accumulated amount of time in ms attributed to this aggregate.
         */
        private long mQueryExecutionTime = 0;
        
        /**
         * Public constructor that instantiates the class and intializes the necessary data
         * fields.
         * 
         * @param aggregateNameIn Name of the aggregate being matched by a query.
         * @param queryExecutionTime The amount of time in ms that the query for a report/dashboard took.
         * 
         * NOTE: the mNumberOfHits is initialized to 1 for this first hit.
         */
        public AggregateCacheHitData(String aggregateNameIn, long queryExecutionTime)
        {
            //init the number of hits to 1 (this single query hit)
            mNumberOfHits = 1;
            
            // Keeping the name inside the value lets a copied entry stand alone after it leaves
            // the map.
            mAggregateName = aggregateNameIn;
            
            mQueryExecutionTime = queryExecutionTime;
        }
        
        /**
         * Copy constructor.
         * 
         * @param countedData The object to copy
         */
        public AggregateCacheHitData(AggregateCacheHitData countedData)
        {
            //copy the fields of the data coming in
            mAggregateName = countedData.mAggregateName;
            // This copies all three fields, so later changes to the source object do not reach the
            // copy.
            mQueryExecutionTime = countedData.mQueryExecutionTime;
            mNumberOfHits = countedData.mNumberOfHits;
        }
        
        /**
         * Increments the number of hits for the Aggregate being tracked by 1.
         */
        public void incrementHitCount()
        {
            // This is an int with no overflow check; past Integer.MAX_VALUE it wraps to a negative
            // number.
            mNumberOfHits ++;
        }
        
        /**
         * Gets the hit count recorded for the aggregate.
         */
        public int getHitCount()
        {
            return mNumberOfHits;
        }
        
        /**
         * Increments the execution time in ms attributed to the Aggregate being tracked.
         * 
         * @param queryExecutionTime
         */
        public void incrementExecutionTime(long queryExecutionTime)
        {
          //NOTE: Long represents the maximum value of 9,223,372,036,854,775,807 (2^63 - 1)
          // you would need to have a single statement running that would take more than
          // ~292,272,993 years for there to be an arithmetic overflow (not very likely!).
            mQueryExecutionTime += queryExecutionTime;
        }
        
        /**
         * Gets the total execution time (in ms) that the Aggregate has been attributed to.
         */
        public long getExecutionTime()
        {
           return mQueryExecutionTime;
        }
        
        /**
         * Gets the Aggregate name
         */
        public String getAggregateName()
        {
            return mAggregateName;
        }
    }
    
    /**
     * This map is used to store the Cache Hits for Aggregates during
     * a workload interation.
     */
    private Map<String,AggregateCacheHitData> mCountedAggregatesCacheHitsMap = new HashMap<String,AggregateCacheHitData>();
    
    /**
     * Tells this class to record aggregate cache hit information for the named aggregate.
     * 
     * @param aggregateName Name of the aggregate the query hit.
     * @param executionTime Execution time the query or report took to run.
     */
    public void recordHit(String aggregateName, long executionTime)
    {
        // A null name is accepted as a key, because HashMap allows one null key.
        if(mCountedAggregatesCacheHitsMap.containsKey(aggregateName))
        {
            //this aggregate is already in the collection, simply increment the times it is being hit
            mCountedAggregatesCacheHitsMap.get(aggregateName).incrementHitCount();
            // The hit count and the time are updated together, so the average time per hit stays
            // meaningful.
            mCountedAggregatesCacheHitsMap.get(aggregateName).incrementExecutionTime(executionTime);
        }
        else
        {
            // The first hit creates the entry with a count of 1 and this query's time.
            mCountedAggregatesCacheHitsMap.put(aggregateName, new AggregateCacheHitData(aggregateName,executionTime));
        }
    }
    
    /**
     * Get the collection of counted hit information associated with this object.
     * The internal collection is cleared afterwards.
     * 
     * @return A copy of the collection of counted data.
     */
    public HashMap<String,AggregateCacheHitData> getCollection()
    {
        //copy the data from mCountedAggregatesCacheHitsMap into a new map
        HashMap<String,AggregateCacheHitData> copyToReturn = new HashMap<String,AggregateCacheHitData>();
        
        // Each value is copied, so callers cannot change the data held by this object. The map is
        // then cleared, which makes every call drain the hits since the previous call.
        Iterator<Map.Entry<String, AggregateCacheHitData>> iterator = mCountedAggregatesCacheHitsMap.entrySet().iterator();
        
        Map.Entry<String, AggregateCacheHitData> anEntry = null;
        String key = null;
        AggregateCacheHitData clonedValue = null;
        while(iterator.hasNext())
        {
           anEntry = iterator.next();
           
           key = anEntry.getKey();
           
           clonedValue = new AggregateCacheHitData(anEntry.getValue());
           
           copyToReturn.put(key, clonedValue);
        }
        
        //now clear out the map being used by this object
        mCountedAggregatesCacheHitsMap.clear();
        
        //return the results
        return copyToReturn;
    }
    
    /**
     * This reports the live size without draining, for trace output only. It is not synchronized
     * with recordHit.
     */
    public int getCollectionSizeForTracing()
    {
        return mCountedAggregatesCacheHitsMap.size();
    }
}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.ROLAPAggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.util.ConfigurationValues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ROLAPBaseDataCache is a ROLAPDataCache for base data storage. It tracks the loading of in-memory aggregates and the
 * metrics collected for them.
 */
public class ROLAPBaseDataCache extends ROLAPDataCache
{
    /**
     * Only one caller wins the compareAndSet from false to true, so at most one thread starts
     * loading aggregates until resetStartedLoadingAggregates sets it back to false.
     */
    private AtomicBoolean startedLoadingAggregates = new AtomicBoolean(false);
    /**
     * Plain field with no synchronization, so a write from one thread is not guaranteed to be seen
     * at once by another thread.
     */
    private boolean finishedLoadingAggregates;
    /**
     * Plain ArrayList that is handed out directly by the getter, so additions and reads on
     * different threads must be ordered by the caller.
     */
    private List<ROLAPQueryExecuteMetrics> metricsForAllAggregates = new ArrayList<ROLAPQueryExecuteMetrics>();

    /**
     * Constructor
     * 
     * @param cube the cube
     * @param theParent the parent data cache
     */
    public ROLAPBaseDataCache(ROLAPCube cube, ROLAPCacheBase theParent)
    {
        super(cube, theParent);
    }

    /**
     * Creates an instance of aggregate cubelet storage instance. If the cube does not have any aggregates associated with it then
     * no aggregate cubelet storage is created.
     * 
     * @param cube the ROLAPCube to create the aggregate cubelet storage for
     * 
     * @return an instance of AggregateCubeletStorage, or null if no aggregates are defined or if aggregates are deliberately
     *         disabled
     */
    public AggregateCubeletStorage createAggregateStorage(ROLAPCube cube)
    {
        AggregateCubeletStorage newAggregateStorage = null;
        List<AggregateDefinition> aggregateDefinitions = ROLAPAggregateDefinition.load(cube);

        int inMemoryAggregateSizeInMeg = cube.getConfigMaxAggregateCacheSize();
        int maxDataCacheAggregateCount = ConfigurationValues.getInt("MaxDataCacheAggregateDefinitions", 0);

        // Storage is created when aggregates exist and the cache size is above zero, or whenever
        // MaxDataCacheAggregateDefinitions is above zero; in that second case aggregateDefinitions
        // may be null or empty.
        if (((aggregateDefinitions != null && aggregateDefinitions.size() > 0) && inMemoryAggregateSizeInMeg > 0)
                || maxDataCacheAggregateCount > 0)
        {
            // create instance of AggregateCubeletStorage when in-memory aggregate
            // cache size is configured to be greater than zero, or if the MaxDataCacheAggregateDefinitions
            // config value is greater than zero
            // create and populate the AggregateCubeletStorage instance with the list of AggregateDefinition objects loaded above
            newAggregateStorage = AggregateCubeletStorage.createInstance(cube, aggregateDefinitions);
        }

        // if the aggregate definitions were loaded but the size is 0, then the aggregate loading process was skipped
        if ((aggregateDefinitions != null && aggregateDefinitions.size() > 0) && inMemoryAggregateSizeInMeg == 0)
        {
            ROLAPLog.logWarn("ROLAPCubes.AggregateCache",
                    "The loading of all in-memory aggregates has been skipped since the max aggregate cache size is zero."); //$NON-NLS-1$
            cube.getMessages().addMessage(XQEMessageKeys.RLU_InMemoryAggregatesLoadSkipped);
        }
        return newAggregateStorage;
    }

    /**
     * whether started to load aggregate data
     * 
     * @return true if this is the thread that starts loading aggregate data from the cubestore
     **/
    public boolean canStartLoadingAggregates()
    {
        // Returns true only for the caller that flips the flag; every later caller gets false
        // until the flag is reset.
        return this.startedLoadingAggregates.compareAndSet(false, true);
    }

    /**
     * reset startedLoadingAggregates to false, so that a later call to 'canStartLoadingAggregates' can start loading
     * aggregates again.
     **/
    public void resetStartedLoadingAggregates()
    {
        // Clearing the flag lets the next canStartLoadingAggregates call win again, so loading may
        // start more than once after a reset.
        this.startedLoadingAggregates.set(false);
    }

    /**
     * Get whether this data cache has finished loading all of the aggregates for its underlying cube.
     * 
     * @return whether all of the aggregates for the cube have been loaded or not
     */
    public boolean isFinishedLoadingAggregates()
    {
        return this.finishedLoadingAggregates;
    }

    /**
     * Set the flag indicating that all aggregate storages have finished loading for the cube associated with this data cache.
     */
    public void setFinishedLoadingAggregates(boolean finished)
    {
        this.finishedLoadingAggregates = finished;
    }

    /**
     * Return the metrics collected for the aggregates in this cube
     * 
     * @return list of ROLAPQueryExecuteMetrics, one entry per added aggregate
     */
    public List<ROLAPQueryExecuteMetrics> getMetricsForAllAggregates()
    {
        // This is the live list and not a copy, so changes made by the caller show up in this
        // cache.
        return this.metricsForAllAggregates;
    }

    /**
     * @param metricsForSingleAggregate to add to the collection of metrics for the complete data cache.
     */
    public void addMetricsForSingleAggregate(ROLAPQueryExecuteMetrics metricsForSingleAggregate)
    {
        this.metricsForAllAggregates.add(metricsForSingleAggregate);
    }
}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.model.ROLAPMetaInMemoryAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageFactory;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite.CompositeCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.QueryIncrementalStagingAdaper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Data cache for a cube.  This cache contains the following information:
 * <UL>
 *  <LI>The cubelet cache, which is a container that organizes the cubelet
 *      objects in some way.</LI>
 *  <LI>Any materialized aggregate hierarchies that are currently being loaded
 *      into the cube.</LI>
 * </UL>
 *
 * All methods in this class that setup or reset some information about the
 * cache (such as setting the cubelet storage objects or setting up or
 * changing the currently loaded materialized aggregates) must be implemented
 * to assert that the cache is not in the released state.  This will ensure
 * that any cache objects that reference this cache (such as the cubelet
 * manager) will not keep any objects alive when ejected from the cubelet
 * manager.
 *
 * @see ROLAPCacheBase
 * @see ROLAPMemberCache
 * @see ROLAPSecurityCache
 */
public class ROLAPDataCache extends ROLAPCacheBase {
    // The tuple storage managed by this data cache; null when the cube is
    // configured without a data cache.
    private final IBlockTupleStorage blockTupleStorage;
    
    // Storage for the currently loaded materialized aggregate.  Will be null
    // when this cache is not setup for a materialized aggregate.
    private AggregateCubeletStorage aggregateStorage = null;
    
    // Incremental Data Cube; may be null for virtual cubes.
    private final IncrementManager incrementManager;

    // In memory aggregate load times and counts
    private final AtomicLong inMemoryAggregateLoadStartTime = new AtomicLong();
    /**
     * The end time is kept separately from the start time, so a reader can see a finished load's
     * span while no new load has begun.
     */
    private final AtomicLong inMemoryAggregateLoadEndTime = new AtomicLong();
    private final AtomicLong loadedInMemoryAggregateCount = new AtomicLong();
    /**
     * Seeded from the cube's in-memory aggregate model in the constructor; stays 0 for virtual
     * cubes and for base cubes without a model.
     */
    private final AtomicLong definedInMemoryAggregateCount = new AtomicLong();
    
    /**
     * Running hit rate over every recorded sample, updated together with the last-hour window in
     * recordInMemoryAggregateCacheStats.
     */
    private final ROLAPCubeMetrics.Average inMemoryAggregateCacheHitRate = new ROLAPCubeMetrics.Average();
    private final ROLAPCubeMetrics.SlidingWindowValue inMemoryAggregateCacheHitRateLastHour = new ROLAPCubeMetrics.SlidingWindowValue();

    // Metrics
    private CacheMetricsTracker tupleStorageMetrics;
    
    /**
     * Constructor.  Initializes the data storage based on what is required
     * for the given cube.
     * 
     * @param cube the cube in which this data cache is used
     * @param theParent the parent for this cache
     */
    public ROLAPDataCache(final ROLAPCube cube, final ROLAPCacheBase theParent) {
        // The parent must be set before storage is built, because the factory call below reads the
        // cube back through getCube().
        super(cube, theParent);
        
        int maxDataCacheSize = cube.getConfigMaxDataCacheSize();
        // A configured maximum of zero or less means no tuple storage at all, so callers of
        // getBlockTupleStorage must handle null.
        if (maxDataCacheSize > 0) {
            if (isCompositeStorageNeeded(cube)) {
                blockTupleStorage = new CompositeCubeletStorage(cube);
            } else {
                blockTupleStorage = BlockTupleStorageFactory.getBlockTupleStorage(getCube());
            }
            // Storage is initialized before the size limit is applied, and only CubeletStorage
            // instances accept a limit.
            blockTupleStorage.initialize();
            if (blockTupleStorage instanceof CubeletStorage) {
                ((CubeletStorage)blockTupleStorage).setMaxSize(maxDataCacheSize);
            }
        } else {
            // In case we are configured not to have data cache
            blockTupleStorage = null;
        }

        // Only base cubes get an increment manager; the casts to ROLAPBaseCube rely on this check.
        if (!cube.isVirtual()) {
            ROLAPMetaInMemoryAggregate model =
                    ((ROLAPBaseCube)cube).getInMemoryAggregateModel();
            if (model != null) {
                definedInMemoryAggregateCount.set(model.getAggregateCount());
            }
            
            // create the incremental cube manager if it's not a virtual cube
            incrementManager =
                new IncrementManager((ROLAPBaseCube)cube,
                    new QueryIncrementalStagingAdaper((ROLAPBaseCube)cube));
            // Only updateable cubelet storage is wired to the increment manager; other storage
            // kinds never see incremental changes.
            if (blockTupleStorage instanceof UpdateableCubeletStorage)
            {
                ((UpdateableCubeletStorage)blockTupleStorage).setIncrementManager(incrementManager);
            }
        } else {
            incrementManager = null;
        }

        // The tracker is dropped to null on release, so getTupleStorageMetrics is only usable
        // before then.
        this.tupleStorageMetrics = new CacheMetricsTracker(false);

        // Notify metrics of cache cleared/created
        cube.getMetrics().notifyDataCacheCleared();
        
        // The logged size is the configured value, even when it is zero and no storage was
        // created.
        ROLAPLog.log("ROLAPCubes.Management",
                     String.format("Data cache %d was created with a max size of %d MB.",
                                   getID(),
                                   maxDataCacheSize));
    }

    // Composite storage is needed for a virtual cube when any of its source
    // cubes has security restrictions.
    private boolean isCompositeStorageNeeded(final ROLAPCube cube) {
        
        if (!cube.isVirtual()) {
            // composite storage is only needed for virtual cubes
            return false;
        }
        // Starts as all-access; one restricted source cube is enough to turn it off.
        boolean tmpAllAccess = true;
        
        // could be that the underlying cubes simply have all-access credentials
        final ROLAPCube[] sourceCubes =
            ((ROLAPVirtualCube)cube).getSourceCubes();
        
        // Source cubes are reserved while their security managers are read, and the finally block
        // always releases them, even if a lookup throws.
        final ROLAPCubeReservation[] res =
            ROLAPVirtualCube.reserveSourceCubes( sourceCubes );
        
        try {
            for (int i = 0; i < sourceCubes.length; i++) {
                IROLAPSecurityManager secMan =
                    (IROLAPSecurityManager)sourceCubes[i].getSecurityManager();
                // A source cube with no security manager counts as unrestricted.
                if (secMan != null &&
                    !secMan.hasNoRestrictions() ) {
                    tmpAllAccess =
                        false;
                }
            }
        } finally {
            ROLAPVirtualCube.unreserveSourceCubes(res);
        }
        // Composite storage is required when at least one source cube is restricted.
        return !tmpAllAccess;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //                    Statistics Tracking
    ///////////////////////////////////////////////////////////////////////////
    public CacheMetricsTracker getTupleStorageMetrics() {
        assertValid();
        return tupleStorageMetrics;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //                    Initialization
    ///////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    public void initialize() {
        // No additional initialization to perform.  Everything is done in the
        // constructor.
    }

    /**
     * Retrieves the tuples storage managed inside this data cache.
     * 
     * @return the tuples storage for this data cache
     */
    public IBlockTupleStorage getBlockTupleStorage() {
        assertValid();
        return blockTupleStorage;
    }
    
    /**
     * Returns the aggregate storage for this cache.
     *
     * @return the aggregate storage for this cache, will be null if this cache
     *          is not setup to handle a materialized aggregate
     */
    public final AggregateCubeletStorage getAggregateStorage() {
        assertValid();
        return aggregateStorage;
    }

    /**
     * Sets the aggregate storage for this cache.  If this cache setup is to
     * handle a materialized aggregate, then the aggregate storage is set to
     * the given storage object.  If this cache setup to not handle a
     * materialized aggregate, the aggregate storage will be set to null.
     *
     * @param theAggregateStorage the storage for the aggregate for this
     *          cache, will be null if this cache is not setup to handle a
     *          materialized aggregate
     */
    public void setAggregateStorage(final AggregateCubeletStorage theAggregateStorage) {
        assertValid();
        aggregateStorage = theAggregateStorage;
    }
    
    /**
     * Retrieves the time that the currently loading inmemory aggregate
     * started to load.
     * 
     * @return the start time for the currently loading inmemory aggregate
     */
    public long getInMemoryAggregateLoadStartTime() {
        // The time getters do not call assertValid, so they can still be read after release.
        return inMemoryAggregateLoadStartTime.get();
    }
    
    /**
     * Sets the time that the in memory aggregate load started.
     * 
     * @param theInMemoryAggregateLoadStartTime the load start time
     */
    public void setInMemoryAggregateLoadStartTime(
            final long theInMemoryAggregateLoadStartTime) {
        assertValid();
        inMemoryAggregateLoadStartTime.set(theInMemoryAggregateLoadStartTime);
    }
    
    /**
     * Retrieves the time that the most recent inmemory aggregate
     * finished to load.
     * 
     * @return the end time for the most recently finished inmemory aggregate
     */
    public long getInMemoryAggregateLoadEndTime() {
        return inMemoryAggregateLoadEndTime.get();
    }
    
    /**
     * Sets the time that the in memory aggregate load ended.
     * 
     * @param theInMemoryAggregateLoadEndTime the load end time
     */
    public void setInMemoryAggregateLoadEndTime(
            final long theInMemoryAggregateLoadEndTime) {
        assertValid();
        inMemoryAggregateLoadEndTime.set(theInMemoryAggregateLoadEndTime);
    }

    /**
     * Returns the number of in memory aggregates loaded for this data
     * cache.
     * 
     * @return the number of in memory aggregates loaded for this data
     *         cache
     */
    public long getLoadedInMemoryAggregateCount() {
        return loadedInMemoryAggregateCount.get();
    }
    
    /**
     * Sets the loaded in memory aggregate count to the given value.
     * 
     * @param theLoadedInMemoryAggregateCount loaded in memory aggregate count to set
     */
    public void setLoadedInMemoryAggregateCount(
            final long theLoadedInMemoryAggregateCount) {
        assertValid();
        loadedInMemoryAggregateCount.set(theLoadedInMemoryAggregateCount);
    }
    
    /**
     * Increments the loaded in memory aggregate count by 1.
     */
    public void incrementLoadedInMemoryAggregateCount() {
        assertValid();
        loadedInMemoryAggregateCount.incrementAndGet();
    }
    
    /**
     * Decrements the loaded in memory aggregate count by a non-negative value.
     * 
     * @param delta the (non-negative) value to decrement by
     */
    public void decrementLoadedInMemoryAggregateCount(final long delta) {
        assertValid();
        // A negative delta would raise the count; nothing here checks the sign or stops the count
        // going below zero.
        loadedInMemoryAggregateCount.addAndGet(-1L * delta);
    }

    /**
     * Returns the number of in memory aggregates defined for this data
     * cache.
     * 
     * @return the number of in memory aggregates defined for this
     *         data cache
     */
    public long getDefinedInMemoryAggregateCount() {
        return definedInMemoryAggregateCount.get();
    }
    
    /**
     * Sets the defined aggregate count to the given value.
     * 
     * @param theDefinedInMemoryAggregateCount defined aggregate count to set
     */
    public void setDefinedInMemoryAggregateCount(
            final long theDefinedInMemoryAggregateCount) {
        assertValid();
        definedInMemoryAggregateCount.set(theDefinedInMemoryAggregateCount);
    }

    /**
     * Increments the defined in memory aggregate count by a non-negative
     * value.
     * 
     * @param delta the (non-negative) value to increment by
     */
    public void incrementDefinedInMemoryAggregateCount(final long delta) {
        assertValid();
        definedInMemoryAggregateCount.addAndGet(delta);
    }
    
    /**
     * Decrements the defined in memory aggregate count by a non-negative
     * value.
     * 
     * @param delta the (non-negative) value to decrement by
     */
    public void decrementDefinedInMemoryAggregateCount(final long delta) {
        assertValid();
        definedInMemoryAggregateCount.addAndGet(-1L * delta);
    }
    
    /**
     * Returns the hit rate for the in memory aggregate cache
     * 
     * @return the hit rate for the in memory aggregate cache for this 
     *         data cache
     */
    public double getInMemoryAggregateCacheHitRate() {
        // Hit-rate getters skip assertValid, so metrics stay readable after release.
        return inMemoryAggregateCacheHitRate.getValue();
    }
    
    /**
     * Returns the hit rate for the in memory aggregate cache within the 
     * last hour
     * 
     * @return the hit rate for the in memory aggregate cache for this 
     *         data cache within the last hour
     */
    public double getInMemoryAggregateCacheHitRateInLastHour() {
        return inMemoryAggregateCacheHitRateLastHour.getAverage();
    }
    
    /**
     * Records the hits and accesses for the given in memory aggregate
     * cache.
     * 
     * @param hits the number of hits
     * @param accesses the number of accesses
     */
    public void recordInMemoryAggregateCacheStats(final long hits,
                                                  final long accesses) {
        assertValid();
        inMemoryAggregateCacheHitRate.addValue(hits, accesses);
        inMemoryAggregateCacheHitRateLastHour.recordValue(hits,
                                                          accesses);
    }
    
    /**
     * Null for virtual cubes.
     */
    public IncrementManager getIncrementManager() {
        assertValid();
        return incrementManager;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                    Cleanup
    ///////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    public void release() {
        // The cube is notified of the release in the finally block, so it learns of it even if
        // clearing the fields fails.
        try {
            // Drop references held by this cache so that the memory they use
            // can be reclaimed once the cache is released.
            tupleStorageMetrics = null;
            aggregateStorage = null;
        } finally {
            // The parent ID is read here, so the parent must still be reachable at release time.
            getCube().onDataCacheReleased(getParent().getID(), getID());
        }
    }
}

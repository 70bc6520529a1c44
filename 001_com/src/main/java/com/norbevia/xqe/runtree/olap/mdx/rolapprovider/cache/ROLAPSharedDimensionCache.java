package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is a cache of sharable dimensions, keyed by the UUID of each dimension.
 * 
 * 1. The dimension and hierarchy objects in this cache are not synchronized.
 * 2. The construction and teardown of a dimension are guarded by a read/write lock kept per
 * dimension UUID.
 * 
 * The code does reference counting per cube: a shared dimension is closed and removed from the
 * cache once no cube shares it any more.
 */
public class ROLAPSharedDimensionCache {
    
    // Set through the system property "disableSharedDimensionCache".
    public static final boolean DISABLESHAREDDIMENSIONCACHE = System.getProperty("disableSharedDimensionCache") != null;
    
    public static final String SHAREABLE_DIMENSIONS = "shareableDimensions";
    
    // For trace messages.
    private static final String WITH_UUID = " with uuid: ";
    private static final String CUBE = "Cube: ";
    
    // The initial size of the cache for uuid to lock maps.
    private static final int UUID_CACHE_SIZE = 100;
    
    private ConcurrentHashMap<String, ShareableROLAPDimension> sharedDimensionCache;
    /**
     * Holds one lock per dimension UUID; an entry exists from the start of creation until the last
     * cube stops sharing the dimension.
     */
    private ConcurrentHashMap<String, ReadWriteLock> uuidCacheForLocks;
    
    private void log(LogLevel level, String message) {
        XQELog.getLogger(ServiceEnumeration.XQE,
                         "XQE",
                         "ROLAP.MemberCache",
                         level).log(message);
    }
    
    /**
     * Get a sharable dimension from the cache using a UUID.  If a dimension is found the cube is
     * registered with it, which increments its reference count.
     * 
     * @param rolapCube the cube that shares the dimension
     * @param uuidString the UUID of the dimension
     * @return the shared dimension, or null if none with this UUID is cached
     */
    public ShareableROLAPDimension getAndRegisterShareableDimension(ROLAPCube rolapCube, String uuidString) {
        ShareableROLAPDimension shareableDimension = sharedDimensionCache.get(uuidString);
        if (shareableDimension != null) {
            log(LogLevel.TRACE, "Found existing sharable dimension: " +
                    shareableDimension.getName() +
                    WITH_UUID +
                    uuidString + " in the cache.");
            
            // Register the cube with the sharable dimension.
            registerSharableDimension(rolapCube, shareableDimension);

            return shareableDimension;
        }

        log(LogLevel.TRACE, "No sharable dimension matching uuid: " + uuidString + " exists in the cache.");
        return null;
    }
    
    /**
     * Register this sharable dimension with the cube.  This
     * will increment the reference count of the dimension.
     * 
     * @param rolapCube the cube that shares the dimension
     * @param rolapSharableDim the shared dimension
     */
    private void registerSharableDimension(ROLAPCube rolapCube,
                                           ShareableROLAPDimension rolapSharableDim) {
        
        // Putting again by the same UUID overwrites the entry with the same object when the
        // dimension is already cached.
        sharedDimensionCache.put(rolapSharableDim.getUUID(), rolapSharableDim);

        // Register the cube with the sharable dimension.
        rolapSharableDim.addCube(rolapCube);
        
        log(LogLevel.TRACE, CUBE + rolapCube.getName() + 
                " sharing dimension: " + rolapSharableDim.getName() +
                WITH_UUID + rolapSharableDim.getUUID());
    }
    
    /**
     * Remove the cube from every shared dimension, taking the write lock of each dimension by its uuid.
     * If no cube shares a dimension any more, the dimension is closed and removed from the cache.
     * 
     * @param rolapCube the cube that no longer shares the dimensions
     */
    public void removeSharedDimensions(ROLAPCube rolapCube) {
        Collection<ShareableROLAPDimension> valuesCollection = sharedDimensionCache.values();
        Iterator<ShareableROLAPDimension> iterator = valuesCollection.iterator();
        
        
        ShareableROLAPDimension dimension;
        while (iterator.hasNext()) {
            dimension = iterator.next();
            // A dimension with no lock is skipped, so its cube is never removed from it here.
            ReadWriteLock dimLock = uuidCacheForLocks.get(dimension.getUUID());
            if (dimLock != null) {
                try {
                    // The write lock waits for any creator or reader of this UUID, so a dimension
                    // is never closed while another thread is still registering with it.
                    dimLock.writeLock().lock();
                    if (dimension.removeCube(rolapCube)) {
    
                        log(LogLevel.TRACE, CUBE + rolapCube.getName() + 
                                " removed from sharing dimension: " + dimension.getName());
    
                        if (!dimension.isSharing()) {
                            // No cube shares the dimension any more, so remove the
                            // sharable dimension.
                            dimension.close();
                            // Removes through the iterator of the concurrent map's values view,
                            // which tolerates concurrent changes and removes the entry that was
                            // just returned.
                            iterator.remove();
                            // Remove the lock from the cache
                            uuidCacheForLocks.remove(dimension.getUUID());
                            log(LogLevel.TRACE, "Removed sharing dimension: " + dimension.getName() +
                                    WITH_UUID + dimension.getUUID() + " from cache.");
                        } 
                    }
                } finally {
                    dimLock.writeLock().unlock();
                }
            }
        }
        
    }

    /**
     * The initialization of the dimension and hierarchies is synchronized through the use of a
     * read/write lock per dimension UUID.  This prevents the same dimension from being
     * initialized more than once when cubes are loaded concurrently.
     * 
     * 1. The code does a putIfAbsent with a new read/write lock whose write lock is held.  If no
     *    lock existed for the UUID, the dimension and its hierarchies are created here.
     * 2. If a lock already existed, its read lock is taken, which waits for the creating thread,
     *    and the cached dimension is registered with the cube and added to it.
     *    
     * @param cube the cube the dimension belongs to
     * @param dimensionKey the name of the dimension
     * @param metaDim the dimension metadata
     * @param metaCube the cube metadata
     * @param sharedDimUUID the UUID of the shared dimension
     * @param dimType the dimension type
     * @param metaDefaultHierarchy the default hierarchy metadata
     */
    public void getOrCreateShareableDimension(ROLAPCube cube,
                                        String dimensionKey,
                                        ROLAPMetaDimension metaDim,
                                        ROLAPMetaCube metaCube,
                                        String sharedDimUUID,
                                        DimensionTypeEnum dimType,
                                        ROLAPMetaHierarchy metaDefaultHierarchy) {
        ReadWriteLock newLock = new ReentrantReadWriteLock();
        // The write lock is taken before the lock is published by putIfAbsent, so a thread that
        // finds this lock blocks on its read lock until the dimension and all its hierarchies are
        // built.
        newLock.writeLock().lock();
        // putIfAbsent decides which thread creates the dimension: only the caller whose new lock
        // went in gets null back and builds it, and every other caller receives the lock already
        // stored for this UUID.
        ReadWriteLock existingLock = uuidCacheForLocks.putIfAbsent(sharedDimUUID, newLock);
         
        try {
            if (existingLock != null) {
                try {
                    // Blocks until the creating thread releases its write lock, so the dimension
                    // is fully built before it is read from the cache.
                    existingLock.readLock().lock();
                    // There is already a lock so the dimension has been created by another cube.
                    ShareableROLAPDimension rolapDimension = getAndRegisterShareableDimension(cube, sharedDimUUID);
                    // The lock exists but the dimension does not, which happens when creation
                    // threw after publishing the lock or when removeSharedDimensions closed the
                    // dimension before dropping its lock.
                    if (rolapDimension == null) {
                        throw new XQERuntimeException(new RuntimeException(
                                "Shareable dimension: " + dimensionKey + WITH_UUID +
                                sharedDimUUID + " was not found in the cache."));
                    }
    
                    cube.addDimension(rolapDimension);
                } finally {
                    existingLock.readLock().unlock();
                }
            } else {
                // The dimension doesn't exist so we need to create it
                boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());
                try {
                    // First time in so create the dimension/hierarchies
                    
                    ShareableROLAPDimension rolapDimension =
                        new ShareableROLAPDimension(dimensionKey,
                                                    cube,
                                                    metaDim,
                                                    metaDefaultHierarchy,
                                                    dimType,
                                                    sharedDimUUID);
                    
                    // Add the dimension to the cache.
                    registerSharableDimension(cube, rolapDimension);
    
                    // Add all hierarchies up front.
                    Collection<ROLAPMetaHierarchy> hiers =  java.util.Arrays.asList(metaCube.getHierarchies(metaDim));
                    for (ROLAPMetaHierarchy hier : hiers) {
                        ROLAPHierarchy rolapHier = rolapDimension.addHierarchy(hier);
                        // Set the default 
                        if (hier.getName().equals(metaDefaultHierarchy.getName())) {
                            rolapDimension.setDefaultHierarchy(rolapHier);
                        }
                    }
                } finally {
                    // Clears the current cube name only if this call set it, so an outer caller's
                    // name survives.
                    ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
                }
            }
        } finally {
            // Always released, even when this thread only read, because newLock was locked
            // unconditionally; in the reading branch nobody else holds it, so this just discards
            // it.
            newLock.writeLock().unlock();
        }
    }
    
    
    private void initialize() {
        sharedDimensionCache = new ConcurrentHashMap<String, ShareableROLAPDimension>();
        uuidCacheForLocks = new ConcurrentHashMap<String, ReadWriteLock>(UUID_CACHE_SIZE);
    }
    
    private void release() {
        for (ShareableROLAPDimension dim : sharedDimensionCache.values()) {
            dim.close();
        }
        sharedDimensionCache.clear();
        // After release both maps are null, so any further call on this instance fails with a
        // NullPointerException until initialize runs again.
        sharedDimensionCache = null;
        uuidCacheForLocks.clear();
        uuidCacheForLocks = null;
    }
    
    /* Start Singleton Code */
    
    public static ROLAPSharedDimensionCache getInstance() {
        return sharedDimensionCacheSingletonHelper.getInstance();
    }
    
    public static void releaseInstance() {
        sharedDimensionCacheSingletonHelper.releaseInstance();
    }
    
    /**
     * The helper creates the instance and calls initialize, and releaseInstance calls release,
     * which closes every cached dimension.
     */
    private static SingletonHelper<ROLAPSharedDimensionCache> sharedDimensionCacheSingletonHelper =
        new SingletonHelper<ROLAPSharedDimensionCache>() {
        
        @Override
        protected ROLAPSharedDimensionCache newInstance() {
            return new ROLAPSharedDimensionCache();
        }
        
        @Override
        protected void initializeImpl(ROLAPSharedDimensionCache theInstance) {
            theInstance.initialize();
        }
        
        @Override
        protected void releaseImpl(ROLAPSharedDimensionCache theInstance) {
            theInstance.release();
        }
    };
    
    /* End Singleton Code */
}

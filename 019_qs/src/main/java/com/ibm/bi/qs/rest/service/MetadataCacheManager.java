package com.ibm.bi.qs.rest.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.utils.Pair;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.map.LRUMap;

/**
 * Manager class to handle Cache needed for Dataset Endpoints
 *
 */
public class MetadataCacheManager {
    private static final long MAX_SIZE = 500L;
    private static final long MAX_MINUTES_IN_MOSER_METADATA_CACHE = 10L;
    private static final long MAX_SECONDS_IN_DATASET_CACHE = 3L;

    // Locks per url/user pair, so that concurrent requests do not synchronize on the whole cached data set. An entry is cleaned out
    // after 10 minutes from the last access
    private Cache<Pair, ReentrantLock> cachePool;

    // The metadata retrieved from Content Manager, kept for 10 minutes after the last access.
    private Cache<Pair, MoserMetadata> moserMetadataCache;

    // The Metadata cache kept by DataSet Service. Its entries expire much sooner than those of the Moser cache.
    private Cache<Pair, DataSet> dataSetCache;

    // module id to its search path cache map. key is module id, value is Pair object.
    private Map<String, Pair> moduleId2SearchPathCache;

    // The single shared instance.
    private static MetadataCacheManager cacheManager;

    /**
     * Constructor
     */
    public MetadataCacheManager() {
        // At most 500 entries each. Locks and Moser metadata expire 10 minutes after last access,
        // DataSets only 3 seconds after.
        cachePool = CacheBuilder.newBuilder().maximumSize(MAX_SIZE).expireAfterAccess(MAX_MINUTES_IN_MOSER_METADATA_CACHE, TimeUnit.MINUTES)
                .build();
        moserMetadataCache = CacheBuilder.newBuilder().maximumSize(MAX_SIZE).expireAfterAccess(MAX_MINUTES_IN_MOSER_METADATA_CACHE, TimeUnit.MINUTES)
                .build();
        dataSetCache = CacheBuilder.newBuilder().maximumSize(MAX_SIZE).expireAfterAccess(MAX_SECONDS_IN_DATASET_CACHE, TimeUnit.SECONDS).build();
        // Holds at most 100 entries, evicting the least recently used. The synchronised wrapper
        // makes single get and put calls thread safe.
        moduleId2SearchPathCache = Collections.synchronizedMap(new LRUMap(100));
    }

    /**
     * Return just one instance of MetadataCacheManager
     * 
     * @return MetadataCacheManager
     */
    public static synchronized MetadataCacheManager getMetadataCacheManager() {
        if (null == cacheManager) {
            cacheManager = new MetadataCacheManager();
        }
        return cacheManager;
    }

    /**
     * @return Moser Metadata Cache
     */
    public Cache<Pair, MoserMetadata> getMoserMetadataCache() {
        return moserMetadataCache;
    }

    /**
     * @param moserMetadataCache
     */
    public void setMoserMetadataCache(Cache<Pair, MoserMetadata> moserMetadataCache) {
        this.moserMetadataCache = moserMetadataCache;
    }

    /**
     * @return DataSet Cache
     */
    public Cache<Pair, DataSet> getDataSetCache() {
        return dataSetCache;
    }

    /**
     * @param dataSetCache
     */
    public void setDataSetCache(Cache<Pair, DataSet> dataSetCache) {
        this.dataSetCache = dataSetCache;
    }

    /**
     * @return module id to its search path cache map
     */
    public Map<String, Pair> getModuleId2SearchPathCache() {
        return moduleId2SearchPathCache;
    }

    /**
     * Lock for the specified Url/user. Remember to call unlock() in finally block.
     * 
     * @param urlAndUser the url and user to lock
     * @return the ReentrantLock
     */
    public ReentrantLock lockUser(final Pair urlAndUser) {
        // computeIfAbsent on the cache map makes every concurrent caller for the same key receive
        // one shared lock.
        ReentrantLock lock = cachePool.asMap().computeIfAbsent(urlAndUser, (k) -> new ReentrantLock());
        // The lock is returned already held; the caller must unlock it in a finally block.
        lock.lock();
        return lock;
    }
}

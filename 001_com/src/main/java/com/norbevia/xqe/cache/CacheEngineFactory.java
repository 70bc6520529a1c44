package com.norbevia.xqe.cache;

import com.norbevia.xqe.cache.engine.L2CacheEngine;
import com.norbevia.xqe.cache.storage.BTreeCacheStorage;
import com.norbevia.xqe.cache.storage.BufferHashmapCacheStorage;
import com.norbevia.xqe.cache.storage.LRUMapCacheStorage;
import com.norbevia.xqe.cache.storage.LongBucketCacheStorage;
import com.norbevia.xqe.cache.storage.SoftReferenceHashmapCacheStorage;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;

import java.io.File;

/**
 * Factory class for generating preconfigured cache engines
 *
 */
public final class CacheEngineFactory {

    private static final String CACHE_STORAGE_DIR = "cacheStorage";

    /**
     * This function returns a CacheEngine with no storages and therefore all
     * requests will be cache misses.
     *
     * @return a default L2 CacheEngine.
     */
    public static ICacheEngine createNullCache() {
        // No storages are added, so every lookup is a miss.
        ICacheEngine cache = CacheEngineFactory.createCache();
        return cache;
    }

    /**
     * @return a CacheEngine with a {@link LongBucketCacheStorage} added.
     */
    public static ICacheEngine createStaticCache() {
        ICacheEngine cache = CacheEngineFactory.createCache();
        cache.addStorage(new LongBucketCacheStorage());

        return cache;
    }

    /**
     * Creates a cache with a memory storage (LRU map if maxElements is positive,
     * otherwise a long bucket storage) followed by a BTree disk storage.
     *
     * @return an L2 CacheEngine with memory and disk storages.
     */
    public static ICacheEngine createDynamicCache(int maxElements, String cacheName, String cacheDir, final boolean replace)
            throws CacheException {
        if (cacheDir == null) {
            cacheDir = getCacheDirectory();
        }

        ICacheEngine cache = CacheEngineFactory.createCache();

        // A positive maxElements bounds memory with an LRU map; zero or negative uses the
        // unbounded long bucket storage instead.
        if (maxElements > 0) {
            cache.addStorage(new LRUMapCacheStorage(maxElements));
        } else {
            cache.addStorage(new LongBucketCacheStorage());
            // With the unbounded memory storage, puts are not copied into the first storage, so
            // only the disk storage receives them.
            if (cache instanceof L2CacheEngine) {
                ((L2CacheEngine) cache).setCacheL1OnPut(false);
            }
        }

        // Added after the memory storage, so the disk storage acts as the second level behind it.
        cache.addStorage(new BTreeCacheStorage(cacheDir, cacheName, replace));
        return cache;
    }

    /**
     * Creates a cache whose LRU memory storage is backed by a BTree disk storage.
     */
    public static ICacheEngine createDynamicMemoryCache(int maxElements, 
            String cacheName, 
            String cacheDir,
            final boolean replace)
            throws CacheException {
        if (cacheDir == null) {
            cacheDir = getCacheDirectory();
        }
        ICacheEngine cache = CacheEngineFactory.createCache();
        ((L2CacheEngine) cache).setCacheL2OnPut(false);
        ICacheStorage backingStore = new BTreeCacheStorage(cacheDir, cacheName, replace);
        cache.addStorage(new LRUMapCacheStorage(maxElements, backingStore));
        cache.addStorage(backingStore);
        return cache;
    }

    public static ICacheEngine createCache() {
        return new L2CacheEngine();
    }

    public static ICacheEngine createTestCache() {
        ICacheEngine cache = CacheEngineFactory.createCache();
        cache.addStorage(new BufferHashmapCacheStorage());

        return cache;
    }

    public static ICacheEngine createSoftCache(int pinSize) {
        ICacheEngine cache = CacheEngineFactory.createCache();
        cache.addStorage(new SoftReferenceHashmapCacheStorage(pinSize));

        return cache;
    }

    private static String getCacheDirectory() {
        XQEConfiguration config =
                XQEConfigurationManager.getInstance().getConfiguration(
                ServiceEnumeration.XQE);
        // For example a temp directory of /tmp gives /tmp/cacheStorage on Unix.
        String cacheDir = config.getXqeTempDirectory() + File.separator + CACHE_STORAGE_DIR;
        return cacheDir;
    }

    /**
     * Creates a cache with only a BTree disk storage.
     *
     * @param dir the storage directory, or null for the default cache directory
     * @param filename the storage file name
     * @param replace whether existing files are replaced
     * @return the disk backed cache engine
     * @throws CacheException if the storage cannot be created
     */
    public static ICacheEngine createDiskCache(String dir, String filename, boolean replace) throws CacheException {
        // A null dir falls back to the configured default cache directory, as in the dynamic
        // caches.
        if (dir == null) {
            dir = getCacheDirectory();
        }
        ICacheEngine cache = CacheEngineFactory.createCache();
        cache.addStorage(new BTreeCacheStorage(dir, filename, replace));
        return cache;
    }
}

/*
 * Caches generated join-graph strings per pair of user passport and model name, in a size-bounded
 * Guava cache whose entries expire after a period without access. Each passport gets its own
 * read-write lock from a second cache, so readers of one passport share access while writes for it
 * are serialized. A lookup revalidates a hit against the model's current modification time and
 * evicts the entry when they differ. cacheJoinGraph does not store anything itself: when a
 * collector has more objects than the preload threshold, it submits an asynchronous preloader.
 * That preloader re-checks the cache, generates the graph under the passport's write lock, and
 * stores it. When configuration disables the cache, both caches stay null and every public entry
 * point returns immediately.
 */
package com.norbevia.xqe.transformation.moser.util;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.transformation.moser.GenerateJoinGraph;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class JoinGraphCache
{

    /**
     * Pairs a join graph with the model modification time captured when it was stored;
     * getCacheJoinGraphIfExists compares this time to detect stale entries.
     */
    protected final static class CacheJoinGraph
    {
        protected String sJoinGraph;
        protected long   lastModelModificationTime;
    }


    // Singleton pattern
    private static SingletonHelper<JoinGraphCache> singletonHelper = new SingletonHelper<JoinGraphCache>()
    {
        @Override
        protected JoinGraphCache newInstance() { return new JoinGraphCache(); }
        
        @Override
        protected void releaseImpl(JoinGraphCache theInstance)
        {
        }
        
        @Override
        protected void initializeImpl(JoinGraphCache theInstance)
        {
            // Read configuration
            XQEConfiguration  cfg = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            // Default threshold is 500: a collector with 500 objects is not preloaded, while one
            // with 501 is.
            theInstance.preloadThredhold = cfg.getLongProperty("metadataService.joinGraph[@preloadThredhold]", 500L);
            theInstance.maxCacheSize = cfg.getLongProperty("metadataService.joinGraph[@maxCacheSize]", DEFAULT_MAX_SIZE_CACHE);
            theInstance.expireAfterAccess = cfg.getLongProperty("metadataService.joinGraph[@expireAfterAccess]", DEFAULT_MAX_MINUTES_IN_CACHE);
            // Returning here leaves ppCache and cache null, which getCacheJoinGraphIfExists and
            // cacheJoinGraph treat as caching being switched off.
            if (theInstance.maxCacheSize<=0 || theInstance.expireAfterAccess<=0) { return; }

            //
            // Create per-passport read-write locks. Every user is going to have one associated
            // read-write lock and this allows to serialize/minimize concurrency overhead for same-user group access
            // 
            CacheLoader<String,ReentrantReadWriteLock> createPassportRWLocks = new CacheLoader<String,ReentrantReadWriteLock>() {
                @Override
                public ReentrantReadWriteLock load(String passport)
                {
                    return new ReentrantReadWriteLock();
                }
            };
            // The loader makes getUnchecked create a fresh lock the first time a passport is seen;
            // lock entries are capped at MAX_SIZE_PP and share the configured expiry.
            theInstance.ppCache = CacheBuilder.newBuilder().maximumSize(MAX_SIZE_PP).expireAfterAccess(theInstance.expireAfterAccess,TimeUnit.MINUTES).build(createPassportRWLocks);
            // A plain cache with no loader, so entries appear only when the preloader puts them.
            theInstance.cache = CacheBuilder.newBuilder().maximumSize(theInstance.maxCacheSize).expireAfterAccess(theInstance.expireAfterAccess,TimeUnit.MINUTES).build();
        }
        
    };

    private static final long DEFAULT_MAX_SIZE_CACHE      = 100;  // default size for the cache
    private static final long DEFAULT_MAX_MINUTES_IN_CACHE= 60;  // max minutes a cache can persist

    private static final long MAX_SIZE_PP = 500;

    private LoadingCache<String,ReentrantReadWriteLock>          ppCache;
    /**
     * Keys are two-element wrappers of passport and model name, so the same model is cached
     * separately for each passport.
     */
    private Cache<ArrayWrapper<Object>,JoinGraphCache.CacheJoinGraph> cache;

    /**
     * Can be changed after initialization through setPreloadThreshold.
     */
    private long preloadThredhold = -1; // values lower than 0 imply feature it turned off. See initializeImpl(..)

    private long maxCacheSize;
    private long expireAfterAccess;

    private JoinGraphCache() {};


    /**
     * Access singleton reference.
     */
    public static JoinGraphCache getInstance()
    {
        return singletonHelper.getInstance();
    }


    //
    // Helper methods
    //

    public static String zip(String content) {
        // Null and empty input are returned unchanged, with no gzip header added.
        if (content == null || content.isEmpty()) { return content; }
        try (ByteArrayOutputStream obj = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gzip = new GZIPOutputStream(obj)) {
                gzip.write(content.getBytes(StandardCharsets.UTF_8));
                // finish writes the gzip trailer so the byte array below holds a complete stream.
                gzip.finish();
                // ISO-8859-1 maps each byte to exactly one char and back, so unzip can recover the
                // exact compressed bytes by encoding with the same charset.
                return new String(obj.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        } catch (IOException e) { throw new RuntimeException("Failed to zip content", e); }
    }


    public static String unzip(String compressed) {
        if (compressed == null || compressed.isEmpty()) { return compressed; }
        // Must use the same ISO-8859-1 mapping as zip to get the original gzip bytes back.
        try (ByteArrayInputStream obj = new ByteArrayInputStream(compressed.getBytes(StandardCharsets.ISO_8859_1))) {
            try (GZIPInputStream gstream = new GZIPInputStream(obj)) {
                try (InputStreamReader reader = new InputStreamReader(gstream, StandardCharsets.UTF_8)) {
                    try (BufferedReader bufReader = new BufferedReader(reader)) {
                        StringBuilder outStr = new StringBuilder();
                        String line;
                        // readLine drops line terminators, so the lines are joined with nothing
                        // between them.
                        while ((line = bufReader.readLine()) != null) { outStr.append(line); }
                        return outStr.toString();
                    }
                }
            }
        } catch (IOException e) { throw new RuntimeException("Failed to unzip content", e); }
    }


    public void setPreloadThreshold(long threshold)
    {
        // values lower than 0 imply feature it turned off. See initializeImpl(..)
        this.preloadThredhold = threshold;
    }


    public String getCacheJoinGraphIfExists(RequestEnvironment reqEnv, MetadataConnection connection)
    {
        // Returns null whenever the cache is disabled, just as it does on a miss.
        if (ppCache == null) { return null; } // caching mechanism is turned off

        //
        // Fetch data from cache -- search on passport and modelName. Require model-modification-time to be the same.
        //
        String passport = reqEnv.getCAMPassport();
        ArrayWrapper<Object> key = new ArrayWrapper<>(passport,connection.getModelName());
        String joinGraph = null;
        boolean evict = false;
        // The read lock lets lookups for the same passport run together, but blocks while a
        // preloader for that passport holds the write lock.
        ReentrantReadWriteLock lck = ppCache.getUnchecked(passport);
        lck.readLock().lock();
        try
        {
            CacheJoinGraph cached = cache.getIfPresent(key);
            if (cached != null) // there is a hit -- fetch model-modification-time and evaluate whether he cachedData is stale
            {
                BIBusEnvelope envelope = reqEnv.getRequestEnvelope();
                // The modification time is fetched on every hit, so a hit costs one metadata call.
                long lastmod = CubeContextManager.getCubeContextManager().getModelModificationTime(connection, passport, envelope);
                // Exact equality is required: any difference, older or newer, makes the entry
                // stale.
                if (lastmod == cached.lastModelModificationTime) 
                {
                    joinGraph = cached.sJoinGraph; // cache is valid
                } 
                else // cache is stale
                { 
                    evict = true; 
                }
            }
        } 
        finally 
        { 
            lck.readLock().unlock();
        }

        //
        // Evict is necessary. 
        //
        if (evict == true)
        {
            // The read lock was released above because ReentrantReadWriteLock cannot upgrade a
            // held read lock to a write lock.
            lck.writeLock().lock();
            try { 
                cache.invalidate(key); 
            }
            finally
            { 
                lck.writeLock().unlock();
            }
        }
        // Null means a miss, a stale entry that has just been evicted, or a disabled cache.
        return joinGraph;
    }


    public void cacheJoinGraph(ExecutionEnvironment env, GenerateJoinGraph.InfoClass joinGraphCollector)
    {
        if (ppCache == null) { return; } // join-graph caching mechanism is turned off
        // A negative threshold, including the initial -1 before initialization, disables
        // preloading.
        if (preloadThredhold < 0) { return; } // preloading is turned off
        if (joinGraphCollector == null) { return; } // no object
        int nObjs = joinGraphCollector.computeNumberOfObjects();
        // Example: with threshold 500, a collector reporting 800 objects is preloaded and one
        // reporting 300 is not.
        if (nObjs <= preloadThredhold) { return; }
        // create a one-off preloading task, and have it executed asynchronously
        JoinGraphPreloader loader = new JoinGraphPreloader(env,joinGraphCollector);
        // The caller does not wait; the task's Boolean result is not read here.
        ThreadPool.getInstance().submit(loader);
    }
    

    /**
     * A non-static inner class, created only by cacheJoinGraph for a single run.
     */
    private class JoinGraphPreloader implements Callable<Boolean>
    {
        private ExecutionEnvironment execEnv;
        private GenerateJoinGraph.InfoClass info;

        /**
         * Creates a one-off task for pre-loading join-graph for a give request environment and join-graph collector.
         */
        private JoinGraphPreloader(ExecutionEnvironment env, GenerateJoinGraph.InfoClass joinGraphCollector)
        {
            execEnv = env;
            info = joinGraphCollector;
        }
            
        public Boolean call()
        {
            // Transfer partial environment to new thread, create new EE, reference multiRequestContext
            RequestEnvironment newReqEnv = execEnv.getRequestEnvironment().duplicatePartial();
            MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(newReqEnv,null);
            ExecutionEnvironment newExecEnv = newReqEnv.getExecutionEnvironment();
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(newExecEnv);
            // Each exit path must decrement this count and exit the context; the catch block, the
            // early return and the finally block each do so.
            multiRequestContext.incrementRefCount();
            
            JoinGraphCache jgCache = JoinGraphCache.getInstance();
            MetadataConnection mc = info.getMetadataConnection();
            
            String jg;
            try
            {
                // Re-checks the cache so that a graph already cached, for example by an earlier
                // preload, is not generated again.
                jg = jgCache.getCacheJoinGraphIfExists(newReqEnv, mc);
            }
            catch (RuntimeException | Error e)
            {
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
                // The exception is rethrown after cleanup, so the task's future completes
                // exceptionally.
                throw e;
            }
            if (jg != null)
            {
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
                return Boolean.TRUE;
            }

            String passport = newReqEnv.getCAMPassport();
            ReentrantReadWriteLock lck = jgCache.ppCache.getUnchecked(passport);
            // The write lock is held through generation, so lookups for this passport wait until
            // the new entry is stored or generation ends.
            lck.writeLock().lock();
            try
            {
                // A null result leaves the cache unchanged; the task still reports TRUE.
                jg = GenerateJoinGraph.preloadJoinGraph(newExecEnv, info);

                if (jg != null)
                {
                    // Cache new join-graph information
                    ArrayWrapper<Object> key = new ArrayWrapper<>(passport,mc.getModelName());
                    BIBusEnvelope envelope = newReqEnv.getRequestEnvelope();
                    CacheJoinGraph newCacheJoinGraph = new CacheJoinGraph();
                    // The modification time is read after generation and is the value later
                    // lookups compare against.
                    newCacheJoinGraph.lastModelModificationTime = CubeContextManager.getCubeContextManager().getModelModificationTime(mc, passport, envelope);
                    newCacheJoinGraph.sJoinGraph = jg;
                    jgCache.cache.put(key,newCacheJoinGraph);
                }
            } finally {
                lck.writeLock().unlock();
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
            }
            return Boolean.TRUE;
        }
        
    }
    

}

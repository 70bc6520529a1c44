package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.cache.config.CacheServiceConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.XqeAgent;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>OlapMetadataCacheService</code> abstracts the configuration of different
 * cache implementation instances and their life cycle management. Each cache implementation
 * is identified by a {@link CacheParameters CacheParameters} instance which contains
 * a list of name/value pairs. In order to identify an implementation, a cache factory
 * is used. Several cache factories may be registered with the 
 * <code>OlapMetadataCacheService</code>, and each factory is identified by its proper
 * <code>name</code>. In other words, the name of a factory is simply a key for retrieving
 * it from a pool.
 * <p>
 *   The identity of the desired factory to provide the cache implementation is given as
 *   parameter in the <code>CacheParameters</code> instance provided when querying an
 *   implementation. Then, based on the <code>CacheParameters</code> instance, a new cache 
 *   is available for use.
 * </p>
 * @xqe.internal
 */
public final class OlapMetadataCacheService {
    //
    // Constants
    //
    private static final String CONFIG_FILE_PATH = "/xqe.olapcacheservice.xml";
    
    //
    // Attributes
    //
    private XQELogger logger = null;
    private File configFile = null;
    private final Map<CacheParameters,CacheEntry> entries = new HashMap<CacheParameters,CacheEntry>();
    private Thread maintenanceThread = null;
    private volatile boolean maintenanceThreadRunning = false;
    
    // Current configuration settings
    private CacheServiceConfiguration configuration = null;
    private long configFileLastModified = 0;
    
    //
    // Constructors
    //
    private OlapMetadataCacheService() {
    }
    
    //
    // Implementation methods
    //
    /**
     * Updates the <code>OlapMetadataCacheService</code>'s configuration from the 
     * default configuration file.
     * @throws XQERuntimeException if the configuration file does not exist
     * @throws RuntimeException if other error occurs 
     */
    public void reloadConfigurations() {
        if (!configFile.exists()) {
            throw new XQERuntimeException(XQEMessageKeys.CFG_FileExistError,
                                          configFile.getPath());
        }
        
        // Actually create the new configuration
        // Note that we don't allow incremental updates to already loaded configurations.
        CacheServiceConfiguration newConfiguration = new CacheServiceConfiguration();
        newConfiguration.reloadFile(configFile);
        
        // Replace the old configuration instance and wake up the maintenance thread
        // so changes can be applied immediatelly
        configuration = newConfiguration;
        // The modification time is read after loading, so an edit that lands during reloadFile can
        // go unnoticed until the file changes again.
        configFileLastModified = configFile.lastModified();
        
        // Wake up the maintenance thread so changes can be applied ASAP
        if (maintenanceThreadRunning) {
            // notify must be called while holding the monitor the maintenance thread waits on;
            // otherwise it throws IllegalMonitorStateException.
            synchronized (this) {
                this.notify();
            }
        }
    }
    
    /**
     * Updates the <code>OlapMetadataCacheService</code>'s configuration from the
     * configuration file specified by the <code>customConfigFile</code> parameter.
     * <p>
     *   After setting the <code>OlapMetadataCacheService</code>'s custom configuration
     *   file, its contents are immediately loaded.
     * </p>
     * @param customConfigFile
     */
    public void reloadConfigurations(File customConfigFile) {
        if (null == customConfigFile) {
            throw new NullPointerException("customConfigFile was null");
        }
        // The custom file is kept even if loading it fails, and later automatic reloads watch this
        // file.
        configFile = customConfigFile;
        reloadConfigurations();
    }
    
    /**
     * Gets the currently configured XQE cache settings.
     * @return a {@link CacheServiceConfiguration CacheServiceConfiguration} instance
     *         containing the current settings.
     */
    public CacheServiceConfiguration getConfiguration() {
        return configuration;
    }
    
    /**
     * Retrieves an implementation instance for the specified instance parameters. If
     * an implementation instance is not previously available for the specified
     * <code>CacheParameters</code>, it is created (and initialized) based on the
     * instance parameters.
     * <p>
     *   If an implementation configuration is already available and active in the cache, 
     *   its pre-initialized instance is returned. If the pre-initialized instance is not
     *   "active" (ie: closed), a new instance is initialized and returned.
     * </p>
     * @param parameters an <code>CacheParameters</code> instance uniquely identifying a
     *                   OLAP metadata cache instance configuration.
     * @return an <code>IOLAPMetadataCache</code> instance (that is already initialized);
     *         the caller must not attempt to initialize the cache.
     * @throws NullPointerException if any of the parameters are <code>null</code>.
     */
    public IOLAPMetadataCache getCache(CacheParameters parameters) {
        return getCache(parameters,false);
    }
    
    /**
     * Retrieves an implementation instance for the specified instance parameters. If
     * an implementation instance is not previously available for the specified
     * <code>CacheParameters</code>, it may be created (and initialized) based on the
     * instance parameters.
     * <p>
     *   If an implementation configuration is already available and active in the cache, 
     *   its pre-initialized instance is returned. If the pre-initialized instance is not
     *   "active" (ie: closed), a new instance is initialized and returned.<br/>
     *   If the instance does not exists and <code>noForcedInitialization</code> is set, 
     *   <code>null</code> is returned, otherwise the it is created and returned.
     * </p>
     * @param parameters an <code>CacheParameters</code> instance uniquely identifying a
     *                   OLAP metadata cache instance configuration.
     * @return an <code>IOLAPMetadataCache</code> instance (that is already initialized);
     *         the caller must not attempt to initialize the cache. Might return 
     *         <code>null</code> if <code>noForcedInitialization</code> is set and the 
     *         cache instance for the provided <code>parameters</code> would have been 
     *         necessary to be created in order to be returned.
     * @throws NullPointerException if any of the parameters are <code>null</code>.
     */
    public IOLAPMetadataCache getCache(CacheParameters parameters,
                                       boolean noForcedInitialization) {
        IOLAPMetadataCache result = null;
        // All lookups, creation and removal of entries happen under the entries lock, so two
        // callers asking for equal parameters never build two caches. Factory creation and
        // configureCache also run inside this lock, so a slow factory blocks every other lookup.
        synchronized(entries) {
            CacheEntry entry = entries.get(parameters);
            // A closed cache is treated as absent: it is replaced by a fresh instance under the
            // same key. When noForcedInitialization is set, a closed cache yields null instead.
            if (null == entry 
                 || entry.getCache().isClosed()) {
                if (noForcedInitialization) {
                    return null;
                }
                // Locate an implementation factory
                if (logger.isOn(LogLevel.INFO)) {
                    StringBuilder logBuffer = new StringBuilder();
                    logBuffer.append("Creating new cache for parameters ");
                    logBuffer.append(parameters.toString());
                    logger.log(LogLevel.INFO,logBuffer.toString());
                }
                // A missing FACTORY_NAME gives null, which asks the configuration for its default
                // factory. If that lookup also fails, the code falls back to the dummy factory, so
                // this method never returns null when creation is forced.
                String factoryName = parameters.getString("FACTORY_NAME");
                IOLAPMetadataCacheFactory factory = configuration.getCacheFactory(factoryName);
                if (null == factory) {
                    if (null != factoryName) {
                        if (logger.isOn(LogLevel.WARN)) {
                            StringBuilder logBuffer = new StringBuilder();
                            logBuffer.append("Factory with name ");
                            logBuffer.append(factoryName);
                            logBuffer.append(" was not configured; falling back to default factory.");
                            logger.log(LogLevel.WARN,logBuffer.toString());
                        }
                        // The default-factory retry runs only for a named but unknown factory.
                        // With no name, the first lookup already was the default one.
                        factory = configuration.getCacheFactory(null);
                    } 
                    if (null == factory) {
                        if (logger.isOn(LogLevel.WARN)) {
                            StringBuilder logBuffer = new StringBuilder();
                            logBuffer.append("No factory was found; falling back to dummy factory.");
                            logger.log(LogLevel.WARN,logBuffer.toString());
                        }
                        // Fall back to a dummy factory so a cache is always returned.
                        factory = new DummyOLAPMetadataCacheFactory();
                    }
                }
                if (logger.isOn(LogLevel.TRACE)) {
                    StringBuilder logBuffer = new StringBuilder();
                    logBuffer.append("Using factory ").append(factory.getClass().toString());
                    logger.log(LogLevel.TRACE,logBuffer.toString());
                }
                
                entry = new CacheEntry(factory.getCache(parameters));
                // Per-cache intervals are fixed when the entry is created. A later configuration
                // reload does not change entries that already exist.
                configureCache(entry,parameters);
                entries.put(parameters,entry);
            } else {
                // Record the access so the cache does not expire while in use
                ((AbstractOLAPMetadataCache) entry.getCache()).stampLastAccessTime();
            }
            result = entry.getCache();
        }
        return result;
    }
    
    public void flushCache(CacheParameters parameters) {
        // Passing true means these operations never create a cache just to flush, clear or close
        // it. Unknown or already closed caches are ignored.
        IOLAPMetadataCache cache = getCache(parameters,true);
        if (null != cache) {
            cache.flush();
        }
    }
    
    public void clearCache(CacheParameters parameters) {
        IOLAPMetadataCache cache = getCache(parameters,true);
        if (null != cache) {
            cache.clear();
        }
    }
    
    public void closeCache(CacheParameters parameters) {
        IOLAPMetadataCache cache = getCache(parameters,true);
        if (null != cache) {
            // Closing leaves the entry in the map. The maintenance thread drops it on its next
            // pass, or the next getCache for these parameters replaces it.
            cache.close();
        }
    }
    
    private void configureCache(CacheEntry cache, CacheParameters parameters) {
        long flushInterval = this.configuration.getFlushInterval();
        long cacheTimout = this.configuration.getCacheTimeout();
        if (parameters.contains("FLUSH_INTERVAL")) {
            // When a parameter is present, it overrides the configured value. If it cannot be read
            // as a long, it becomes -1, and the maintenance loop treats any value of 0 or less as
            // disabled.
            flushInterval = parameters.getLong("FLUSH_INTERVAL",-1);
        }
        if (parameters.contains("CACHE_TIMEOUT")) {
            cacheTimout = parameters.getLong("CACHE_TIMEOUT",-1);
        }
        if (logger.isOn(LogLevel.TRACE)) {
            StringBuilder logBuffer = new StringBuilder();
            logBuffer.append("Configuring cache with flushInterval=");
            logBuffer.append(flushInterval);
            logBuffer.append(", cacheTimeout=");
            logBuffer.append(cacheTimout);
            logger.log(LogLevel.TRACE,logBuffer.toString());
        }
        cache.setFlushInterval(flushInterval);
        cache.setCacheTimeout(cacheTimout);
    }
    
    //
    // Lifecycle methods
    //    
    private void initialize() {
        if (!XQEService.isInitialized()) {
            throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
        }
        
        // Initialize logging
        logger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE",
                                  "OlapMetadataCacheService",LogLevel.INFO);
        logger.log(LogLevel.INFO,"Initializing OlapMetadataCacheService");
        
        try {
            // Initialize configuration
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance()
                                                                .getConfiguration(ServiceEnumeration.XQE);
            configFile = new File(xqeConfig.getConfigDirectory() + CONFIG_FILE_PATH);
            // The first load runs before the maintenance thread exists, so there is no thread to
            // wake. A missing file aborts initialization, and the exception is rethrown below.
            reloadConfigurations();
            
            XqeAgent.registerSingleton(this);
            
            // Start maintenance thread
            maintenanceThread = new Thread(new Runnable() {
                public void run() {
                    logger.log(LogLevel.INFO,"Starting maintenance task");
                    maintenanceTask();
                    logger.log(LogLevel.INFO,"Terminated maintenance task");
                }
            });
            // The flag is set before start so the loop does not exit immediately, and so release
            // knows it must stop and join the thread.
            maintenanceThreadRunning = true;
            maintenanceThread.start();
        } catch (RuntimeException ex) {
            if (logger.isOn(LogLevel.ERROR)) {
                logger.log(LogLevel.ERROR,"An error occurred during initialization:\n",ex);
            }
            throw ex;
        }
    }
    
    private void release() {
        logger.log(LogLevel.INFO,"Releasing OlapMetadataCacheService");
        // Shutdown maintenance task, if necessary
        if (maintenanceThreadRunning) {
            // The flag is cleared before notify, so the woken thread sees it and leaves its loop.
            // If the thread is waiting, notify cuts the maintenance sleep short.
            maintenanceThreadRunning = false;
            synchronized (this) {
                this.notify();
            }
            try {
                // Caches are closed only after the thread has stopped, so maintenance never works
                // on entries that are being torn down.
                maintenanceThread.join();
            } catch (InterruptedException ex) {
                // ignore
                logger.log(LogLevel.WARN,ex);
            }
        }
        
        // Finalize and release all remaining caches.
        synchronized(entries) {
            // Each cache is flushed and closed on its own try block. One failing cache does not
            // stop the others from being released.
            for (CacheEntry entry : entries.values()) {
                try {
                    IOLAPMetadataCache cache = entry.getCache();
                    if (!cache.isClosed()) {
                        cache.flush();
                        cache.close();
                    }
                } catch (RuntimeException ex) {
                    logger.log(LogLevel.ERROR,ex);
                    // ignore
                }
            }
            entries.clear();
        }
    }

    //
    // Maintenance task methods
    //
    private void maintenanceTask() {
        List<CacheEntry> flushableCaches = new ArrayList<CacheEntry>();
        List<CacheEntry> expiredCaches = new ArrayList<CacheEntry>();
        List<CacheEntry> closedCaches = new ArrayList<CacheEntry>();
        
        while (maintenanceThreadRunning) {
            // Figure out if it is time to do maintenance
            try {
                try {
                    long sleepTime = configuration.getMaintenanceInterval();
                    // wait(0) would block until notified, so values below 1 are raised to 1 ms.
                    // This also means a zero or negative interval makes the loop poll almost
                    // continuously.
                    if (sleepTime <  1) {
                        sleepTime = 1;
                    }
                    synchronized (this) {
                        // While we are asleep, we can be poked to wakeup if need be
                        wait(sleepTime);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the task only during shutdown. Otherwise the loop goes on
                    // with maintenance.
                    if (!maintenanceThreadRunning) {
                        return;
                    }
                    // ignore
                }
                logger.log(LogLevel.TRACE,"Maintenance thread woke up");
                
                // Reload configurations, if the configuration file changed
                if (configFile.exists() && configFileLastModified != configFile.lastModified()) {
                    logger.log(LogLevel.WARN,"Detected modification in configuation file");
                    try {
                        reloadConfigurations();
                    } catch (Throwable ex) {
                        if (logger.isOn(LogLevel.ERROR)) {
                            logger.log(LogLevel.ERROR,"Exception caught while reloading configuration file:\n",ex);
                        }
                    }
                }
                
                // Perform upkeep over managed caches
                flushableCaches.clear();
                expiredCaches.clear();
                closedCaches.clear();
                
                // Can't just start toying around with it while it is running.
                synchronized (entries) {
                    // Classify each cache so we don't experience inconsistencies in the
                    // middle of the classification.
                    for (CacheEntry entry : entries.values()) {
                        IOLAPMetadataCache cache = entry.getCache();
                        if (cache.isClosed()) {
                            closedCaches.add(entry);
                            continue;
                        }
                        // For example, with a 60000 ms timeout and a last access 61000 ms ago, the
                        // elapsed 61000 exceeds 60000, so the cache expires.
                        long lastAccessEllapsed = System.currentTimeMillis() - cache.getLastAccessTime();
                        if (entry.getCacheTimeout() > 0 
                             && lastAccessEllapsed > entry.getCacheTimeout()) {
                            expiredCaches.add(entry);
                            // Each cache falls into at most one group. Expiry takes precedence
                            // because expiring already flushes before closing.
                            continue;
                        }
                        long flushedEllapsed = System.currentTimeMillis() - cache.getLastFlushTime();
                        // A flush is due only when there are pending changes, the interval is
                        // positive, and more time than the interval has passed since the last
                        // flush.
                        if (cache.needsFlushing() 
                             && entry.getFlushInterval() > 0
                             && flushedEllapsed > entry.getFlushInterval()) {
                            flushableCaches.add(entry);
                            continue;
                        }
                    }
                    
                    // Closed caches, are to be removed from the cache entries list only
                    for (CacheEntry entry : closedCaches) {
                        // Closed entries are removed by the parameters the cache reports, not by
                        // the key it was stored under. This relies on getParameters() returning a
                        // key equal to the one used in getCache, otherwise the entry stays in the
                        // map.
                        entries.remove(entry.getCache().getParameters());
                    }
                    closedCaches.clear();
                    
                    // Flushable caches get flushed
                    for (CacheEntry entry : flushableCaches) {
                        IOLAPMetadataCache cache = entry.getCache();
                        try {
                            // Races with multiple flush operation might occur
                            // if a cache manually flushed
                            if (!cache.isClosed()) {
                                cache.flush();
                            }
                        } catch (RuntimeException ex) {
                            logger.log(LogLevel.ERROR,ex);
                            // ignore
                        }
                    }
                    flushableCaches.clear();
                    
                    // Expired caches get flushed, closed and removed from the cache 
                    // entries list
                    for (CacheEntry entry : expiredCaches) {
                        IOLAPMetadataCache cache = entry.getCache();
                        if (logger.isOn(LogLevel.WARN)) {
                            StringBuilder logBuffer = new StringBuilder();
                            logBuffer.append("Expiring cache with parameters ");
                            logBuffer.append(cache.getParameters());
                            logger.log(LogLevel.WARN,logBuffer.toString());
                        }
                        try {
                            // Races with multiple flush operation might occur
                            // if a cache manually closed
                            if (!cache.isClosed()) {
                                cache.flush();
                                cache.close();
                            }
                        } catch (RuntimeException ex) {
                            logger.log(LogLevel.ERROR,ex);
                            // ignore
                        }
                        // The entry is removed even when flush or close threw, so a failing cache
                        // is not retried on every pass.
                        entries.remove(cache.getParameters());
                    }
                    expiredCaches.clear();
                }
            } catch (RuntimeException ex) {
                if (logger.isOn(LogLevel.ERROR)) {
                    logger.log(LogLevel.ERROR,"Unhandled exception caught in maintenance task loop:\n",ex);
                }
            }
        }
        
    }
    
    //
    // Singleton retrieval code
    //
    public static OlapMetadataCacheService getInstance() {
        return singletonHelper.getInstance();
    }
    
    public static void releaseInstance() {
        singletonHelper.releaseInstance();
    }
    
    /**
     * Construction and initialization are split, so the service is built first and then initialize
     * performs configuration loading and thread start. releaseInstance runs release, which stops
     * the thread and closes all caches.
     */
    private static SingletonHelper<OlapMetadataCacheService> singletonHelper = 
        new SingletonHelper<OlapMetadataCacheService>() {
            protected OlapMetadataCacheService newInstance() {
                return new OlapMetadataCacheService();
            }
            
            protected void releaseImpl(OlapMetadataCacheService theInstance) {
                theInstance.release();
            }
            
            protected void initializeImpl(OlapMetadataCacheService theInstance) {
                theInstance.initialize();
            }
    };
    
    //
    // Internal Classes
    //
    private final class CacheEntry {
        private final IOLAPMetadataCache implementation;
        private long flushInterval = -1;
        private long cacheTimeout = -1;
        
        private CacheEntry(IOLAPMetadataCache theImplementation) {
            implementation = theImplementation;
        }
        /**
         * Gets the maximum number of milisseconds pending changes may remain in memory before
         * being flushed. A negative value or zero disables the feature.
         * @return the maximum amount of miliseconds before pending changes are flushed to
         *         the disk. 
         */
        public long getFlushInterval() {
            return flushInterval;
        }
        /**
         * Sets the maximum number of milisseconds pending changes may remain in memory before
         * being flushed. A negative value or zero disables the feature.
         * @param theFlushInterval the maximum amount of miliseconds before pending changes
         *                         are flushed to the disk. 
         */
        public void setFlushInterval(long theFlushInterval) {
            flushInterval = theFlushInterval;
        }
        /**
         * Gets the maximum number of miliseconds the cache can remain idle before being
         * timed out and discarded. A negative value or zero disables the feature.
         * @return the maximum amount of miliseconds the cache is allowed to remain
         *         idle before being timed out. 
         */
        public long getCacheTimeout() {
            return cacheTimeout;
        }
        /**
         * Sets the maximum number of milisseconds the cache can remain idle before being
         * timed out and discarded. A negative value or zero disables the feature.
         * @param theCacheTimeout the maximum amount of miliseconds the cache is allowed to
         *                         remain idle before being timed out. 
         */
        public void setCacheTimeout(long theCacheTimeout) {
            cacheTimeout = theCacheTimeout;
        }
        
        public IOLAPMetadataCache getCache() {
            return implementation;
        }
    }
}

package com.norbevia.xqe.bibushandler.content;

import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqe.util.reference.SimpleResourceHolder;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.collections.map.ReferenceMap;
import org.dom4j.Element;

/**
 * The pool/cache of CMEntity objects. Entities expire after retainPeriod milliseconds of
 * inactivity. Either explicitly retrieved or retrieved via the datasourceModel/session etc. 
 * Entity information, such as datasource, etc are cached. Querying for an entity will 
 * update the 'idle' timestamp.
 */
public final class CMEntityPool
{
    private static final XQELogger SECBRIDGE_LOGGER = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "SecBridge", LogLevel.TRACE);
    private static final int DEFAULT_ENTITY_RETAIN_PERIOD = 5*60*1000; // 5 minutes
    private static final int DEFAULT_ENTITY_RETAIN_SIZE = 500; // 500 sessions...
    private static final boolean DEFAULT_ENTITIY_ENABLED = true;
 
    private static SingletonHelper<CMEntityPool> singletonHelper =
        new SingletonHelper<CMEntityPool> ()
    {
        @Override
        protected CMEntityPool newInstance()
        {
            return new CMEntityPool();
        }            
        @Override
        protected void releaseImpl(CMEntityPool theInstance)
        {
            theInstance.release();
        }
        @Override
        protected void initializeImpl(CMEntityPool theInstance)
        {
            theInstance.initialize();
        }
    };
    
    /*
     * NOTE: The cache will be loaded with either the <public> or personal <user> entity. 
     * The objects contained within this object will be replaced in userCache when
     * the idle-time expires.  
     */
    private final LRUMap userCache;
    /* Lock on cache updates (weak locking) */
    private final ReentrantLock userCacheLock = new ReentrantLock();
    
    /**
     * The singleton instance of the CMEntityPool
     * @return The instance of CMEntityPool
     */
    public static CMEntityPool instance()
    {
        return singletonHelper.getInstance();
    }
    
    /**
     * De-reference the instance and have it 
     * qualify for GC.
     */
    public static void releaseInstance()
    {
        singletonHelper.releaseInstance();
    }
    
    /**
     * A cache of the Crypto handle holders keyed by handle id.
     * The holders are weakly referenced.
     */
    private final Map<String, IResourceHolder<CAMCryptoHandle>> cryptoHandleCache = MapCast.uncheckedCast(new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK));    
    private final MultiRequestReference<CMEntity> sessionEntityRef;
    private int retainPeriod = DEFAULT_ENTITY_RETAIN_PERIOD;
    private boolean enabled = DEFAULT_ENTITIY_ENABLED;
    private AtomicReference<CMQueryFactory> cmQueryFactoryRef;
    
    private CMEntityPool()
    {
        // Configuration....
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        retainPeriod = config.getIntProperty("contentManagerCache[@retainPeriod]", DEFAULT_ENTITY_RETAIN_PERIOD);
        int retainSize = config.getIntProperty("contentManagerCache[@retainSize]", DEFAULT_ENTITY_RETAIN_SIZE);
        enabled = config.getBooleanProperty("contentManagerCache[@enabled]", DEFAULT_ENTITIY_ENABLED);
        sessionEntityRef = new MultiRequestReference<CMEntity>();
        // retainSize limits how many passport entries are held; past that, the least recently used
        // one is dropped regardless of age.
        userCache = new LRUMap(retainSize);
        cmQueryFactoryRef = new AtomicReference<CMQueryFactory>(new CMQueryFactory()); 
    }
    
    private void initialize()
    {
        
    }

    private void release()
    {
        userCacheLock.lock();
        try
        {
            userCache.clear();
        }
        finally
        {
            userCacheLock.unlock();
        }
        synchronized(cryptoHandleCache) {
            cryptoHandleCache.clear();
        }
    }
        
    @Deprecated
    public CMEntity get(String camPassport, Element biBusHeader)
    {
        return get(camPassport);
    }
    
    public CMEntity get(String camPassport)
    {
        ExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        if(null == execEnv)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        // Try the current session first:
        CMEntity entity = sessionEntityRef.get(execEnv);
        // The entity bound to the current request is reused only while it is valid and has been
        // touched within retainPeriod milliseconds; otherwise the passport cache is checked.
        if( entity != null &&
            (entity.isValid() && ((System.currentTimeMillis()- entity.lastAccessedAt()) < retainPeriod)))
        {
            return entity;
        }
        
        if(enabled)
        {
            // Try and load the entity from our cache:
            userCacheLock.lock();
            try
            {
                // A stale or invalid entry is replaced, not refreshed, so its cached data sources
                // and packages are discarded.
                entity = (CMEntity) userCache.get(camPassport);
                if( entity != null &&
                  (entity.isValid() && ((System.currentTimeMillis()- entity.lastAccessedAt()) < retainPeriod)))
                {
                    return entity;
                }
                else // Create a new entity and add it to the cache
                {
                    entity = new CMEntity();
                    userCache.put(camPassport, entity);
                }
            }
            finally
            {
                userCacheLock.unlock();
            }
        } else
        {
            // The cache is disabled, always generate a new one
            entity = new CMEntity();
        }
        // Add it to the session's cache, so updates to retrieve the session entity 
        // always find the same one for the user in the same session.
        sessionEntityRef.set(execEnv,entity);
        return entity;
    }
    
    public void setCMQueryFactory(CMQueryFactory factory)
    {
        // A null factory is ignored and the current one is kept.
        if(factory != null)
        {
            cmQueryFactoryRef.set(factory);
        }
    }
    
    public ContentManagerQueryCommand createCMQuery()
    {
        return cmQueryFactoryRef.get().getNewCommand();
    }
    
    public void clear()
    {
        // Like release, this clears the LRU map under userCacheLock.
        userCacheLock.lock();
        try
        {
            userCache.clear();
        }
        finally
        {
            userCacheLock.unlock();
        }
        sessionEntityRef.clear();
    }
    
    protected IResourceHolder<CAMCryptoHandle> getOrCreateCryptoHandle(String handleId) {
        IResourceHolder<CAMCryptoHandle> handleHolder = null;
        if (SECBRIDGE_LOGGER.isOn()) {
            SECBRIDGE_LOGGER.log("Looking for a cached Crypto handle for id = " + handleId);
        }
        synchronized (cryptoHandleCache) {
            handleHolder = cryptoHandleCache.get(handleId);
            if (null == handleHolder) {
                SECBRIDGE_LOGGER.log("No Crypto handle was found in the cache. Creating a new one.");
                // No actual resource yet, so clean on RR == false
                handleHolder = new SimpleResourceHolder<CAMCryptoHandle>(null, false);
                // now just instantiate the CAMCryptoHandle passing it the handleHolder that contains it.
                CAMCryptoHandle handle = new CAMCryptoHandle(handleId, handleHolder);
                // reset the handleHolder so that it holds the CAMCryptoHandle
                handleHolder.reset(handle);
                // now register the holder with the cache so that it can be picked up again
                cryptoHandleCache.put(handleId, handleHolder);
            }
            else {
                // A cached holder whose handle was already released raises
                // GEN_ResourceWasReleased, which CMDataSource.init answers by negotiating again.
                if (handleHolder.isValid()) {
                    SECBRIDGE_LOGGER.log("A valid Crypto handle was found in the cache. Ref-count incremented.");
                }
                else {
                    SECBRIDGE_LOGGER.log(LogLevel.ERROR, "A Crypto handle was found in cache, but it was already released!");
                    throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
                }
            }
        }
        return handleHolder;
    }
    
    protected void removeCryptoHandle(String handleId) {
        synchronized (cryptoHandleCache) {
            if (SECBRIDGE_LOGGER.isOn()) {
                SECBRIDGE_LOGGER.log("Removing cached CAM Crypto handle for id = " + handleId);
            }
            cryptoHandleCache.remove(handleId);
        }
    }
}

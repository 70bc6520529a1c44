package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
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

// CMEntityPool caches CMEntity, which holds content manager data such as session,
// user, data source, package.
//
// CMEntity is stored per execution environment (sessionEntityRef) for quick access,
// and in an LRU map (userCache) from the user's CAM passport to the entity,
// so that later requests from the same user can share the same entity.
//
// It's a singleton
//
public final class CMEntityPool {

	/**
	 * Trace logger for crypto handle lookups. The isOn checks below keep message strings from
	 * being built when tracing is off.
	 */
	private static final XQELogger SECBRIDGE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, 
			"XQE", "SecBridge", LogLevel.TRACE);
    
	// default retain period is 3 min
	private static final int DEFAULT_ENTITY_RETAIN_PERIOD = 3 * 60 * 1000;

	// default retain size is 500
	private static final int DEFAULT_ENTITY_RETAIN_SIZE = 500;

	private static final boolean DEFAULT_ENTITIY_ENABLED = true;
	
	private static boolean gIsCMCacheServiceEnabled = true;
	private static boolean gUseCMCacheService = true;
	private static boolean gUseCMCacheServiceConfig = true;
	/**
	 * In seconds; tryUsingCMCacheService multiplies it by 1000.
	 */
	private static int gElapsedTimeToRetryCMCachService = 0;
	private static long gDisabledCMCacheServiceDetectedAt = 0;
	
	private static SingletonHelper<CMEntityPool> singletonHelper = new SingletonHelper<CMEntityPool>() {
		@Override
		protected CMEntityPool newInstance() {
			return new CMEntityPool();
		}

		@Override
		protected void releaseImpl(CMEntityPool theInstance) {
			theInstance.release();
		}

		@Override
	    protected void initializeImpl(CMEntityPool theInstance) {
	    	theInstance.initialize();
	    }
	};
	
	public static CMEntityPool instance() {
	    return singletonHelper.getInstance();
	}
	
	public static void releaseInstance() {
		singletonHelper.releaseInstance();
	}

	// Maps CAM passport to CMEntity, so that different requests of the
	// same user share the same CMEntity and its cached cm data.
	private final LRUMap userCache;
	private final ReentrantLock userCacheLock = new ReentrantLock();
	
	// Used by the connection pool to map an id to CAM Crypto handle
	// A ReferenceMap is used so that unreferenced entries are discarded
	private final Map<String, IResourceHolder<CAMCryptoHandle>> cryptoHandleCache = MapCast.uncheckedCast(
			new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK));
	
	// Caches the entity per execution environment for quick access.
	private final MultiRequestReference<CMEntity> sessionEntityRef;
	
	
	private int retainPeriod = DEFAULT_ENTITY_RETAIN_PERIOD;
	// flag to indicate if entity pool is enabled
	private boolean enabled = DEFAULT_ENTITIY_ENABLED;

	private AtomicReference<CMQueryFactory> cmQueryFactoryRef;
	
	private CMEntityPool() {
		final XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		
		retainPeriod = config.getIntProperty("contentManagerCache[@retainPeriod]", DEFAULT_ENTITY_RETAIN_PERIOD);
		final int retainSize = config.getIntProperty("contentManagerCache[@retainSize]", DEFAULT_ENTITY_RETAIN_SIZE);
		enabled = config.getBooleanProperty("contentManagerCache[@enabled]", DEFAULT_ENTITIY_ENABLED);
	
		sessionEntityRef = new MultiRequestReference<CMEntity>();
		userCache = new LRUMap(retainSize);
		cmQueryFactoryRef = new AtomicReference<CMQueryFactory>(new CMQueryFactory());
		
		//if 'contentManagerCacheService' section of the XQEConfiguration.xml cannot be found, it enables contentManagerCacheService by default
		gUseCMCacheServiceConfig = config.getBooleanProperty("contentManagerCacheService[@enabled]", true);
		final int temp = config.getIntProperty("elapsedTimeToRetryCMCachService[@value]", 120);
		gElapsedTimeToRetryCMCachService = temp;
		gUseCMCacheService = gUseCMCacheServiceConfig;
	}

	private void initialize() {
		
	}
	
	private void release() {
		userCacheLock.lock();
		try	{
			userCache.clear();
		} finally {
			userCacheLock.unlock();
		}
		
		synchronized (cryptoHandleCache) {
			cryptoHandleCache.clear();
		}
	}
	
	@Deprecated
	public CMEntity get(String camPassport, Element biBusHeader) {
		return get(camPassport);
	}
	
	public CMEntity get(final String camPassport) {
		return get(camPassport, true);
	}
	
	/**
	 * Order matters: the per-environment reference is checked first and the shared LRU map only on
	 * a miss or expiry. With the pool disabled, every miss gets a new entity that is never shared.
	 * With enforceCreationTime set, an entity older than retainPeriod is replaced even if it was
	 * used recently.
	 */
	public CMEntity get(final String camPassport, boolean enforceCreationTime) {
		final ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		
		CMEntity entity;
		if ( null == execEnv ) {
			throw new XQERuntimeException( XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}

		entity = sessionEntityRef.get(execEnv);
		if (entity == null || !entity.isValid() || System.currentTimeMillis() - entity.lastAccessedAt() >= retainPeriod ) {
			
			if (enabled) {
				// use CAM passport as the key
				userCacheLock.lock();
				try {
					entity = (CMEntity) userCache.get(camPassport);
					if (entity == null || !entity.isValid() || 
							// creation time has expired, when it is enforced
							(enforceCreationTime && System.currentTimeMillis() - entity.creationTime() >= retainPeriod) ||  
							// last accessed time has expired
							(System.currentTimeMillis() - entity.lastAccessedAt() >= retainPeriod)) {
						// doesn't exist, or expired or invalidated:
						// create a new CMEntity and cache it
						entity = new CMEntity();
						userCache.put(camPassport, entity);
					} else {
						// The hit is returned without being stored in sessionEntityRef, so the
						// next call from this environment goes through the locked LRU lookup
						// again.
						return entity;
					}
				} finally {
					userCacheLock.unlock();
				}
			} else {
				entity = new CMEntity();
			}
			// Only a newly created entity is bound to this execution environment.
			sessionEntityRef.set(execEnv, entity);
		}

		return entity;
	}
	public void setCMQueryFactory(final CMQueryFactory factory) {
		if ( factory != null ) {
			cmQueryFactoryRef.set(factory);
		}
	}

	public ContentManagerQueryCommand createCMQuery() {
		return cmQueryFactoryRef.get().getNewCommand();
	}

	/**
	 * Like release, this clears userCache under userCacheLock. It also resets the
	 * cache-service switch to its configured value.
	 */
	public void clear() {
		userCacheLock.lock();
		try	{
			this.userCache.clear();
		} finally {
			userCacheLock.unlock();
		}
		this.sessionEntityRef.clear();
		gUseCMCacheService = gUseCMCacheServiceConfig;
	}
	
	/** This method is called from CMDataSource. It creates a new resource holder if it doesn't
	 *  already exist in the cache, otherwise returns the cached one.
	 *  It is used when a connection pool object is created for that id.
	 * @param handleId Id for which a corresponding Crypto handle exists
	 * @return A managed reference to a CAMCryptoHandle
	 */
	protected IResourceHolder<? extends ICryptoHandle> getOrCreateCryptoHandle(String handleId) {
		IResourceHolder<CAMCryptoHandle> handleHolder = null;
		if (SECBRIDGE_LOGGER.isOn()) {
	    	SECBRIDGE_LOGGER.log("Looking for a cached Crypto handle for id = " + handleId);
		}
		
		synchronized (cryptoHandleCache) {
			handleHolder = cryptoHandleCache.get(handleId);
				if (null == handleHolder) {
				// Handle doesn't exist in cache - create a new one and add it
			SECBRIDGE_LOGGER.log("No Crypto handle was found in the cache. Creating a new one.");
				// The holder is created empty and filled afterwards, because the handle's
				// constructor needs the holder itself.
				handleHolder = new SimpleResourceHolder<CAMCryptoHandle>(null, false);
				CAMCryptoHandle handle = new CAMCryptoHandle(handleId, handleHolder);
				handleHolder.reset(handle);
				// Add a new CMCryptoHandle to the cache
				cryptoHandleCache.put(handleId, handleHolder);
			} 
				else {
					// A released holder found in the cache is treated as an error instead of being
					// replaced.
					if (!handleHolder.isValid()) {
						// A cached handle is not expected to be released already
						SECBRIDGE_LOGGER.log(LogLevel.ERROR, "A Crypto handle was found in cache, but it was already released!");
						throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
					}

					SECBRIDGE_LOGGER.log("A valid Crypto handle was found in the cache. Ref-count incremented.");
				}
			}
		
		return handleHolder;
	}

	/** Removes the Crypto handle for the given id from the cache.
	 * @param handleId Id of the Crypto handle to remove from the cache
	 */
	protected void removeCryptoHandle(String handleId)  {
		synchronized (cryptoHandleCache) {
			if (SECBRIDGE_LOGGER.isOn()) {
				SECBRIDGE_LOGGER.log("Removing cached CAM Crypto handle for id = " + handleId);
			}
			cryptoHandleCache.remove(handleId);	     // Remove it from the cache always regardless
		}
	}
	
		// Records whether the cache service is available; remembers when it was found disabled
		public static void setIsCMCacheServiceEnabled( boolean state ){
			gIsCMCacheServiceEnabled = state;
			if ( !gIsCMCacheServiceEnabled){
				gDisabledCMCacheServiceDetectedAt = System.currentTimeMillis();
			}
		}

		// Determines whether to try using the cache service; once disabled, it is retried after the configured elapsed time
		public static boolean tryUsingCMCacheService() {
			if ( gUseCMCacheService) {
				if ( gIsCMCacheServiceEnabled){
					return true;
				}
				else {
					long temp = 1000*gElapsedTimeToRetryCMCachService; 
					
					long elapsedTime = System.currentTimeMillis() - gDisabledCMCacheServiceDetectedAt ;
					
					if (  elapsedTime > temp ) {
						return true;
					}
					else 
						return false;
				}
			}
			else return false;
		}
		
		public static void disableCMCacheServiceForTesting(){
			gUseCMCacheService = false;
		}
}

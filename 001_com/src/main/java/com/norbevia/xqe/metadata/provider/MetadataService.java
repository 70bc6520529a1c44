/*
 * Creates, caches and hands out metadata connections, picking each connection's class from a
 * provider table that is filled from configuration at start-up. Every getConnection overload ends
 * in the main getConnectionForObjects, which builds a cache key from the provider, locales,
 * passport or identities, search paths and connection string. It returns a cached connection if
 * one is connected and not stale, and otherwise instantiates the provider class, connects it and
 * caches it under the write lock. Reusable MOSER requests take a separate path that puts the entry
 * in the cache before connecting and shares it between threads. A background cleaner thread evicts
 * entries left unaccessed past their lifetime, release() drops every connection and logs usage
 * counters, and the same instance exposes base paths and tuning values read from configuration.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.ModelNotFoundException;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.NoMetadataReuseContext;
import com.norbevia.xqe.metadata.provider.nativeodp.NativeMetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.datasets.FlintServerManager;
import com.norbevia.xqe.util.datasets.IFlintServerManager;
import com.norbevia.xqemoser.MoserDataSource;
import com.norbevia.xqemoser.MoserEmbeddedModuleWrapper;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleManager;
import com.norbevia.xqemoser.MoserModuleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Element;

/**
 * A service used to manage the creation and caching of MetadataConnection objects.
 */
public final class MetadataService 
{
  //----------------------------------------------------------------------------
  
  /** A constant for referring to the MFW4J metadata provider. */
  public static final String MFW4J = "MFW4J";
  
  /** A constant for referring to the NATIVEODP metadata provider. */
  public static final String NATIVEODP = "NATIVEODP";
  
  /**
   * Provider name that sends reusable requests through getThreadSafeConnection and that
   * getProviderTypeFromModelPath returns for module-like model paths.
   */
  public static final String MOSER = "MOSER";
  
  public static final String JSON = "JSON";
 
  
  /** Force CM Trusted */
  public static final Integer FORCE_CM_TRUSTED = 0;
  /** Ignore Metadata update retain periods */
  public static final Integer FORCE_METADATA_REFRESH = 1;
  /** Metadata request from product */
  public static final Integer METADATA_REQUEST = 2;
  
  //----------------------------------------------------------------------------
  
  private static final boolean DEFAULT_CACHE_CLEANER_ENABLED = true;
  /**
   * Milliseconds the cleaner thread waits between scans when configuration gives no
   * wakeupInterval.
   */
  private static final long DEFAULT_CACHE_CLEANER_WAKEUP_INTERVAL = 10 * 1000L;                 // 10 seconds
  /**
   * Milliseconds an entry may go unaccessed before the cleaner evicts it; a per-entry lifeTime of
   * zero or more takes precedence, and configuration can override this default.
   */
  private static final long DEFAULT_CONNECTION_LIFETIME = 3 * 60 * 1000L;                       // 3 minutes.

  
  private static final String CFG_NAME = "[@name]";
  private static final String CFG_CLASS_NAME = "[@className]";  
  private static final String CFG_ENABLED = "[@enabled]";
  private static final String CFG_WAKEUP_INTERVAL = "[@wakeupInterval]";
  private static final String CFG_CONNECTION_LIFETIME = "[@connectionLifetime]";  
  /**
   * Configuration prefix shared by the three cleaner settings read in loadProviders.
   */
  private static final String CACHE_CLEANER = "metadataService.cacheCleaner";
  private static final String LOG_GROUP = "MetadataService"; 
  private static final String LOGMSG_CONNECTION_CREATED = "Connection created ";
  private static final String LOGMSG_CONNECTION_REUSED = "Connection reused ";
  private static final String LOGMSG_CONNECTION_STALE = "Stale connection was not reused ";
  private static final String LOGMSG_CONNECTION_EXPIRED = "Connection expired ";
  private static final String LOGMSG_CONNECTION_RELEASE_FAILED = "Connection release failed: ";
  private static final String LOGMSG_CAUSED_BY = "; Caused by: ";  
  private static final String LOGMSG_INITIALIZING_SERVICE = "Initializing service";  
  private static final String LOGMSG_PROVIDER_LOAD_FAILED = "Failed to load provider: ";
  private static final String LOGMSG_STARTED_CLEANER = "Connection cache cleaner thread was started";
  private static final String LOGMSG_STOPPED_CLEANER = "Connection cache cleaner thread was stopped";  
  private static final String LOGMSG_RELEASING_SERVICE = "Releasing service";
  
  private static final String ERRMSG_PROVIDER_NAME_MISSING = "providerName was null";
  private static final String ERRMSG_CONNECTION_STRING_MISSING = "connectionString was null";

  /**
   * Configuration key for useIdentities, which decides whether reusable cache keys carry the
   * identity list instead of the passport.
   */
  private static final String USE_IDENTITIES = "metadataService.useIdentities";
  private static final String MOSER_BASE_PATH = "metadataService.moserBasepath";
  private static final String DEFAULT_MOSER_BASEPATH = "/bi/v1/metadata/modules/";
  private static final String MOSER_BASE_MODULES_PATH = "metadataService.moserBaseModulesPath";
  private static final String DEFAULT_MOSER_BASE_MODULES_PATH = "/bi/v1/metadata/base_modules/";
  private static final String MOSER_CONFIG_BASE_PATH = "metadataService.moserConfigBasepath";
  private static final String DEFAULT_MOSER_CONFIG_BASEPATH = "/bi/v1/configuration/keys/";
  private static final String MOSER_PARQUETS_BASE_PATH = "metadataService.moserParquetsBasepath";
  private static final String DEFAULT_MOSER_PARQUETS_BASEPATH = "/bi/v1/metadata/parquets/";
  //V1 content basepath
  private static final String CONTENT_SERVICE_PATH = "metadataService.contentServiceBasepath";
  private static final String DEFAULT_CONTENT_SERVICE_BASEPATH = "/bi/v1/objects/";

  //V1 content search basepath
  private static final String CONTENT_SERVICE_SEARCH_PATH = "metadataService.contentServiceSearchBasepath";
  private static final String DEFAULT_CONTENT_SERVICE_SEARCH_BASEPATH = "/bi/v1/search_path";

  /**
   * Configuration keys for the MOSER stale-check tuning values; this class only stores them and
   * returns them through getters.
   */
  private static final String MOSER_CONNECTION_CHECK_STALE_PERIOD = "metadataService.moserConnectionCheckStalePeriod";
  private static final String MOSER_CONNECTION_CHECK_STALE_LARGE_ETAGS = "metadataService.moserConnectionCheckStaleLargeEtags";

  // default period (ms) for the moser connection stale check
  private static final long DEFAULT_MOSER_CONNECTION_CHECK_STALE_PERIOD = 5000;  
  // default threshold of etags for the moser connection stale check
  private static final int DEFAULT_MOSER_CONNECTION_CHECK_STALE_LARGE_ETAGS = 20;  
  
  /**
   * Configuration key for bMoserGetAllModules, which defaults to true.
   */
  private static final String MOSER_GET_ALL_MODULES = "metadataService.moserGetAllModules";  
  
  /**
   * System property whose presence replaces the configured MOSER base path and sets the csv2pq and
   * dsdriver paths.
   */
  private static final String SERVICE_PREFIX_ENV = "SERVICE_PREFIX";

  //----------------------------------------------------------------------------

  private static SingletonHelper<MetadataService> singletonHelper = new SingletonHelper<MetadataService>()
  {
    // The constructor runs initialize(), so creating the singleton already loads providers and may
    // start the cleaner thread.
    protected MetadataService newInstance()
    {
      return new MetadataService();
    }
    
    protected void initializeImpl(MetadataService theInstance)
    {
      // Nothing to do here -- we do the initialization and "start-up" in the
      // constructor.
    }    
    
    // Shutting down the singleton stops the cleaner and releases all cached connections.
    protected void releaseImpl(MetadataService theInstance)
    {
      theInstance.release();
    }      
  };  
  
  //----------------------------------------------------------------------------
  
  private final Map<String, Class<?>> providers = new HashMap<String, Class<?>>();
   
  /**
   * Maps each composite key to its entry. The map is concurrent, but compound steps such as
   * lookup-then-insert and scan-then-remove are still bracketed by cacheLock.
   */
  private final ConcurrentHashMap<ArrayWrapper<Object>, ConnectionEntry> connectionCache = 
    new ConcurrentHashMap<ArrayWrapper<Object>, ConnectionEntry>();
    
  //
  // Regular lock, you can't upgrade from the read lock to the write lock; 
  // therefore, clients need to release the read lock before trying to acquire 
  // the write lock.
  //
  private final ReadWriteLock cacheLock = new ReentrantReadWriteLock(true); 
  
  /**
   * Stays false until loadProviders reads the configured value, whose own default is true.
   */
  private boolean cacheCleanerEnabled = false;
  private long cacheCleanerWakeupInterval = DEFAULT_CACHE_CLEANER_WAKEUP_INTERVAL;
  /**
   * Fallback eviction age for the cleaner; a value of zero or less stops all eviction (see
   * cacheCleanerTask).
   */
  private long connectionLifetime = DEFAULT_CONNECTION_LIFETIME; 
    
  /**
   * Set only by startCacheCleaner; setCacheCleanerWakeupInterval interrupts it only when it is
   * non-null.
   */
  private Thread cacheCleanerThread = null;
  private final ReentrantLock cacheCleanerThreadLock = new ReentrantLock();
  /**
   * The cleaner awaits this condition with a timeout, so each pass starts at the latest one
   * wake-up interval after the previous one.
   */
  private final Condition cacheCleanerThreadCondition = cacheCleanerThreadLock.newCondition();  
  /**
   * Volatile so the cleaner thread sees the flag cleared by stopCacheCleaner without holding a
   * lock.
   */
  private volatile boolean cacheCleanerRunning = false;
  
  /**
   * Created lazily by getLogger on first use.
   */
  private XQELogger logger = null;
  
  // These need to be atomic since they are accessed from multiple threads.
  
  private final AtomicLong numConnectionsCreated = new AtomicLong(0);
  /**
   * Together with numConnectionsCreated, these counters are only read when release() builds its
   * statistics log.
   */
  private final AtomicLong numConnectionsReused = new AtomicLong(0);
  private final AtomicLong numConnectionsExpired = new AtomicLong(0);
  private final AtomicLong numConnectionsInvalidated = new AtomicLong(0);  
  
  /**
   * When true, reusable requests not forced to CM trusted key the cache on the identity list
   * rather than the passport.
   */
  private boolean useIdentities = false;
  
  private String moserBasePath;
  
  private String moserBaseModulePath;
  
  /**
   * Set only when the SERVICE_PREFIX system property exists; otherwise stays null.
   */
  private String csvToParquetBasePath;
  
  /**
   * Also set only under SERVICE_PREFIX, and then to a fixed path rather than a configured one.
   */
  private String dsdriverBasePath;
  
  private String moserParquetsBasePath;
  
  private String moserConfigBasePath;
  
  private String contentServiceBasePath;
  private String contentServiceSearchBasePath;

  /**
   * Both stay -1 until loadProviders reads configuration, which supplies defaults of 5000 ms and
   * 20.
   */
  private long moserConnectionCheckStalePeriod = -1;
  private int moserConnectionCheckStaleLargeEtags = -1;
  
  /**
   * Read from configuration with a default of true and exposed through getMoserAllModules.
   */
  private boolean bMoserGetAllModules = true;
  
  //----------------------------------------------------------------------------
  
  /**
   * Bare-bones constructor to make the constructor private. 
   */
  private MetadataService()
  {
    // Fails with an XQERuntimeException if XQEService is not initialized yet, so the singleton
    // cannot be created before that service.
    initialize();
  }

  //----------------------------------------------------------------------------

  /**
   * Gets the current singleton instance for this class.  
   * @return The current singleton instance for this class.
   */
  public static MetadataService getInstance()
  {
    // Delegates to the helper, which constructs the instance through newInstance when needed.
    return singletonHelper.getInstance();
  }

  /**
   * Deinitializes and releases the current singleton instance for this class.
   */
  public static void releaseInstance()
  {
    // Through the helper this reaches releaseImpl and thus release().
    singletonHelper.releaseInstance();
  }
  
  //----------------------------------------------------------------------------
  // Initialize/release.
  //----------------------------------------------------------------------------
  
  /**
   * Initialize the metadata service. Register providers, initialize cache and clean up thread.
   */
  protected void initialize()
  {
    // Precondition: provider loading reads XQE configuration, which depends on the initialized
    // service.
    if ( ! XQEService.isInitialized() ) {
      throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
    }
    
    getLogger().log(LOGMSG_INITIALIZING_SERVICE);
    
    // Must run before the cleaner check, because loadProviders is what sets cacheCleanerEnabled
    // from configuration.
    loadProviders();
    
    if (this.cacheCleanerEnabled)
    {
      startCacheCleaner();
    }
  }
  
  /**
   * Release the metadata service and all of its connections.
   */  
  protected void release()
  {
    // Shutdown order: stop the cleaner, release and clear every cached connection under the write
    // lock, then log the counters.
    XQELogger traceLogger = getLogger();
    traceLogger.log(LOGMSG_RELEASING_SERVICE);
    
    // This only clears the running flag; the cleaner thread exits when its current wait ends and
    // it sees the flag.
    stopCacheCleaner();
    
    // The write lock keeps lookups and inserts out while connections are released and the map is
    // emptied.
    cacheLock.writeLock().lock();
    try 
    {    
      for(ConnectionEntry entry : connectionCache.values())
      {    
        // Each connection is released in its own try, so one failing connection is logged at WARN
        // and the rest are still released.
        try 
        {
          MetadataConnection mdConnection = entry.getConnection();
          if (null != mdConnection) mdConnection.release();
        } 
        catch (Throwable ex)
        {
          if (traceLogger.isOn(LogLevel.WARN)) 
          {
            traceLogger.log(LogLevel.WARN, LOGMSG_CONNECTION_RELEASE_FAILED + entry.getKey() + LOGMSG_CAUSED_BY, ex);
          }
        }
      }
      // Clearing after the loop leaves the map empty even for entries whose release threw.
      connectionCache.clear();
    } 
    finally
    {
      cacheLock.writeLock().unlock();
    }
    
    // The statistics text is built only when tracing is on.
    if (traceLogger.isOn())
    {
      StringBuilder buf = new StringBuilder();
      buf.append("[MetadataService Stats]");
      buf.append("\n* Connections created: ").append(numConnectionsCreated.longValue());
      buf.append("\n* Connections reused: ").append(numConnectionsReused.longValue());
      buf.append("\n* Connections expired: ").append(numConnectionsExpired.longValue());
      buf.append("\n* Connections invalidated: ").append(numConnectionsInvalidated.longValue());
      
      traceLogger.log(buf.toString());
    }
  }
  
  /**
   * Counts every connection created by the main and native paths, whether or not it was cached.
   */
  public long getNumberOfConnectionsCreated() 
  {
    return numConnectionsCreated.get();
  }
  
  // Removes the cached connections whose key contains the given package name.
  public void invalidateEntriesForJUNITPackage(String packageName)
  {
    // Drops every entry whose key text contains packageName, counting each as expired; the
    // connections are only removed from the map, not released or deregistered.
    XQELogger traceLogger = getLogger();
    traceLogger.log(LOGMSG_RELEASING_SERVICE);
    
    cacheLock.writeLock().lock();
    try 
    {
      Set<Map.Entry<ArrayWrapper<Object>, ConnectionEntry>> cacheEntries = connectionCache.entrySet();        
      Iterator<Map.Entry<ArrayWrapper<Object>, ConnectionEntry>> entryIt = cacheEntries.iterator();              
      while(entryIt.hasNext())
      {
        Map.Entry<ArrayWrapper<Object>, ConnectionEntry> entry = entryIt.next();  
        ConnectionEntry connEntry = entry.getValue();
        // Matching goes by the key's toString(); an empty packageName matches every key, because
        // any string contains the empty string.
        if (connEntry.getKey().toString().contains(packageName))
        {
          this.numConnectionsExpired.incrementAndGet();
          entryIt.remove();         
        }
      }
    } 
    finally
    {
      cacheLock.writeLock().unlock();
    }
  }  
  
  /**
   * Null checks shared by all connection paths; each failure throws an XQERuntimeException with an
   * internal-error key.
   */
  private static void validateArguments(String providerName, String connectionString, IExecutionEnvironment execEnv)
  {
    if (null == providerName) 
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "MetadataService requires a provider name.");
    if (null == connectionString) 
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "MetadataService requires a connection string.");
    if (null == execEnv) throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
  }

  /**
   * The array positions must match FORCE_CM_TRUSTED (0), FORCE_METADATA_REFRESH (1) and
   * METADATA_REQUEST (2), which getRequestContext uses to read the flags back.
   */
  public static boolean[] getConnectionOptions(boolean forceCMTrusted, 
		  boolean forceMetadataRefresh, boolean metadataRequest)
  {
	  return  new boolean[] {forceCMTrusted, forceMetadataRefresh, metadataRequest};
  }
  
  /**
   * Builds the request context a provider connects with. A null locale or passport falls back to
   * the request environment, and the three option flags and the connection element are copied onto
   * the context.
   */
  public static MFWRequestContext getRequestContext(IExecutionEnvironment execEnv, String contentLocale, 
		  String productLocale, String userPassport, boolean[] connectionOptions)
  {
	  // Placeholder provider and connection strings are passed so that only execEnv is actually
	  // checked.
	  validateArguments("dummy1", "dummy2", execEnv);
	    
	    // The cast requires the environment's request environment to be a RequestEnvironment, or a
	    // ClassCastException follows.
	    RequestEnvironment reqEnv = (RequestEnvironment) execEnv.getRequestEnvironment();
	    
	    if (null == productLocale)
	    {
	        productLocale = LocaleConverter.localeToStr(reqEnv.getProductLocale());	  
	    }
	    
	    if (null == contentLocale)
	    {
	        contentLocale = LocaleConverter.localeToStr(reqEnv.getRunLocale());
	    }
	    
	    // The environment passport is used only when the caller gave none; if both are null, the
	    // context gets a null passport.
	    if ( null == userPassport  && null != reqEnv.getCAMPassport() )
	    {
	    	userPassport = reqEnv.getCAMPassport();
	    }
	    
	    MFWRequestContext aContext = MFWRequestContext.create(productLocale, contentLocale, userPassport);
	    
	    // set the connection options
	    boolean forceCMTrusted      = connectionOptions[FORCE_CM_TRUSTED];
	    // connectionOptions needs at least three elements, or these reads throw
	    // ArrayIndexOutOfBoundsException.
	    boolean forceMetadataRefresh =  connectionOptions[FORCE_METADATA_REFRESH];
	    boolean metadataRequest     =  connectionOptions[METADATA_REQUEST];
	    
	    // The header is set up before the option flags are applied to the context.
	    reqEnv.setUpMFWContextHeader(aContext);
	    
	    aContext.setForceCMTrusted(forceCMTrusted);
	    aContext.setIgnoreMetadataUpdateRetainPeriod(forceMetadataRefresh);
	    aContext.setMetadataRequest(metadataRequest);
	 
	    aContext.setXQEExecutionEnvironment(execEnv);
	    
	    aContext.setAdvancedIDResolution(true);
	    
	    if (null != execEnv.getConnectionElement())
	    {
	      // The context gets a clone of the connection element, so changes on either side do not
	      // reach the other.
	      Element connectionSpec = (Element) execEnv.getConnectionElement().clone();
	      aContext.setConnectionSpec(connectionSpec);
	    } 
	    
	    return aContext;
  }
   
  /**
   * Convenience form with all connection options false and no object names.
   */
  public MetadataConnection getConnection(String providerName, String connectionString, 
                                          IExecutionEnvironment execEnv, boolean reuseCachedConnection)
  {
    return getConnectionForObjects(providerName,connectionString,execEnv,reuseCachedConnection,null);
  }
  
  /**
   * Uses default options: not CM trusted, no forced refresh, not a metadata request.
   */
  public MetadataConnection getConnectionForObjects(String providerName, String connectionString, 
          IExecutionEnvironment execEnv, boolean reuseCachedConnection, Set<String> objNames)
  {  	  
    boolean forceCMTrusted = false;
    boolean forceMetadataRefresh = false;
    boolean metadataRequest = false;
    boolean[] connectionOptions = getConnectionOptions(forceCMTrusted, forceMetadataRefresh, metadataRequest);
    
    return getConnectionForObjects(providerName, connectionString, execEnv, reuseCachedConnection, connectionOptions, objNames);
  }
  
  /**
   * Same as the default form except that forceCMTrusted is true, which keeps the result out of
   * cache lookups and inserts on the main path.
   */
  public MetadataConnection getConnectionForceCMTrusted  
                                          (String providerName, String connectionString, IExecutionEnvironment execEnv, 
                                          boolean reuseCachedConnection)
  {
    boolean forceCMTrusted = true;
    boolean forceMetadataRefresh = false;
    boolean metadataRequest = false;
    boolean[] connectionOptions = getConnectionOptions(forceCMTrusted, forceMetadataRefresh, metadataRequest);
    
    return getConnection(providerName, connectionString, execEnv, reuseCachedConnection, connectionOptions);
  }  
  
  /**
   * Create or return a cached MetadataConnection object. For models that need to connect to CM for data source
   * information, the CM credentials come from the execution environment.
   * @param providerName name of the metadata provider to use
   * @param connectionString connection string used for connecting to metadata provider
   * @param execEnv execution environment used for metadata connection authentication
   * @param reuseCachedConnection indicates whether or not to reuse cached connections
   * @param connectionOptions indicates the options and metadata request flag to use when creating the connection
   * @return cached or new MetadataConnection object
   */  
  public MetadataConnection getConnection(String providerName, String connectionString, 
		  IExecutionEnvironment execEnv, boolean reuseCachedConnection, boolean[] connectionOptions)
  {
    return getConnectionForObjects(providerName, connectionString, execEnv, reuseCachedConnection, connectionOptions,
            null);
  }
  
  /**
   * Create or return a cached MetadataConnection object. For models that need to connect to CM for data source
   * information, the CM credentials come from the execution environment.
   * @param providerName name of the metadata provider to use
   * @param connectionString connection string used for connecting to metadata provider
   * @param execEnv execution environment used for metadata connection authentication
   * @param reuseCachedConnection indicates whether or not to reuse cached connections
   * @param connectionOptions indicates the options and metadata request flag to use when creating the connection
   * @param objNames names of the objects the connection is requested for
   * @return cached or new MetadataConnection object
   */
  public MetadataConnection getConnectionForObjects(String providerName, String connectionString, 
          IExecutionEnvironment execEnv, boolean reuseCachedConnection, boolean[] connectionOptions, Set<String> objNames)
  {    
    // Both locales and the passport come from the request environment here, so getRequestContext
    // never needs its null fallbacks on this path.
    validateArguments(providerName, connectionString, execEnv);
    
    RequestEnvironment reqEnv = (RequestEnvironment) execEnv.getRequestEnvironment();
    
    String contentLocale = LocaleConverter.localeToStr(reqEnv.getRunLocale());
    String productLocale = LocaleConverter.localeToStr(reqEnv.getProductLocale());
    String expressionLocale = LocaleConverter.localeToStr(reqEnv.getExpressionLocale());
    String userPassport = reqEnv.getCAMPassport();    
    
    MFWRequestContext requestContext = getRequestContext(execEnv, contentLocale, productLocale, userPassport, connectionOptions);
    // The expression locale is passed separately because the request context carries only the
    // content and product locales.
    return getConnectionForObjects(providerName, connectionString, expressionLocale, execEnv, reuseCachedConnection,
            requestContext, objNames);
  }
    
  /**
   * Overload for callers that already hold a request context; no object names.
   */
  public MetadataConnection getConnection(String providerName, String connectionString, String expressionLocale, 
                                          IExecutionEnvironment execEnv, boolean reuseCachedConnection, MFWRequestContext requestContext)
  {
    return getConnectionForObjects(providerName, connectionString, expressionLocale, execEnv, reuseCachedConnection,
            requestContext, null);
  }

  /**
   * Central lookup-or-create path for all connection overloads. The order is: validate, resolve
   * the provider class, build the key, hand reusable MOSER requests to the thread-safe path, try
   * the cache under the read lock, create and connect a new instance, then re-check and insert
   * under the write lock.
   */
  public MetadataConnection getConnectionForObjects(String providerName, String connectionString, String expressionLocale,
          IExecutionEnvironment execEnv, boolean reuseCachedConnection, MFWRequestContext requestContext,
          Set<String> objNames)
  {
    
    validateArguments(providerName, connectionString, execEnv);  
    
    XQELogger traceLogger = getLogger();
 
    // Providers come from configuration or registerProvider; an unknown name fails with
    // MD_UnknownMetadataProvider.
    Class<?> providerClass = providers.get(providerName);
    if (null == providerClass)
    {
        throw new XQERuntimeException(XQEMessageKeys.MD_UnknownMetadataProvider, providerName);
    }
    
    RequestEnvironment reqEnv = (RequestEnvironment) execEnv.getRequestEnvironment();
    if (null == reqEnv)
    {
        throw new XQERuntimeException(XQEMessageKeys.GEN_RequestEnvironmentMissing_INTERNAL);
    }
    
    // Both flags come from the context, not from any option array, so a caller-built context
    // decides them.
    boolean forceCMTrusted      = requestContext.getForceCMTrusted();
    boolean forceMetadataRefresh = requestContext.getIgnoreUpdateRetainPeriod();
    
    // A null expression locale is filled from the request environment, so it always takes part in
    // the key.
    if (null == expressionLocale)
    {
        expressionLocale = LocaleConverter.localeToStr(reqEnv.getExpressionLocale());
    }
    
    String contentLocale = requestContext.getContentLocale();
    String productLocale = requestContext.getProductLocale();
    String userPassport = requestContext.getUserPassport();
    
    // Object names decide whether this request is for the source of an embedded module, which
    // allows reuse even where the context forbids it.
    boolean bSrcOfEmbeddedModule = MoserEmbeddedModuleWrapper.isSourceModule(objNames);
    
    // Reuse needs the caller's consent plus either context permission or an embedded source
    // module; for example, reuseCachedConnection true, canReuse() false and a source module gives
    // true.
    boolean masterReuse = (NoMetadataReuseContext.canReuse() || bSrcOfEmbeddedModule ) && reuseCachedConnection;
    
    boolean bMoser = MOSER.equals(providerName);
    // leave the locales out of the key for reused moser connections of embedded source modules
    boolean bIgnoreLocale = ( masterReuse ) && ( bMoser ) && ( bSrcOfEmbeddedModule );
        
    // Two requests share a cached connection only if every part matches: provider, three locales
    // (null when ignored), passport or identities, connection and sign-on search paths, and the
    // connection string.
    ArrayWrapper<Object> key = new ArrayWrapper<Object>
    (
       providerName,
       bIgnoreLocale ? null : contentLocale,
       bIgnoreLocale ? null : productLocale,
       bIgnoreLocale ? null : expressionLocale,      
          
       getPassportOrIdentitiesForKey(masterReuse, userPassport, forceCMTrusted, reqEnv),

       execEnv.getConnectionSearchPath(),
       execEnv.getSignOnSearchPath(),
       connectionString
    );
    
    // reusable moser connections are shared between threads
    if ( masterReuse && MOSER.equals(providerName) )
    {        
    	// Reusable MOSER connections never reach the read-lock lookup below; all their cache
    	// handling happens in getThreadSafeConnection.
    	return getThreadSafeConnection(key, providerClass, connectionString, expressionLocale, 
                execEnv, requestContext, objNames);
        
    }
      
    // Look for an existing MC in the cache if it is reusable.  
    ConnectionEntry entry = null;
    // Stays null on a cache miss or when the lookup is skipped, which leads to creating a new
    // connection.
    MetadataConnection result = null;
    
    // Cache reads are skipped for CM-trusted requests and for requests that collect logs, so those
    // always get a fresh connection.
    if (masterReuse && ! forceCMTrusted && ! CollectXQELogs.isLoggingEnabled(reqEnv) )
    {
        // The read lock lets many threads look up entries at once, while excluding the writer's
        // check-and-insert step.
        cacheLock.readLock().lock();
        try
        {        
            entry = connectionCache.get(key);        
            if(null != entry)
            {
                result = entry.getConnection();
            }
        }
        finally 
        {
            cacheLock.readLock().unlock();
        }
        
        // A cached connection that is not connected is neither reused nor removed here; the insert
        // step later replaces its entry.
        if (result != null && result.isConnected())
        {
            // A connected, non-stale connection has its metadata refreshed before it is handed
            // out, and the reuse is counted.
            if (!result.isStale(forceMetadataRefresh, requestContext.getMetadataRequest()))
            {
                result.refreshMetadata();            
                
                if (traceLogger.isOn()) 
                {
                    traceLogger.log(LOGMSG_CONNECTION_REUSED + key);
                }
                
                numConnectionsReused.incrementAndGet();
                
                // Nags are transferred to the caller's environment on every return path that goes
                // through the cache.
                result.transferNags(execEnv);
                return result; 
            }
            else
            {
                if (traceLogger.isOn())
                {
                    traceLogger.log(LOGMSG_CONNECTION_STALE + key);
                }
                // A stale entry is removed and deregistered; control then falls through to create
                // a replacement.
                entry.removeFromCache();
            }
        }
    }
    
    // Create a new MetadataConnection object.
    
    try 
    {
        // Reflection needs a public no-argument constructor. A ModelNotFoundException from it is
        // rethrown unchanged; any other failure is logged and wrapped as GEN_UnexpectedException.
        result = (MetadataConnection)providerClass.newInstance();
    } 
    catch (ModelNotFoundException e )
    {
        throw e;
    }
    catch (Exception e)
    {
        traceLogger.log(LogLevel.ERROR, "Failed to create provider instance: ", e);
        throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
    }
    try 
    {
      // If connect throws, the half-built connection is released before the exception propagates,
      // so nothing is cached for it.
      result.connect(connectionString, expressionLocale, execEnv, requestContext);
    }
    catch(RuntimeException e)
    {
        result.release();        
        throw e;             
    }
        
   // a moser connection that is not reused is not cached
   if ( (!masterReuse && MOSER.equals(providerName) ) )
   {	   
	   // Only non-reusable MOSER connections get here, since reusable ones took the thread-safe
	   // path; they are returned uncached, uncounted and without transferNags.
	   return result;
   }
   
    // Insert newly created MC in the cache if it is reusable.        
    cacheLock.writeLock().lock();
    // The write lock makes the re-check and the insert one atomic step with respect to other cache
    // users.
    try 
    {
        // This double check uses the same conditions as the read step, to catch an entry another
        // thread added while this one was connecting.
        if (masterReuse && ! forceCMTrusted && ! CollectXQELogs.isLoggingEnabled(reqEnv) )
        {
            // Check for concurrent add.
        
            entry = connectionCache.get(key);
            
            MetadataConnection oldConnection = null; 
                                        
            if (null != entry)
            {                
                oldConnection = entry.getConnection();             
            }
                
            // If another thread's connected entry exists, it wins: the new connection is released
            // and the existing one is returned and counted as reused.
            if (oldConnection != null && oldConnection.isConnected() )
            {
                if (traceLogger.isOn()) 
                {
                    traceLogger.log(LOGMSG_CONNECTION_REUSED + key);
                }
            
                numConnectionsReused.incrementAndGet();
                
                result.release();
                
                oldConnection.transferNags(execEnv);
                return oldConnection;
            }
        }
                
        // Connections are cached whenever reuse is allowed and they are not forced to CM trusted,
        // even log-collecting ones. Those requests still never read from the cache.
        if (masterReuse && ! forceCMTrusted )
        {
            // put replaces any entry left under the key, such as a disconnected one skipped above.
            entry = new ConnectionEntry(key, result);
            connectionCache.put(key, entry);
        }
    
        if (traceLogger.isOn()) 
        {
            traceLogger.log(LOGMSG_CONNECTION_CREATED + key);
        }
    
        // Counted as created even when the connection was not cached, as with CM-trusted requests.
        numConnectionsCreated.incrementAndGet();             
    }
    finally
    {
        cacheLock.writeLock().unlock();
     }
    
    result.transferNags(execEnv);            
    return result;    
  }
  
  /*
   * Thread safe version for multi-threading.
   */
  protected MetadataConnection getThreadSafeConnection(ArrayWrapper<Object> key, Class<?> providerClass, String connectionString, 
          String expressionLocale, IExecutionEnvironment execEnv, MFWRequestContext requestContext, Set<String> objNames)
  {
      // Cache path for reusable MOSER requests. A stale or Flint-mismatched entry is removed; a
      // valid one is reconnected with this request's arguments and returned. Otherwise an
      // unconnected entry is put in the cache first and connected afterwards, so threads share one
      // instance.
      ConnectionEntry entry = null;
      cacheLock.readLock().lock();
      try
      {
          entry = connectionCache.get(key);
      }
      finally
      {
          cacheLock.readLock().unlock();
      }
  
      boolean forceMetadataRefresh = requestContext.getIgnoreUpdateRetainPeriod();
  
      if (entry != null)
      {
          MetadataConnection mc = entry.getConnection();
          if (mc != null)
          {
              boolean stale = false;

              // A MoserMetadataConnection decides staleness per requested object names, while
              // other connections use the refresh and metadata-request flags.
              if (mc instanceof MoserMetadataConnection) {
                  stale = ((MoserMetadataConnection) mc).isStaleForObject(objNames);
              } else {
                  stale = mc.isStale(forceMetadataRefresh, requestContext.getMetadataRequest());
              }

              if (stale)
              {
                entry.removeFromCache();
              }
              else
              {
                  // The environment flag is checked first; only if it is false does
                  // isMCStillValidForFlint inspect the connection's data sources.
                  if(execEnv.getIsMCStillValidForFlint() || isMCStillValidForFlint(mc, execEnv)) 
                  {
                      // A reused shared connection is connected again with this request's locale,
                      // environment and context before it is returned.
                      mc.connect(connectionString, expressionLocale, execEnv, requestContext);
                      mc.transferNags(execEnv);
                      return mc;
                  }
                  else
                  {
                      // An entry whose data sources no longer match the Flint state is dropped, so
                      // a new one is built below.
                      entry.removeFromCache();
                  }
              }
          }
      }
  
      cacheLock.writeLock().lock();
      try
      {
          // The instance is created unconnected under the write lock. putIfAbsent keeps an entry
          // another thread stored first, and both threads then connect that same shared instance.
          entry = new ConnectionEntry(key, (MetadataConnection)providerClass.newInstance());
          // keep the entry if another thread added one concurrently
          ConnectionEntry other = connectionCache.putIfAbsent(key, entry);
          if (other!=null) {
              entry=other;
          }
      }
      catch (ModelNotFoundException e )
      {
          throw e;
      }
      catch (Exception e)
      {
          throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
      }
      finally
      {
          cacheLock.writeLock().unlock();
      }
  
      MetadataConnection mc = entry.getConnection();
      // Connect runs after the write lock is released, so other cache users are not blocked while
      // the connection is established.
      mc.connect(connectionString, expressionLocale, execEnv, requestContext);
  
      // A lifetime of zero or more reported by the MOSER connection becomes this entry's own
      // eviction age, used by the cleaner instead of connectionLifetime.
      if (( mc instanceof MoserMetadataConnection ) && ( ((MoserMetadataConnection) mc).getLifeTime() >= 0 ))
      {
          entry.lifeTime =  ((MoserMetadataConnection) mc).getLifeTime(); 
      }
  
      mc.transferNags(execEnv);
      return mc;
  }
  
  /**
   * Returns false when a cached data source's interface no longer fits the current Flint state.
   * The check applies only to MoserMetadataConnection with lazy conversion enabled; otherwise it
   * returns true at once. The environment flag is true only while the check runs and is false
   * again on every return.
   */
  public boolean isMCStillValidForFlint(MetadataConnection metaConnection,
          IExecutionEnvironment execEnv)
  {
      execEnv.setIsMCStillValidForFlint(true);

      // The lazy-conversion setting defaults to false, in which case the loop is skipped and the
      // method reports valid.
      XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
      if (metaConnection instanceof MoserMetadataConnection
              && config.getBooleanProperty("queryExecution.flintServer.lazyConversion[@enabled]", false)) 
      {
          // Check whether the Flint service is running.
          boolean isFlintRunning = false;
          // Flint counts as running only if the dataset manager and its server manager both exist
          // and the state is RUNNING.
          if ((null != MoserModuleManager.getDatasetManager())
                  && (null != MoserModuleManager.getDatasetManager().getFlintServerManagerInstance())) 
          {
              IFlintServerManager ftServerMgr = MoserModuleManager.getDatasetManager()
                      .getFlintServerManagerInstance();
              if (FlintServerManager.FlintServerState.RUNNING == ftServerMgr.getFlintServerState()) 
              {
                  isFlintRunning = true;
              }

          }

          // Check each model data source currently cached if the current state of Flint(running or not) matches the interface
          for (IModelDataSource modelDS : metaConnection.getModelDataSources())
          {              
              String interfaceName = modelDS.getInterface();
              // A mismatch is a FLINT data source while Flint is down, or a PARQUET one while it
              // runs; either makes the connection invalid.
              if (("FLINT".equals(interfaceName) && !isFlintRunning) 
                      || ("PARQUET".equals(interfaceName) && isFlintRunning)) 
              {
                  execEnv.setIsMCStillValidForFlint(false);
                  return false;
              }
              else if ("FLINT".equals(interfaceName) && isFlintRunning)
              {
                  // Update the lastAccessTime field in the Dataset model.
                  try 
                  {
                      // A FLINT data source with Flint running has its dataset touched; the cast
                      // requires it to be a MoserDataSource. Any failure is logged at WARN and
                      // makes the connection invalid.
                      MoserModuleUtil.touchFlintDataset((MoserDataSource) modelDS, execEnv);
                  }
                  catch (Exception e)
                  {
                      getLogger().log(
                              LogLevel.WARN,
                              String.format("Cannot reuse cached plan for metadata connection '%s' due to: %s.",
                                      metaConnection.toString(), e.getLocalizedMessage()));
                      execEnv.setIsMCStillValidForFlint(false);
                      return false;
                  }
              }
          }
      }
      // Reached when every data source matched, or when the check did not apply.
      execEnv.setIsMCStillValidForFlint(false);
      return true;
  }
  
   /**
    * Picks the credential part of the cache key. Identities are used only with reuse on,
    * useIdentities set and not CM trusted; for example reuse true, useIdentities true,
    * forceCMTrusted false gives the identity list, while forceCMTrusted true gives the passport.
    */
   public Object getPassportOrIdentitiesForKey(boolean reuseConnection,String userPassport,boolean forceCMTrusted,
                                               RequestEnvironment reqEnv)
   {
     Object passportOrIdentities = null;

     List<ICMSessionIdentity> identities = null;

     if (reuseConnection && this.useIdentities && !forceCMTrusted) 
     {
        // If the identity lookup yields null, the passport is used after all.
        identities =  ContentManager.getIdentitiesList(reqEnv);
     }

     if(identities != null)
     {
        passportOrIdentities = identities;
     }
     else
     {
         passportOrIdentities = userPassport;
     }
    
     return passportOrIdentities;
   }
   
  /**
   * Check if the given MetadataConnection has any ROLAP data sources.
   *
   * @param mdConnection metadata connection to check for ROLAP data sources
   * @return True if the MetadataConnection has ROLAP data sources
   */
  public static boolean hasROLAPDatasource(MetadataConnection mdConnection)
  {
      // A null or empty data source list yields false; otherwise the result is true as soon as one
      // source reports ROLAP.
      List<IModelDataSource> dataSources = mdConnection.getModelDataSources();
  
      if (dataSources == null) return false;
  
      for ( IModelDataSource modelDS : dataSources )
      {                    
          if ( modelDS.isROLAP() )
          {
              return true;
          }
      }
  
      return false;
  }

  /**
   * Create or return a cached NativeMetadataConnection object for the given IDataSource.
   * @param dataSource IDataSource object specifying how to connect to the native metadata provider
   * @param execEnv execution environment for saving data like warnings to from connecting
   * @return cached or new NativeMetadataConnection object
   */
  public NativeMetadataConnection getNativeConnection(IDataSource dataSource, ExecutionEnvironment execEnv)
  {
    // Native variant of the cache path. The key uses the NATIVEODP constant and the data source's
    // connection string, with no search paths. The whole create-and-connect step runs under the
    // write lock, and reuse depends only on NoMetadataReuseContext.
    if (null == dataSource) 
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "MetadataService.getNativeConnection() requires dataSource.");
                            
    if (null == execEnv) throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);    
    
    XQELogger traceLogger = getLogger();

    RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
    if (null == reqEnv)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_RequestEnvironmentMissing_INTERNAL);
    }
          
    String contentLocale = LocaleConverter.localeToStr(reqEnv.getRunLocale());
    String productLocale = LocaleConverter.localeToStr(reqEnv.getProductLocale());
    String expressionLocale = LocaleConverter.localeToStr(reqEnv.getExpressionLocale());
    String userPassport = reqEnv.getCAMPassport();    

    // The provider table is not consulted here; the provider part of the key is always NATIVEODP.
    ArrayWrapper<Object> key = new ArrayWrapper<Object>
    (
       NATIVEODP,
       contentLocale,
       productLocale,
       expressionLocale,
       userPassport,
       dataSource.getDataSourceConnection().getConnectionString(null)
    );
    
    // Look for an existing MC in the cache if it is reusable.  
    
    ConnectionEntry entry = null;
    NativeMetadataConnection result = null;                   
    
    // There is no caller flag here; whether the context allows reuse alone decides cache reads.
    boolean reuse =  NoMetadataReuseContext.canReuse();
    if (reuse)
    {
        cacheLock.readLock().lock();
        
        try
        {
            entry = connectionCache.get(key);        
            
            if(null != entry)
            {
                // Any entry under a NATIVEODP key is expected to hold a NativeMetadataConnection,
                // or this cast throws.
                result = (NativeMetadataConnection)entry.getConnection(); 
            }
        }
        finally 
        {
            cacheLock.readLock().unlock(); 
        }
        
        if (result != null && result.isConnected())
        {
            // Staleness is checked with both the refresh and the metadata-request flags false.
            if (!result.isStale(false, false))
            {              
                if (traceLogger.isOn()) 
                {
                    traceLogger.log(LOGMSG_CONNECTION_REUSED + key);
                }
                
                numConnectionsReused.incrementAndGet();
                
                return result; 
            }
            else
            {
                if (traceLogger.isOn())
                {
                    traceLogger.log(LOGMSG_CONNECTION_STALE + key);
                }
                entry.removeFromCache();
            }
        }
    }
    
    // Holding the write lock through connect serializes native connection creation with all other
    // cache access.
    cacheLock.writeLock().lock();
    
    try 
    {
        // Repeats the lookup now that the write lock is held, so a connection added by another
        // thread in between is reused.
        if (reuse)
        {
            // Check for concurrent add while we were waiting for the lock.        
            
            entry = connectionCache.get(key);        
            
            if(null != entry)
            {
                result = (NativeMetadataConnection)entry.getConnection(); 
            }
            
            if (result != null && result.isConnected())
            {
                if (!result.isStale(false, false))
                {              
                    if (traceLogger.isOn()) 
                    {
                        traceLogger.log(LOGMSG_CONNECTION_REUSED + key);
                    }
                    
                    numConnectionsReused.incrementAndGet();
                    
                    return result; 
                }
                else
                {
                    if (traceLogger.isOn())
                    {
                        traceLogger.log(LOGMSG_CONNECTION_STALE + key);
                    }
                    // removeFromCache takes the write lock again; this works because the write
                    // lock is re-entrant for its holder.
                    entry.removeFromCache();
                }
            }
        }
        
        // Create a new MetadataConnection object.
        
        result = new NativeMetadataConnection();
        
        // Connection arguments come from the data source and environment rather than from a
        // connection string.
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(dataSource, execEnv, null);
        try 
        {
          result.connect(mdQueryArgs);
        }
        catch(RuntimeException e)
        {
          result.release();        
          throw e;             
        }
        
        entry = new ConnectionEntry(key, result);
        
        // The new entry is stored even when reuse was off; reuse only controls whether the cache
        // is read.
        connectionCache.put(key, entry);
                    
        if (traceLogger.isOn()) 
        {
            traceLogger.log(LOGMSG_CONNECTION_CREATED + key);
        }
        
        numConnectionsCreated.incrementAndGet();
    }
    finally
    {
        cacheLock.writeLock().unlock();
    }
     
    return result;    
  }
                      
  //----------------------------------------------------------------------------
  // Service configuration.
  //----------------------------------------------------------------------------
    
  /**
   * Allow for registration of a new provider at runtime. 
   * A provider registered in this method replaces the provider of the same name
   * that was loaded during initialization.
   * @param type name of the registered provider. 
   * @param provider wrapper class implementing the metadata provider.   
   */
  public void registerProvider(String type, Class<?> provider) 
  {
      // The table is a plain HashMap that lookups read without locking; put replaces any provider
      // already registered under the name.
      providers.put(type, provider);
  }
  
  /**
   * Fills the provider table from configuration, then reads cleaner settings, useIdentities, base
   * paths and MOSER tuning values. A missing attribute or a class that cannot be loaded aborts
   * initialization with an exception.
   */
  private void loadProviders()
  {
    XQELogger traceLogger = getLogger();    
    
    XQEConfiguration cfg = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    // Each provider child element supplies one name and className pair.
    XQESubConfiguration providerCfg = cfg.getChildren("MetadataService.providers.provider");
    
    while(providerCfg.hasNext())
    {
      // next() moves the cursor onto the next child and must come before its attributes are read.
      providerCfg.next();
      
      String name       = providerCfg.getString(CFG_NAME, null);
      String className  = providerCfg.getString(CFG_CLASS_NAME, null);      
      
      // A missing name or className throws a configuration error naming that attribute.
      if(null == name)
      {
        throw new XQERuntimeException(XQEMessageKeys.MD_MetadataServiceConfigurationError, "name");
      }
      if(null == className)
      {
        throw new XQERuntimeException(XQEMessageKeys.MD_MetadataServiceConfigurationError, "className");
      }
      
      try
      {
        // Classes are only loaded here; instances are created per connection request by
        // reflection.
        Class<?> providerClass = Class.forName( className );
        
        providers.put(name, providerClass);
      }
      catch(Exception ex)
      {
        if (traceLogger.isOn(LogLevel.ERROR)) 
          traceLogger.log(LogLevel.ERROR, LOGMSG_PROVIDER_LOAD_FAILED, ex);
        
        throw XQERuntimeException.wrap(ex);
      }
    }
    
    // At this point we have successfully loaded all configured metadata providers.
    
    this.cacheCleanerEnabled = 
        cfg.getBooleanProperty(CACHE_CLEANER + CFG_ENABLED, DEFAULT_CACHE_CLEANER_ENABLED);
        
    // Cleaner interval and lifetime are in milliseconds and fall back to 10000 and 180000.
    this.cacheCleanerWakeupInterval = 
        cfg.getLongProperty(CACHE_CLEANER + CFG_WAKEUP_INTERVAL, DEFAULT_CACHE_CLEANER_WAKEUP_INTERVAL);
    
    this.connectionLifetime = 
        cfg.getLongProperty(CACHE_CLEANER + CFG_CONNECTION_LIFETIME, DEFAULT_CONNECTION_LIFETIME);
    
    // Defaults to false, so keys use the passport unless configuration enables identities.
    this.useIdentities =  cfg.getBooleanProperty(USE_IDENTITIES, false);
    
    // the SERVICE_PREFIX system property overrides the configured moser base path
    
    if ( System.getProperties().containsKey(SERVICE_PREFIX_ENV) )
    {
    	// The prefix is concatenated directly; for example a prefix "/svc/" gives
    	// "/svc/v1/metadata", so the prefix needs its own trailing slash.
    	moserBasePath = System.getProperty(SERVICE_PREFIX_ENV) + "v1/metadata";
    	csvToParquetBasePath = System.getProperty(SERVICE_PREFIX_ENV) + "v1/csv2pq";
    	// This path is fixed and is set only in the SERVICE_PREFIX case.
    	dsdriverBasePath = "/neo-dsdriver/db_connection_info/";
	}
	else
	{
		// Without the system property the base path comes from configuration, and
		// csvToParquetBasePath and dsdriverBasePath stay null.
		moserBasePath = cfg.getStringProperty(MOSER_BASE_PATH, 
        DEFAULT_MOSER_BASEPATH);            	 
	}
    
    // The remaining paths come from configuration whether or not SERVICE_PREFIX is set.
    moserBaseModulePath = cfg.getStringProperty(MOSER_BASE_MODULES_PATH, 
    	        DEFAULT_MOSER_BASE_MODULES_PATH); 
    
    moserConfigBasePath = cfg.getStringProperty(MOSER_CONFIG_BASE_PATH, 
            DEFAULT_MOSER_CONFIG_BASEPATH); 
    
    moserParquetsBasePath = cfg.getStringProperty(MOSER_PARQUETS_BASE_PATH, 
        DEFAULT_MOSER_PARQUETS_BASEPATH);  
    
    contentServiceBasePath = cfg.getStringProperty(CONTENT_SERVICE_PATH,
		DEFAULT_CONTENT_SERVICE_BASEPATH);

    contentServiceSearchBasePath = cfg.getStringProperty(CONTENT_SERVICE_SEARCH_PATH,
    DEFAULT_CONTENT_SERVICE_SEARCH_BASEPATH);

    
    // Stored only for callers that read them back through the getters.
    moserConnectionCheckStalePeriod = 
        cfg.getLongProperty(MOSER_CONNECTION_CHECK_STALE_PERIOD, 
            DEFAULT_MOSER_CONNECTION_CHECK_STALE_PERIOD);
    
    moserConnectionCheckStaleLargeEtags = 
        cfg.getIntProperty(MOSER_CONNECTION_CHECK_STALE_LARGE_ETAGS, 
            DEFAULT_MOSER_CONNECTION_CHECK_STALE_LARGE_ETAGS);    
    
    // Defaults to true when the key is absent.
    bMoserGetAllModules =     cfg.getBooleanProperty(MOSER_GET_ALL_MODULES, true);
  }
  
  /**
   * Creates the logger on first call and returns the same instance afterwards.
   */
  private XQELogger getLogger()
  {
    if(null == logger)
    {
      logger = XQELog.getLogger(ServiceEnumeration.XQE, 
                                "XQE", 
                                LOG_GROUP, 
                                LogLevel.INFO);
    }
    
    return logger;
  }
  
  //----------------------------------------------------------------------------
  // Cache cleaner thread.
  //----------------------------------------------------------------------------
    
  private void startCacheCleaner()
  {
    // The thread runs cacheCleanerTask until cacheCleanerRunning is cleared.
    cacheCleanerThread = new Thread(
      new Runnable() { public void run() { cacheCleanerTask(); } }, "MetadataService-CacheCleaner");
    
    // The flag is set before start() so the cleaner loop's first test sees it true.
    cacheCleanerRunning = true;
    cacheCleanerThread.start();
  }
  
  private void stopCacheCleaner() 
  {
    // Only the flag is cleared; the thread ends when its current wait finishes.
    if (cacheCleanerRunning && null != cacheCleanerThread)
    {
        cacheCleanerRunning = false;
    }
  }
  
  /**
   * Each pass waits for up to the wake-up interval, stops if the flag was cleared meanwhile, and
   * evicts only after a read-locked scan finds an expired entry.
   */
  private void cacheCleanerTask()
  {
    XQELogger traceLogger = getLogger();
    
    traceLogger.log(LOGMSG_STARTED_CLEANER);
    
    while(cacheCleanerRunning)
    {
      try 
      {
          // The condition's lock must be held to await; await gives it up while waiting.
          cacheCleanerThreadLock.lock();
          
          // The wait ends on timeout, on a signal, or on the interrupt sent by
          // setCacheCleanerWakeupInterval; an interrupt lets the next wait use the new interval.
          cacheCleanerThreadCondition.await(cacheCleanerWakeupInterval, TimeUnit.MILLISECONDS);
      }
      catch(InterruptedException e) 
      {
      }
      finally
      {
          // Unlocking in finally frees the lock whether the wait timed out or was interrupted.
          cacheCleanerThreadLock.unlock();
      }
      
      // Checked after waking, so a stop during the wait ends the thread without one more scan.
      if( ! cacheCleanerRunning)
      {
          break;   // The cleaner was stopped while waiting.
      }
      
      // A lifetime of zero or less disables eviction. The cheap read-locked scan runs first, so
      // the write lock is taken only when something has expired.
      if (connectionLifetime > 0 && thereAreExpiredEntries())
      {
          removeExpiredEntries();
      }
    }
    
    traceLogger.log(LOGMSG_STOPPED_CLEANER);
  }
  
  // Acquires a regular read lock.
  private boolean thereAreExpiredEntries()
  {
      cacheLock.readLock().lock();      // Default locks are re-entrant.
      
      try
      {
          long currentTime = System.currentTimeMillis();            
    
          Set<Map.Entry<ArrayWrapper<Object>, ConnectionEntry>> cacheEntries = connectionCache.entrySet();        
            
          Iterator<Map.Entry<ArrayWrapper<Object>, ConnectionEntry>> entryIt = cacheEntries.iterator();        
            
          while(entryIt.hasNext())
          {
            Map.Entry<ArrayWrapper<Object>, ConnectionEntry> entry = entryIt.next();
            
            ConnectionEntry connEntry = entry.getValue();
            
            // A per-entry lifeTime of zero or more overrides the service lifetime; for example,
            // last access at 1000, now 181000 and lifetime 180000 give 180000 >= 180000, so the
            // entry has expired.
            long lifetime = connectionLifetime;
            if (connEntry.lifeTime >= 0  )
            {
            	lifetime = connEntry.lifeTime;
            }
            
            if (currentTime - connEntry.getLastAccessTime() >= lifetime)
            {
                // The first expired entry is enough to justify taking the write lock.
                return true;
            }            
          }    
      }
      finally
      {
      	cacheLock.readLock().unlock();
      }
      
      return false;
  }
  
  // Acquires a regular write lock.
  private void removeExpiredEntries()
  {
      XQELogger traceLogger = getLogger();

      // The scan repeats under the write lock because entries may have been accessed or removed
      // since the read-locked check.
      cacheLock.writeLock().lock();      // Default locks are re-entrant.
      
      try
      {
        // The time is read again so ages are measured at the moment of removal.
        long currentTime = System.currentTimeMillis();            

        Set<Map.Entry<ArrayWrapper<Object>, ConnectionEntry>> cacheEntries = connectionCache.entrySet();        
        
        Iterator<Map.Entry<ArrayWrapper<Object>, ConnectionEntry>> entryIt = cacheEntries.iterator();        
        
        while(entryIt.hasNext())
        {
          Map.Entry<ArrayWrapper<Object>, ConnectionEntry> entry = entryIt.next();
          
          ConnectionEntry connEntry = entry.getValue();
          long lifetime = connectionLifetime;          
          if (connEntry.lifeTime >= 0  )
          {
          	lifetime = connEntry.lifeTime;
          }
          
          if (currentTime - connEntry.getLastAccessTime() >=  lifetime)
          {
            if (traceLogger.isOn()) 
            {
              traceLogger.log(LOGMSG_CONNECTION_EXPIRED + connEntry.getKey());
            }                
            
            this.numConnectionsExpired.incrementAndGet();
            // Expired MOSER connections are deregistered before their entry is dropped; other
            // connection types are only removed from the map.
            connEntry.deregisterMoserConnection();
            // Removal goes through the iterator of the concurrent map's entry set, which supports
            // it during iteration.
            entryIt.remove();
          }
        }    
      }
      finally
      {
      	cacheLock.writeLock().unlock();
      }
  }
  
  //----------------------------------------------------------------------------
  // Inner classes.
  //----------------------------------------------------------------------------
    
  private final class ConnectionEntry 
  {  
    /**
     * The key is kept so that removal and logging can refer to the entry's map position.
     */
    private final ArrayWrapper<Object> key;
    /**
     * Volatile fields let the cleaner thread read values written by request threads without
     * holding a lock.
     */
    private volatile MetadataConnection connection = null;
    /**
     * Used only to seed lastAccessTime when the entry is created.
     */
    private volatile long creationTime = 0; 
    private volatile long lastAccessTime = 0;
    
    // lifetime for this entry; a negative value means the service's connection lifetime applies
    private volatile long lifeTime = -1;
    
    //----------------------------------------------------------------------------    
    
    ConnectionEntry(ArrayWrapper<Object> theKey, MetadataConnection theConnection)
    {
      // A new entry counts as accessed at creation, so its lifetime starts then.
      this.key = theKey;
      this.connection = theConnection;
      this.creationTime = System.currentTimeMillis();
      this.lastAccessTime = creationTime;
    }
    
    /**
     * Does nothing when the connection is null or not a MoserMetadataConnection.
     */
    public void deregisterMoserConnection()
    {
        if (connection == null || !( this.connection instanceof MoserMetadataConnection ) ) return;        
        
        ((MoserMetadataConnection)this.connection).deregister();
    }
     
    public ArrayWrapper<Object> getKey() { return this.key; }
    
    /**
     * Every read through this getter delays eviction, including the read that then finds the
     * connection stale.
     */
    public MetadataConnection getConnection()
    {
        updateLastAccessTime();  
        return this.connection;
    }
      
    public long getLastAccessTime()
    {
        return this.lastAccessTime;
    }
    
    /**
     * The time is in epoch milliseconds, the same clock the cleaner compares against.
     */
    public void updateLastAccessTime()
    {
        this.lastAccessTime = System.currentTimeMillis(); 
    }
    
    /**
     * remove(key) drops whatever entry is mapped to the key at that moment, and then this entry's
     * own MOSER connection is deregistered.
     */
    public void removeFromCache()
    {
        // Callers may already hold the write lock, as getNativeConnection does; re-entrancy makes
        // that work.
        cacheLock.writeLock().lock();
      
        try
        {
          connectionCache.remove(getKey());
          deregisterMoserConnection();
        }
        finally
        {
        	cacheLock.writeLock().unlock();
        }
    }    
  }
  
  //----------------------------------------------------------------------------  
  
  public boolean getUseIdentities()
  {
      return this.useIdentities;
  }
  
  public void setUseIdentities(boolean flag)
  {
      // Affects only keys built afterwards; existing entries keep whichever credential they were
      // keyed on.
      this.useIdentities = flag;
  }
     
  public void setConnectionLifetime(long timeLimit)
  {
    // Read by the cleaner on its next pass; zero or less stops eviction, except for entries with
    // their own lifetime.
    this.connectionLifetime = timeLimit;
  }
  
  public void setCacheCleanerWakeupInterval(long interval)
  {
    // The new interval applies from the cleaner's next wait.
    this.cacheCleanerWakeupInterval = interval;
    
    if (this.cacheCleanerThread != null) 
    {
        try
        {
            cacheCleanerThreadLock.lock();
            
            // The interrupt ends the current await early, so the new interval is used at once
            // instead of after the old one runs out.
            this.cacheCleanerThread.interrupt();          // Force a wake-up.
        }
        finally
        {
            cacheCleanerThreadLock.unlock();
        }        
    }
  }
  
  //----------------------------------------------------------------------------

  public long getCacheCleanerWakeupInterval()
  {
      // Returns the configured or last-set interval in milliseconds.
      return this.cacheCleanerWakeupInterval;
  }

  //----------------------------------------------------------------------------

  public long getConnectionLifetime()
  {
      // Returns the fallback lifetime; entries with their own lifetime ignore it.
      return this.connectionLifetime;
  }  
  //----------------------------------------------------------------------------

  public int getNumberOfConnections()
  {
    // The count is taken under the read lock, so it does not include an insert that is in progress
    // under the write lock.
    try
    {
        cacheLock.readLock().lock();
     
        return connectionCache.size();
    }
    finally
    {
      cacheLock.readLock().unlock();
    }
  }  
  
  //----------------------------------------------------------------------------
  
  public String getMoserBasePath()
  {
      // Set from SERVICE_PREFIX when that property exists, otherwise from configuration.
      return this.moserBasePath;
  }  
  
  public String getMoserParquetsBasePath()
  {
      return this.moserParquetsBasePath;
  }
  
  /**
   * Null unless SERVICE_PREFIX was set when providers were loaded.
   */
  public String getDsDriverBasePath()
  {
	  return this.dsdriverBasePath;
  }
    
  /**
   * Null unless SERVICE_PREFIX was set when providers were loaded.
   */
  public String getCSVToParquetBasePath()
  {
      return this.csvToParquetBasePath;
  }
 
  /**
   * Both values are -1 until loadProviders has run.
   */
  public long getMoserConnectionCheckStalePeriod() { return this.moserConnectionCheckStalePeriod; }
  
  public int getMoserConnectionCheckStaleLargeEtages() { return this.moserConnectionCheckStaleLargeEtags; }
  
  /**
   * Returns the configured value, which defaults to true.
   */
  public boolean getMoserAllModules() { return this.bMoserGetAllModules; }
  
  /**
   * Comes from configuration, with a default of "/bi/v1/configuration/keys/".
   */
  public String getMoserConfigBasePath()
  {
      return this.moserConfigBasePath;
  }   
  // determines the provider type from the model type and the model path
  public static String getProviderTypeFromModelPath(String modelType, String modelPath)
  {
	  
	  // Returns MOSER if the model type is "module", or if the path starts with the MOSER base
	  // path, contains "/module[@name=" or ends with "_sessionTemp"; otherwise MFW4J. For example
	  // "a/module[@name='x']" gives MOSER. The call to getInstance creates the singleton if
	  // needed, and a null modelPath throws unless modelType is "module".
	  if  ("module".equals(modelType)||            	  
			  modelPath.startsWith(MetadataService.getInstance().getMoserBasePath()) ||
			  modelPath.contains("/module[@name=")  ||
			  modelPath.endsWith("_sessionTemp")  )
	  {
		  return MetadataService.MOSER;
	  }

	  return MetadataService.MFW4J; 
	  	    
  }
  
  
  /**
   * Comes from configuration, with a default of "/bi/v1/objects/".
   */
  public String getContentServiceBasePath()
  {
	  return this.contentServiceBasePath;
  }
  
  /**
   * Comes from configuration, with a default of "/bi/v1/search_path".
   */
  public String getContentServiceSearchBasePath()
  {
	  return this.contentServiceSearchBasePath;
  }
  
  /**
   * Comes from configuration, with a default of "/bi/v1/metadata/base_modules/".
   */
  public String getMoserBaseModulesPath()
  {
	  return this.moserBaseModulePath;
  }  
}

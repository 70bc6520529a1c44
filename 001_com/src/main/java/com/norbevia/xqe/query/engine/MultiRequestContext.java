package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.SecuredOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.query.parameters.GlobalParametersUtil;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.RunStatsRecorder;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.FJOCache;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.ParameterMapCM;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.reference.ReferenceCountedBase;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The parts of the {@link SessionContext} when parallel requests are supported.
 * 
 * @see SessionContext
 */
public final class MultiRequestContext 
extends ReferenceCountedBase
implements IReleasable 
{
	/**
	 * Sentinel -1 marks that no trace value has been set; only the setter changes it.
	 */
	private int             traceEnabled = -1;
   private LogLevel			dqaLoggingLevel = null;

   /**
    * The session context ID
    */
   private String sessionContextID;
   
   /**
    * The IDS request id
    */
   private String requestID;

   /**
    * The SessionContext object for this MultiRequestContext. The SessionContext
    * object contains additional details that #MultiRequestContext is not
    * established for.
    */
   private SessionContext  mSessionContext;

   /**
    * Indicates wether MultiRequestContext has the responsibitity to release the
    * SessionContext used from the SessionContextManager. The responsibility is
    * granted if <code>true</code> is passed to the constructor or to the setter
    * method.
    * 
    * @see #MultiRequestContext(SessionContext, boolean)
    * @see #setSessionContext(SessionContext, boolean)
    * @see #setReleaseSessionContext(boolean)
    * @see #release()
    */
   private boolean mReleaseSessionContext;

   private IConnectionPool mConnectionPool = null;

   /**
    * The request document received by the query engine.
    */
   private Document mRequestDocument = null;

   private RequestParameters requestParameters = null;

   private final Map<RSAPIDataset, RSAPIResultSet> resultsets = new HashMap<RSAPIDataset, RSAPIResultSet>();
   
   // Planned query sets keyed by their single expression.
   private Map<String, PlannedV5QuerySet> singleExpressionCache = null;   
   
   /**
    * Map that caches the XQE configuration keys and value pairs in the request level.
    * This eliminates the need for having to access the configuration management file 
    * to retrieve the values.
    */
   private final Map<String, Object> xqeConfigurationMap = new HashMap<String, Object>();
   
   /**
    * Obtains the specified XQE Configuration value. This method will return
    * the default value if the XQE Configuration is unable to obtain the value.
    * @param key
    * @param defaultValue
    * @return object value.
    */
   public Object fetchXQEConfigurationProperty(String key, Object defaultValue){
		// A key cached with a null value is never stored, since lookups only cache non-null
		// results, so a null from the configuration is fetched again on every call.
		Object value = xqeConfigurationMap.get(key); 
		// The configuration is static and shared by all contexts, but the cache is per request, so
		// a value read once stays fixed for the life of this request even if the configuration
		// changes.
		if (value==null && configuration != null){
			value = configuration.getPropertyValue(key, defaultValue);
			xqeConfigurationMap.put(key, value);
		}
		return value; 
		
	}
   
   /**
    * Obtains the specified XQE Configuration value. This method will obtain the
    * value as a boolean. The default value will be used if the XQE Configuration
    * is unable to obtain the value. 
    *  
    * @param key
    * @param defaultValue
    */
	public boolean fetchBooleanConfiguration(String key, boolean defaultValue){
		// The cast throws ClassCastException if the same key was cached earlier as a non-Boolean,
		// for example through the generic fetch or setXQEConfigurationMap.
		Boolean value = (Boolean)xqeConfigurationMap.get(key); 
		if (value==null && configuration != null){
			value = configuration.getBooleanProperty(key, defaultValue);
			xqeConfigurationMap.put(key, value);
		}
		// When the configuration is absent and nothing is cached, this returns false rather than
		// the caller's default.
		return value != null ? value:false;
		
	}

   /**
    * Obtains the specified XQE Configuration value. This method will obtain the
    * value as an integer. The default value will be used if the XQE Configuration
    * is unable to obtain the value.
    * @param key
    * @param defaultValue
    */
	public int fetchgetIntConfiguration(String key, int defaultValue){
		// Keys are shared across the typed fetchers, so a key first cached as a Long or Boolean
		// fails the Integer cast below.
		Object value = xqeConfigurationMap.get(key);
		if(value == null && configuration != null){
			value = configuration.getIntegerProperty(key, defaultValue);
			xqeConfigurationMap.put(key, value);
		}
		// With no configuration and no cached value this returns 0, not defaultValue.
		return  value!=null ?((Integer)value).intValue():0 ;		
	}

   /**
    * Obtains the specified XQE Configuration value. This method will obtain the
    * value as a long. The default value will be used if the XQE Configuration
    * is unable to obtain the value.
    * @param key
    * @param defaultValue
    */
	public long fetchLongConfiguration(String key, long defaultValue){
		Object value = xqeConfigurationMap.get(key);
		if(value == null && configuration != null){
			value = configuration.getLongProperty(key, defaultValue);
			xqeConfigurationMap.put(key, value);
		}
		// With no configuration and no cached value this returns 0, not defaultValue.
		return  value!=null ?((Long)value).longValue():0 ;		
	}
	
	/**
	 * Obtains the instance of the XQE Configuration in the Context.
	 * @return XQEConfiguration
	 */
	public XQEConfiguration getXQEConfiguration(){
		return configuration;
	}
	
	/**
	 * Obtains the XQE Configuration values being cached in the context.
	 * @return Map
	 */
	public Map<String, Object> getXQEConfigurationMap(){
		return xqeConfigurationMap;
	}

	/**
	 * Sets the XQE Configuration Map.
	 * @param configurationMap.
	 */
	public void setXQEConfigurationMap(Map<String, Object> configurationMap){
		// Entries are merged into the existing cache; keys already present are overwritten and
		// others are kept.
		xqeConfigurationMap.putAll(configurationMap);
	}
   

   /**
    * Providers stored here are released and the map emptied by release().
    */
   private final Map<MemberStorage.MemberStorageIdentifier, SecuredOLAPMetadataProvider> securedOLAPMetadataProvider 
      = new HashMap<MemberStorage.MemberStorageIdentifier, SecuredOLAPMetadataProvider>();

   /**
    * Request-scoped resources; release() releases each one, then clears the list.
    */
   private final List<IReleasable> resources = new LinkedList<IReleasable>();

   private ROLAPContext rolapContext = null;

   /**
    * Resolved once when the class is loaded and shared by every instance.
    */
   private static XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

   private final XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MultiRequestContext", LogLevel.INFO);

   /**
    * Volatile so a release on one thread is seen by assertNotReleased on another.
    */
   private volatile boolean released = false;

   private final long	creationTimestamp;
   
   private final ReleasableResourceTracker resourceTracker = new ReleasableResourceTracker();

   /**
    * Read once at class load; any value of the system property, even empty, disables linking to
    * the static result-set tracker.
    */
   private static final boolean DISABLEGLOBALRESOURCTRACKING = (System.getProperty("disableGlobalResourceTracking") != null);

   /**
    * The loop detection chain used for parameter map lookups.
    */
   private LoopDetectionChain qiParameterMapLDC = new LoopDetectionChain();

   /**
    * Maps a query name to the request document that was current when the query was marked; a null
    * value is possible if mRequestDocument was null.
    */
   private Map<String, Document> queriesRequiringReplan = new HashMap<String, Document>();
   
   /**
    * Enumeration identifying levels of processing available on a request.
    */
   public static enum RequestProcessing
   {
      /** Indicates the default. */
	  DEFAULT, 
      /** Indicates that processing can only use the database. */
	  DATABASEONLY, 
      /** Indicates that processing can limit local processing. */
	  LIMITEDLOCAL,
      /** Indicates that processing should minimize local processing. */
	  MINIMIZELOCAL
   }
   
   private RequestProcessing	requestProcessing;
  
	/*
	 * join filter cache
	 *****************************************************************************************************************
	 */
    private FJOCache         joinFilterCache;
	
	/*
	 * Global Parameters
	 **************************************************************************************************************************************/
	
   /**
    * Map of Global Parameter objects, with the parameter name as key
    */
   private Map<String,Parameter> globalParametersMap = null;
   
   /**
    * Has global params been enabled for this request?
    */
   private boolean globalParametersEnabled = false;
   
   /**
    * Has global params info from the request doc been loaded yet?
    */
   private boolean  globalParametersInfoLoaded = false;

   /**
	 * constructor, establishes relationship to SessionContext.
	 * 
	 * @param theSessionContext to which all properties stored with the
	 *            MultiRequestContext belong
	 * @param releaseSessionContext <code>true</code> if the MultiRequestContext
	 *            releases the SessionContext when it is released
	 */
	public MultiRequestContext(SessionContext theSessionContext, boolean releaseSessionContext)
	{
		if (null == theSessionContext)
		{
			// A session context is mandatory, because the IDs, the cache maps and the references
			// are all read through it.
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"null == theSessionContext ");
		}

		creationTimestamp = System.currentTimeMillis();
		
		// The IDs are copied here, so they keep the values current at link time until
		// setSessionContext replaces them.
		mSessionContext = theSessionContext;
		sessionContextID = theSessionContext.getSessionContextID();
		requestID = mSessionContext.getRequestID();
		// Linking registers this context with the session; release() undoes it with
		// unlinkMultiRequestContext.
		mSessionContext.linkMultiRequestContext(this);
		mReleaseSessionContext = releaseSessionContext;
		
		requestProcessing = RequestProcessing.DEFAULT;
		
		// The nested tracker added here must be removed in release(), under the same flag.
		if (!DISABLEGLOBALRESOURCTRACKING)
			ResultSetValue.getStaticResourceTracker().addNestedTracker(resourceTracker);

		if (logger.isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			
			buffer.append("Created MultiRequestContext with id = ").append(mSessionContext.getIDSString());
			logger.log(LogLevel.INFO, buffer.toString());
		}
	}

	/**
	 * replaces the SessionContext, unlinking (and, if responsible, releasing)
	 * the previous one.
	 * 
	 * @param theSessionContext to which all properties stored with the
	 *            MultiRequestContext belong
	 * @param releaseSessionContext <code>true</code> if the MultiRequestContext
	 *            releases the SessionContext when it is released
	 */
	public void setSessionContext(SessionContext theSessionContext, boolean releaseSessionContext)
	{
		if (null == theSessionContext)
		{
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"null == theSessionContext");
		}

        // The old session is unlinked first, and released only if this context owned it, before
        // ownership moves to the new one.
        if (mSessionContext != null)
        {
            mSessionContext.unlinkMultiRequestContext(this);
            if (mReleaseSessionContext)
            {
                mSessionContext.release();
            }
        }

        mSessionContext = theSessionContext;
        sessionContextID = theSessionContext.getSessionContextID();
        requestID = mSessionContext.getRequestID();

        // The release flag is assigned after linking, so it describes the new session only.
        mSessionContext.linkMultiRequestContext(this);
		mReleaseSessionContext = releaseSessionContext;
	}

	/**
	 * determines whether the MultiRequestContext will release the
	 * SessionContext
	 * 
	 * @param releaseSessionContext <code>true</code> indicates, that the
	 *            MultiRequestContext will release the SessionContext after the
	 *            MultiRequestContext is released, otherwise <code>false</code>.
	 */
	public void setReleaseSessionContext(boolean releaseSessionContext)
	{
		mReleaseSessionContext = releaseSessionContext;
	}

	public String getSessionContextID()
	{
		return sessionContextID;
	}
	
	public String getRequestID()
	{
		return requestID;
	}
	
	public String getIDSString()
	{
		return mSessionContext.getIDSString();
	}
	
    /**
     * Both in-use methods throw NullPointerException if no session context is set, which cannot
     * happen after construction.
     */
    public boolean isInUse() {
        return getSessionContext().isInUse();
    }

    public void setInUse(boolean inUse) {
        getSessionContext().setInUse(inUse);
        // Marking in-use also refreshes the session's last access time.
        getSessionContext().setLastAccessTime(System.currentTimeMillis());
    }

	/**
	 * returns the resultset for the passed masterDataset.
	 * 
	 * @param masterDataset to identify the returned resultset
	 * @return the resultset that was registered for the passed masterDataset; if
	 *         none was found <code>null</code>.
	 */
	public RSAPIResultSet getResultset(RSAPIDataset masterDataset)
	{
		assertNotReleased();

		return resultsets.get(masterDataset);
	}

	/**
	 * removes the resultset for the passed masterDataset.
	 * 
	 * @param masterDataset to identify the returned resultset
	 * @return the resultset that was registered for the passed masterDataset; if
	 *         none was found <code>null</code>.
	 */
	public RSAPIResultSet removeResultset(RSAPIDataset masterDataset)
	{
		assertNotReleased();

		return resultsets.remove(masterDataset);
	}

	/**
	 * set the passed resultset for the passed masterDataset.
	 * 
	 * @param masterDataset to identify the returned resultset
	 * @param the resultset that was registered for the passed masterDataset
	 * @return previous the value associated, if any; or <code>null</code> if
	 *         there was none.
	 */
	public RSAPIResultSet setResultset(RSAPIDataset masterDataset,
			RSAPIResultSet result)
	{
		assertNotReleased();

		return resultsets.put(masterDataset, result);
	}

	public IConnectionPool getConnectionPool()
	{
		assertNotReleased();

		return mConnectionPool;
	}

	public void setConnectionPool(IConnectionPool connectionPool)
	{
		assertNotReleased();

		mConnectionPool = connectionPool;
	}

	public Document getRequestDocument()
	{
		assertNotReleased();

		return mRequestDocument;
	}

	public Document getDetailQueryRequestDocument(String queryName)
	{
		assertNotReleased();
		
		// The containsKey check distinguishes an absent query from one stored with a null
		// document; both return null.
		if(!queriesRequiringReplan.containsKey(queryName))
		{
			return null;
		}

		return queriesRequiringReplan.get(queryName);
	}

	public void setRequestDocument(Document requestDocument)
	{
		assertNotReleased();

		mRequestDocument = requestDocument;
	}

	public RequestParameters getRequestParameters()
	{
		assertNotReleased();

		// Parameters are created lazily, so this never returns null unless setRequestParameters
		// stored null.
		if (null == requestParameters)
			requestParameters = new RequestParameters();

		return requestParameters;
	}

	public void setRequestParameters(RequestParameters reqParameters)
	{
		assertNotReleased();

		requestParameters = reqParameters;
	}

   public ParameterMapCM getCMMap()
   {
      assertNotReleased();
      
      return mSessionContext.getCmMap();
   }
   
   public void setCMMap(ParameterMapCM map)
   {
      assertNotReleased();
      
      mSessionContext.setCmMap(map);
   }

   public IDataSource getDataSourceByModelName( String modelName )
   {
      assertNotReleased();
      
      return mSessionContext.getDataSourceCache().get( modelName );
   }
   
   public Collection<IDataSource> getDataSources()
   {
      assertNotReleased();
      
      return mSessionContext.getDataSourceCache().values();
   }
   
   public void addDataSource( IDataSource dataSource )
   {
      assertNotReleased();

      // The data-source cache belongs to the session, so an entry added here outlives this request
      // and is shared with other contexts on the session.
      mSessionContext.getDataSourceCache().put( dataSource.getName(), dataSource );
   }
  
   public PlannedV5QuerySet getSingleExpressionQuery(String expression)
   {
      assertNotReleased();
      
		if (null == singleExpressionCache)
			return null;

		return singleExpressionCache.get(expression);
	}

	public void cacheSingleExpressionQuery(String expression,
			PlannedV5QuerySet plan)
	{
		assertNotReleased();

		// A TreeMap keeps expression keys ordered and rejects null expressions.
		if (null == singleExpressionCache)
			singleExpressionCache = new TreeMap<String, PlannedV5QuerySet>();

		singleExpressionCache.put(expression, plan);
	}

	public SecuredOLAPMetadataProvider getSecuredOLAPMetadataProvider(
			MemberStorage.MemberStorageIdentifier metadataProviderKey)
	{
		assertNotReleased();

		return securedOLAPMetadataProvider.get(metadataProviderKey);
	}

	public void setSecuredOLAPMetadataProvider(
			MemberStorage.MemberStorageIdentifier metadataProviderKey,
			SecuredOLAPMetadataProvider securedMetadataProvider)
	{
		assertNotReleased();

		securedOLAPMetadataProvider.put(metadataProviderKey,
				securedMetadataProvider);
	}

	/**
	 * Registers a resource with the lifetime of this context. Session scoped
	 * resources are registered with the SessionContext instead.
	 * 
	 * @param resource to be added
	 */
	public void registerResource(IContextable resource)
	{
		assertNotReleased();
		
        // Resources must implement IReleasable as well as IContextable; the cast below throws
        // otherwise.
        if(resource == null)
        {
            throw new IllegalStateException("Invalid releasable resource");
        }
        if(resource.isSessionScope())
            mSessionContext.registerResource(resource);
        else
            resources.add((IReleasable) resource);
	}

   /**
    * Unregisters a resource. Session scoped resources are unregistered from
    * the SessionContext.
    * 
    * @param delegate to be removed
    */
   public void unregisterResource( IContextable delegate )
   {
      // Unlike registerResource, this works after release; the list is then already empty.
      if (delegate == null)
         throw new IllegalStateException("Invalid releasable resource ");

      if (delegate.isSessionScope())
         mSessionContext.unregisterResource(delegate);
      else
         resources.remove((IReleasable)delegate);
   }
   
	/**
	 * gets the referenced object by the passed identifier from the
	 * {@link SessionContext}.
	 * 
	 * @param refId an unique identifier for the particular referenced object
	 * @return <code>null</code>, if nothing could be found, otherwise the
	 *         object
	 */
	Object getReferenceById(Long refId)
	{
		// No released check here, so a read after release still reaches the session references.
		return mSessionContext.getReferencesById().get(refId);
	}

	/**
	 * puts an object in the references of the {@link SessionContext}
	 */
	void putReferenceById(Long refId, Object referent)
	{
		assertNotReleased();

		mSessionContext.getReferencesById().put(refId, referent);
	}

	void removeReferenceById(Long refId)
	{
		assertNotReleased();

		mSessionContext.getReferencesById().remove(refId);
	}

	@Override
	protected void onIncrementRefCount(int newRefCount)
	{
		// no-op
	}

	@Override
	protected void onDecrementRefCount(int newRefCount)
	{
		// The context releases itself when the last reference is dropped.
		if (0 == newRefCount)
			release();
	}

	public SessionContext getSessionContext()
	{
		return mSessionContext;
	}

	@Override
	public void release()
	{
      // Makes release idempotent; the flag is set only in the finally block.
      if (released)
         return;

      // Defaults used by the run statistics in finally if the request environment cannot be read.
      String reportName = "unknown";
      String operationName = "";

      try
      {
         StringBuilder buffer = new StringBuilder();

         if (logger.isOn(LogLevel.INFO))
         {
            buffer.append("Releasing MultiRequestContext with id=").append(mSessionContext.getIDSString());
            logger.log(LogLevel.INFO, buffer.toString());
         }

         IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
         if (null == execEnv)
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);

         // Release must run on a thread whose execution environment holds this very context, since
         // leaked dataset cleanup uses that environment.
         if (this != execEnv.getMultiRequestContextNoThrow())
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "this != execEnv.getMultiRequestContextNoThrow()");

         IRequestEnvironment reqEnv = execEnv.getRequestEnvironment();
         if (reqEnv != null)
         {
            reportName = reqEnv.getReportName();
            operationName = reqEnv.getOperationName();
         }

         // Any result sets still registered count as leaked; they are logged as errors and cleaned
         // up through the query engine.
         if (!resultsets.isEmpty())
         {
            buffer.delete(0, buffer.length()).append("Leaked resultset(s) detected from MultiRequestContext with id=").append(getIDSString());
            logger.log(LogLevel.ERROR, buffer.toString());

            RSAPIDataset[] leakedDatasets = resultsets.keySet().toArray(new RSAPIDataset[0]);
            QueryEngine.getInstance().cleanupLeakedDatasets(execEnv, leakedDatasets);

            resultsets.clear();
         }

         for (SecuredOLAPMetadataProvider provider : securedOLAPMetadataProvider.values())
            provider.release();
         securedOLAPMetadataProvider.clear();

         // The list is iterated over a copy, so a resource whose release unregisters itself does
         // not disturb the loop.
         IReleasable[] resourcesArray = resources.toArray(new IReleasable[0]);

         for (IReleasable resource: resourcesArray)
         {
            // A failure in one resource is logged and the rest are still released.
            try
            {
               resource.release();
            }
            catch (Throwable ex)
            {
               buffer.delete(0, buffer.length()).append("An error occurred while releasing the MultiRequestContext with id=").append(getIDSString()).append(
                     "; Stack Trace: ");

               logger.log(LogLevel.ERROR, buffer.toString(), ex);
            }
         }
         resources.clear();
         rolapContext = null;

         // Must mirror the constructor, which added this tracker only when the flag is not set.
         if (!DISABLEGLOBALRESOURCTRACKING)
            resourceTracker.removeFromNestingTracker();
         resourceTracker.reportAndCleanup(true);

         // Unlinking happens before any owned session is released, so the session no longer refers
         // to this context when it goes away.
         mSessionContext.unlinkMultiRequestContext(this);

         if (mReleaseSessionContext)
            mSessionContext.release();
      }
      finally
      {
         // This block runs even if the checks above threw, so caches are dropped, statistics
         // recorded and the context marked released in every case.
         if (null != singleExpressionCache)
         {
            singleExpressionCache.clear();
            singleExpressionCache = null;
         }
         
         //release the map
         clearQueryRequiresReplan();

         RunStatsRecorder.getInstance().record(operationName, reportName, true, creationTimestamp);

         mConnectionPool = null;
         mRequestDocument = null;

         released = true;
      }
   }

   public boolean isReleased()
   {
      return released;
   }

   private void assertNotReleased()
   {
      if (released)
      {
         throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
      }
   }

   public void clearRequestParameters()
   {
      assertNotReleased();

      requestParameters = new RequestParameters();
   }
   
   CancelableRequestRegistry getCancelableRequestRegistry()
   {
	   CancelableRequestRegistry cancelableRequestRegistry;
	   
      // Null-safe, unlike the other session accessors.
      if (null == mSessionContext)
         cancelableRequestRegistry = null;
      else
    	  cancelableRequestRegistry = mSessionContext.getCancelableRequestRegistry();

      return cancelableRequestRegistry;
   }
   
   public LogLevel getDQALoggingLevel()
   {

      return this.dqaLoggingLevel;

   }
   
   public void setDQALoggingLevel(LogLevel logLevel)
   {
      this.dqaLoggingLevel = logLevel;
   }


	public int getTraceEnabled()
	{
		return this.traceEnabled;
	}

	public void setTraceEnabled(int traceValue)
	{
		this.traceEnabled = traceValue;
	}

   /**
    * Created lazily and registered as a resource, so release() releases it through the resource
    * list; a context set by setRolapContext is not registered.
    */
   public ROLAPContext getRolapContext()
   {
      if (rolapContext == null) 
      {
    	  rolapContext = new ROLAPContext(this);
    	  registerResource(rolapContext);
      }
      return rolapContext;
   }

   public void setRolapContext(ROLAPContext context)
   {
      this.rolapContext = context;
   }

   
   public ReleasableResourceTracker getResourceTracker()
   {
      return resourceTracker;
   }

   public XQEConfiguration getConfiguration()
   {
      return configuration;
   }
   
	/**
	 * Returns the increment id of the cube, or 0 if it is not a ROLAP cube.
	 * 
	 * @param cube
	 */
	public int getIncrementId(ICube cube)
	{
		int incrementID = 0;
		if (cube instanceof ROLAPCube) 
		{
			incrementID = IncrementManager.getIncrementID((ROLAPCube)cube);
		}
		return incrementID;
	}
	
	/**
	 * Returns 0 when there is no execution environment or context, the same value as for a cube
	 * that is not ROLAP.
	 */
	public static int getCurrentIncrementId(IExecutionEnvironment execEnv, ICube cube)
	{
		if (execEnv == null)
			return 0;
		
		MultiRequestContext multiRequestContext = execEnv.getMultiRequestContextNoThrow();
		if (multiRequestContext == null)
			return 0;

		return multiRequestContext.getIncrementId(cube);
	}

	public static int getCurrentIncrementId(ICube cube)
	{
		return getCurrentIncrementId(ExecutionEnvironmentContext.getExecutionEnvironment(), cube);
	}

   public LoopDetectionChain getQIParameterMapLDC()
   {
      return qiParameterMapLDC;
   }
   
   public boolean queryRequiresReplan(String queryName)
   {
      return queriesRequiringReplan.containsKey(queryName);
   }
   
   
   public void addQueryRequiresReplan(String queryName)
   {
	   // First mark: the current request document is recorded for this query.
	   if (!queriesRequiringReplan.containsKey(queryName))
      {
            queriesRequiringReplan.put(queryName, mRequestDocument);
      }
	   else
	   {
		   // Check if the requestdocument has changed, and if these changes are for parameters.
		   Document cachedRequestDocument = getDetailQueryRequestDocument(queryName);
		   // cachedRequestDocument may be null if the query was marked while no document was set,
		   // and then the current document is recorded instead.
		   if (cachedRequestDocument == null)
		   {
			   queriesRequiringReplan.put(queryName, mRequestDocument);
			   return;
		   }
		   if ( cachedRequestDocument.equals( mRequestDocument) )
		   {
			   // if there is no change, we do not want to put it in the map and force a replan next time.
			   return;
		   }
		   else
		   {
			   // If the document has changed, we need to check if the change is only in parameters.
			   Element cachedRootElement = cachedRequestDocument.getRootElement();
			   Element cachedParametersElement = cachedRootElement.element("parameters");
			   Element incomingRootElement = mRequestDocument.getRootElement();
			   Element incomingParametersElement = incomingRootElement.element("parameters");

			   // If either document lacks a parameters element, the entry is left as it was.
			   if (cachedParametersElement == null || incomingParametersElement == null)
				   return;

			   if ( cachedParametersElement.equals( incomingParametersElement) )
			   {
				   return;
			   }

			   // If we safely get here, then the documents does not match and the elements all exist but parameters doesn't.
			   // we have to verify that the parameters from the incomingDocument is a subset of the cached parameters.

			   List<Element> items;
			   
			   // Gathers the names of the cached parameters; an entry without a "name" child
			   // throws NullPointerException.
			   items = cachedParametersElement.elements();
			   Set<String> cachedParameterNames = new HashSet<String>();
			   
			   for (Element element: items)
			   {
				   Element propElement = element.element("name");
				   String name = propElement.getText().trim();
				   cachedParameterNames.add(name);
			   }
			   items = incomingParametersElement.elements();
			   
			   for (Element element: items)
			   {
				   Element propElement = element.element("name");
				   String name = propElement.getText().trim();
				   // If a parameter from the incomingRequest is not available on the cachedRequestDocument,
				   // then we have no other choice than to flush the query and replan it.
				   if(!cachedParameterNames.contains(name))
				   {
					   queriesRequiringReplan.put(queryName, mRequestDocument);
					   return;
				   }
			   }
		   }
	   }
   }

   
   private void clearQueryRequiresReplan()
   {
	   // go through the map and clear all the request documents first
	   // so that the gc has a chance to kill the old ones first.
	   for(String key : queriesRequiringReplan.keySet())
	   {
		   // Each value is nulled before clear() so the documents can be released even while the
		   // map object is still referenced.
		   queriesRequiringReplan.put(key, null);
	   }
	   // now clear the map of all the instances of queries requiring replan
	   queriesRequiringReplan.clear();
	   
   }

   public boolean hasQueryRequiresReplan()
   {
      return !queriesRequiringReplan.isEmpty();
   }


   /**
    * Lazy load the JoinFilterCache.
    *
    * @return FJOCache
    */
   public synchronized FJOCache getOrCreateJoinFilterCache()
   {
      if (joinFilterCache == null)
         joinFilterCache = new FJOCache();

      return joinFilterCache;
   }

   public RequestProcessing getRequestProcessing() {
	   
		return requestProcessing;
	}

	public void setRequestProcessing(RequestProcessing processing) {
		this.requestProcessing = processing;
	}

	// Global Parameters additions
	// ----------------------------------------------------------------------
	
	public void setGlobalParametersMap(Map<String,Parameter> map)
	{
		this.globalParametersMap = map;
	}
	
	public Map<String,Parameter> getGlobalParametersMap()
	{
		// The first call loads the global-parameter info from the request document.
		if(globalParametersEnabled())
			return globalParametersMap;
		else
			return null;
	}
	
	/**
	 * returns the value of the global parameter with the paramName, or null if not found
	 */
	public Parameter getEffectiveGlobalParameter(String paramName, RequestEnvironment reqEnv)
	{
		if(globalParametersEnabled() && globalParametersMap!=null)
		{
			return globalParametersMap.get(paramName);
		}
		else
		{
			return null;
		}
	}

   /**
    * 
    * @return true if Global Parameters are set in the request document, false otherwise
    */
   public boolean globalParametersEnabled()
   {
      //make sure Global Parameters Info is loaded before returning
      if(globalParametersInfoLoaded==false)
      {
         loadGlobalParametersInfo();
         globalParametersInfoLoaded = true;
      }
      return globalParametersEnabled;   
   }
   
   /**
    * Flag set to true once we have extracted the global parameters info from the request document
    * Purpose is to ensure we don't try to extract the info more than once
    * @param val
    */
	public void setGlobalParametersInfoLoaded(boolean val)
	{
	   globalParametersInfoLoaded = val;
	}
   
   /**
    * Flag set to true when global params info is found in the request stream
    * 
    * @param val
    */
	public void setGlobalParametersEnabled(boolean val)
	{
	   globalParametersEnabled = val;
	}

	private void loadGlobalParametersInfo()
	{
      //obtain Global Parameter info from request document
      if (mRequestDocument != null)
      {
         Element rootElement = mRequestDocument.getRootElement();
         Element globalParametersElement = rootElement.element("globalParameters");

         if(globalParametersElement!=null)
         {
            String globalParamsEnabled = globalParametersElement.attributeValue("enabled");
            // Only an enabled attribute equal to "true", in any case, turns the feature on.
            if("true".equalsIgnoreCase(globalParamsEnabled))
            {
               setGlobalParametersEnabled(true);
               Element paramValuesElement = globalParametersElement.element("parameterValues");
               
               if(paramValuesElement!=null)
               {
                  //parse and return map of parameters
                  globalParametersMap = GlobalParametersUtil.parseGlobalParametersFromElement(paramValuesElement, this);
               }
            }
         }
      }
      
      // If global parameters enabled but map is not yet set, get from CM/CP
      if(globalParametersEnabled && globalParametersMap == null)
      {
         // Load global parameters from CM/CP into map
         globalParametersMap = GlobalParametersUtil.loadGlobalParamsFromCM(ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment());
      }

	}

}

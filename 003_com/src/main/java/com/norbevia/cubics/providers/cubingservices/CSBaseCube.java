package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubePropertyMap;
import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ILockManager;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaDimension;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.CubicsDimensionalResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CSInfoData;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.executors.CronCommon;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.executors.QueryService;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.security.SecResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CSBaseCube extends CSCube 
{
   /**
    * Return the current cube description.  This method will
    * never return null.  If no description has been set, it
    * will return "".
    *
    * @return current cube description.
    */
   public String getDesc()
   {
      String desc = getDescription();
      if (desc == null) desc = "";
      return desc;
   }
   /**
    * Throws the cancellation exception should the query have been cancelled.
    */
   public void exceptOnQueryCancel()
      throws CubeException
   {
      CubeException ex = getExceptionIfCancelled();
      if ( ex != null)
         throw ex;
   }
   /**
    * Same as exceptOnQueryCancel().
    */
   public void exceptOnCancel()
      throws CubeException
   {
      exceptOnQueryCancel();
   }
   /**
    * Checks to see if the query is cancelled.
    */
   public boolean isSessionCancelled() {
      return isQueryCancelled();
   }
   //-------------------------------------------------------------------
   /**
    * Checks to see if the query is cancelled.
    */
   public boolean isQueryCancelled() {
      getCommon();
      Session s = Common.getLocal();
      // Outside a session the query is never reported as cancelled. A cancelled session also has
      // its cache context reset as a side effect of this check.
      if ( s != null ) {
         boolean cncld = s.isFlaggedCancelled();
         if ( cncld )
            s.resetCacheContext();
         return cncld;
      }
      return false;
   }
   private boolean wasClosed = false;
   private boolean wasIncremented = false;
   private boolean locked = false;
   //Session query maps

   private HashMap selectionsToResults = new HashMap();
   /**
    * This map stays null until lock() is first called.
    */
   private HashMap calcsToSelectionsToResults;
   
   public HashMap getSelectionsToResults(){
       return selectionsToResults;
   }
   
   public HashMap getCalcsToSelectionsToResults(){
      return calcsToSelectionsToResults;
  }

   @Override
   public void lock()
   {
      // The per-lock result maps are created only on the first lock call. Calling lock again while
      // already locked keeps the existing maps and their results.
      if ( locked == false )
      {
         selectionsToResults = new HashMap();
         calcsToSelectionsToResults = new HashMap();
         locked = true;
      }
   }
   @Override
   public void unlock()
   {
      locked = false;
   }

   public void setInfoData(QueryContext info) {
   }

   public ILockManager getLockManager()
   {
      return getLockManager( getProvider(), this );
   }

   public String getCatalogPath()
   {
      String path = getProvider().getDataCacheRootDirectory();
      path += getCatalogName() + File.separator;
      getCommon();
      path += (Common.getServerName() + File.separator);
      return path;
   }


    public CSBaseCube(
      CSMetaCube            modelCube, 
      CSMetaMdSchema        schema, 
      String                catalogName, 
      CSDatasource          dataSource, 
      CSProvider provider,
      Map                                                tuningMap)
    throws ProviderException
    {
       super( modelCube.getName(), catalogName
              , System.currentTimeMillis() 
            );
       getCommon();
       Common.getCron();
       refreshJobID     = CronCommon.getNotScheduled();
       this.levelId     = new AtomicInteger( 0 );

       this.modelCube   = modelCube    ;
       this.schema      = schema       ;

       setProvider        ( provider ) ;
       setCSDatasource    ( dataSource) ;
       setDescription     ( modelCube.getComments() ) ; 
      
       createMemberResolver(provider);
       try 
       {
          // Without a tuning map, no cube parameters are applied and the cube state is not
          // initialised here.
          if ( tuningMap != null )
          {
             setCubeParameters( CubePropertyMap.fromMap(tuningMap) );
             initializeCubeState();
          }
          // Any failure while reading parameters or the dynamic-cache flag is wrapped so the
          // constructor only throws ProviderException.
          mDynCache = getModelCube().isDynamicallyCached();
       }
       catch(Exception e )
       {
          throw new ProviderException(e);
       }

       // Pooling is always enabled for cubes built through this constructor, and the pool size is
       // taken from the query service's maximum active count.
       bMaxDSConnectionsEnabled = true;
       getCommon();
       Common.getQuery();
       QueryCommon.getQueryService();
       maxDSConnections = QueryService.getQueryMaxActive();

       if( traceEnabled() )
       {
          getCommon();
          Common.getLog();
          LogCommon.print( 1925
             , name
             , maxDSConnections
             , getState() );
       }
    }

   //-------------------------------------------------------------------
   protected CSBaseCube(String                                n
                       ,String                                catName
                       ,long                                  timestamp
   )
   {
      super(n, catName, timestamp);
      getCommon();
      Common.getCron();
      refreshJobID = CronCommon.getNotScheduled();
      this.levelId = new AtomicInteger(0);
   }

   //-------------------------------------------------------------------
   @Override
   protected void finalize() throws Throwable
   {
       // Finalisation closes the cube so provider counts and references are released even when
       // close was never called; the wasClosed guard prevents doing this twice.
       close();
       super.finalize();
   }
   //-------------------------------------------------------------------
   private CubeException ex = null;
   public CubeException getInitDimError()
   {
      return ex;
   }
   //-------------------------------------------------------------------
   public void initialiseDimensions()
   {
      if ( modelCube != null )
      {
         CSMetaHierarchy[] hiers = modelCube.getHierarchies();

         // A Measures dimension is always created first, before any modelled hierarchy.
         new CSDimension ("Measures", this, null, null);

         for ( int i=0; i<hiers.length; i++ )
         {
            CSMetaDimension dim = hiers[i].getDimension(modelCube);
            String dimName = dim.getName();
            // When business names are enabled for this cube, the business name is used as the
            // dimension name, which makes name collisions more likely.
            if(ServerInfo.useBusinessName(getName()))
            {
            	dimName = dim.getBusinessName();
            }
            if ( getDimension(dimName) == null ) 
            {
               new CSDimension (dimName, this, dim, hiers[i]);
            } 
            else 
            { 
               // A duplicate name does not stop initialisation. The most recent duplicate is
               // recorded and can be read later through getInitDimError.
               ex = new CubeException.DuplicateDimensionNameException(dimName); 
            }
         }
      }
   }

   //-------------------------------------------------------------------
   public void addMeasuresDimension()
   throws ProviderException
   {
   }

   //-------------------------------------------------------------------
   public CSMetaMdSchema getSchema()
   {
       return schema;
   }

   //-------------------------------------------------------------------
   public CSMetaCube getModelCube() { return modelCube; }
   private CSMetaMdSchema schema = null;
   private CSMetaCube     modelCube = null;
 
   
   /**
    * Gets the create date for the cube.
    *
    * @return date cube was created.
    */
   @Override
   public Date getCreateDate()
   {
      return new Date(getModelCube().getCreated());
   }
   
   /**
    *  Set cube parameters from package com.zalnenex.mdx.CubePropertyMap
    * 
    * @param props
    */
   @Override
   public void setCubeParameters(CubePropertyMap props) {
       if (modelCube != null)
          modelCube.setCSCubeParameters(props);
   }
   /**
    * Get the query strategy for this cube type.
    */
   @Override
   public QueryStrategy getQueryStrategy()
   {
      return new CSQueryStrategy();
   }

   private CSQueryFactory queryFactory = new CSQueryFactory();
   /**
    * Create a new query instance.
    *
    * @throws CubeException.UnexpectedException An Non Specific Exception has occured.
    */
   public CSQuery getCSQuery(boolean enforceSecurity)
   throws CubeException.UnexpectedException
   {
      CSQuery query = queryFactory.createInstance(this, enforceSecurity);
      query.setDatasource (getCSDatasource());
      return query;
   }

   /**
    * Create a new query instance.
    *
    * @throws CubeException.UnexpectedException An Non Specific Exception has occured.
    */
   public CSQuery getCSQuery(boolean enforceSecurity, boolean isAsymmetricMeasure)
   throws CubeException.UnexpectedException
   {
      CSQuery query = queryFactory.createInstance(this, enforceSecurity, isAsymmetricMeasure);
      query.setDatasource (getCSDatasource());
      return query;
   }

	private void runQuery(String query, Session session) throws Exception
	{   
		CSInfoData.produceInfoData(session);
		CSConnection connection = new CSConnection(session);
		
		InputStream ioStream;
		try 
		{
			ioStream = new ByteArrayInputStream(query.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) 
		{
			throw new CubeException.XMLAParserError("UTF-8", "NOT UTF-8");
		}
		
		//Run query
		com.norbevia.xqe.runtree.olap.mdx.interpreter.Session cubicsSession = connection.getCubicsSess();
		MDXParser parser = new MDXParser(ioStream, "UTF-8");
		QueryContext infoData = connection.getInfoData();
		IStatementResult result;
		ExecutionEnvironmentContext exContext = CSProvider.enterExecutionEnvironment();
		try
		{
			result = getProvider().runQuery(parser, query, cubicsSession, infoData);
		}
		finally
		{
			exContext.exit();
		}
		
		// A seeding query must produce an ordinary result; drill-through and DDL statements are
		// rejected and reported with the query text.
		if (result.isDrillThroughResultSet() || result.isDDLResult())
		{
			throw new CubeException.InvalidSeedingQuery( infoData.getCubeName(), query );
		}
	}  


   public void createSecurityManager()
   {
       final String methodName = "createSecurityManager";
       try {
           getCommon();
           Session session = Common.getLocal();
           // If no reservation is obtained, security setup is skipped and logged instead of being
           // run against a cube that is not reserved for this session.
           boolean skip = !reserveRunningCubeForSession( session );
           if ( skip )
           {
               getCommon();
               Common.getLog();
               LogCommon.print( 79992, name); 
               getCommon();
               Common.getLog();
               LogCommon.printASCII( 1120, name);
               return;
           }
           // The shared lock keeps the current cache reference stable while security is
           // initialised. The finally block drops the reservation and then the lock, even when
           // initialisation throws.
           Lock readLock = getLockManager().acquireCurrentCacheReferenceLockInSharedMode();
           try
           {
              CSCubeCache sessCubeCache = getSessCubeCache();
              sessCubeCache.initializeSecurity();
           }
           finally
           {
              // The reservation is removed before the lock is released, in the reverse order of
              // acquisition.
              removeCubeReservationForSession(session);
              getLockManager().releaseCurrentCacheReferenceLockInSharedMode(readLock);
           }
       }     
       catch (InterruptedException ie) {
           getCommon();
           Common.getLog();
           LogCommon.printASCII( 1120, name);
       } 
   }

   /**
    * Return the datasource for this cube
    */
   public CSDatasource getCSDatasource()
   throws CubeException.UnexpectedException
   {
      return getProvider().getDatasourceForCubeReference (getName());
   }
   public void setCSDatasource (CSDatasource datasource)
   {
      getProvider().addDatasourceToCubeReference (datasource, getName());
   }
   //-------------------------------------------------------------------
   /**
    * Return a list of variables
    */
   public List<IVariable> getVariables()
   {
      return null;
   }
   //-------------------------------------------------------------------
   private int     maxDSConnections = -1;
   private boolean bMaxDSConnectionsEnabled = false;
   //-------------------------------------------------------------------
   public boolean isPooled()
   {
      return bMaxDSConnectionsEnabled;
   }
   //-------------------------------------------------------------------
   public int getPoolSize()
   {
      int sz = -1;
      if ( bMaxDSConnectionsEnabled )
         sz = maxDSConnections;
      return sz;
   }
   //-------------------------------------------------------------------
   /**
    * resolveCSCalculatedMembers merges the 2 lists into 1 final list.
    * The global members come first, followed by the session members,
    * which replace global members with the same unique name.
    */
   static public ArrayList resolveCSCalculatedMembers (
      ArrayList                                          sessionCalcMembers
     ,ArrayList                                          globalCalcMembers )
   {
      // An OrderedMap keeps global members first, in their original order, and lets session
      // entries with the same unique name replace them.
      OrderedMap calcMembers = new OrderedMap();
     
      Iterator i = globalCalcMembers.iterator();
      while ( i.hasNext() )
      {
         IServerMember cscm = (IServerMember) i.next();
         calcMembers.put( cscm.getUniqueName(), cscm);
      }
      
      i = sessionCalcMembers.iterator();
      while ( i.hasNext() )
      {
         CalculatedMember cm = (CalculatedMember) i.next();
         // Each session member is copied into a CSCalculatedMember so the merged list holds
         // server-side member objects only.
         CSCalculatedMember cscm = 
            new CSCalculatedMember (cm.getName (), cm.getLevel(), cm.getCalculationString());
         cscm.setCMProperties (cm);
         
         // When a session member has the same unique name as a global one, the global entry is
         // removed before the session entry is put, so the session version wins. Two session
         // members with the same name leave only the last one.
         Object o = calcMembers.get (cscm.getUniqueName());

         if ( o != null )    
            calcMembers.remove (o);
            
         calcMembers.put (cscm.getUniqueName(), cscm);
      }
      return calcMembers.toArrayList();
   }

   //-------------------------------------------------------------------
   @Override
   public long getCacheUpdateInterval()
   {
      // A result of 0 means caching is off; -1 means no update interval applies.
      long result = -1;
      boolean cacheOn = getProvider().getCachingEnabled();
      if ( !cacheOn )
      {
         result = 0;
      }
      return result;
   }
   private AtomicLong ownerSessionId = new AtomicLong(-1);

   //-------------------------------------------------------------------
   public AtomicLong getSession()
   { return ownerSessionId; }
   //-------------------------------------------------------------------
   protected void handleLoadError(int dimNum)
   {
   }
   //-------------------------------------------------------------------
   private boolean mDynCache  ;
   public boolean isDynamicallyCached() {
      return mDynCache ;
   }
   public void setIsDynamicallyCached(boolean dynCache) {
      mDynCache = dynCache;
   }

   //------------------------------------------------------------------------------
   public boolean traceEnabled()
   { 
      return Common.getLoader().traceEnabled(); 
   }

   private AtomicBoolean loadInProgress = new AtomicBoolean(false);

   private int refreshJobID;

    public static final String  PARENT_MEMBER_CACHE_KEY                        = "PARENT_MEMBER_CACHE_KEY"             ;
    public static final String  CHILD_MEMBERS_CACHED_KEYS                      = "CHILD_MEMBERS_CACHED_KEYS"           ;
    public static final String  LEVEL_MEMBERS_CACHE_KEYS                       = "LEVEL_MEMBERS_CACHE_KEYS"            ;

    public static final String  CACHED_LEVEL_KEYS_PROP                                                                 = "LEVEL_KEYS"                          ;
    public static final String  CACHED_BUSINESSKEY_PROP                                                                = "BUSINESS_KEY"                        ;
    public static final String  CACHED_MUN_PROP                                                                        = "MEMBER_UNIQUE_NAME"                  ;
    public static final String  CACHED_IS_DM_PROP                                                                      = "IS_DATA_MEMBER"                  ;
    public static final String  CACHED_ORDINAL_PROP                                                                    = "MEMBER_ORDINAL"                  ;   

    /** Source of the ids used for level cache keys.
     */
   AtomicInteger levelId;

   //-------------------------------------------------------------------
    /** setLoadInProgress() -- Set the flag indicating that a load of this
     *  cube is in progress. Only one load per cube at a time is allowed.
     *
     * @return false if a load was already in progress.
     */
   private boolean setLoadInProgress()
   {
      return loadInProgress.compareAndSet(false, true);
   }     
   //-------------------------------------------------------------------
    /**
     * Set the flag indicating that no load is in progress anymore
     */
   private void resetLoadInProgress()
   {
      loadInProgress.set(false);
   }
   //----------------------------------------------------------------------------
   @Override
   protected CSCubeCache getSessCubeCache()
   {
      CSCubeCache useCache = null;
      getCommon();
      Session s = Common.getLocal();
      if ( s != null ) 
      {
         // A per-session cache takes priority. Without one, the shared current cache is used and
         // is created lazily with version 0.
         useCache = ((CSCubeCache)s.getCache(this));
         if ( useCache == null )
         {                  // Local session cache not yet created
            // This lazy creation is not synchronised, so two threads may each build a cache here.
            if ( curCache == null )
               curCache = createCache(0);
            useCache = (CSCubeCache)curCache;
         }
      }
      else
      {
         useCache = (CSCubeCache)curCache;
         if ( useCache == null )
            useCache = (CSCubeCache)(curCache = createCache(0));
      }
      return useCache;
   }

   public void rebuild()
   {
   }   
   //-------------------------------------------------------------------
   @Override
   public void start()
   throws CubeException
   {
       loadCube(1);
   }

//-------------------------------------------------------------------
   public boolean loadCube(int loadMode)
   throws CubeException
    {
      boolean success = false;  // return value: whether load was successful
      
      getCommon();
      LogCommon     log = Common.getLog();
      
      // compareAndSet lets exactly one caller win the flag. A losing caller returns false without
      // loading and leaves the flag set for the winning load to clear.
      if ( ! setLoadInProgress() ) 	                  // Only one load at a time!
      {
         LogCommon.print( 1867, name);
         return success;
      }
      try                                           // Now ready to do a load
      {
          // The finally block clears the in-progress flag whether the load succeeds, fails or is
          // cancelled, so a failed load never blocks later loads.
          success = loadCube(loadMode, log);   // Load cube using the appropriate methodology
      }
      catch(CubeException ce)
      {
         throw ce;
      }
      finally
      {
         resetLoadInProgress();                     // Allow another load now
      }
      return success;
    }

    private boolean loadCube(int loadMode, LogCommon log)
    throws CubeException
    {
       CubeException loadException = null;
       CSCubeCache workCache = null;
       boolean loadSuccessful = false;

       try
       {
          if (!preLoad(loadMode)) return false;  
          // Create a cache with the appropriate version
          int version = getVersionForCache(loadMode);
          workCache = createCache(version);
          initializeCache(workCache);
          refresh(workCache);
          postLoad(loadMode);          
          loadSuccessful = true;
       }
       catch (CubeException ce)
       {
          loadException = ce;      
       }
       catch (InterruptedException ie)
       {
          // An interrupt is reported as the query's cancellation exception when one is pending;
          // otherwise it is wrapped as an unexpected error, so callers always receive a
          // CubeException.
          loadException = getExceptionIfCancelled();
          if ( loadException == null )
             loadException = new CubeException.UnexpectedException(ie);  
       }
       catch(Exception e)
       {
           loadException = new CubeException.UnexpectedException(e);  
       }
       finally
       {
           // Update the cube state and version, free old caches
           this.postLoadCubeStateUpdate(loadMode, loadSuccessful);

           // If an exception has been thrown, then free the new cache that was built
           if(loadException != null)
           {
               // The new cache is freed only when it did not become the current cache; freeing the
               // current cache would leave the running cube without member data.
               if(workCache != null && workCache != curCache)
               {
                   workCache.freeElements();
                   workCache = null;
               }
           }
       }  
      
       // The first failure is rethrown only after cleanup has finished. A false from preLoad
       // returns earlier and skips this throw, but the finally block still runs.
       if(loadException != null) throw loadException;
       return true;
    }

   /**
    * Frees elements - to free old cache
    *
    */
   @Override
   protected boolean preLoadStart()
   throws CubeException
   {
      getCommon();
      Common.getLog();
      
      if ( ! getModelCube().getCubeEnabled() ) {
         LogCommon.print( 1901, name);
         throw new CubeException.CubeDisabledException( name );
      }
      if ( ! getProvider().canLoadMoreCubes()) 
      {
           LogCommon.print( 1902, name, getProvider().getMaxCubes());
           throw new CubeException.MaxNumOfCubeLoaded(name, getProvider().getMaxCubes());
      }
      // This flag is set only after the enabled and max-cubes checks pass. close() uses it to
      // decrement the provider's started-cube count exactly once, so moving this line above those
      // checks would decrement a count that was never raised.
      wasIncremented = true;
      if ( ! getModelCube().checkIntegrity(null) ) {
         LogCommon.print( 1903, name);
         throw new CubeException.UnableToStartCubeIntegrityException(name);
      }
      if ( ! super.preLoadStart() )
      {
         LogCommon.print( 1908, name);
         return false;
      }
      
      // The old cache is released before the new one is built, so the two caches are never held at
      // the same time during a reload.
      if (curCache != null)
      {
          curCache.freeElements();
          curCache = null;
      }
      LogCommon.print( 1904, name);
      
      return true;
   }
   
   @Override
   public CSCubeCache createCache(int version) {
       return new CSCubeCache (this, version);
   }
   
   /**
    * Fill the new cache with the state necessary to start the cube.
    * 
    * @param cache A newly built cache
    * @exception Exception
    */
   @Override
   public void initializeCache(AbstractCubeCache cache) throws Exception
   {
       // The order matters: the hierarchies must exist before the seeding query runs, and the
       // runtree check and security setup come after seeding.
       super.initializeCache(cache);
       CSCubeCache newCache = (CSCubeCache)cache;
       newCache.buildMemberHierarchies(); 
       runInitializationQuery(modelCube.getMDXQuery(), modelCube.getMDXQueryEnabled());
       checkRuntreeIntialized();
       createSecurityManager();
   }
    
   /**
    * After the cube was successfully loaded, perform the post-load operations.
    * 
    * @param loadMode
    * @throws CubeException
    */
   @Override
   public void postLoad(int loadMode) throws CubeException
   {
       super.postLoad(loadMode);
       stopCubeIfBusinessNameUsedWithDimSecurity();
   }

   @Override
   protected void postLoadStart()
   {
      super.postLoadStart();
      
      getCommon();
      Common.getLog();
      int[] et = CommonFunctions.getElapsedTimeArgs( loadEndTime - loadStartTime);
      LogCommon.print( 1905, name, et[0], et[1], et[2], et[3] );
      
      CSProvider provider = getProvider();
      provider.addRunningCube(this);

      // A refresh job is scheduled only when the model enables scheduling. If scheduling fails,
      // refreshJobID stays unscheduled and only a log entry records the failure.
      if ( modelCube.getScheduleEnabled() ) {
         getCommon();
         Common.getCron();
         refreshJobID = CronCommon.setScheduled(modelCube);
         getCommon();
         Common.getCron();
         if ( CronCommon.isScheduled(refreshJobID) == false )
         { LogCommon.print( 1942, name); }
         else
         { LogCommon.print( 1945, name, refreshJobID); }
      }
   }   

   /**
    * Stop the current cube.
    *
    * @exception CubeException Exception stopping the cube.
    */
   @Override
   public void stop() throws CubeException
   {
       try {
         super.stop();
         getCommon();
         Common.getCron();

         // The refresh job is unscheduled only after the base stop succeeds; if super.stop throws,
         // the schedule remains.
         if ( CronCommon.isScheduled(refreshJobID) ) {
            getCommon();
            Common.getCron();
            CronCommon.setNotScheduled(refreshJobID);
         }
         return;
      }
      catch(CubeException cubeException)
      { throw cubeException; }
      catch(Exception e)
      {
         getCommon();
         Common.getLog(); 
         LogCommon.print(1929, name);
         LogCommon.logStackTrace(e, "1929");
         throw new CubeException.UnableToStopCubeException (name);
      }
   }
  
   private void handleStop(LogCommon log)
   throws CubeException
   {
       getCommon();
       Common.getCron();
       if ( CronCommon.isScheduled(refreshJobID) ) {
          getCommon();
          Common.getCron();
          CronCommon.setNotScheduled(refreshJobID);
       }
       super.stop();
   }
  
   /**
    * Free the resources held by the cube.
    */
   @Override
   public void close()
   {
       // The wasClosed guard makes close idempotent, since it can be reached both explicitly and
       // from finalize.
       if(!wasClosed)
       {
           wasClosed = true;
           super.close();
           CSProvider p = getProvider();
           if ( p.getLockManager(getName()) != null )
           {
              p.removeLockManager(getName(),null);
           }
           p.removeDatasourceToCubeReference(name);
           // The provider's started count is decremented only if preLoadStart counted this cube.
           if (wasIncremented)
           {
               p.decrCubesStarted();
               wasIncremented = false;
           }
       }
   }

   public void emptyCache() throws CubeException.UnableToClearCache
   {
      getCommon();
      Common.getLog();
      long now = System.currentTimeMillis();
      try 
      {
         handleEmptyCache(now);
      } 
      catch (CubeException ce) 
      {
         throw new CubeException.UnableToClearCache(getName());
      }
      long elTime = System.currentTimeMillis() - now;
      int[] args = CommonFunctions.getElapsedTimeArgs( elTime );
      LogCommon.print( 1913, getName(), 
                       args[0], args[1], args[2], args[3] );
   }

   private void handleEmptyCache(long now)
    throws CubeException
   {
      // The cache can be emptied only while the cube is running and has a model. Any CubeException
      // raised here is reported by emptyCache as UnableToClearCache.
      if ( (isRunning() == false) || (getModelCube() == null) )
      {
         throw new CubeException.UnableToClearCache(getName());
      }
      // Time-based tuple storage is flushed using the timestamp taken before the operation began,
      // and the result-set cache is then cleared.
      curCache.flushTupleStorage(now);
      curCache.clearResultSetCache();
   }
   /**
    * The initialization query is the mechanism by which member cache
    * and any other required query-based caching is performed.
    */
   private void runInitializationQuery(String query, boolean runquery)
   throws Exception
   { 
      // When the model cube has seeding disabled, no session is created and the
      // runtree-initialised flag is not set here.
      if ( !runquery ) return;
      boolean newSession = false;
      getCommon();
      Session session = Common.getLocal();
      // With no thread-local session, a system session is borrowed and marked so the finally block
      // terminates it. A session that belongs to the caller is never terminated.
      if ( session == null )
      { 
         getCommon();
         session = Common.getCom().getSystemSession();
         newSession = true;
      }
      try {
         session.setSeedingQuery(this.getName(), query);
         runQuery(query, session);
      } finally {
          
          // The provider is marked runtree-initialised even when the query throws, so
          // checkRuntreeIntialized does not retry after a failed seeding query.
          getProvider().setRuntreeInitialized();

          if( session!= null ) {
              session.resetSeedingQuery();
              if ( newSession ) {
                  getCommon();
                  Common.getCom();
                  ComCommon.terminateSession(session);
              }
          }
      }
   }

   public static ILockManager getLockManager( CSProvider p, Cube c )
   {
      // A lock manager that is already registered under the cube name is returned without entering
      // the control section.
      ILockManager       lm = p.getLockManager( c.getName() );
      if ( lm != null )
         return lm;
      getCommon();
      LoaderCommon      ldr = Common.getLoader();
      // Entering and immediately leaving the control section gives the provider a chance to
      // register a lock manager. The lookup is repeated before creating one, so an existing
      // manager is reused rather than duplicated.
      ICubeLock l = p.enterCubeControlSection( null, c, null, null );
      lm = p.getLockManager( c.getName() );
      if ( l != null )
      {
         l.releaseLock();
         if ( ldr.traceEnabled() )
         {
            LoaderCommon.traceReadLockReleased( c.getName(), l, "create_now" );
            getCommon();
            Common.getLog();
            LogCommon.logStackTrace( "create_now" );
         }
      }
      // A lock manager is created only when none exists after the control section, which keeps at
      // most one per cube name under normal use.
      if ( lm == null )
         lm = p.createLockManager( c.getName() );
      return lm;
   }
   
   // Cache Operations

   /**
    * Retrieve the member name that corresponds to the specified member cache key.
    */
   @Override
   public String getMemberNameFromCache(ICacheKey memberCacheKey)
       throws CacheException
   {
       return (String)getMemberPropValueFromCache(memberCacheKey, "NAME");
   }    
   
   /**
    * Retrieve a list of keys of all sibling members of the member that corresponds to the specified cache key.
    */
   public List<ICacheKey> getMemberSiblingsFromCache(ICacheKey memberCacheKey) throws CacheException {
       List<ICacheKey> siblingMemberCacheKeyList = null;
       ICacheKey parentCacheKey = getMemberParentFromCache(memberCacheKey);
       // A member without a cached parent yields null, which means roots have no siblings here,
       // not even themselves.
       if(parentCacheKey != null)
           siblingMemberCacheKeyList = getMemberChildrenFromCache(parentCacheKey);
       
       return siblingMemberCacheKeyList;
   }

   /**
    * Retrieve the cache key of the parent of the member that corresponds to the specified cache key.
    */
   public ICacheKey getMemberParentFromCache(ICacheKey memberCacheKey) throws CacheException {
       return (ICacheKey)getMemberPropValueFromCache(memberCacheKey, PARENT_MEMBER_CACHE_KEY);
   }

   /**
    * Retrieve a list of cache keys of all children members of the member that corresponds to the
    * specified cache key.
    */
   public List<ICacheKey> getMemberChildrenFromCache(ICacheKey parentCacheKey) throws CacheException {
       List<ICacheKey> memberChildrenKeys = null;
       ICacheKey [] children = (ICacheKey [])getMemberPropValueFromCache(parentCacheKey, CHILD_MEMBERS_CACHED_KEYS);
       // A parent with no cached children yields null, not an empty list.
       if(children != null)
           memberChildrenKeys = Arrays.asList(children);
       
       return memberChildrenKeys;
   }

    /**
     * Add a cache key to an existing list of cache keys of children members of the member that
     * corresponds to the specified cache key.
     */
    @SuppressWarnings("unchecked")
    public void addChildToCachedParent(ICacheKey parentCacheKey, ICacheKey childCacheKey)
        throws CacheException
    {
        ICacheableNameValueBasedContent parentMemberContent =
            (ICacheableNameValueBasedContent)getMetadataStorage().get(parentCacheKey);

        // The stored children may be an array or a List; they are written back as an array. The key
        // is appended without a duplicate check, so adding the same child twice records it twice.
        Object cachedKeys = parentMemberContent.get(CHILD_MEMBERS_CACHED_KEYS);
        List<ICacheKey> siblings = new ArrayList<ICacheKey>();
        if(cachedKeys instanceof ICacheKey[])
            siblings.addAll(Arrays.asList((ICacheKey[])cachedKeys));
        else if(cachedKeys instanceof List)
            siblings.addAll((List<ICacheKey>)cachedKeys);
        siblings.add(childCacheKey);
        parentMemberContent.put(CHILD_MEMBERS_CACHED_KEYS, siblings.toArray(new ICacheKey[0]));
        // Storage is written again after the children are replaced so the cached object reflects the new
        // child.
        getMetadataStorage().cacheObject(parentMemberContent);
        // No need to update cache count as this is not a new member
    }
    
    public void addMemberToCachedLevel(CSLevel level, ICacheKey memberCacheKey)
        throws CacheException
    {

        // Get the Cached Object corresponding to the given lvl's member cache key
        ICacheKey levelCacheKey = level.getCacheKey();
        ICacheableNameValueBasedContent cacheData =
            (ICacheableNameValueBasedContent)getMetadataStorage().get(levelCacheKey);
        
        ICacheKey[] emptyKeys = new ICacheKey[0];
        // A level not yet in the cache gets a new object holding just this member key.
        if(cacheData == null)
        {
            // We will need to create a Cache Object for the level
            Map<String,Object> props  = new HashMap<String,Object>(1, 1.0f);
            List<ICacheKey> children = new ArrayList<ICacheKey>();
            children.add(memberCacheKey);
            props.put(LEVEL_MEMBERS_CACHE_KEYS, children.toArray(emptyKeys));
            cacheData = createCacheableObject((MetadataCacheKey)level.getCacheKey(), props);      
        }
        else
        {
            // Get the list of cached keys belonging to the given level; they are stored as an array
            Object cachedKeys = cacheData.get(LEVEL_MEMBERS_CACHE_KEYS);
            List<ICacheKey> children = new ArrayList<ICacheKey>();
            // The stored keys may be either an array or a List, so both forms are accepted. The
            // result is always written back as an array, which is the form
            // getLevelMembersFromCache casts to.
            if(cachedKeys instanceof ICacheKey[])
                children.addAll(Arrays.asList((ICacheKey[])cachedKeys));
            else if(cachedKeys instanceof List)
                children.addAll((List<ICacheKey>)cachedKeys);
            
            // Add the member just loaded into the lvl's member list
            children.add(memberCacheKey);

            // Update the level's cache info
            cacheData.put(LEVEL_MEMBERS_CACHE_KEYS, children.toArray(emptyKeys));
        }

        // Cache the new Cache object created or the updated one
        getMetadataStorage().cacheObject(cacheData);
    }

   /**
    * Retrieve a list of member cache keys of all cached members of the level that
    * corresponds to the specified cache key.
    */
   @SuppressWarnings("unchecked")
   public List<ICacheKey> getLevelMembersFromCache(CSLevel level) throws CacheException {
       CacheMetricsTracker metrics = null;
       getCommon();
       if(Common.getCubics().getInfoData() != null) {
           getCommon();
           metrics = Common.getCubics().getInfoData().getMemberCacheStats();
       }
       ICacheableNameValueBasedContent cacheData;
       if(metrics != null) {
           cacheData = (ICacheableNameValueBasedContent)getMetadataStorage().get(level.getCacheKey(),
                                                                                      metrics);
       } else {
           cacheData = (ICacheableNameValueBasedContent)getMetadataStorage().get(level.getCacheKey());
       }
       // A level that is not cached yields null rather than an empty list.
       if(cacheData != null) 
           return Arrays.asList((ICacheKey[])cacheData.get(LEVEL_MEMBERS_CACHE_KEYS));
       else
           return null;
   }


   /**
    * Create a unique key for referencing member information of a level.
    */
   public ICacheKey createLevelCacheKey(CSLevel level) {
       // Level keys are unique within this cube because the counter only increases;
       // getAndIncrement makes the first key id 0.
       return new MetadataCacheKey(levelId.getAndIncrement());
   }

   /**
    * Return the count of members that have been cached in the current cube cache
    * @return the count of cached members for this cube
    */
   public int getCachedMemberCount() {
       return getSessCubeCache().getACachedMemberCount().get();
   }

   /**
    * Cache multiple members to the cube cache
    * @param members the list of members which will be stored to the cube cache
    * @throws CacheException
    */
   public void bulkCacheMembers(List<ICacheableObject> members)
   throws CacheException {
       // The member count is increased by the list size even when members that were already cached
       // are written again.
       getMetadataStorage().cacheAll(members);
       // Add the number of members just added to the current count of cached members
       getSessCubeCache().getACachedMemberCount().addAndGet(members.size());
   }

   /**
    * Cache a new member to the cube cache
    * @param obj the member which will be stored to the cube cache
    * @throws CacheException
    */
   public void cacheMember(ICacheableObject obj)
   throws CacheException {
       getMetadataStorage().cacheObject(obj);
       getSessCubeCache().getACachedMemberCount().incrementAndGet();
   }
   
    /**
     * Add the member list that will contained all cached child members of the member that
     * corresponds to the specified cache key.
     */
    public void addChildrenToCachedParent(ICacheKey parentMemberKey, List<ICacheKey> members)
        throws CacheException
    {
        // Get the cache object corresponding to the current member
        ICacheableNameValueBasedContent cacheData =
            (ICacheableNameValueBasedContent)getMetadataStorage().get(parentMemberKey);

        ICacheKey[] emptyKeys = new ICacheKey[0];
        // A new cache object here counts as a newly cached member, but overwriting an existing
        // object does not change the count. The new array replaces any children stored earlier.
        if(cacheData == null) {
            // Create a new cache object as that member is not already cached
            Map<String,Object> props  = new HashMap<String,Object>(1, 1.0f);
            props.put(CHILD_MEMBERS_CACHED_KEYS, members.toArray(emptyKeys));
            cacheData = createCacheableObject((MetadataCacheKey)parentMemberKey, props);
            getSessCubeCache().getACachedMemberCount().incrementAndGet();
        } else
            // Add the member list to the already created cache object
            cacheData.put(CHILD_MEMBERS_CACHED_KEYS, members.toArray(emptyKeys));
            

        // Store the cache object for later on retrieval
        getMetadataStorage().cacheObject(cacheData);
    }    
    
    /**
     * Add the member list that will contained all the cached members of the level that
     * corresponds to the specified cache key.
     */
    public void addMembersToCachedLevel(CSHierarchy hier, ICacheKey levelCacheKey, List<ICacheKey> members)
        throws CacheException
    {
        // Get the cache object corresponding to the current level
        ICacheableNameValueBasedContent cacheData =
            (ICacheableNameValueBasedContent)getMetadataStorage().get(levelCacheKey);

        ICacheKey[] emptyKeys = new ICacheKey[0];
        if(cacheData == null) {
            // Create a new cache object as that level is not already cached
            Map<String,Object> props  = new HashMap<String,Object>(1, 1.0f);
            props.put(LEVEL_MEMBERS_CACHE_KEYS, members.toArray(emptyKeys));
            cacheData = createCacheableObject((MetadataCacheKey)levelCacheKey, props);
        } else
            // Add the member list to the already created cache object
            cacheData.put(LEVEL_MEMBERS_CACHE_KEYS, members.toArray(emptyKeys));
            

        // Store the cache object for later on retrieval            
        getMetadataStorage().cacheObject(cacheData);

        // Update the level cardinality appropriately
        CSLevel level = hier.getCSLevel(levelCacheKey);
        boolean dataMembersHidden = ((CSHierarchy)level.getHierarchy()).isDataMemberHidden();
            
        // Cardinality for ragged or unbalanced levels excludes placeholder members. For example,
        // with 5 keys where one has name "" and no business key, the count is 4.
        if(level.getHierarchy().isRagged() || level.getHierarchy().isUnbalanced()) {
            // Ragged and unbalanced hierarchies: members with an empty name and no
            // business key are not counted, nor are hidden data members.
            int memberCount = 0;
            for(int i = 0; i < members.size(); i++) {
                MetadataCacheKey cachedMemberKey = (MetadataCacheKey)members.get(i);
                
                // When data members are hidden, members flagged as data members are skipped before
                // the name check.
                if(dataMembersHidden)
                    if(getMemberPropValueFromCache(cachedMemberKey,
                                                   CACHED_IS_DM_PROP) != null)
                        continue;
                
                String memberName = getMemberNameFromCache(cachedMemberKey);
                // A null cached name would throw here, so every cached member is expected to carry
                // a NAME property.
                if(!memberName.equals("") ||
                   getMemberPropValueFromCache(cachedMemberKey, CACHED_BUSINESSKEY_PROP) != null)
                    memberCount++;                    
            }
            level.setCardinality(memberCount);
        } else if(dataMembersHidden && ((CSHierarchy)level.getHierarchy()).isRecursive()) {
            // Recursive hierarchies with hidden data members: the data members
            // are not counted.
            int memberCount = 0;
            for(int i = 0; i < members.size(); i++) {
                MetadataCacheKey cachedMemberKey = (MetadataCacheKey)members.get(i);
                if(getMemberPropValueFromCache(cachedMemberKey, CACHED_IS_DM_PROP) == null)
                    memberCount++;
            }
            level.setCardinality(memberCount);            
        } else
            level.setCardinality(members.size());
    }     
   
   @Override
   protected void logCubeStatistics()
   {
       super.logCubeStatistics();
       getCommon();
       Common.getLog();
       if ( getMetadataStorage() != null )
       {
           if ( getMetadataStorage().getMetrics() != null )
           {
               LogCommon.print( 3007,
                       name,
                       getMetadataStorage().getMetrics().getRequests(),
                       getMetadataStorage().getMetrics().getHits(),
                       0,   // no timedout hits
                       getMetadataStorage().getMetrics().getHits(),
                       getMetadataStorage().getMetrics().getMisses(),
                       getMetadataStorage().getMetrics().getMissTime()
               );
           }
           LogCommon.print( 3009,
                   name,
                   0,
                   getSessCubeCache().getACachedMemberCount().get(),
                   getSessCubeCache().getACachedMemberCount().get(),
                   getMetadataStorage().getFreeSize()
           );
       }
   }
   
   public void validateCalculatedMembers()
   throws Exception
   {
       Collection<CSCalculatedMember> calcMembers = getCalculatedMembers().values();
       Iterator calcMemberIterator = calcMembers.iterator();
       
       // Runtrees are set up for every calculated member before any of them is validated, so one
       // member can refer to another regardless of iteration order.
       while(calcMemberIterator.hasNext()) {
           CSCalculatedMember calcMem = (CSCalculatedMember)calcMemberIterator.next();
           getProvider();
           CSProvider.setupCalcMemberRunTree (getName(), calcMem);
       }
       
       //Validate the calc members.
       calcMemberIterator = calcMembers.iterator();
       
       while (calcMemberIterator.hasNext()) {
           CSCalculatedMember calcMem = (CSCalculatedMember)calcMemberIterator.next();
           String calculationString = calcMem.getCalculationString();
           
           // Each member is evaluated against a context built from the default member of every
           // dimension.
           CrossJoinedSet contextSets = getDefaultMemberCJS();
           MDXParser parser = parseCalculationString(calculationString, calcMem.getUniqueName(), getName(), null);
           InterpreterContext interpreterContext = new InterpreterContext((Provider)getProvider(), null);
           interpreterContext.setCube(this);
           interpreterContext.setRefCalcMember(calcMem);
           interpreterContext.setInitialContextSet(contextSets);
               
           Node rootNode = parser.getParsedRootNode();
           // Calculated members whose text is a plain string or a string literal are parsed but
           // not executed here. Only value expressions are evaluated.
           if (rootNode instanceof ASTMDXNode) { // it is a calculated measure in simple string format 
               // not validated here
               ((ASTMDXNode)rootNode).getText();
           } else if (rootNode instanceof ASTCharacterStringLiteral) { // it is a calculated measure in explicit string format 
               ((ASTCharacterStringLiteral)rootNode).getParameter("literal");
           } else { // it is a calculated measure in value expression format 
               BIBusEnvelope requestEnvelope = new BIBusEnvelope();
               RequestEnvironment reqEnv = new RequestEnvironment(requestEnvelope);
               Element commandElement = DocumentHelper.createElement("prepare");
               String requestId = Provider.setUpRequestID(commandElement);
               reqEnv.setRequestID(requestId);
               reqEnv.setSessionContextID(requestId);
               reqEnv.extractParametersFromCommand (commandElement);
   
               // setup multirequest context
               QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
               ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
               MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, null);
               ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
               // The reference count is raised before the try block, and the finally block lowers
               // it and leaves the execution context, so a failed evaluation does not leak the
               // request context.
               multiRequestContext.incrementRefCount();
               try {
                   XNode xNode = generateRuntree(calculationString, reqEnv, calcMem);
                   com.norbevia.xqe.runtree.olap.mdx.interpreter.Block result;
                   XDataContext dataContext =  new XDataContext(null, execEnv);
                   dataContext.setInterpreterContext(interpreterContext);
                   interpreterContext.setXDataContext(dataContext);
                   try {
                       result = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Block)( (CubicsValue) xNode.execute(dataContext)).getCubicsObject();
                       interpreterContext = dataContext.getInterpreterContext();
                       
                       Object x = result;
                       if(x instanceof CubicsValue) {
                           x = ((CubicsValue)x).getCubicsObject();
                       }
                       
                       x = ((Block)x).first();
                       Object cs = null;
                       
                       // A hybrid result set is unwrapped to its dimensional part before the type
                       // check.
                       if(x instanceof ICubeResultSet) {
                           CubicsDimensionalResultSet cubicsResultSet = (CubicsDimensionalResultSet)((CubeHybridResultSet)x).getDimensionalResult();
                           cs = cubicsResultSet.getResultSet();
                       } else {
                           cs = x;
                       }
                       
                       // A calculation that evaluates to a set rather than a value is rejected as
                       // an invalid calculated member.
                       if(cs instanceof ASTSet) {
                           getCommon();
                           Common.getLog();
                           LogCommon.print(1409,
                                           getName(),
                                           calcMem.getUniqueName());
                           throw new InterpreterException("X01496", new String[] { cs.toString() });
                       }
                   } catch(InterpreterException interpreterException) {
                       getCommon();
                       Common.getLog();
                       LogCommon.print(1409,
                                       getName(),
                                       calcMem.getUniqueName());
                       throw interpreterException;
                   }
               } finally {
                   multiRequestContext.decrementRefCount();
                   executionEnvironmentContext.exit();
               }
           } // End of value expression calculated measure
       } // for all calculated members
   } // end validateCalculatedMembers

   // Builds the initial context for the calculation from the default member
   // of the default hierarchy of each dimension.

   private CrossJoinedSet getDefaultMemberCJS()
   throws InterpreterException
   {
       CrossJoinedSet contextSets = null;
       try {
           // When a dimension has no default member, a null slot is left in the tuple and only a
           // debug message is written. A metadata failure aborts the whole context build.
           IMember [] mems = new IMember[ getDimensionCount()];         
           for(int j = 0; j < mems.length; j++) {
               try {
                   mems[j] = getDimension(j).getDefaultHierarchy().getDefaultMember();
                   if (mems[j] == null)            
                       Debug.println("Dimension "+getDimension(j).getUniqueName()+" contains no default member. Creating empty initial context");
               } catch(MetadataException e) {
                   throw new InterpreterException("X01408",
                                                  new String[] { "Dimension: "+getDimension(j)},
                                                  e);
               }
           }
           contextSets =new CrossJoinedSet(new Set[] { new Set(new Tuple(mems)) });
       } catch(ProviderException e) {
           throw new InterpreterException("X01425", new String[] {getName()}, e);
       }                                                  
       
       return contextSets;
   }
   
   /**
    * This method is called for calculatedMembers that are defined with quote or
    * without quotes to check if this is an avalid string.
    * @param calculationString
    * @param calcMemberUniqueName
    * @param cubeName
    * @param nodeFactory
    * @return The MDXParser, loaded with the parsed nodes of the calculationString
    */
   private static MDXParser parseCalculationString(String calculationString, String calcMemberUniqueName, String cubeName, IXQENodeFactory nodeFactory) {
       MDXParser parser;
       InputStream inputStream = null;
       
       // try to parse input string if it is in character string literal
       // format. For example, the incoming string could be in ", ', """, 
       // or '''.
       // if it is in character string literal format then unescape it
       // and call ValueExpression to parse it. The unescaped string is
       // in value expression format. If this fails then go on.
       try {
           inputStream = new ByteArrayInputStream(calculationString.getBytes("UTF-8"));
       } catch (IOException e) {
           getCommon();
           Common.getLog();
           LogCommon.print(1409,
                     cubeName,
                     calcMemberUniqueName);
           throw new MetadataException("X01499", new String[] {e.toString()}, e);
       }
       parser = new MDXParser(inputStream, "UTF-8");
       parser.setNodeFactory(nodeFactory);
       Debug.println("parser : " + parser);
       // Parsing is tried in three forms: a quoted character-string literal, which is unescaped
       // and reparsed; then a single string literal without unescaping; and finally the raw text
       // as a value expression. Only the last attempt reports a parse error to the caller.
       try {
           try {
               parser.CharacterStringLiteral();
               // get the literal
               String tmpCalculationString = 
                 ((ASTCharacterStringLiteral)parser.getParsedRootNode()).getParameter ("literal");
               // unescape the escaped string
               tmpCalculationString = CalculatedMember.unescapeCalculationString(tmpCalculationString);                    
               // now parse once again
               parser = parseValueExpression(tmpCalculationString, calcMemberUniqueName, cubeName, nodeFactory);
           } catch(ParseException pe1) {
               // again try for strings like "Measures.X" but this time, 
               // no need of unescaping
               try {
                   // A fresh stream and parser are needed because the first attempt has consumed
                   // the input.
                   inputStream = new ByteArrayInputStream(calculationString.getBytes("UTF-8"));
                   parser = new MDXParser(inputStream, "UTF-8");
                   parser.setNodeFactory(nodeFactory);
                   // try to parse only one string
                   parser.StringLiteral();
                   // get the parsed string
                   String tmpCalculationString = 
                      ((ASTMDXNode)parser.getParsedRootNode()).getText();
                   parser = parseValueExpression(tmpCalculationString, calcMemberUniqueName, cubeName, nodeFactory);
             
               } catch(ParseException pe2) {
                   // again try to parse as value expression
                   parser = parseValueExpression(calculationString, calcMemberUniqueName, cubeName, nodeFactory);
               }
           }
       } catch(UnsupportedEncodingException e) {
           throw new MetadataException("X01499", new String[] {e.toString()}, e);
       } 
   
       return parser;
   }

   /**
    * This method parses the given calculationString and if it is not a valid
    * Value Expression then throws an exception
    * @param calculationString
    * @param calcMemberUniqueName
    * @param cubeName
    * @param nodeFactory
    * @return The MDXParser, loaded with the parsed nodes of the calculationString
    */
   private static MDXParser parseValueExpression(String calculationString, String calcMemberUniqueName, String cubeName, IXQENodeFactory nodeFactory) {
       MDXParser parser = null;
       try {
           InputStream inputStream = new ByteArrayInputStream(calculationString.getBytes("UTF-8"));
           parser = new MDXParser(inputStream, "UTF-8");
           parser.setNodeFactory(nodeFactory);
           // This parser returns its parse error instead of throwing it, so the error is rethrown
           // to reach the logging handler below.
           ParseException e = parser.ValueExpression();
           if (e != null)
               throw e;
       } catch(UnsupportedEncodingException exec) {
           throw new MetadataException("X01499", new String[] {exec.toString()}, exec);
       } catch(ParseException e) {
           getCommon();
           Common.getLog();
           LogCommon.print(1409,
                     cubeName,
                     calcMemberUniqueName);
           throw new MetadataException("X01499", new String[] {e.toString()}, e);
       }
       return parser;
   }

   
   /**
    * This method generates XMDX (RunTime) tree from mdx
    * expression string, used from validateCalculatedMembers() 
    * mdx expression is not in explicit string format
    * @param String mdxExpression String of mdx expression
    * @param RequestEnvironment reqEnv  
    * @param CalculatedMember calcMember
    * @return XMdxLocal as a root of run tree
    */
   protected XMdxLocal generateRuntree(String mdxExpression, RequestEnvironment reqEnv, CalculatedMember calcMember){
       
       PlanningEnvironment planEnv = prepareEnvironment(reqEnv);
       Writer logWriter = planEnv.getRequestEnvironment().getCurrentTraceWriter();
       IXQENodeFactory nodeFactory = planEnv.getNodeFactory();   
       // The root node type comes from the node factory's numeric code, and the parsed expression
       // is attached beneath it before transformations are applied.
       XMdxLocal xNode = (XMdxLocal)nodeFactory.createNode(XNodeTypeEnum.XMDXLOCAL);
       MDXParser parser;
   
       try {
           parser = parseCalculationString(mdxExpression, calcMember.getUniqueName(), getName(), planEnv.getNodeFactory());

           xNode.addChild ((IXQEQueryNode)parser.getParsedRootNode());

           TransformationEngine.getInstance().applyTransformations(xNode, planEnv); 

      
       } finally {
           // The trace writer is closed after each runtree build, including a failed one. A close
           // error is printed and not propagated.
           if(logWriter != null) {
               try {
                   logWriter.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
               
           }
       }
       
       return xNode;
   }

   /**
    * This method generates XMDXCalculatedMember (RunTime) tree from mdx
    * expression string
    * @param String mdxExpression String of mdx expression
    *      			 in explicit string format
    * @param RequestEnvironment reqEnv  
    * @param CalculatedMember calcMember
    * @return XMdxCalculatedMember as a root of run tree
    */
   protected static XMdxCalculatedMember generateXMdxCalculatedMember(String mdxExpression, RequestEnvironment reqEnv, CalculatedMember calcMember, String cubeName){
       
       PlanningEnvironment planEnv =  prepareEnvironment(reqEnv);
       Writer logWriter = planEnv.getRequestEnvironment().getCurrentTraceWriter();
       IXQENodeFactory nodeFactory = planEnv.getNodeFactory();   
       XMdxCalculatedMember xNode = (XMdxCalculatedMember)nodeFactory.createNode(XNodeTypeEnum.XMDXCALCULATEDMEMBER);
       MDXParser parser;
       try {
           parser = parseCalculationString(mdxExpression, calcMember.getUniqueName(), cubeName, planEnv.getNodeFactory());
           xNode.addChild ((IXQEQueryNode)parser.getParsedRootNode());
           TransformationEngine.getInstance().applyTransformations(xNode, planEnv); 
      
       } finally {
           if(logWriter != null) {
               try {
                   logWriter.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
               
           }
       }
       
       return xNode;
   }

   private static PlanningEnvironment prepareEnvironment(RequestEnvironment reqEnv) {
       Element commandElement = DocumentHelper.createElement("prepare");
       Element requestIDElement = commandElement.addElement("requestID");
       // Each planning environment gets a fresh unique request id, so separate preparations never
       // share state.
       String requestID = new UID().toString();
       requestIDElement.addAttribute("value", requestID); 
       reqEnv.extractParametersFromCommand (commandElement);
       QueryPlanner.getInstance();
       
       PlanningEnvironment planEnv = QueryPlanner.setupEnvironment (reqEnv);       
       return planEnv;
       
   }

   public void checkRuntreeIntialized() {
       boolean runDummyQuery = false ;
       // The provider's initialised flag is tested and set under the provider monitor, so only one
       // cube per provider runs the warm-up query. The query itself runs outside the lock.
       synchronized (getProvider()) {
           if (!getProvider ().getRuntreeInitialized()) {
               getProvider().setRuntreeInitialized();
               runDummyQuery = true;                                           
           }
       }
      try {
          if(runDummyQuery) {
              // This warm-up query only defines a null calculated measure on this cube; its
              // purpose is to initialise the runtree, not to fetch data.
              String query = "With member [Measures].[m] as 'null' select [Measures].[m] on columns from "
                              +toString();          
              runInitializationQuery(query, true);
          }
       }catch (Exception e) {}
   }
   
   /*
    * Stops the cube and fails if business names are used together with
    * dimension security on this cube.
    */
   public void stopCubeIfBusinessNameUsedWithDimSecurity()
   throws CubeException
   {
       getCommon();
       SecResource secRes = Common.getSec().getCubeResource(getName());
       // A cube that combines business names with any dimension security is force-stopped before
       // the error is thrown, so it is never left running in that configuration.
       if(ServerInfo.useBusinessName(getName()) && secRes != null && secRes.getDimensions().size() > 0)
       {
           forceCubeStop();
           throw new CubeException.CubeOperationError(1958, getName());
       }
   }

   @Override
   public boolean isVirtual()
   {
      return false;
   }

   @Override
   public boolean isEnabled()
   {
      return getModelCube().getCubeEnabled();
   }

}

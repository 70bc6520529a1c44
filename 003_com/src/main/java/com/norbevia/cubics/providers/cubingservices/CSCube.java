package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubePropertyMap;
import com.norbevia.cubics.providers.cubingservices.util.IResultSetCacheEntry;
import com.norbevia.cubics.providers.cubingservices.util.IResultSetCacheKey;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MetadataResolver;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMeasure;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

public abstract class CSCube extends Cube implements ICSCube {

	
	
	/**
	 * Cube state management. Created in the constructor.
	 */
	private CubeState mCurrentState;		// Current state of the cube. Initialized in the constructor.
	
	//A negative wait value means no timeout
	private static final int INFINITE_WAIT = -1;
	
	//2 minutes default value for clearDataCache command timeout 
	private static final int TWO_MINUTES = 120000;
	
	//10 milliseconds
	private static final int TEN_MILLISECONDS = 10;
	
	//Max amount of time we wait for cache refresh/reservation to complete
	private static int maxCacheWait;
	
	private static int maxReservationWait;
	
	private static final String JVM_ARG_CLEAR_COMMAND_TIMEOUT = "emptyDataCacheCommandTimeout"; 
	private static final String JVM_ARG_STOP_COMMAND_TIMEOUT = "cubeStopCommandTimeout";

	// Sleep time between iterations of the cache wait loop, also subtracted
	// from the remaining wait time on each iteration.
	private static final int CACHE_WAIT_INTERVAL = 10;
	
	/**
	 * Other static constants.
	 */
	// Log message IDs
	protected static final int MSG_ID_ERROR_WHILE_STOPPING_CUBE = 1915;
	protected static final int MSG_ID_CUBE_WAS_NOT_RUNNING = 1909;
	protected static final int MSG_ID_CUBE_IS_STOPPED = 1910;
	protected static final int MSG_ID_STOP_DEPENDENT_VCS_FIRST = 1952;

	/**
	 * Switch for the recursive cube locking mechanism.
	 */
	public static final boolean USE_CUBE_LOCKS = false;

	//Private variables
	private MetadataResolver metadataResolver = null;

	/**
	 * Created lazily with the provider set at first use. A later setProvider does not affect a
	 * resolver that was already created.
	 */
	private MetadataResolver getMetadataResolver()
	{
		if(metadataResolver == null)
		{
			metadataResolver = new MetadataResolver(provider, this);
		}
		return metadataResolver;
	}

	private CSProvider provider = null;

	public CSProvider getProvider()
	{
		return provider;
	}

	public void setProvider(CSProvider newProvider)
	{
		provider = newProvider;
	}

	private static final Common GLOBALCOMMON;

	public static Common getCommon()
	{
		return GLOBALCOMMON;
	}

	private Date dateStarted = null; 
	private Date dateStopped = null; 
	private Date dateRefreshed = null;

    // Constants for the cubeStart/cubeRefresh methods and the loadMode argument to preLoad, postLoad
    protected static final int INITIAL_CACHE_VERSION = 0;			// cubeStart cache version
    public static final int INITIAL_LOAD = 1;						// cubeStart
    public static final int RELOAD = 2;								// cubeRefresh: for CubeDefinitionException or below
    public static final int TRY_REFRESH = 3;						// cubeRefresh: for all others

    /**
     * These CubeCache members manage the case where a cube load failed and only the previous
     * successfully loaded data is available. In that case curCache holds the failed-to-load data
     * and oldCache holds the previous data.
     */
    // The oldCache holds the previous cube data.
    protected AbstractCubeCache oldCache;
    // The curCache refers to the most recent cube data available, but may be invalid for use due to load problems.
    protected AbstractCubeCache curCache = createCache(INITIAL_CACHE_VERSION);
    protected long loadStartTime, loadEndTime;

	public static final String CACHED_NAME_PROP = "NAME";

	/**
	 * Both timeouts come from JVM system properties in milliseconds. A non-numeric value makes
	 * class initialization fail.
	 */
	static
	{
		String waitValue = System.getProperty(JVM_ARG_CLEAR_COMMAND_TIMEOUT, String.valueOf(TWO_MINUTES));
		maxCacheWait = Integer.parseInt(waitValue);
		String waitValue2 = System.getProperty(JVM_ARG_STOP_COMMAND_TIMEOUT, String.valueOf(INFINITE_WAIT));
		maxReservationWait = Integer.parseInt(waitValue2);
		GLOBALCOMMON = Common.getInstance();
	}

	/**
	 * Constructor.
	 * 
	 * @param cubeName
	 * @param catName
	 * @param timeStamp
	 * @throws ProviderException
	 */
	protected CSCube(String cubeName, String catName, long timeStamp) throws ProviderException
	{
		super(cubeName, catName, timeStamp);
		mCurrentState = new CubeState(getName());
	} // end constructor

	public IResultSetCacheEntry getResultSetEntryFromQueryCache(IResultSetCacheKey key) {
		return getSessCubeCache().getResultSetEntryFromQueryCache(key);
	}

	public void putResultSetIntoQueryCache(IResultSetCacheKey key, IResultSetCacheEntry entry) {
		getSessCubeCache().putResultSetIntoQueryCache(key,entry);
	}

	public void removePendingQueryKey(IResultSetCacheKey key) {
		getSessCubeCache().removePendingQueryKey(key);
	}

	public void clearResultSetCache() {
		getSessCubeCache().clearResultSetCache();
	}

    /**
     * @return the current cube cache
     */
    public AbstractCubeCache getCubeCache() {
    	return curCache;
    }
    
    protected abstract AbstractCubeCache getSessCubeCache();

    /**
     * @return the version number to assign when creating an AbstractCubeCache as the result of loading the specified type
     */
    public int getVersionForCache(int loadMode) {
        if (loadMode == INITIAL_LOAD)
            return INITIAL_CACHE_VERSION;
        // consecutive refreshes create new versions, successful or not
        int version = curCache.getRefreshIndex() + 1;
        return version;
    }
    
	/**
	 * Load the cube.
	 * It is intended to be called as part of either cubeStart (Legacy Solution - RUN)
	 * or cubeRefresh (Legacy Solution - UPDATE).
	 * 
	 * @param loadMode - load type: one of INITIAL_LOAD, RELOAD, or TRY_REFRESH
	 * @return true if cube loading should continue normally; false if all processing for this call should terminate (normally).
	 * @throws Exception
	 */
	public boolean preLoad(int loadMode) throws Exception
	{
		getCommon();
		Common.getServerInfo();
		loadStartTime = ServerInfo.lookupCurrentTime();
		boolean preLoaded = false;
		if (loadMode == INITIAL_LOAD)
			preLoaded = preLoadStart();
		else if (loadMode == RELOAD || loadMode == TRY_REFRESH)
			preLoaded = preLoadRefresh(loadMode);
		return preLoaded;
	} // end preLoad()

	/**
	 * Called by preLoad.
	 * Prepare for full cube startup.
	 * 
	 * @return true if the cube entered the starting state and was reserved for the current session
	 * @throws CubeException - if cube is in the wrong state this will throw an
	 * 	exception.
	 */
	protected boolean preLoadStart() throws CubeException
	{	
		// Synchronize on mCurrentState to ensure we don't get an interleave 
		// of preLoadStart() calls that could result in multiple cubeStart/cubeRefresh 
		// operations running concurrently.
		synchronized(mCurrentState)
		{
		    Session session = Common.getLocal();
			//Return false if the cube could not enter the starting state or
			//could not be reserved for the current session
			if(!mCurrentState.stateTransitionBeginStart() || !reserveCubeForSession(session, true)) return false;
			return true;
		}
	}

	/**
	 * Called by preLoad.
	 * Prepare for refresh.
	 * 
	 * @param loadMode - load type: one of RELOAD or TRY_REFRESH
	 * @return true if the refresh can proceed, false if the old cache is still in use
	 * @throws CubeException - if cube is in the wrong state this will throw an
	 * 	exception.
	 */
	private boolean preLoadRefresh(int loadMode) throws CubeException
	{
	    getCommon();
	    Common.getLog();
		// If we were asked to load the cube, we should have a valid reservation for it.
		getCommon();
		// A refresh requires the caller's session to hold, or to be able to take, a reservation on
		// a running cube. The exception reports the current state against state 3.
		if (!reserveRunningCubeForSession(Common.getLocal()))
		{
			String st1 = CubeState.getStateAsString(getState());
			String st2 = CubeState.getStateAsString(3);
			throw new CubeException.InvalidCubeStateForRebuildException(name, st1, st2);
		}

		// If the refresh is not allowed (old cache currently in use), return false:
		// the cube cache accessors have to drain before anything can be done.
		if (curCache == null)
		{
		    LogCommon.print(1927, name);
			throw new CubeException.CubeIsNotLoadedException(name);
		}
		getCommon();
		// Returns false without refreshing while a distinct old cache still has accessors. Nothing
		// is reloaded until those accessors drain.
		if ( !isRefreshAllowed(Common.getQuery()))
		{
		    LogCommon.print(1948, name);
			return false;
		}

        // Releases any previous old cache before loading, without installing a new one.
        refresh(null); // Really not important what's passed in oc.

        if (loadMode == CSCube.RELOAD)
        	LogCommon.print(1940, name);
        else if (loadMode == CSCube.TRY_REFRESH)
        	LogCommon.print(1941, name);
        return true;
	}

	/**
	 * Check whether the old cube cache can be replaced by a new version.
	 * 
	 * @param qSys - query system used to check whether the old cache is still in use
	 * @return true if there is no distinct old cache or the old cache refresh is allowed;
	 * 			false if the old cache is still in use. 
	 */
	protected boolean isRefreshAllowed(QueryCommon qSys) {
		AbstractCubeCache oc = oldCache;
        // When there is no distinct old cache, nothing blocks the refresh. Compare
        // isRefreshNeeded, which returns false in that same case.
        if (oc != null && oc != curCache)
        	return qSys.isCubeCacheRefreshAllowed(oc);        	
      return true;    
	}

    public abstract AbstractCubeCache createCache(int cacheVersion);
    
    /**
     * @param cache initialize this cache for use by this cube
     * @throws Exception if the cache cannot be initialized
     */
    public void initializeCache(AbstractCubeCache cache) throws Exception {
		// The cache is registered with the current session before initialization, so it stays
		// registered even if initialization then throws.
		Session session = Common.getLocal();
		if (session != null) {
			session.addCache(this, cache);
		}	 

     // An already initialized cache is not initialized a second time. Initialization failure is
     // reported as a returned exception, which is logged and then wrapped.
     if (!cache.initialized()){
    	 
        Exception excpt;
        excpt = cache.initializeCache();
        if (excpt != null) {            
           getCommon();
           Common.getLog();
           LogCommon.logStackTrace(excpt, "1907");
           LogCommon.print(1907, name);
           throw new CubeException.UnexpectedException(excpt);
        }  
     }
    }
    
    public void postLoad(int loadMode) throws CubeException {
    	getCommon();
    	Common.getServerInfo();
    	loadEndTime = ServerInfo.lookupCurrentTime();
		if (loadMode == INITIAL_LOAD)
			postLoadStart();
		else if (loadMode == RELOAD || loadMode == TRY_REFRESH)
			postLoadRefresh(loadMode);
	}

    public void postLoadCubeStateUpdate(int loadMode, boolean loadSuccessful) {
    	if (loadMode == INITIAL_LOAD) 
    		mCurrentState.stateTransitionCompleteStart(loadSuccessful);
		// The reservation is dropped for every load mode, regardless of success. Only an initial
		// load completes the start transition of the state.
		removeCubeReservationForSession(Common.getLocal());
    }
    
    protected void postLoadStart() {
		setStartDate(new Date());
    }
    protected void postLoadRefresh(int loadMode){

        getCommon();
        Common.getLog();
        int[] et = CommonFunctions.getElapsedTimeArgs(loadEndTime - loadStartTime);
        if (loadMode == RELOAD)
        	LogCommon.print(1943, name, et[0], et[1], et[2], et[3]);
        if (loadMode == TRY_REFRESH)
        	LogCommon.print(1944, name, et[0], et[1], et[2], et[3]);
		// Release the old cache if it is no longer in use.
		getCommon();
		// Frees the old cache now only if its accessors have already drained. Otherwise it is kept
		// until a later refresh.
		if (isRefreshNeeded(Common.getQuery())) {
        	refresh(null);
        }
    }

    /**
     * Set oldCache to oc2 if it is still oc1 or not set.
     * @return the previous oldCache
     */
     private synchronized AbstractCubeCache swap(AbstractCubeCache oc1, AbstractCubeCache oc2) {
    	AbstractCubeCache ret = oldCache;
        if (oc1 == ret || ret == null)
            oldCache = oc2;
        return ret;
    }

    /**
     * Replace curCache with a new version.
     * NOTE: the new curCache may be invalid for immediate use, due to problems in the load:
     * it still must be assigned (it will be preserved as oldCache for later RELOAD attempts). 
     * @param cc - the new version or null if only the old version is to be released.
     *  
     * @return true if an old cache was released, false otherwise.
     */
	public boolean refresh(AbstractCubeCache cc) {
		// cur is captured before curCache is reassigned. An old cache equal to the outgoing
		// current one is not freed, because it remains reachable.
		AbstractCubeCache cur = curCache, old = null;
		if (cc != null) {
			// The outgoing current cache becomes oldCache. This keeps it available for later
			// RELOAD attempts even if the new cache failed to load.
			old = swap(oldCache, curCache);
	    	curCache = cc;
		} else
			old = swap(oldCache, cc);
    	// Only a distinct, non-null previous old cache is released. Returns false when there was
    	// nothing to free.
    	boolean replaced = (old != null && old != cur);

        if (replaced) {
            // This will now free up Dimension/Hierarchy/Level/Member elements.
    		old.freeElements();
        }
        return replaced;
    }

    /**
     * Check whether the old cube cache is no longer in use and can be released.
     * 
     * @param qSys - query system used to check whether the old cache is still in use
     * @return true if a distinct old cache exists and may be released, otherwise false.
     */
    public boolean isRefreshNeeded(QueryCommon qSys) {
    	AbstractCubeCache oc = oldCache, cc = curCache;
        if (oc != null && oc != cc)
        	return qSys.isCubeCacheRefreshAllowed(oc);
        return false;
    }

    /**
     * Cube stop: release information and makes the object unavailable for further use.
     * Unlike refresh, close may be called multiple times.
     */
    public void close() {
    	// Both fields are captured and nulled before freeing, so a repeated close finds nulls and
    	// does nothing. A cache shared by both fields is freed only once.
    	AbstractCubeCache curCC = curCache, oldCC = oldCache;
        oldCache = null; curCache = null;
        if (curCC != null) {
        	curCC.freeElements();
        }
        if (oldCC != curCC && oldCC != null) {
            oldCC.freeElements();
        }
    }
    
    public String getCubePath() {
		return getSessCubeCache().getCubeCachePathByType(AbstractCubeCache.CacheTypeEnum.DATA_CACHE);
	}
    @Override
	public IDimension getDimension(String dimName) {
		return getSessCubeCache().getDimension(dimName);
	}

    @Override
	public IDimension getDimension(int index) {
		return getSessCubeCache().getDimension(index);
	}

    @Override
	public List<IDimension> getDimensions() {
		return getSessCubeCache().getDimensions();
	}

	
	public Object [] getDimensionsToArray(Object [] o) {
		return getSessCubeCache().getDimensionsToArray(o);
	}

	
	public int getDimensionIndex(IDimension d) {
		return getSessCubeCache().getDimensionIndex(d);
	}

	
	@Override
	public int getDimensionCount() {
		return getSessCubeCache().getDimensionCount();
		
	}
	
	public void addDimension(IDimension dim) {
		getSessCubeCache().addDimension(dim);
	}

	public SequencedHashMap getCalculatedMembers()
	{
		return getSessCubeCache().getCalculatedMembers();
	}
	public void addCalculatedMember(CalculatedMember cm) {
		getSessCubeCache().addCalculatedMember(cm);
	}
	public CalculatedMember getCalculatedMember(String memberUniqueName) {
		return getSessCubeCache().getCalculatedMember(memberUniqueName);
	}
	public ArrayList getCalculations(IDimension d) {
		return getSessCubeCache().getCalculations(d);
	}
	public ArrayList getCalculations(ILevel l) {
		return getSessCubeCache().getCalculations(l);
	}
	public ArrayList getCalculations(IMember parentMember) {
		return getSessCubeCache().getCalculations(parentMember);
	}
	public long getCacheTimestamp() {
		return getSessCubeCache().getCacheTimestamp();
	}
	public void setCacheTimestamp(long cacheTimestamp) {
		getSessCubeCache().setCacheTimestamp(cacheTimestamp);
	}
	public TupleStorage getTupleStorage() {
		return getSessCubeCache().getTupleStorage();
	}
	public void setTupleStorage(TupleStorage tupleStorage) {
		getSessCubeCache().setTupleStorage(tupleStorage);
	}
	
	@Override
	public TupleStorage getTemporaryTupleStorage() {
		return getSessCubeCache().getTemporaryTupleStorage();
	}
	@Override
	public CacheMetricsTracker getTupleStorageMetrics() {
		return getSessCubeCache().getTupleStorageMetrics();
	}

	@Override
	public TupleStorage getNullTupleStorage() {
		return getSessCubeCache().getNullTupleStorage();
	}
	
	public void setNullTupleStorage(TupleStorage nullTupleStorage) {
		getSessCubeCache().setNullTupleStorage(nullTupleStorage);
	}

	public void flushTupleStorage(long newCacheTimestamp) {
		
		getSessCubeCache().flushTupleStorage(newCacheTimestamp);
	}
	/** The cube server's cubes are relational OLAP cubes. */
	public ICube.CubeTypeEnum getType() {
		return ICube.CubeTypeEnum.ROLAP;
	}

	/** The cube server's cube models name no current period. */
	public String getCubeCurrentPeriod() {
		return null;
	}

	/** The cube server keeps tuples in its cube cache's tuple storage, so there is no block storage. */
	@Override
	protected IBlockTupleStorage createBlockTupleStorage() {
		return null;
	}
	@Override
	public void createCubeDirectory() throws ProviderException {
		getSessCubeCache().createCubeDirectory(AbstractCubeCache.CacheTypeEnum.DATA_CACHE);
	}
	protected TupleStorage createTemporaryTupleStorage()
	{
		return getSessCubeCache().createTemporaryTupleStorage();
	}
	protected TupleStorage createTemporaryNullTupleStorage() throws ProviderException {
		return getSessCubeCache().createTemporaryNullTupleStorage();
	}
	/**
	 * Returns null when no current cache exists, as before a load or after close.
	 */
	protected TupleStorage createTupleStorage() throws ProviderException
	{
		if(getCubeCache() == null)
			return null;
		else
			return getSessCubeCache().createTupleStorage();
	} 
	
	public boolean isSecurityManagerLoaded() {
		return getSessCubeCache().isSecurityManagerLoaded();
	}
	public void setSecurityManager(SecurityManagerInterface securityManager) {
		getSessCubeCache().setSecurityManager(securityManager);
	}
	@Override
	public SecurityManagerInterface getSecurityManager() {

		return getSessCubeCache().getSecurityManager();
	}
	@Override
	public SecurityManagerInterface getSecurityManager(Provider forProvider) {
		return getSessCubeCache().getSecurityManager(forProvider);
	}
	/**
	 * Synchronized on the cube, so IDs from one cube are handed out one at a time.
	 */
	public synchronized long getNextSessionCalculatedMemberID() {
		return getSessCubeCache().getNextSessionCalculatedMemberID();
	}	
	public Map getNamedSets() {
		
		return getSessCubeCache().getNamedSets();
	}
	public void addNamedSet(NamedSet ns) {
		getSessCubeCache().addNamedSet(ns);
	}
	
	/**
	 * Returns the model schema version. This version exists to verify correctness of cached data.
	 * Cube implementations may override this method to provide the model schema version.
	 * 
	 * @return the model schema version
	 */
	public String getModelSchemaVersion() {
		return "4.0"; 
	}

	/**
	 * Get the measures secured by the user currently signed on to the session.
	 * 
	 * If there is no user currently signed on to the session this method returns
	 * the full list of measures available in the cube. 
	 * 
	 * @return an array of secured measure objects
	 */
	public IServerMeasure[] getSecuredMeasures() {
		// Stored measures come first, then calculated measures including those scoped to the
		// session. Security filtering applies only when there is a non-system user and a security
		// manager.
		IServerMeasure[] result = null;
		IMember[] measures = getMeasures();
		IServerCalcMember[] csMeasures = getCalculatedMeasures(true);
		IMember[] allMeasures = new IMember[measures.length+csMeasures.length];
		for (int i=0;i<measures.length;i++) {
			allMeasures[i] = measures[i];
		}
		for (int i=0;i<csMeasures.length;i++) {
			// Every calculated measure and every filtered member must also implement the target
			// interfaces, or the casts throw.
			allMeasures[measures.length+i] = (IMember) csMeasures[i];
		}
		String userIdentifier = getSessionUserName();
		SecurityManagerInterface sec = getSecurityManager(Common.getCubics());
		if (userIdentifier != null && sec != null) {
			allMeasures = sec.applySecurity(allMeasures, userIdentifier);
		}
		result = new IServerMeasure[allMeasures.length];
		for (int i = 0; i < allMeasures.length; i++) {
			IMember m = allMeasures[i];
			IServerMeasure measure = (IServerMeasure) m;
			result[i] = measure;
		}
		return result;
	}

	private IServerCalcMember[] getCalculatedMeasures(boolean includeSessionScoped)
	{
		// Throws a NullPointerException if the cube has no "Measures" dimension.
		IServerDimension measureHierarchy = (IServerDimension)this.getDimension("Measures");
		ArrayList<IServerCalcMember> result = measureHierarchy.getCSCalculatedMembers(includeSessionScoped);
		IServerCalcMember[] calcMembers= result.toArray(new IServerCalcMember[0]);
		return calcMembers;
	}
	
	/**
	 * Get the specified measure if securable to the user currently signed on to the session.
	 * @return null if the user is not secured for this measure
	 */
	public IServerMeasure getSecuredMeasure(String measureName) {
		// Unlike the other secured lookups, security is applied here even when the user name is
		// null, as long as a security manager exists.
		String userIdentifier = getSessionUserName();
		SecurityManagerInterface sec = getSecurityManager(Common.getCubics());
		IMember member = getMeasure(measureName);
		if (member != null) {
			IMember[] memberSet = { member };
			if (sec != null) {
				memberSet = sec.applySecurity(memberSet, userIdentifier); 
			}
			if (memberSet.length > 0) {
				IServerMeasure meas = (IServerMeasure)memberSet[0];
				return meas;
			}
		}
		return null;
	}
	
	/** 
	 * Get the name of the user for the current session
	 * @return null if there is no current user
	 */
	public String getSessionUserName() {
		Session session = Common.getLocal();
		if (session != null && !session.isSystem()) {
			return session.getUserName();
		}
		return null;
	}
	
	/**
	 * Get the measure with the specified name
	 * @return the measure with the given name or null if not found
	 * @throws MetadataException
	 */
	public IMember getMeasure(String measureName) throws MetadataException 
	{
		// lookupMember already applies member security, so this result is secured for the session
		// user. A member that is not a measure is returned as null.
		IMember member = (IMember) this.lookupMember(measureName);
		if ((member != null) && (member.isMeasure())) {
			return member;
		} 
		return null; 
		
	}
	
	/** get the dimensions for this cube secured to the user currently signed on to the session
	 * @return
	 */
	public IServerDimension[] getSecuredDimensions() {
		IServerDimension[] result = null;
		String userIdentifier = getSessionUserName();
		Dimension[] dims = null;
		// this is OK for now, but start phasing it out, as there are opportunities
		// for more precise lookup/caching
		dims = getDimensions().toArray(new Dimension[0]);
		SecurityManagerInterface sec = getSecurityManager(Common.getCubics());
		if (userIdentifier != null && sec != null) {
			dims = sec.applySecurity(dims, userIdentifier);
		}
		result = new IServerDimension[dims.length];
		for (int i = 0; i < dims.length; i++) {
			result[i] = (IServerDimension)dims[i];
		}
		return result;
	}

	public int getState()
	{
		return mCurrentState.getValue();
	}
	
	protected void setState(int state)
	{
		mCurrentState.setValue(state);
	}
	
	public abstract void start() throws Exception;

	/**
	 * Stop the cube if possible.
	 * 
     * @throws CubeException.UnableToStopCubeException unexpected exception flushing or closing cube cache
	 */
	public void stop() throws CubeException 
	{
		Common.getLog();		
		if (preCubeStop())
        {
			boolean stopSuccessful = false;
			try 
			{			
				// Ensure that dependent VC's are stopped first
				List<String> unStoppedCubes = provider.getUnstoppedDependentVirtualCubeNamesForCube(this);
				if (unStoppedCubes.size()>0) {
					LogCommon.print(MSG_ID_STOP_DEPENDENT_VCS_FIRST, this.getName(),unStoppedCubes.toString());  
					throw new CubeException.VirtualCubeOperationError(MSG_ID_STOP_DEPENDENT_VCS_FIRST, this.getName(),unStoppedCubes.toString());
				}
				
				//Wait for other sessions to release cube reservations or curache objects
				if(!waitForCacheAccessors(true, true)) {
					throw new CubeException.StopCubeTimeoutException(name);
				}
				this.logCubeStatistics();				
				// The caches are closed before the provider is refreshed and the count of started
				// cubes is decremented.
				this.close();
				this.getProvider().refreshCube(this);
				this.getProvider().decrCubesStarted();
				stopSuccessful = true;
			}
			catch(CubeException cubeException) {
                throw cubeException;
            }
			catch(Exception e) {
				LogCommon.print(MSG_ID_ERROR_WHILE_STOPPING_CUBE, name);
			    LogCommon.logStackTrace(e, String.valueOf(MSG_ID_ERROR_WHILE_STOPPING_CUBE));
            	throw new CubeException.UnableToStopCubeException(name);
			}
            finally {
                postCubeStop(stopSuccessful);
            }
		}
		else
		{
            LogCommon.print(MSG_ID_CUBE_WAS_NOT_RUNNING, name);
		}
	}
	
	protected void logCubeStatistics()
	{
		Common.getLog();
		CacheMetricsTracker metrics = this.getTupleStorageMetrics();
		if (metrics != null)
		{
			LogCommon.print(3004, name, metrics.getRequests(), metrics.getHits(), 
					metrics.getMisses(), metrics.getMissTime(), metrics.getMissData());
		}
	}
	
	/**
	 * Return a cube dimension with a given name from the metacube.
     * @return null if the dimension was not found
	 */
	public IServerDimension lookupDimension(String dimName)
	{
    	IDimension dimension = getDimension(dimName);
		if(dimension == null)
		{
			try
			{
				dimension =  getMetadataResolver().resolveDimension(dimName);
			}
			catch (InterpreterException ie)
			{
				Debug.printStackTrace(ie);
			}
    	}
		if(dimension != null)
		{
			String userIdentifier = getSessionUserName();
			SecurityManagerInterface securityManager = getSecurityManager(Common.getCubics());
			if (userIdentifier != null && securityManager != null) {
				Dimension[] dimensions = new Dimension[] {(Dimension)dimension};
				dimensions = securityManager.applySecurity(dimensions, userIdentifier);
				if(dimensions.length==0) dimension = null;
			}
		}
		return (IServerDimension)dimension;
	}

    public IServerHierarchy lookupHierarchy(String hierName)
    {
    	IHierarchy hierarchy = getHierarchy(hierName);
    	if(hierarchy == null)
    	{
			try
			{
				hierarchy =  getMetadataResolver().resolveHierarchy(hierName);
			}
			catch (InterpreterException ie)
			{
				Debug.printStackTrace(ie);
			}
    	}
		if(hierarchy != null)
		{
			String userIdentifier = getSessionUserName();
			SecurityManagerInterface securityManager = getSecurityManager(Common.getCubics());
			if (userIdentifier != null && securityManager != null) {
				Hierarchy[] hierarchies = new Hierarchy[] {(Hierarchy)hierarchy};
				hierarchies = securityManager.applySecurity(hierarchies, userIdentifier);
				if(hierarchies.length==0) hierarchy = null;
			}
		}
		return (IServerHierarchy)hierarchy;
    }

    public IServerLevel lookupLevel(String levelName)
    {
    	ILevel level = null;

    	// A full scan in which the break leaves only the innermost loop. The outer loops keep
    	// scanning, so the last matching level, not the first, is kept.
    	for(int i=0; i<getDimensionCount(); i++)
    	{
    		IDimension dimension = getDimension(i);
    		for(int j=0; j<dimension.getHierarchyCount(); j++)
    		{
    			IHierarchy hierarchy = dimension.getHierarchy(j);
    			for(int k=0; k<hierarchy.getLevelCount(); k++)
    			{
    				ILevel currentLevel = hierarchy.getLevel(k);
    				if(currentLevel.getName().equals(levelName))
    				{
    					level = currentLevel;
    					break;
    				}
    			}
    		}
    	}
    	if(level == null)
    	{
			try
			{
				level =  getMetadataResolver().resolveLevel(levelName);
			}
			catch (InterpreterException ie)
			{
				Debug.printStackTrace(ie);
			}
    	}
		if(level != null)
		{
			String userIdentifier = getSessionUserName();
			SecurityManagerInterface securityManager = getSecurityManager(Common.getCubics());
			if (userIdentifier != null && securityManager != null) {
				Level[] levels = new Level[] {(Level)level};
				levels = securityManager.applySecurity(levels, userIdentifier);
				if(levels.length==0) level = null;
			}
		}
		return (IServerLevel)level;
    }
    
    /**
     * Lookup a member.
     * @param memberName unique name form for a member
     * @return null if the member cannot be found
     */
    public IServerMember lookupMember(String memberName)
    {
		IMember member = findMember(memberName);
		if(member == null)
		{
			try
			{
				member =  getMetadataResolver().resolveMember(memberName);
			}
			catch (InterpreterException ie)
			{
				// Unlike the other lookups, a resolver error returns null immediately.
				return null;
			}
		}
		if(member != null)
		{
			String userIdentifier = getSessionUserName();
			SecurityManagerInterface securityManager = getSecurityManager(Common.getCubics());
			if (userIdentifier != null && securityManager != null) {
				IMember[] members = new IMember[] {member};
				members = securityManager.applySecurity(members, userIdentifier);
				if(members.length==0) member = null;
			}
		}
		IServerMember mem = (IServerMember)member;
		return mem;
    }

	public Date getStartDate() {
   		return dateStarted;
	}

	public Date getStopDate() {
		return dateStopped;
	}

	public abstract Date getCreateDate();

	public Date getLastSchemaUpdate() {
		return getLastRefreshDate();
	}

	/**
	 * Falls back to the start date when the cube has never been refreshed.
	 */
	public Date getLastRefreshDate() {
		if (dateRefreshed != null)
			return dateRefreshed; 
		else return dateStarted; 
	}

	public Date getLastDataUpdate() {
		return getLastRefreshDate();
	}
    
	/**
	 * Set the date this cube was last refreshed/updated/rebuilt -(whatever term strikes you best)
	 * At any rate, this method may be used to set the date this cube was last refreshed.
	 * @param date
	 */

	public void setRefreshDate(Date date) {
		dateRefreshed = date;
	}
	
	/**
	 * Set the date this cube was started
	 * @param date
	 */
	public void setStartDate(Date date) {
		dateStarted = date;
	}
	/**
	 * Set the date this cube was stopped
	 * @param date
	 */
	public void setStopDate(Date date) {
		dateStopped = date;
	}
	
	/** Set various attributes on this cube
	 * @param cubeProps
	 */
	public abstract void setCubeParameters(CubePropertyMap cubeProps);

	/**
	 * Does this cube implementation represent a virtual cube?
	 * @return
	 */
	public abstract boolean isVirtual();
	
	/**
	 * Is this cube enabled for user activity?
	 * @return
	 */
	public abstract boolean isEnabled();
	
	/**
	 * Is the cube running? True if the cube state is running (3), or if the
	 * 	state is 5 and the cube is reserved for the current session. 
	 * @return
	 */
	public boolean isRunning()
	{
		int state = mCurrentState.getValue();
		if (state == CubeServerConstants.CUBE_STATE_RUNNING)
		{
			return true;
		}
		else if (state == CubeServerConstants.CUBE_STATE_STOPPING)
		{
			Session session = Common.getLocal();
			if((session != null) && (session.hasReservationForCube(this)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method checks whether the cube is STOPPED
	 */
	public boolean isStopped()
	{
		return mCurrentState.isStopped();
	}

	/**
	 * Called by stop() as part of cube shutdown.
	 * Begins the stop transition of the cube state.
	 * 
	 * @return true if successful or false otherwise
	 */
	protected boolean preCubeStop()
	{
		return mCurrentState.stateTransitionBeginStop();
	}

    /**
     * Called by stop() upon completion of cube shutdown.
     * 1) Completes the stop transition of mCurrentState
     * 2) If successful logs the stop and records the stop date
     */
	protected void postCubeStop(boolean stopSuccessful)
    {
		mCurrentState.stateTransitionCompleteStop(stopSuccessful);
        if(stopSuccessful) { 
            Common.getLog();
            LogCommon.print(MSG_ID_CUBE_IS_STOPPED, getName());
            setStopDate(new Date());
        }
    }

	protected void forceCubeStop() {
		mCurrentState.stateTransitionForceStop();
		setStopDate(new Date());
	}
	
	protected void initializeCubeState()
	{
		// The initial state is 1 for an enabled cube and 0 otherwise.
		int initialState = 1;
		if (!isEnabled())
		{
			initialState = 0;
		}
		setState(initialState);
	}

	@Override
	public ICacheEngine getMetadataStorage() {

		return getSessCubeCache().getMetadataStorage();
	}

	public void setMetadataStorage(ICacheEngine cacheEngine) {
		getSessCubeCache().setMetadataStorage(cacheEngine);
	}

	public ICacheableNameValueBasedContent createCacheableObject(
		MetadataCacheKey membercachekey, Map<String,Object> props) 
	{
		return new CacheableNameValueBasedArray(membercachekey, props);
	}

	public Object getMemberPropValueFromCache(ICacheKey memberCacheKey,
	   String propName) throws CacheException 
    {
		CacheMetricsTracker metrics = null;
		if (this.getProvider().getInfoData() != null)
			metrics = this.getProvider().getInfoData().getMemberCacheStats();
		ICacheableNameValueBasedContent memberData;
		// Cache metrics are recorded only when the provider exposes info data.
		if (metrics != null)
			memberData = (ICacheableNameValueBasedContent)getMetadataStorage().get(memberCacheKey, metrics);
		else
			memberData = (ICacheableNameValueBasedContent)getMetadataStorage().get(memberCacheKey);
		Object propValue = null;
		// Returns null for a missing entry, missing content, or missing property alike.
		if (memberData != null && memberData.getContent() != null)
			propValue = memberData.getContent().get(propName);
		return propValue;
	}

	public String getMemberNameFromCache(ICacheKey memberCacheKey)
	   throws CacheException 
	{
		return (String) getMemberPropValueFromCache(memberCacheKey, "NAME");
	}
	
	// /////////
	// Cube Locking/Cube Reservation
	// /////////
	
	public CubeException getExceptionIfCancelled() {
		CubeException ex = null;
		Session session = Common.getLocal();
		if (session != null && session.isFlaggedCancelled()) {
			session.resetCacheContext();
			ex = new CubeException.CancelException(session);
		}
		return ex;
	}

    /**
     * Wait for access to the current cache (and for other sessions to drain their cube reservations).
     * @return true when available, false on timeout or if the session was cancelled
     */
    public boolean waitForCacheAccessors(boolean waitForOldCacheAccessors, boolean waitForCubeReservations) {
        // Wait for other sessions to release cube reservations or curache objects
    	try {
    		// Reservations are drained first, then the old cache, then the current cache. Each
    		// step has its own full timeout, so the total wait can add up across steps. A stop
    		// timeout of -1, the default, waits for reservations without limit.
    		if (waitForCubeReservations && !waitForCacheAccessors(null, maxReservationWait))
            		return false;
            // The old cache is read once for the null check and again for the call. A concurrent
            // swap between the two reads changes which cache is waited on.
            if (waitForOldCacheAccessors && oldCache != null && !waitForCacheAccessors(oldCache, maxCacheWait))
            	return false;
            return waitForCacheAccessors(curCache, maxCacheWait);
    	} catch (CubeException e) {
    		// Cancellation is reported to callers as a plain failure, the same as a timeout.
    		return false;
    	}
    }
    
    /**
     * Polls until the condition clears or the timeout runs out. A null cache waits for other
     * sessions' cube reservations; a non-null cache waits until the query system allows that cache
     * to be refreshed. A negative timeout waits indefinitely. Cancellation of the current session
     * ends the wait by throwing.
     */
    private boolean waitForCacheAccessors(AbstractCubeCache cache, int timeout) throws CubeException {
    	// With a null cache, wait for other sessions' cube reservations; otherwise wait until
    	// the cache refresh is allowed. A negative timeout waits indefinitely.
		QueryCommon qSys = Common.getQuery();
		// Elapsed time is estimated by subtracting the sleep interval per pass, so real time spent
		// in yield and in the checks is not counted. With maxCacheWait 120000 the loop allows at
		// most 12000 passes of 10 ms each.
		int timeRemaining = timeout; // Instead of continually getting wall clock time, keep track by subtracting it when we block.
		boolean noTimeout = timeout < 0;
		while ((timeRemaining > 0 || noTimeout) &&
				(cache == null ? qSys.isCubeReservedByOtherSessions(this) : !qSys.isCubeCacheRefreshAllowed(cache)))
		{	
			CubeException ex = getExceptionIfCancelled();
			if (ex != null)
				throw ex;
			
			// Sleep briefly and yield before checking again.
			try {
				Thread.sleep(CACHE_WAIT_INTERVAL);
			} catch (Exception e) {}
			Thread.yield();
			if (!noTimeout)
				timeRemaining -= CACHE_WAIT_INTERVAL;
		}
		// A zero timeout skips the loop entirely and returns false here, even if nothing was
		// waiting. Only the reservation wait prints a summary on timeout.
		if (timeRemaining <= 0 && !noTimeout) {
			// On timeout:
			// 1. Print other sessions' cube reservations to the log:
			// 2. Stop trying:
			if (cache == null)
				qSys.printCubeReservationSummary(this);
			return false;
		}
    	return true;
	}

	public boolean reserveRunningCubeForSession(Session session)
	{
		return reserveCubeForSession(session, false);
	}
	
	/**
	 * A null session can never reserve. A session that already holds a reservation succeeds
	 * without checking the state.
	 */
	private boolean reserveCubeForSession(Session session, boolean allowReservationInStartingState) {
		if(session == null)
		{
			return false;
		}
		//If the cube is already reserved for this session we don't need to do anything else
		if(session.hasReservationForCube(this))
		{
			return true;
		}
		else
		{
			// The state check and the reservation happen under the same lock that preLoadStart
			// uses for its transition.
			synchronized(mCurrentState)
			{
				// Reservation during starting is allowed only from preLoadStart; a refresh
				// reservation requires a running cube.
				if(isRunning() || (allowReservationInStartingState && mCurrentState.isStarting()))
				{
					session.reserveCube(this);
					return true;
				}
			}
		}
		return false;
	}

	public void removeCubeReservationForSession(Session session)
	{
		if(session != null)
		{
			session.removeReservationForCube(this);
		}
	}

}

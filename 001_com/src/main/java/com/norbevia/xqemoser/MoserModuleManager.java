/*
 * Caches loaded metadata modules per module-identity and passport pair, and loads missing ones
 * through a collector that exists only while a top module is being built. buildTopModule creates
 * that collector, gathers the required objects, records last-modified time, lifetime and ETag,
 * then calls getModuleById, which checks the cache under the read lock and otherwise fetches JSON
 * and loads under the write lock. Static fields (default reader, data path, dataset manager) are
 * shared by every instance and decide which reader is handed out. isStale answers from reader
 * capability, the ETag, the shared stale checker, or a conditional read that expects a 304.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.datasets.DatasetManager;
import com.norbevia.xqe.util.datasets.IDatasetManager;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
There are 2 kinds of modules coming from MoSER: regular modules and dataset modules.
ModuleIdPair: is always the pair between moduleId and alias, in this sense this pair is the moduleId for the module.
*/
public final class MoserModuleManager {
	/**
	 * One static logger at INFO is shared by all instances, and the static log methods and
	 * loggingEnabled all go through it.
	 */
	private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,"XQE",
	        			"ModuleManager", LogLevel.INFO);
	private static final String SERVICE_PREFIX_ENV = "SERVICE_PREFIX";
	/**
	 * The read lock only guards the single lookup in getExistModuleWrapper, while the write lock
	 * serialises loading and inserting; the methods that iterate allModules take no lock and rely
	 * on the map being concurrent.
	 */
	private final ReentrantReadWriteLock moduleRWLock = new ReentrantReadWriteLock();
	private final Lock writeLock = moduleRWLock.writeLock(), readLock = moduleRWLock.readLock();
	/**
	 * The key is Pair(ModuleIdPair, passport), so one module loaded under two passports occupies
	 * two entries.
	 */
	protected final ConcurrentHashMap<Pair, IMoserModule> allModules = new ConcurrentHashMap<Pair, IMoserModule>();
	/**
	 * Null until setExplicitMoserModuleReader is called; while null, each call to
	 * getRESTModuleReader creates a new reader.
	 */
	private static IMoserModuleReader defaultReader = null;
	private static String defaultDataFilePath = null;
	private static IDatasetManager datasetManager = null;
	
	private MoserMetadataConnection metadataConnection;
	private MoserCollectRequiredObjects collector = null;
	
	protected String topModuleStoreId;

	private String lastModified;
	
	protected FormatConverter fc = new FormatConverter();
	
	/**
	 * Stays -1 until buildTopModule copies the collector's lifetime.
	 */
	protected long lifetime = -1;

	static
	{
		// The static initializer takes the dataset manager without initializing it;
		// setExplicitDatasetManager can replace it for every instance.
		datasetManager = DatasetManager.getInstanceNoInit();
	}
	
	public MoserModuleManager(MoserMetadataConnection mdConn)
	{
		metadataConnection = mdConn;
	}

	public static IMoserModuleReader getMoserModuleReader()
	{
		// An explicitly set reader is returned here whether or not it can answer with 304, unlike
		// getRESTModuleReader.
		if (defaultReader != null)
			return defaultReader;
		else 
			return getRESTModuleReader();
	}
	
	public static IMoserModuleReader getRESTModuleReader()
	{
		// The explicit reader is reused only if it supports 304 replies, because the stale checker
		// takes its reader from this method and treats any status other than 304 as stale.
		if (defaultReader != null && defaultReader.is304Capable())
			return defaultReader;
		
		// A system property, not an environment variable, selects the DaaS reader.
		if (System.getProperties().containsKey(SERVICE_PREFIX_ENV))
			return new DaaSMoserModuleReader();
		else
			return new MoserModuleReader();
	}
	
	public long getNextId() {
		// The counter starts at 0 and is incremented before it is returned, so the first id is 1.
		return idCount.incrementAndGet();
	}

	/**
	 * Both values are static, so the change applies to every manager instance.
	 */
	public static void setExplicitMoserModuleReader(IMoserModuleReader reader, String dataPath)
	{
		defaultReader = reader;
		defaultDataFilePath = dataPath;
	}
	
	public static IMoserModuleReader getDefaultModuleReader()
	{
		return defaultReader;
	}
	
	public static String getDefaultDataFilePath()
	{
		return defaultDataFilePath;
	}
	
	public static void setExplicitDatasetManager(IDatasetManager dsManager)
	{
		datasetManager = dsManager;
	}
	
	public static IDatasetManager getDatasetManager()
	{
		return datasetManager;
	}
	
    private final AtomicLong idCount = new AtomicLong(0);

	public IMoserModule getModule(ModuleIdPair idPair, String userPassport,
			Map<String,String> cookiesToMoser, MoserEnv env)
	{
		return getModuleById(idPair, userPassport, cookiesToMoser, null, false, env);
	}
	
	/**
	 * No collector is needed here: the module comes straight from the given physical JSON and is
	 * cached under idPair plus passport, replacing any entry already stored for that pair.
	 */
	protected IMoserModule getPhysicalModuleFromPhysicalDefinition(ModuleIdPair idPair, JSONObject physical,
			String userPassport, Map<String,String> cookiesToMoser, MoserEnv env)
	{
		IMoserModule module = null;
		writeLock.lock();

		try
		{
			String connectionString = idPair.getModuleId();
		
			module = MoserModuleUtil.loadMoserModule(metadataConnection, connectionString,
						physical, userPassport, cookiesToMoser, null, false, env, fc);
	
			if (module != null)
			{
				addModule(new Pair(idPair, userPassport), module);
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
		return module;
	}
	
	/**
	 * Builds a temporary module from a query-parameterised definition and hands back its tables,
	 * returning null when the JSON cannot be fetched or loaded. When exactly one table comes back,
	 * dsKeys must hold at least three entries: CM data source name, catalog and schema.
	 */
	public List<IMetadata> getPhysicalMetadaFromCM(MoserModule module, String moduleId, String param,
			String userPassport, Map<String,String> cookiesToMoser, String[] dsKeys, MoserEnv env,IPlanningEnvironment planEnv)
	{
		writeLock.lock();
		try
		{
			
			MoserCollectRequiredObjects c = new MoserCollectRequiredObjects (userPassport, cookiesToMoser);
			JSONObject moduleJSON = c.getModuleJSONWithQueryParam(moduleId, param,env);
			if (moduleJSON ==null)return null;
			MoserModule tmp = (MoserModule)MoserModuleUtil.loadMoserModule(metadataConnection, moduleId, 
					moduleJSON, userPassport, cookiesToMoser, null,
					false, env, fc);
			if (tmp ==null)return null;
			List<IMetadata> rt = new ArrayList<IMetadata>();
			List<MoserDataSource> dss = tmp.getDataSourcesInThis();
			for (MoserDataSource ds: dss)
			{
				rt.addAll(ds.getTables());
			}
			// Only a single-table result is merged into the given module; with two or more tables,
			// the list is returned and module is left unchanged.
			if (rt.size()==1)
			{
				String cmDS = dsKeys[0];
				String cat = dsKeys[1];
				String schema = dsKeys[2];
				MoserDataSource exist = null;
				for (MoserDataSource s: module.getDataSourcesInThis())
				{
					if (s.matchCMNameCatalogSchema(cmDS, cat, schema, planEnv))
					{
						exist = s;
						break;
					}
				}
				
				if (exist==null)
				{
					// With no matching data source, the whole first data source of the temporary
					// module is attached, which brings its table along.
					module.addDataSource(dss.get(0));
					return rt;
				}
				else
				{
					// add the table to the data source already in the module
					MoserPhysicalTable ptb = (MoserPhysicalTable)rt.get(0);
					// When a match exists, only the table is added, keyed by its name, so the
					// module does not get a second data source for the same catalog and schema.
					exist.addTable(ptb.getName(), ptb);
					return rt;
				}				
			}
			return rt;
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * A cache miss dereferences collector, so a miss can only be read while buildTopModule has a
	 * collector set.
	 */
	protected IMoserModule getModuleById(ModuleIdPair idPair, String userPassport,
    		Map<String,String> cookiesToMoser, JSONObject moduleInfo, boolean bTop, MoserEnv env)
	{
		IMoserModule module = getExistModuleWrapper(idPair, userPassport);
		if (module != null) 
			return module;
		
		writeLock.lock();
		
		try
		{
			String connectionString = idPair.getModuleId();
			JSONObject moduleJSON = collector.getModuleJSON(connectionString, env);
			// An unreadable definition returns null and nothing is cached.
			if (moduleJSON == null)
			{
				// return null
				return module;
			}
			
			collector.setBaseModuleJSON(moduleJSON, connectionString);
			
			if (loggingEnabled())
				log(LogLevel.INFO, "start loading module " + connectionString);

			// push fails when the module ID is already on the collector's loading stack, meaning
			// the definition reaches itself through its references; the serialized stack goes into
			// the exception.
			if (!collector.ldc.push(connectionString, connectionString))
				throw new XQERuntimeException(XQEMessageKeys.MSR_LoopInModule, collector.ldc.serialize());
			
			module = MoserModuleUtil.loadMoserModule(metadataConnection, connectionString,
					moduleJSON, userPassport, cookiesToMoser, moduleInfo, bTop, env, fc);
	
			collector.ldc.pop();
			
			if (loggingEnabled())
				log(LogLevel.INFO, "end loading module " + connectionString);
			
			if (module != null)
			{
				addModule(new Pair(idPair, userPassport), module);
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
		return module;
	}
	
	private void addModule(Pair pair, IMoserModule newModule)
	{
		// put replaces any module already stored under the same pair.
		allModules.put(pair, newModule);
		// only the module id pair is logged, the passport stays out of the trace
		if (loggingEnabled())
			log(LogLevel.TRACE, "add module: pair("+pair.getFirst() +"); moduleId="+newModule.getIdentifier());
	}
	
	public IMoserModule getExistModuleWrapper(ModuleIdPair idPair, String userPassport)
	{
		readLock.lock();
		try
		{
			// A fresh Pair is built for the lookup, so a hit depends on Pair equality over the
			// ModuleIdPair and passport rather than on identity; a miss returns null.
			return allModules.get(new Pair(idPair, userPassport));
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	public void addModule(ModuleIdPair idPair, String userPassport, IMoserModule module)
	{
		writeLock.lock();
		try
		{
			addModule(new Pair(idPair, userPassport), module);
		}
		finally
		{
			writeLock.unlock();
		}
		
	}
	
	public static void log(LogLevel aLogLevel, String text) {
	    TRACE_LOGGER.log(aLogLevel, text);
	}

	public static void log(LogLevel aLogLevel, Throwable t) {
	    TRACE_LOGGER.log(aLogLevel, t);
	}

	public static void log(LogLevel aLogLevel, String text, Throwable t) {
		TRACE_LOGGER.log(aLogLevel, text, t);
	}
	
	public static void log(LogLevel aLogLevel, OperationEnum anOp, String text) {
	    TRACE_LOGGER.log(aLogLevel, anOp, text);
	}

	public static boolean loggingEnabled() {
	    return TRACE_LOGGER.isOn();
	}
	
	public Pair getModuleUsingAlias(String alias)
	{
		//only one module can be returned, so if have same alias, in fact, return the first matched
		for (Map.Entry<Pair, IMoserModule> entry : allModules.entrySet()) {
			// Entries without an alias are skipped; ConcurrentHashMap gives no defined iteration
			// order, so which of several entries with the same alias wins is not fixed.
			String entryAlias = ((ModuleIdPair)entry.getKey().getFirst()).getAlias();
			if (entryAlias != null)
			{
				if (entryAlias.equals(alias))
				{
					// The result pairs the first element of the ModuleIdPair with the cached
					// module.
					return new Pair(((ModuleIdPair)entry.getKey().getFirst()).getFirst(), entry.getValue());
				}
			}
		}
		return null;
	}
	
	public List<ModuleIdPair> getAllModulePairs() {
		List<ModuleIdPair> list = new ArrayList<ModuleIdPair>();
		for (Map.Entry<Pair, IMoserModule> entry : allModules.entrySet()) {
			// One element is added per cache entry, so a module cached under two passports appears
			// twice.
			list.add((ModuleIdPair)entry.getKey().getFirst());
		}
		return list;
	}

	public JSONArray toJSONArray() {
		JSONArray modules = new JSONArray();
		for (Map.Entry<Pair, IMoserModule> entry : allModules.entrySet()) {
			IMoserModule module = entry.getValue();
			modules.add(module.toJSON());
		}
		return modules;
	}
	
	/*
	 	Build top module given the following parameters:
    	1. the top module ID
    	2. the top module passport
    	3. MoSER cookies
    	
    	API implementation steps:
    	1. Collect required objects given the top module information.
    	2. Extract the top module's last modified date from the operations done in step 1 if it has.
    	3. Form the top module information in JSON.
    	4. Load the top module in to an internal representation (MoserModule).
    	5. Add the module source (location of the module in MoSER) information to the internal representation.
    	6. Convert all LiveOLAP entities in all appropriate levels to PackageRoot.
    	7. Return the top module.
	 */
	public IMoserModule buildTopModule(ModuleIdPair idPair, String userPassport,
    		Map<String,String> cookiesToMoser, MoserEnv env)
	{
		String orgModuleId = idPair.getModuleId();
		// A new collector is created for each build, and getModuleById uses it for every module
		// loaded during that build.
		collector = new MoserCollectRequiredObjects(userPassport, cookiesToMoser);
		collector.collectRequiredObjects(idPair, env);
		
		lastModified = collector.getLastModified();
		
		lifetime = collector.getLifeTime();
		
		topModuleStoreId = idPair.getModuleId();
		// The ETag is read before loading and becomes the module's cache key only when it is
		// non-null.
		String etag = collector.getEtag();
		
		JSONObject moduleInfo = getTopModuleInfo(topModuleStoreId, collector.getTopModuleType(), orgModuleId);
		MoserModule module = (MoserModule) getModuleById(idPair, userPassport, cookiesToMoser, moduleInfo, true, env);
		// A top module whose definition cannot be read is reported to the caller as null.
		if (module == null)
		{
			// The collector is cleared on both the null path and the success path, so no build
			// state is left over for later calls.
			collector = null;
			return null;
		}

		module.setType(collector.getTopModuleType());
		
		if (etag != null)
		{
			module.setCacheKey(etag);
		}
		
		if (module != null)
		{
			addModuleSource(module, topModuleStoreId, moduleInfo);
		}
		
		// Runs after the source has been attached, on the fully typed top module.
		module.convertLWOLAPToPackages(userPassport, env);
		
		collector = null;
		
		return module;
	}
	
	public String getLastModified() {
		return lastModified;
	}
	
	protected JSONObject getTopModuleInfo(String storeId, String moduleType, String orgModuleId) {
		// storeID is always set, type only when non-null, and searchPath only when the original ID
		// is a search path.
		JSONObject rt = new JSONObject();
		rt.put("storeID", storeId);
		if (moduleType != null) {
			rt.put("type", moduleType);
		}
		if (MoserModuleReader.isSearchPath(orgModuleId)) {
			rt.put("searchPath", orgModuleId);
		}
		
		return rt;
	}
	
	protected void addModuleSource(MoserModule module, String storeId, JSONObject moduleInfo) {
		// An existing source is kept; without moduleInfo the source defaults to type "module" with
		// no search path.
		if (module.getSource() != null) {
			return;
		}
		
		if (moduleInfo == null) {
			MoserModuleUtil.addModuleSource(module, storeId, "module", null);
		} else {
			MoserModuleUtil.addModuleSource(module, storeId, (String) moduleInfo.get("type"), (String) moduleInfo.get("searchPath"));
		}		
	}
	
	/**
	 * Returns the latest dataset date across all cached modules, or null when none has one; for
	 * example, dates at 10 ms and 20 ms give the 20 ms date.
	 */
	public Date getDatasetLastModified()
	{
		Date lastModifiedDate = null;
		
		for (Map.Entry<Pair, IMoserModule> entry : allModules.entrySet()) {
			IMoserModule module = entry.getValue();
			Date currLastModified = module.getDatasetLastModifiedDate();
			if (currLastModified != null)
			{
				if (lastModifiedDate == null)
				{
					lastModifiedDate = currLastModified;
				}
				else if (currLastModified.getTime() > lastModifiedDate.getTime())
				{
					// lastModifiedDate older than currLastModified, update lastModifiedDate to currLastModified
					lastModifiedDate = currLastModified;
				}
			}
		}

		return lastModifiedDate;
	}
	
	public boolean isStale(String modulePath, String passport, Map<String, String> cookies, String etagStr, MoserEnv env)
	{
		// Always return true if the module reader cannot answer with a 304 (not modified) response
		IMoserModuleReader reader = env.getModuleReader();
		// The checks run in order, and the first one that fails returns true. Example: a
		// 304-capable reader, the all-definitions flag set, ETag "abc" and a non-temporary path
		// reach the stale checker, which also answers true when that module and ETag pair was
		// never registered.
		if (!reader.is304Capable())
			return true;
		
		if (!MoserCollectRequiredObjects.getDefinitionForAllRequiredModules(env))
			return true;
		
		if (etagStr == null || etagStr.isEmpty()) {
			return true;
		}
		
		if (!(MoserModuleUtil.isSessionTempID(modulePath)))
		{
			// If the module ID is not a temporary session module, check to see if the module is stale or not from the cached information.
			// Will return false if it is not stale, and true if it is stale
			return MoserModuleIsStaleChecker.getInstance().checkIsStale(modulePath,  etagStr);
		}
		
		HttpServletRequest r = null;
		
		// The servlet request comes from the current thread's execution environment and stays null
		// when there is no environment or no request environment.
		ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		if (execEnv != null)
		{
			RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
			if (reqEnv != null)
			{
				r = reqEnv.getHttpServletRequest();
			}
		}
		
	    //Check module via IO
		JSONObject response = reader.read(topModuleStoreId, passport, cookies, null, etagStr, r);
		String responseCodeStr = (String) response.get("responseStatus");
		int status = Integer.parseInt(responseCodeStr);
		
		return (status !=  HttpServletResponse.SC_NOT_MODIFIED);
	}
	
	//get connection information from the module reader,
	//for package or model, this method can be called several times for get connection info for different DS
	public JSONObject getDataSourceConnectionInfo(String assetId,
			Map<String,String> cookiesToMoser, MoserEnv env)
	{
		HttpServletRequest r = null;
		
		// The servlet request is passed to the reader only when it is a WAMoserModuleReader and an
		// execution environment exists; otherwise it gets null.
		if (env.getModuleReader() instanceof WAMoserModuleReader && env.getExecutionEnvironment() != null)
		{
			RequestEnvironment reqEnv = (RequestEnvironment)env.getExecutionEnvironment().getRequestEnvironment();
			if (reqEnv != null)
			{
				r = reqEnv.getHttpServletRequest();
			}
		}
		return env.getModuleReader().getDataSourceConnectionInfo(assetId, cookiesToMoser, r);
	}

	public String getCSVToParquet(String moduleName, String module,
			Map<String,String> cookiesToMoser, MoserEnv env)
	{
		HttpServletRequest r = null;
		
		// Same request-selection rule as getDataSourceConnectionInfo: only a WAMoserModuleReader
		// with an execution environment receives the servlet request.
		if (env.getModuleReader() instanceof WAMoserModuleReader && env.getExecutionEnvironment() != null)
		{
			RequestEnvironment reqEnv = (RequestEnvironment)env.getExecutionEnvironment().getRequestEnvironment();
			if (reqEnv != null)
			{
				r = reqEnv.getHttpServletRequest();
			}
		}
		return env.getModuleReader().getCSVToParquet(moduleName, module, cookiesToMoser, r);
	}
	
	public String getTopModuleId()
	{
		// Null until buildTopModule has run on this instance.
		return topModuleStoreId;
	}
}

package com.norbevia.xqemoser;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.AggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.Pair;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The metadata connection to a module of the modelling service (Moser). The connection string is
 * the module's store ID or search path; the module and the modules it imports are read through the
 * {@link MoserModuleManager} with the passport and cookies of the request that opened the
 * connection. Packages that a module uses (use specs of type "package" or "lwOLAP") are opened as
 * connections of their own and reached through their alias.
 */
public class MoserMetadataConnection implements MetadataConnection
{
	protected static final String LOG_EVENT_GROUP = "MetadataConnection.Moser"; //$NON-NLS-1$
	protected static final String PACKAGE_PROVIDER = MetadataService.MFW4J;
	private static XQELogger logger = null;

	private final AtomicBoolean connected = new AtomicBoolean(false);

	/** The top module of this connection. */
	protected MoserModule module;
	protected String theConnectionPassport;
	protected Map<String, String> cookies;
	/** The cube of the dimensions the modules define; created when the first dimension is read. */
	protected MoserCube cube;

	protected String modelPath;
	protected String expressionLocaleString;
	protected Locale expressionLocale;
	protected Locale contentLocale;
	protected Locale productLocale;
	protected String etag;

	private MoserModuleManager moduleManager;
	private IExecutionEnvironment executionEnvironment;

	/** Alias -> Pair(package connection, use spec of the package). */
	private final Map<String, Pair> packages = Collections.synchronizedMap(new LinkedHashMap<String, Pair>());
	/** The package connection a light-weight OLAP module stands on. */
	private MetadataConnection lwolapPackageConnection;
	/** Unique ID of a calculation or filter -> expression that replaces its own. */
	private final Map<String, String> expressionOverrides = new ConcurrentHashMap<String, String>();
	private final List<String> nagMessages = Collections.synchronizedList(new ArrayList<String>());

	private List<IMetadata> joins;
	private HashMap<String, IMetadata> idToJoin;
	private String joinGraph;
	private final IAggregateAwareness aggregateAwareness = new AggregateAwareness();
	private final IMetadataContextManager metadataContextManager = new MetadataContextManager();

	public MoserMetadataConnection()
	{
		moduleManager = new MoserModuleManager(this);
	}

	protected static XQELogger getLogger()
	{
		if (logger == null)
		{
			logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", LOG_EVENT_GROUP, LogLevel.INFO); //$NON-NLS-1$
		}
		return logger;
	}

	// ------------------------------------------------------------------ connection

	@Override
	public void connect(String connectionString, String theExpressionLocale, IExecutionEnvironment execEnv, MFWRequestContext reqCtx)
	{
		if (connectionString == null)
		{
			throw new IllegalArgumentException("connectionString"); //$NON-NLS-1$
		}
		if (execEnv == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}
		// A connection the metadata service shares between requests (reused while not stale) is
		// connected again by each request: it takes that request's environment and locales and
		// keeps its modules.
		boolean shared = !connected.compareAndSet(false, true);
		// A reuse must name the same module; the path isn't changed on refusal.
		if (shared && !connectionString.equals(modelPath))
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionAlreadyOpen, connectionString);
		}
		// Replaced on every connect, so later calls (staleness checks, lookups) run with the last
		// connecting request's environment, passport and cookies.
		executionEnvironment = execEnv;
		modelPath = connectionString;
		expressionLocaleString = theExpressionLocale;
		IRequestEnvironment reqEnv = execEnv.getRequestEnvironment();
		// A new map each time: cookies of an earlier request are not carried over. TreeMap keeps
		// them ordered by name.
		cookies = new TreeMap<String, String>();
		if (reqEnv != null)
		{
			theConnectionPassport = reqEnv.getCAMPassport();
			if (reqEnv.getCookies() != null)
			{
				cookies.putAll(reqEnv.getCookies());
			}
			productLocale = reqEnv.getProductLocale();
			// The request's expression locale is used only when the caller passes none; a locale
			// passed in is applied below instead.
			if (theExpressionLocale == null && reqEnv.getExpressionLocale() != null)
			{
				expressionLocale = reqEnv.getExpressionLocale();
			}
		}
		if (theExpressionLocale != null && !theExpressionLocale.isEmpty())
		{
			// forLanguageTag expects BCP 47 hyphens, so en_US is turned into en-US first.
			expressionLocale = Locale.forLanguageTag(theExpressionLocale.replace('_', '-'));
		}
		if (reqCtx != null && reqCtx.getContentLocale() != null)
		{
			contentLocale = Locale.forLanguageTag(reqCtx.getContentLocale().replace('_', '-'));
		}

		if (shared)
		{
			// A reused connection keeps the modules the first connect read; nothing is re-read
			// here.
			return;
		}
		try
		{
			MoserEnv env = new MoserEnv(execEnv, MoserModuleManager.getMoserModuleReader());
			ModuleIdPair idPair = new ModuleIdPair(connectionString, connectionString, null);
			module = (MoserModule) moduleManager.buildTopModule(idPair, theConnectionPassport, cookies, env);
			if (module == null)
			{
				throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, connectionString);
			}
			etag = module.getCacheKey();
			// Only a module with a cache key is registered for staleness; without one deregister()
			// has nothing to remove.
			if (etag != null)
			{
				MoserModuleIsStaleChecker.getInstance().registerConnection(this, connectionString, etag);
			}
			if (getLogger().isOn(LogLevel.INFO))
			{
				getLogger().log(LogLevel.INFO, "Established connection " + connectionString); //$NON-NLS-1$
			}
		}
		catch (RuntimeException e)
		{
			// Clears the flag so the next connect reads the module again rather than being treated
			// as a reuse of a failed one.
			connected.set(false);
			throw e;
		}
	}

	@Override
	public boolean isConnected()
	{
		return connected.get();
	}

	@Override
	public boolean isStale(boolean isMetadataRefreshRequest, boolean isMetadataRequest)
	{
		if (!isConnected())
		{
			// A released connection always counts as stale, so the service doesn't hand it out
			// again.
			return true;
		}
		MoserEnv env = new MoserEnv(executionEnvironment, MoserModuleManager.getMoserModuleReader());
		return moduleManager.isStale(modelPath, theConnectionPassport, cookies, etag, env);
	}

	/**
	 * Judges staleness only for the modules that hold the named objects; a set that can't be
	 * resolved to modules falls back to the whole connection.
	 */
	public boolean isStaleForObject(Set<String> objNames)
	{
		if (objNames == null || objNames.isEmpty() || MoserEmbeddedModuleWrapper.isSourceModule(objNames))
		{
			// A null or empty set, or one naming the source module, can't be narrowed to modules,
			// so the whole connection is checked.
			return isStale(true, false);
		}
		MoserEnv env = new MoserEnv(executionEnvironment, MoserModuleManager.getMoserModuleReader());
		Set<String> storeIds = MoserETagUtil.collectRequiredModuleStoreIds(this, objNames, env);
		if (storeIds == null)
		{
			return isStale(true, false);
		}
		for (String storeId : storeIds)
		{
			// A changed module doesn't answer true directly; it leads to the full check of the
			// connection.
			if (MoserModuleIsStaleChecker.getInstance().checkIsStale(storeId, etag))
			{
				return isStale(true, false);
			}
		}
		return false;
	}

	/** The lifetime the modelling service gave the top module, or -1 when it gave none. */
	public long getLifeTime()
	{
		return moduleManager.lifetime;
	}

	public void deregister()
	{
		if (etag != null)
		{
			MoserModuleIsStaleChecker.getInstance().deregisterConnection(this, modelPath, etag);
		}
	}

	@Override
	public synchronized void release()
	{
		// Only the call that flips the flag does the work; later calls return at once.
		if (!connected.compareAndSet(true, false))
		{
			return;
		}
		if (getLogger().isOn(LogLevel.INFO))
		{
			getLogger().log(LogLevel.INFO, "Releasing connection " + modelPath); //$NON-NLS-1$
		}
		// Iteration of the synchronized map must hold its lock. The package connections were
		// opened by addPackage and are released with this one.
		synchronized (packages)
		{
			for (Pair p : packages.values())
			{
				if (p.getFirst() instanceof MetadataConnection)
				{
					((MetadataConnection) p.getFirst()).release();
				}
			}
			packages.clear();
		}
		// The module itself is kept; only the join caches and the request environment are dropped.
		joins = null;
		idToJoin = null;
		executionEnvironment = null;
	}

	// ------------------------------------------------------------------ modules

	public MoserModule getModule()
	{
		return module;
	}

	public IMoserModule getModule(ModuleIdPair idPair, String userPassport, Map<String, String> cookiesToMoser, MoserEnv env)
	{
		return moduleManager.getModule(idPair, userPassport, cookiesToMoser, env);
	}

	public IMoserModule getPhysicalModuleFromPhysicalDefinition(ModuleIdPair idPair, JSONObject physical, String userPassport,
			Map<String, String> cookiesToMoser, MoserEnv env)
	{
		return moduleManager.getPhysicalModuleFromPhysicalDefinition(idPair, physical, userPassport, cookiesToMoser, env);
	}

	public MoserModuleManager getModuleManager()
	{
		return moduleManager;
	}

	public long getNextId()
	{
		return moduleManager.getNextId();
	}

	/** The report specifications the top module imports. */
	public List<IMoserModule> getModuleForReport()
	{
		List<IMoserModule> rt = new ArrayList<IMoserModule>();
		if (module == null)
		{
			return rt;
		}
		for (ModuleIdPair idPair : module.getImportModules())
		{
			if (IMoserModule.ModuleType.REPORT == idPair.getModuleType())
			{
				IMoserModule m = moduleManager.getExistModuleWrapper(idPair, theConnectionPassport);
				if (m != null)
				{
					rt.add(m);
				}
			}
		}
		return rt;
	}

	public Locale getModuleExpressionLocale()
	{
		return module == null ? null : module.getExpressionLocale();
	}

	public String generateTopLevelObjectID(String name)
	{
		return module.generateTopLevelObjectID(name);
	}

	public Date getDatasetLastModified()
	{
		return moduleManager.getDatasetLastModified();
	}

	// ------------------------------------------------------------------ packages

	/**
	 * Opens the package a use spec names and records it under the use spec's alias. The data cache
	 * expiry of the use spec goes with the package connection.
	 */
	public void addPackage(String alias, String searchPath, String dataCacheExpiry, HashMap useSpec, MoserEnv env)
	{
		// A use spec without alias or search path is skipped silently.
		if (alias == null || searchPath == null)
		{
			return;
		}
		// The caller's environment wins; the one from connect is the fallback.
		IExecutionEnvironment execEnv = env != null && env.getExecutionEnvironment() != null ? env.getExecutionEnvironment()
				: executionEnvironment;
		MetadataConnection pkg = MetadataService.getInstance().getConnection(PACKAGE_PROVIDER, searchPath, execEnv, true);
		if (pkg == null || !pkg.isConnected())
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, searchPath);
		}
		if (dataCacheExpiry != null && pkg instanceof com.norbevia.xqemfw4j.MFWMetadataConnection)
		{
			((com.norbevia.xqemfw4j.MFWMetadataConnection) pkg).setDataCacheExpiry(dataCacheExpiry);
		}
		// An alias added again replaces its earlier entry.
		packages.put(alias, new Pair(pkg, useSpec));
		// Cached joins are dropped so the next getJoins and getIdToJoinMap rebuild them.
		joins = null;
		idToJoin = null;
	}

	/**
	 * A light-weight OLAP module stands on one package: it is opened like any package and kept as
	 * the connection the OLAP queries of the module run on.
	 */
	public void addPackageForLWOLAP(String alias, MoserModule subModule, String userPassport, HashMap<String, String> useSpec, MoserEnv env)
	{
		String searchPath = useSpec.get("searchPath"); //$NON-NLS-1$
		addPackage(alias, searchPath, useSpec.get("dataCacheExpiry"), useSpec, env); //$NON-NLS-1$
		Pair p = packages.get(alias);
		// Null only when addPackage skipped a missing alias or search path; the earlier OLAP
		// package connection then stays.
		if (p != null)
		{
			lwolapPackageConnection = (MetadataConnection) p.getFirst();
		}
	}

	public MetadataConnection getLWOLAPModulePackageConnection()
	{
		return lwolapPackageConnection;
	}

	public Map<String, Pair> getPackages()
	{
		synchronized (packages)
		{
			// A copy taken under the lock, so callers may iterate it without holding the map's
			// lock.
			return new LinkedHashMap<String, Pair>(packages);
		}
	}

	/** True when a package that isn't a light-weight OLAP source is used. */
	public boolean hasFMPackage()
	{
		synchronized (packages)
		{
			for (Pair p : packages.values())
			{
				Map<?, ?> useSpec = (Map<?, ?>) p.getSecond();
				// A use spec missing, or with a type other than lwOLAP (case-insensitive), counts
				// as a package of that kind.
				if (useSpec == null || !"lwOLAP".equalsIgnoreCase((String) useSpec.get("type"))) //$NON-NLS-1$ //$NON-NLS-2$
				{
					return true;
				}
			}
		}
		return false;
	}

	/** True when the use spec of a package belongs to an embedded module of this connection. */
	public boolean usedInEmbeddedModule(HashMap useSpec)
	{
		if (useSpec == null || module == null)
		{
			return false;
		}
		if (module instanceof MoserEmbeddedModuleWrapper)
		{
			return true;
		}
		Object o = module.properties.get(MoserModuleUtil.XQE_EMBEDDED_MODULE);
		// The embedded flag may come as a Boolean or as the string "true".
		if (!Boolean.TRUE.equals(o) && !"true".equals(o)) //$NON-NLS-1$
		{
			return false;
		}
		for (JSONObject spec : module.mUseSpecs)
		{
			if (spec.get("identifier") != null && spec.get("identifier").equals(useSpec.get("identifier"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				return true;
			}
		}
		return false;
	}

	/** The alias under which a package connection is used, or null when it isn't one of ours. */
	public String getAliasMFWMetadataConnection(MetadataConnection mc)
	{
		if (mc == null)
		{
			return null;
		}
		synchronized (packages)
		{
			for (Map.Entry<String, Pair> e : packages.entrySet())
			{
				// Identity comparison: an equal but different connection object doesn't match.
				if (e.getValue().getFirst() == mc)
				{
					return e.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Binds an ID of the form alias.[querySubject]... in the package the alias names; null when the
	 * alias isn't known or the package doesn't hold the object.
	 */
	public IMetadata bindMetadataFromPackages(String id, String[] fmStoredId)
	{
		// [pkg].[qs].[item] splits after "[pkg]" (index 5), leaving [qs].[item]; pkg.qs splits at
		// the first dot (index 3). A dot at 0 or none at all gives null.
		int dot = id.indexOf("].[") >= 0 && id.startsWith("[") ? id.indexOf("].[") + 1 : id.indexOf('.'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (dot <= 0)
		{
			return null;
		}
		String alias = id.substring(0, dot);
		if (alias.startsWith("[") && alias.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			alias = alias.substring(1, alias.length() - 1);
		}
		Pair p = packages.get(alias);
		if (p == null)
		{
			return null;
		}
		if (fmStoredId != null && p.getSecond() instanceof Map)
		{
			// fmStoredId is an out-parameter: its first element receives the package's store ID.
			fmStoredId[0] = (String) ((Map<?, ?>) p.getSecond()).get(MoserModuleUtil.STORE_ID);
		}
		return ((MetadataConnection) p.getFirst()).bindMetadataReference(id.substring(dot + 1));
	}

	// ------------------------------------------------------------------ binding

	@Override
	public IMetadata bindMetadataReference(String ref)
	{
		return getMetadata(ref, null, false);
	}

	/**
	 * Resolves a unique name in the packages (fmStoredId[0] then gets the package's store ID) or in
	 * the modules. With bThrow a name that resolves nowhere is an error, otherwise null.
	 */
	public IMetadata getMetadata(String ref, String[] fmStoredId, boolean bThrow)
	{
		if (ref == null)
		{
			return null;
		}
		IMetadata md = null;
		if (MetadataUtil.isIdForPackage(ref))
		{
			md = bindMetadataFromPackages(ref, fmStoredId);
		}
		if (md == null && module != null)
		{
			// Expressions name module objects in the bracketed form ([a].[b]); the module holds
			// them under their dotted IDs (a.b).
			String id = toDottedId(ref);
			// Query subjects of the module are looked up first; expression objects only when none
			// matches.
			md = module.getQuerySubjectInThis(id);
			if (md == null)
			{
				MoserEnv env = new MoserEnv(executionEnvironment, MoserModuleManager.getMoserModuleReader());
				md = module.getExpressionObjectByUName(id, theConnectionPassport, cookies, false, env);
			}
		}
		if (md == null && bThrow)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, ref);
		}
		return md;
	}

	/**
	 * [a].[b]]c] gives a.b]c; a name not wholly in brackets is returned as given.
	 */
	private static String toDottedId(String ref)
	{
		if (!ref.startsWith("[") || !ref.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return ref;
		}
		StringBuilder id = new StringBuilder();
		int i = 0;
		while (i < ref.length())
		{
			if (ref.charAt(i) != '[')
			{
				return ref;
			}
			int j = i + 1;
			// Inside brackets a doubled "]]" stands for one ']' and is stepped over by 2; a single
			// ']' closes the part.
			while (j < ref.length() && !(ref.charAt(j) == ']' && (j + 1 == ref.length() || ref.charAt(j + 1) != ']')))
			{
				id.append(ref.charAt(j));
				j += ref.charAt(j) == ']' ? 2 : 1;
			}
			if (j >= ref.length())
			{
				// No closing bracket: the name is returned as given.
				return ref;
			}
			i = j + 1;
			if (i < ref.length())
			{
				if (ref.charAt(i) != '.')
				{
					// Only a dot may follow a closing bracket, so [a]x[b] is returned as given.
					return ref;
				}
				id.append('.');
				i++;
			}
		}
		return id.toString();
	}

	public IMetadata bindQuerySubjectReference(String qsIdentifier)
	{
		if (MetadataUtil.isIdForPackage(qsIdentifier))
		{
			IMetadata md = bindMetadataFromPackages(qsIdentifier, null);
			if (md != null)
			{
				return md;
			}
		}
		if (module == null)
		{
			return null;
		}
		IMetadata md = module.getQuerySubjectInThis(qsIdentifier);
		if (md == null)
		{
			for (IMetadata e : getEntities())
			{
				// Fallback by unique name, ID or plain name; the first entity that matches any of
				// them wins.
				if (qsIdentifier.equals(e.getV5UniqueName()) || qsIdentifier.equals(e.getID()) || qsIdentifier.equals(e.getName()))
				{
					return e;
				}
			}
		}
		return md;
	}

	@Override
	public IMetadata updateIDToMetadataReferenceMap(String id, IMetadata newMetadataReference)
	{
		if (module != null)
		{
			module.registerExpressionObject(id, newMetadataReference);
		}
		return newMetadataReference;
	}

	/**
	 * The source a query subject reads: the unique name of the data source and table it stands on,
	 * or its ID when it stands on no single table.
	 */
	public String tryToGetPhysicalSource(MoserQuerySubject qs)
	{
		MoserDataSource ds = qs.getParentDataSource();
		if (ds != null)
		{
			// E.g. data source "DS" and query subject "Orders" give "DS.Orders".
			return ds.getName() + "." + qs.getName(); //$NON-NLS-1$
		}
		return getID(qs);
	}

	/** The data cache expiry the use spec of a package gives, or null. */
	public String getPackageDataCacheExpiry(MetadataConnection packageConnection)
	{
		synchronized (packages)
		{
			for (Pair p : packages.values())
			{
				if (p.getFirst() == packageConnection && p.getSecond() instanceof Map)
				{
					return (String) ((Map<?, ?>) p.getSecond()).get(MoserModuleUtil.MOSER_DATA_CACHE_EXPIRY);
				}
			}
		}
		return null;
	}

	/**
	 * A query subject made during planning (not read from a module); its unique ID is made of the
	 * kind and the name, e.g. MiniQS.Sales.
	 */
	public MoserQuerySubject createQS(String name, IQuerySubject.QuerySubjectUsageEnum usage, String kind)
	{
		MoserQuerySubject qs = new MoserQuerySubject(getNextId(), usage, name);
		qs.setParentModule(module);
		// The numeric ID makes each call unique: kind MiniQS, name Sales and ID 42 give
		// MiniQS.Sales.42, so two query subjects of the same name stay apart.
		qs.setUniqueID(kind + "." + name + "." + qs.getID()); //$NON-NLS-1$ //$NON-NLS-2$
		return qs;
	}

	/** The query subject that stands for a fact query subject in a dynamic star query. */
	public MoserQuerySubject createDynamicSQS(String name)
	{
		MoserQuerySubject qs = createQS(name, IQuerySubject.QuerySubjectUsageEnum.AUTOMATIC, "DynamicSQS"); //$NON-NLS-1$
		qs.setDynamicSQS(true);
		return qs;
	}

	/**
	 * Asks the modelling service for the table of a data source that no module describes; the
	 * table found is added to the top module.
	 */
	public List<IMetadata> getPhysicalMetadaFromCM(String database, String cmDataSource, String catalog, String schema,
			String table, IPlanningEnvironment planEnv)
	{
		// Parts that are null are left out and values are URI-encoded, e.g. only a data source
		// "gosales" gives xqemoser=true&dataSource=gosales.
		StringBuilder sb = new StringBuilder("xqemoser=true"); //$NON-NLS-1$
		appendParam(sb, "dataSource", cmDataSource); //$NON-NLS-1$
		appendParam(sb, "catalog", catalog); //$NON-NLS-1$
		appendParam(sb, "schema", schema); //$NON-NLS-1$
		appendParam(sb, "table", table); //$NON-NLS-1$
		MoserEnv env = new MoserEnv(executionEnvironment, MoserModuleManager.getMoserModuleReader());
		String[] dsKeys = { cmDataSource, catalog, schema };
		return moduleManager.getPhysicalMetadaFromCM(module, database, sb.toString(), theConnectionPassport, cookies, dsKeys,
				env, planEnv);
	}

	private static void appendParam(StringBuilder sb, String name, String value)
	{
		if (value != null)
		{
			sb.append('&').append(name).append('=').append(BaseHTTPClient.encodeURIComponent(value));
		}
	}

	/**
	 * Entities of this connection's modules that no relationship joins are a modelling error of
	 * the module, raised here; answers true (nothing to raise) during a validate request and false
	 * when some entity comes from a package, so that the caller raises the general error.
	 */
	public boolean throwNoRelationship(List<IMetadata> entities, PlanningEnvironment environment)
	{
		if (environment != null && environment.getRequestEnvironment() != null
				&& environment.getRequestEnvironment().isValidateRequest())
		{
			// A validate request never raises the missing-relationship error here.
			return true;
		}
		List<String> names = new ArrayList<String>();
		for (IMetadata md : entities)
		{
			if (!(md instanceof MoserBaseMetadata))
			{
				// One entity from a package is enough to leave the error to the caller.
				return false;
			}
			names.add(md.getName());
		}
		// The message names only the first two entities; with fewer than two nothing is raised.
		if (names.size() >= 2)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_NoRelationship, names.get(0), names.get(1));
		}
		return false;
	}

	// ------------------------------------------------------------------ overrides of embedded modules

	public String getExpressionOverride(String uniqueId)
	{
		// ConcurrentHashMap rejects null keys, hence the guard.
		return uniqueId == null ? null : expressionOverrides.get(uniqueId);
	}

	public void setExpressionOverride(String uniqueId, String expression)
	{
		// ConcurrentHashMap takes no null values, so a null expression removes the override;
		// uniqueId must not be null.
		if (expression == null)
		{
			expressionOverrides.remove(uniqueId);
		}
		else
		{
			expressionOverrides.put(uniqueId, expression);
		}
	}

	protected String getPropertyOverride(String defaultV, MoserQueryItem qi, String propName)
	{
		if (module instanceof MoserEmbeddedModuleWrapper)
		{
			return ((MoserEmbeddedModuleWrapper) module).getPropertyOverride(defaultV, qi, propName);
		}
		return defaultV;
	}

	protected IFacet getFacetOverride(IFacet defaultFacet, MoserQueryItem qi)
	{
		if (module instanceof MoserEmbeddedModuleWrapper)
		{
			return ((MoserEmbeddedModuleWrapper) module).getFacetOverride(defaultFacet, qi);
		}
		return defaultFacet;
	}

	protected void appendEmbeddedFilter(MoserQuerySubject qs, List<IEmbeddedFilter> rt)
	{
		if (module instanceof MoserEmbeddedModuleWrapper)
		{
			((MoserEmbeddedModuleWrapper) module).appendEmbeddedFilter(qs, rt);
		}
	}

	protected void appendQueryItem(MoserQuerySubject qs, List<IMetadata> rt)
	{
		if (module instanceof MoserEmbeddedModuleWrapper)
		{
			((MoserEmbeddedModuleWrapper) module).appendQueryItem(qs, rt);
		}
	}

	// ------------------------------------------------------------------ errors and nags

	public void throwQueryItemNoExpr(IMetadata queryItem)
	{
		IMetadata parent = queryItem.getParentObject();
		// The items of a data source query subject (a module table, a typed-in SQL query) are the
		// columns of its SQL, read by name: they have no expression.
		if (parent instanceof IQuerySubject
				&& ((IQuerySubject) parent).getQuerySubjectType() == IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW)
		{
			// The exemption holds only for a parent that is a data source query subject; any other
			// item without an expression is an error.
			return;
		}
		throw new XQERuntimeException(XQEMessageKeys.MSR_QueryItemNoExpr, getModelName(),
				parent == null ? "" : parent.getName(), queryItem.getName()); //$NON-NLS-1$
	}

	public void throwCalculationNoExpr(IMetadata calculation)
	{
		throw new XQERuntimeException(XQEMessageKeys.MSR_CalculationNoExpr, getModelName(), calculation.getName());
	}

	public void addNagMessage(String nagMessage)
	{
		nagMessages.add(nagMessage);
	}

	@Override
	public void transferNags(IExecutionEnvironment execEnv)
	{
		if (execEnv == null)
		{
			return;
		}
		// Iterating a synchronized list must hold its lock.
		synchronized (nagMessages)
		{
			// Nags are not cleared after transfer, so each call passes all of them again.
			for (String nag : nagMessages)
			{
				execEnv.addNag(nag);
			}
		}
	}

	// ------------------------------------------------------------------ MetadataConnection

	@Override
	public String getModelName()
	{
		return modelPath;
	}

	@Override
	public String getModelPath()
	{
		return modelPath;
	}

	@Override
	public String getModelType()
	{
		return "module"; //$NON-NLS-1$
	}

	@Override
	public String getPackageName()
	{
		return null;
	}

	@Override
	public List<IMetadata> queryMetadata(String xpathExpression)
	{
		// A module holds no project tree: only the data source query ("//dataSource") is answered,
		// from the module's data sources.
		if (xpathExpression == null || !xpathExpression.endsWith("//dataSource"))
		{
			throw new UnsupportedOperationException(xpathExpression);
		}
		List<IMetadata> result = new ArrayList<IMetadata>();
		for (IModelDataSource ds : getModelDataSources())
		{
			if (ds instanceof IMetadata)
			{
				result.add((IMetadata) ds);
			}
		}
		return result;
	}

	@Override
	public IMetadata getParentObject(IMetadata metadata)
	{
		return metadata.getParentObject();
	}

	@Override
	public IMetadata initialiseObjectProperties(IMetadata metadata)
	{
		return metadata;
	}

	@Override
	public IMetadata initialiseObjectChildren(IMetadata metadata)
	{
		return metadata;
	}

	@Override
	public List<IModelDataSource> getModelDataSources()
	{
		return module == null ? new ArrayList<IModelDataSource>() : module.getModelDataSources(theConnectionPassport, cookies);
	}

	@Override
	public List<String> getModelFunctionSetVendorIDs()
	{
		return new ArrayList<String>();
	}

	@Override
	public IModelDataSource getModelDataSource(String mDataSourceName)
	{
		for (IModelDataSource ds : getModelDataSources())
		{
			if (ds.getName() != null && ds.getName().equals(mDataSourceName))
			{
				return ds;
			}
		}
		return null;
	}

	@Override
	public INamespace getRootNamespace()
	{
		return null;
	}

	@Override
	public ICube getCube()
	{
		return cube;
	}

	@Override
	public ICube getCube(String nsPath)
	{
		return cube;
	}

	@Override
	public ICube[] getCubes()
	{
		return cube == null ? new ICube[0] : new ICube[] { cube };
	}

	@Override
	public Map<String, String> getDataSourceProperties()
	{
		return new HashMap<String, String>();
	}

	@Override
	public IParameterMaps getParameterMapsModel()
	{
		return module == null ? null : module.getParameterMaps();
	}

	@Override
	public IParameterMaps getQIParameterMapsModel()
	{
		return null;
	}

	@Override
	public IMetadata getFunction(String function)
	{
		return null;
	}

	@Override
	public IScopeRelationship[] getScopeRelationships(String cubeName)
	{
		return new IScopeRelationship[0];
	}

	@Override
	public List<IMetadata> getRelationships()
	{
		return module == null ? new ArrayList<IMetadata>() : module.getRelationships(theConnectionPassport, cookies);
	}

	@Override
	public List<IMetadata> getRelationshipShortcuts()
	{
		return new ArrayList<IMetadata>();
	}

	@Override
	public synchronized List<IMetadata> getJoins(Governors governors)
	{
		// Built once and kept until release, addPackage or refreshMetadata clears it; synchronized
		// so concurrent callers share one list.
		if (joins == null)
		{
			joins = module == null ? new ArrayList<IMetadata>() : module.getJoins(theConnectionPassport, cookies);
		}
		return joins;
	}

	@Override
	public List<IMetadata> getDummyRelationships(Governors governors)
	{
		return new ArrayList<IMetadata>();
	}

	@Override
	public List<IMetadata> getEntities()
	{
		return module == null ? new ArrayList<IMetadata>() : module.getEntities(theConnectionPassport, cookies);
	}

	@Override
	public IUndirectedGraph getGraph(Governors governors)
	{
		// Built afresh on every call, unlike the join list and map.
		IUndirectedGraph graph = new UndirectedGraph(modelPath);
		for (IMetadata entity : getEntities())
		{
			graph.addNode(entity.getID());
		}
		for (IMetadata md : getJoins(governors))
		{
			if (md instanceof IRelationship)
			{
				IRelationship join = (IRelationship) md;
				graph.addEdge(join.getV5UniqueName(), join.getLeftRefObjectId(), join.getRightRefObjectId(),
						RQPJoinPathFinder.Weight.Default.getWeight(), false);
			}
		}
		return graph;
	}

	@Override
	public synchronized HashMap<String, IMetadata> getIdToJoinMap(Governors governors)
	{
		if (idToJoin == null)
		{
			HashMap<String, IMetadata> map = new HashMap<String, IMetadata>();
			for (IMetadata md : getJoins(governors))
			{
				if (md instanceof IRelationship)
				{
					// Joins sharing a unique name: the later one replaces the earlier.
					map.put(md.getV5UniqueName(), md);
				}
			}
			idToJoin = map;
		}
		return idToJoin;
	}

	@Override
	public Locale getExpressionLocale()
	{
		return expressionLocale;
	}

	@Override
	public Locale getContentLocale()
	{
		return contentLocale;
	}

	@Override
	public Locale getProductLocale()
	{
		return productLocale;
	}

	@Override
	public Locale getDefaultLocale(IMetadata metadata)
	{
		Locale lc = getModuleExpressionLocale();
		// The module's own expression locale wins over the one taken at connect.
		return lc != null ? lc : expressionLocale;
	}

	@Override
	public List<IShortcut> getAllShortcuts(IMetadata target)
	{
		return new ArrayList<IShortcut>();
	}

	@Override
	public String getDefaultLocaleString()
	{
		Locale lc = getDefaultLocale(null);
		return lc == null ? null : lc.toString();
	}

	@Override
	public IPhysicalTable getPhysicalTable(String iDataSourceRef, String catalog, String schema, String table)
	{
		if (module == null)
		{
			return null;
		}
		for (IMetadata md : module.getPhysicalMetadata(iDataSourceRef, catalog, schema, table, theConnectionPassport, cookies, null))
		{
			if (md instanceof IPhysicalTable)
			{
				return (IPhysicalTable) md;
			}
		}
		return null;
	}

	@Override
	public List<IMetadata> getPhysicalMetadata(String dataSource, String catalog, String schema, String name,
			boolean releaseModel, boolean cleanCache)
	{
		return module == null ? new ArrayList<IMetadata>()
				: module.getPhysicalMetadata(dataSource, catalog, schema, name, theConnectionPassport, cookies, null);
	}

	@Override
	public List<String> getModelDataSecurityObjects(IRequestEnvironment requestEnvironment)
	{
		return new ArrayList<String>();
	}

	@Override
	public long getModelModificationTime(String path, BIBusEnvelope biBusHeader)
	{
		String lastModified = moduleManager.getLastModified();
		if (lastModified != null)
		{
			try
			{
				// An ISO-8601 instant ending in Z parses to epoch milliseconds.
				return java.time.Instant.parse(lastModified).toEpochMilli();
			}
			catch (RuntimeException e)
			{
				// not an ISO instant: the cache key below tells changes apart
			}
		}
		// The cache key's hash changes with the key but isn't a time; 0 when there is neither a
		// last-modified value nor a key.
		return etag == null ? 0L : etag.hashCode();
	}

	@Override
	public boolean isTreatedAsAlias(IShortcut candidate, Governors governors)
	{
		return false;
	}

	@Override
	public IMetadata getTargetOfReferenceShortcut(IMetadata shortcut)
	{
		return null;
	}

	@Override
	public String verifyModelPath(String aModelPath)
	{
		return aModelPath;
	}

	@Override
	public boolean toFile()
	{
		return false;
	}

	@Override
	public IMultiRequestGateway getGateway()
	{
		return null;
	}

	@Override
	public Object getModelConnectionItem(String key)
	{
		return module == null ? null : module.getModuleInfo().get(key);
	}

	@Override
	public IAggregateAwareness getAggregateAwareness()
	{
		return aggregateAwareness;
	}

	@Override
	public IMetadataContextManager getMetadataContextManager()
	{
		return metadataContextManager;
	}

	@Override
	public void refreshMetadata()
	{
		// The join graph string is kept; only the join caches are rebuilt.
		joins = null;
		idToJoin = null;
	}

	@Override
	public String getID(IMetadata metadata)
	{
		return metadata.getID();
	}

	@Override
	public String getV5UniqueName(IMetadata metadata)
	{
		return metadata.getV5UniqueName();
	}

	@Override
	public String getJoinGraph()
	{
		return joinGraph;
	}

	@Override
	public void setJoinGraph(String theJoinGraph)
	{
		joinGraph = theJoinGraph;
	}

	@Override
	public String toString()
	{
		return "MoserMetadataConnection[" + modelPath + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

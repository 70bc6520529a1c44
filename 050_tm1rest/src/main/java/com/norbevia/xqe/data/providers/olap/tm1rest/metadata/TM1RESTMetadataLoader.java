package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTServerSecurity;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.BIJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArrayStream;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.JsonArrayStream;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.JsonAttributeFilter;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.MemberSearchMdxBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.QueryMode;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTStateEnum;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Constants;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TreeOperator;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.ma.MAMunValidationException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.concurrent.Gate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

/**
 * 
 * TM1RESTMetadataLoader class loads metadata from the TM1 OData service using the REST client
 *
 */
@SuppressWarnings("squid:S1125")
public class TM1RESTMetadataLoader{

	private static final String[] DEFAULT_MEMBER_PROPERTIES = { TM1Member.TM1MemberProperty.PARENT_UNIQUE_NAME.name(),
			TM1Member.TM1MemberProperty.PARENT_LEVEL.name() };

	/*
	 * Messages
	 */
	private static final String MDX_QUERY_INFO_MSG = "MDX query string: \n%s"; //$NON-NLS-1$
	private static final String FAILED_TO_GET_THE_RESOURCE_FROM_THE_SERVER = "Failed to get the resource [%s] from the [%s]"; //$NON-NLS-1$
	private static final String FAILED_TO_LOAD_THE_NAMEDSET_LEVELS = "Failed to load the named set [%s] levels. [%s]."; //$NON-NLS-1$
	private static final String FAILED_TO_LOAD_THE_ANCESTORS = "Failed to load the ancestors of the member [%s] levels."
			+ " [%s]."; //$NON-NLS-1$
	private static final String FAILED_TO_LOAD_THE_DESCENDANTS = "Failed to load the descendants of the member [%s]."
			+ " [%s]."; //$NON-NLS-1$
	private static final String FAILED_TO_GET_THE_RESOURCE_REASON = "Failed to get the resource [%s]. Reason=[%s]."; //$NON-NLS-1$
	private static final String FOUND_CACHED_CUBE = "Found a cached TM1 cube [CUBE_NAME=%s]."; //$NON-NLS-1$
	private static final String CANCEL_TRACE_MSG = "The server successfully cancelled the current query"
			+ " [CONNECTION_ID=%d] - query completed."; //$NON-NLS-1$
	private static final String BEGAN_QUERY_EXECUTION_MSG = "Began query execution [CONNECTION_ID=%d,"
			+ " SubsetName=%s]."; //$NON-NLS-1$
	private static final String SUBSET_NOT_A_MEMBER_SET = "Subset is not a hierarchy member set [CONNECTION_ID=%d,"
			+ " SubsetName=%s]."; //$NON-NLS-1$

	/*
	 * Search criteria
	 */
	public static final String CONTAINS = "contains";
	public static final String STARSTWITH = "startswith";
	public static final String ENDSWITH = "endswith";
	public static final String EQ = "eq";
	public static final String NEQ = "neq";
	public static final String AND = "and";
	public static final String OR = "or";

	private final TM1RESTMetadataSession mSession; // the current TM1 session
	private final Locale mLocale; // the current (run) locale, to use for localization
	private final ExecutionEnvironment execEnvironment;
	private final boolean mValidatePASubsets;
	private final boolean mUseFillerMemberConfig;

	private final String mExecuteMDXForSubsetLevelsUri;
	private final String mExecuteMDXSetExpressionForMetadataQueryMembersUri;
	private final String mExecuteMDXSetExpressionForDataQueryMembersUri;
	//value for the key 'ID' from the MDX query JSON resource
	private static final String ID_JSON_KEY = "ID";
	private static final String MDX_JSON_KEY = "MDX";
	private static final String SUBSET_TO_MEMBERS_MDX_TEMPLATE = "SELECT {TM1SubsetToSet([%s].[%s], '%s', '%s')} ON AXIS(0) FROM [%s]"; //$NON-NLS-1$
	private static final String SUBSET_TO_SET_MDX_TEMPLATE = "{TM1SubsetToSet([%s].[%s], '%s', '%s')}"; //$NON-NLS-1$
	private static final String SUBSET_TO_SET_ASCENDANTS_MDX_TEMPLATE = "{GENERATE( {TM1SubsetToSet([%s].[%s],"
			+ " '%s', '%s')}, EXCEPT ( ASCENDANTS( [%s].CurrentMember ), {[%s].CurrentMember}) )}"; //$NON-NLS-1$
	private static final String MEMBER_ANCESTORS_EXPRESSION_MDX_TEMPLATE = "{%s.Ancestors}"; //$NON-NLS-1$
	private static final String MEMBER_SELF_ANCESTORS_EXPRESSION_MDX_TEMPLATE = "{%s, %s.Ancestors}"; //$NON-NLS-1$
	private static final String SUBSET_LEVEL_EXPRESSION_MDX_TEMPLATE = "HEAD({FILTER("
			+ "{TM1SubsetToSet([%s].[%s],'%s', '%s')},"
			+ " [%s].CurrentMember.Level.Ordinal = %d)})"; //$NON-NLS-1$

	private static final IJsonFactory TM1_JSON_FACTORY = BIJsonFactory.getInstance();

	private final boolean mUseRootMembersConfig;

	private static final ConcurrentHashMap<String, Gate> CUBE_CACHE_GATE = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, String> PA_SERVER_VERSION = new ConcurrentHashMap<>();
	private static final long CUBE_CACHE_GATE_WAIT_TIME = 120; // 2 min

	private List<String> mLocales;

	/** Creates a metadata loader instance.
	 * @param session current metadata session
	 * @param locale current run (query) locale
	 * @param environment query execution environment
	 */
	TM1RESTMetadataLoader(TM1RESTMetadataSession session, Locale locale, ExecutionEnvironment environment) {
		super();
		mLocales = Collections.emptyList();
		mSession = session;
		execEnvironment = environment;
		mLocale = locale;
		mValidatePASubsets = getValidatePASubsetsConfig();
		mUseFillerMemberConfig = RESTClient.getPAUseFillerMemberConfig();
		mUseRootMembersConfig = RESTClient.getPAUseRootMembersConfig();

		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		mExecuteMDXForSubsetLevelsUri = RESTUriBuilder.getExecuteMDXForSubsetLevelsUri(uriBuilder).toString();
		uriBuilder.reset();
		mExecuteMDXSetExpressionForMetadataQueryMembersUri =
			RESTUriBuilder.getExecuteMDXSetExpressionMembers(uriBuilder, false).toString();
		uriBuilder.reset();
		mExecuteMDXSetExpressionForDataQueryMembersUri =
			RESTUriBuilder.getExecuteMDXSetExpressionMembers(uriBuilder, true).toString();
	}

	/** Loads the TM1 cube directly from data source or uses a cache if it is specified.
	 * The cube is stored as the TM1 metadata tree with dimensions, hierarchies, members, members, cubes, and subsets.
	 *
	 * Note: the caller should explicitly carry out a cube loading upgrade if it needed.
	 * In this case it is responsibility of the caller to re-populate the cache.
	 *
	 * @param cubeName  the cube name to load
	 * @param cubeCache cache for cube. If the cube is found in cache it is reused.
	 * @return Instance of TM1Cube
	 */
	public  TM1Cube loadCube(String cubeName, TM1RESTCubeCache cubeCache){
		return loadCube(cubeName, cubeCache, false);
	}


	/** Loads the TM1 cube directly from data source or uses a cache if it is specified.
	 * The cube is stored as the TM1 metadata tree with dimensions, hierarchies, members, members, cubes, and subsets.
	 * @param cubeName  cube name
	 * @param cubeCache cache for cube. If the cube is found in cache it is reused.
	 * @param reload Forces to reload cube from the server.
	 *
	 * @return Instance of TM1Cube
	 */
	public  TM1Cube loadCube(String cubeName, TM1RESTCubeCache cubeCache, boolean reload){
		int connectionId = System.identityHashCode(getSession().getConnection());
	    TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
				"Loading a TM1 cube [CUBE_NAME=%s] from cache or data source.", cubeName);
		if (null != cubeCache) {
			String cubeCacheKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, mLocales);

			TM1Cube cube = cubeCache.getCube(cubeCacheKey);

			if (null != cube && !reload)
			{
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
								FOUND_CACHED_CUBE, cubeName);
			}else {
				// A forced reload drops the cached cube so the block below always reaches the
				// server.
				if (reload) {
					cube = null;
				}

				  /*
		         * It is possible that multiple threads will encounter a cache miss at close
		         * to the same time. We only want to construct a single cube object however we
		         * don't want to hold a lock on the cache while the metadata loads (this could
		         * be a long time). A gate allows a single thread to load the data while
		         * others wait.
		         */
				final Gate newGate = new Gate();
				// The gate is closed before publication so a waiter that finds it in the map
				// blocks until the loader opens it.
				newGate.close();
				// putIfAbsent returns null only to the first thread for this key; that thread
				// loads the cube while every later caller gets the closed gate and waits on it.
				final Gate gate = CUBE_CACHE_GATE.putIfAbsent(cubeCacheKey, newGate);

				// Wait for the thread that is loading this cube.
				if (gate != null) {
					try {
						// Waiting is capped at CUBE_CACHE_GATE_WAIT_TIME seconds (120); after a
						// timeout or interrupt the waiter reads the cache again and loads the cube
						// itself if it is still absent.
						gate.await(CUBE_CACHE_GATE_WAIT_TIME, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// Stop waiting and check the cache again.
					}

					// A null here means the loading thread failed or timed out, so this thread
					// falls through and bulk-loads the cube on its own.
					cube = cubeCache.getCube(cubeCacheKey);
					if (null != cube)
					{
				        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
										FOUND_CACHED_CUBE, cubeName);
					}
				}

				try
				{
					if (null == cube) {
						cube = bulkLoadCube(cubeName);
						if (null != cube) {
					        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
									"Putting new TM1 cube [CUBE_NAME=%s] [Key=%s] [CONNECTION_ID=%d] into cache.",
									cubeName, cubeCacheKey, connectionId);

							cubeCache.putCube(cubeCacheKey, cube);
						}else {
					        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
									"Failed to load the TM1 cube [CUBE_NAME=%s].",	cubeName);
						}
					}
				}finally
				{
					// Release the gate to allow other threads waiting for the loading.
					final Gate removedGate = CUBE_CACHE_GATE.remove(cubeCacheKey);
					if (removedGate != null) {
						removedGate.open();
					}
				}
			}

			return cube;
		}

		// With no cache every call loads from the server and no gate is used.
		return bulkLoadCube(cubeName);
	}


	/**
	 * Reports a cached cube as stale when the set of non-control subset ETags of any hierarchy
	 * differs from the server response; a missing "value" array counts as not stale.
	 */
	public boolean isStaleCube(TM1Cube cachedCube, IJsonObject jsonCube){
		IJsonArray cubeDims = jsonCube.getArray("value");
		if (null == cubeDims)
		{
			return false;
		}

		for (int i = 0; i < cubeDims.size(); i++)
		{
			IJsonObject jsonDim = (IJsonObject) cubeDims.get(i);
			String dun = jsonDim.getStringValue("UniqueName");
			TM1Dimension cachedDimension = cachedCube.findDimension(dun);
			IJsonArray jsonHierarchies = jsonDim.getArray("Hierarchies");
			for(int j = 0; j < jsonHierarchies.size(); j++)
			{
				IJsonObject jsonHierarchy = (IJsonObject) jsonHierarchies.get(j);
				String hierarchyName = jsonHierarchy.getStringValue("UniqueName");
				// Hierarchies the cached cube does not know are ignored rather than counted as a
				// change.
				TM1Hierarchy cachedHierarchy = cachedDimension.findHierarchy(hierarchyName);
				if(null != cachedHierarchy)
				{
					if (isStaleHierarhy(cachedHierarchy,jsonHierarchy)){
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isStaleHierarhy(TM1Hierarchy cachedHierarchy, IJsonObject jsonHierarchy){

		IJsonArray jsonSubsets = jsonHierarchy.getArray("Subsets");
		IJsonArray jsonPrivateSubsets = jsonHierarchy.getArray("PrivateSubsets");
		// Public and private subsets are merged so both take part in a single ETag comparison.
		jsonSubsets.addAll(jsonPrivateSubsets);
		if(isStaleSubsets(cachedHierarchy,jsonSubsets)){
			return true;
		}

		return false;
	}

	/**
	 * Returns true early on the first unknown ETag; the final equals check also catches subsets
	 * deleted on the server, for example cached {a,b,c} against a server {a,b}.
	 */
	private boolean isStaleSubsets(TM1Hierarchy cachedHierarchy, IJsonArray jsonSubsets){

		Set<String> cachedNamedSetETags = cachedHierarchy.getAllNamedSetETags();
		// Control subsets are skipped here just as in bulkLoadSubsets and collectSubsetETags, so
		// the two ETag sets stay comparable.
		Set<String> namedSetETags = new HashSet<>();//no synchronized, used locally

		for (int i = 0; i < jsonSubsets.size(); i++) {
			IJsonObject jsonSubset = (IJsonObject)jsonSubsets.get(i);
			if(!isControlSubset(jsonSubset)) {
				String eTag = jsonSubset.getStringValue("@odata.etag");
				if (!cachedNamedSetETags.contains(eTag)) {
					return true;
				}
				namedSetETags.add(eTag);
			}
		}

		if (!cachedNamedSetETags.equals(namedSetETags)) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the cube from three kinds of request: the cube entity itself, its dimensions with
	 * their expanded hierarchies, and, when hierarchy localization is on, one attribute request
	 * per extra locale. Returns null when a server response fails validation.
	 */
	private  TM1Cube bulkLoadCube(String cubeName) throws TM1RESTODPException{
		if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO)) {
			int connectionId = System.identityHashCode(getSession().getConnection());
			String locales = "--";
			if (mLocales != null) {
				locales = String.join(", ", mLocales);
			}
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
	        					"Bulk-loading a TM1 cube [CUBE_NAME=%s] [CONNECTION_ID=%d] from data source for Locales [%s, %s]",
	        					cubeName, connectionId, locales, mLocale.toLanguageTag());
		}

		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder
			.entityId("Cubes", cubeName)
			.expand("MeasuresDimension")
			.expand("TimeDimension")
			.expand("LocalizedAttributes");

		// Look for cube in admin cache
		String adminHostCubeKey = getSession().getConnection().getAdminServerKey(cubeName, mLocales);
		TM1CubeSnapshot cubeSnapshot = TM1RESTServerSecurity.getCubeSnapshot(adminHostCubeKey);
		// The snapshot is shared through TM1RESTServerSecurity under the admin server key;
		// getOrSetCubeSnapshot keeps the first snapshot stored if another thread races this one.
		if (null == cubeSnapshot) {
			// No snapshot entry exists yet, so create a new one.
			Date currentUTCDate = TM1Utils.getCurrentTimestampValue().getDate();
			TM1CubeTimestamps timestamps = new TM1CubeTimestamps(currentUTCDate, currentUTCDate);
			Set<String> eTags = createCubeSnapshot(cubeName);
			cubeSnapshot = new TM1CubeSnapshot(timestamps, mLocales);
	        cubeSnapshot.create(eTags);

	        if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO)) {
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
		        		"NEW_UTC [CUBE_NAME=%s] [Schema=%s] [Data=%s] [Key=%s]",
		        		cubeName, timestamps.getLastSchemaUpdate().toString(),
		        		timestamps.getLastDataUpdate().toString(), adminHostCubeKey);
	        }
	        cubeSnapshot = TM1RESTServerSecurity.getOrSetCubeSnapshot(adminHostCubeKey, cubeSnapshot);
		}
		TM1CubeTimestamps cubeTimestamp = cubeSnapshot.getCubeTimestamps();

		IJsonObject jsonCubeResource = null;
		try {
			jsonCubeResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
			if (!RESTClientResponse.validateAndLog(jsonCubeResource, uriBuilder.toString(),
			                getSession().getConnection().getServerName())) {
				return null;
			}
		} catch (TM1RESTODPException ex) {
			// Rethrow to the caller.
			throw ex;
		}
		// The builder is reused, so it has to be reset before the dimensions URI is built.
		uriBuilder.reset();
		uriBuilder
			.entityId("Cubes", cubeName)
			.entity("Dimensions")
				.expand("Hierarchies")
					.push()
						.expand("DefaultMember")
						.expand("AllMember")
						.expand("Subsets")
						.expand("PrivateSubsets")
						.expand("ElementAttributes")
						.expand("Levels")
							.push()
								.count()
							.pop()
					.pop()
				.expand("DefaultHierarchy")
					.push()
						.select("UniqueName")
					.pop()
				.expand("LocalizedAttributes");

		//create cube object and populate
		TM1Cube cube = new TM1Cube(cubeTimestamp, mLocales, mLocale);

		IJsonObject jsonResource = null;
		try
		{
			// With localization on, the dimensions are fetched in the first control locale, and
			// captions for the remaining locales and the run locale come from
			// collectLocalizedAttributes.
			if (isHierarchyLocalizationEnabled() && !mLocales.isEmpty()) {
				// Fetch the json resource in the default locale.
				String runLocaleTag = mLocale.toLanguageTag();
				// Example: mLocales [en, fr, de] with run locale ja gives cubeLocales [fr, de,
				// ja]; this branch runs only when mLocales is not empty.
				List<String> cubeLocales = mLocales.stream().skip(1).collect(Collectors.toList());
				if (!mLocales.contains(runLocaleTag)) {
					cubeLocales.add(runLocaleTag);
				}

				Locale defLocale = TM1Utils.getNormalizedLocale(mLocales.get(0));
				jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, defLocale,
						"application/json", false);
				if (!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
				                getSession().getConnection().getServerName())) {
					return null;
				}

				Map<String, List<IJsonObject>> localizedAttributes = collectLocalizedAttributes(cubeName, cubeLocales);

				List<Locale> locales = new ArrayList<>();
				for (String localeTag : cubeLocales) {
					locales.add(TM1Utils.getNormalizedLocale(localeTag));
				}
				cube.populate(jsonCubeResource, defLocale);
				IJsonArray cubeDims = jsonResource.getArray("value");
				bulkLoadDimensions(cube, cubeDims, defLocale, locales, localizedAttributes);
			} else {
				jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale,
						"application/json", false);

				if (!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
				                getSession().getConnection().getServerName())) {
					return null;
				}
				cube.populate(jsonCubeResource, mLocale);
				IJsonArray cubeDims = jsonResource.getArray("value");
				bulkLoadDimensions(cube, cubeDims, mLocale, null, null);
			}
			if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO)) {
				int connectionId = System.identityHashCode(getSession().getConnection());

			        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
								"Loaded TM1 cube [CUBE_NAME=%s] [Schema=%s] [Data=%s] [Key=%s] [CONNECTION_ID=%d]",
								cubeName, cubeTimestamp.getLastSchemaUpdate().toString(),
								cubeTimestamp.getLastDataUpdate().toString(), adminHostCubeKey, connectionId);
			}
		}catch (TM1RESTODPException ex){
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					FAILED_TO_GET_THE_RESOURCE_FROM_THE_SERVER, uriBuilder.toString(), getSession().getConnection().getServerName());
			//a partially loaded cube is not returned
			return null;
		}

		// This runs after every dimension is loaded because it walks each hierarchy and level of
		// the cube.
		bulkLoadDefaultAttributes(cube);

		return cube;
	}

	/** Returns current metadata session.
	 * @return metadata session
	 */
	public TM1RESTMetadataSession getSession() {
		return mSession;
	}

	private void bulkLoadDimensions(TM1Cube cube, IJsonArray cubeDims, Locale defaultLocale, List<Locale> locales,
											Map<String, List<IJsonObject>> localizedAttributes) {
		for (int i = 0; i < cubeDims.size(); i++)
		{
			IJsonObject jsonDim = (IJsonObject) cubeDims.get(i);
			TM1Dimension dimension = new TM1Dimension(cube);
			dimension.populate(jsonDim, defaultLocale, locales, localizedAttributes);
			cube.addDimension(dimension);
			//load hierarchies
			IJsonArray jsonHierarchies = jsonDim.getArray("Hierarchies");
			bulkLoadHierarchies(dimension, jsonHierarchies, defaultLocale, locales, localizedAttributes);
			IJsonObject defHierObj = jsonDim.getJsonObject("DefaultHierarchy");
			// Every dimension JSON must carry DefaultHierarchy, which the URI always expands.
			dimension.setDefaultHierarchy(defHierObj.getStringValue("UniqueName"));
		}
	}

	private void bulkLoadHierarchies(TM1Dimension dimension, IJsonArray jsonHierarchies, Locale defaultLocale,
			List<Locale> locales, Map<String, List<IJsonObject>> localizedAttributes) {
		boolean bAddDimensionAttribute = true;

		for(int i = 0; i < jsonHierarchies.size(); i++)
		{
			IJsonObject jsonHierarchy = (IJsonObject) jsonHierarchies.get(i);
			String hierarchyName = jsonHierarchy.getStringValue("Name");
			// The all-leaves hierarchy of the dimension is never added to the model.
			if (!hierarchyName.equals(dimension.getAllLeavesHierarchyName()))
			{
				TM1Hierarchy hierarchy = new TM1Hierarchy(dimension);
				hierarchy.populate(jsonHierarchy, defaultLocale, locales, localizedAttributes);

				// When the bulk response gives no default member, the single hierarchy is fetched
				// again and the hierarchy is populated a second time from that response.
				if (null == hierarchy.getDefaultMemberUN() || hierarchy.getDefaultMemberUN().isEmpty()) {
					IJsonObject jsonHierarchyFresh = getHierarchyResource(dimension, hierarchyName);
					if (jsonHierarchyFresh != null) {
						hierarchy.populate(jsonHierarchyFresh, defaultLocale, locales, localizedAttributes);
					}
				}

				dimension.addHierarchy(hierarchy);

				//load the levels for this hierarchy
				IJsonArray jsonLevels = jsonHierarchy.getArray("Levels");
				bulkLoadLevels(hierarchy, jsonLevels);

				//load the subsets of this hierarchy
				IJsonArray jsonSubsets = jsonHierarchy.getArray("Subsets");
				bulkLoadSubsets(hierarchy, jsonSubsets, false);
				IJsonArray jsonPrivateSubsets = jsonHierarchy.getArray("PrivateSubsets");
				bulkLoadSubsets(hierarchy, jsonPrivateSubsets, true);

				//load the attributes of this hierarchy
				IJsonArray jsonAttributes = jsonHierarchy.getArray("ElementAttributes");
				if (null != jsonAttributes){
					bulkLoadCustomAttributesEx(hierarchy, jsonAttributes);

					// Dimension-level attributes are taken only from the first hierarchy that has
					// ElementAttributes.
					if(bAddDimensionAttribute){
						//do it only once per entire dimension
						bAddDimensionAttribute = false;
						loadDimensionCustomAttributes(dimension, jsonAttributes);
					}
				}

				//load accessible root members
				if (dimension.isMeasureDimension()) {
					//load all members at once
					loadMeasureMembers(hierarchy);
				} else {
					loadAccessibleRootMembers(hierarchy);
				}
			}
		}
	}

	private void bulkLoadSubsets(TM1Hierarchy hierarchy, IJsonArray jsonSubsets, boolean bprivate) {
		for (int i = 0; i < jsonSubsets.size(); i++)
		{
			IJsonObject jsonSubset = (IJsonObject) jsonSubsets.get(i);

			if(!isControlSubset(jsonSubset)) {

				TM1NamedSet namedSet = new TM1NamedSet(hierarchy);
				namedSet.setPrivate(bprivate);
				namedSet.populate(jsonSubset);

				//validate that the subset is a member set of this hierarchy
				if (mValidatePASubsets && !this.isSubsetSupported(namedSet)){
					hierarchy.addNamedSetETag(namedSet.getETag());
					int connectionId = System.identityHashCode(getSession().getConnection());
			        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.WARN,
			        					SUBSET_NOT_A_MEMBER_SET, connectionId, namedSet.getName());
				}else{
					hierarchy.addNamedSet(namedSet);
				}
			}
		}
	}

	private void bulkLoadLevels(TM1Hierarchy hierarchy, IJsonArray jsonLevels) {
		for (int i = 0; i < jsonLevels.size(); i++)
		{
			IJsonObject jsonLevel = (IJsonObject) jsonLevels.get(i);
			TM1Level level = new TM1Level(hierarchy);
			level.populate(jsonLevel);
			//add this level to the hierarchy
			hierarchy.addLevel(level);
		}

	}

	/**
	 * Adds the predefined business key attributes to each hierarchy and,
	 * for hierarchies that are not parent-child, to each of their levels.
	 * @param cube the loaded cube
	 */
	private void bulkLoadDefaultAttributes(TM1Cube cube) {
		for(TM1Dimension dimension: cube.getDimensions())
		{
			for(TM1Hierarchy hierarchy: dimension.getHierarchies())
			{
				//add the default hierarchy level Business Key attribute
				TM1Attribute attribute = TM1Attribute.createHierarchyBusinessKey(hierarchy, mLocale, mLocales);
				hierarchy.addAttribute(attribute);

				if(!hierarchy.isParentChild())
				{
					for (TM1Level level : hierarchy.getLevels())
					{
						attribute = TM1Attribute.createLevelBusinessKey(level, mLocale, mLocales);
						level.addAttribute(attribute);
					}
				}
			}
		}
	}

	/**
	 * Adds the element attributes to the hierarchy and its levels.
	 * @param hierarchy the hierarchy to add the attributes to
	 * @param jsonAttributes the element attributes of the hierarchy
	 */
	private void bulkLoadCustomAttributesEx(TM1Hierarchy hierarchy, IJsonArray jsonAttributes)
	{

		for (int i = 0; i < jsonAttributes.size(); i++){
			IJsonObject jsonAttribute = (IJsonObject)jsonAttributes.get(i);
			TM1Attribute hierarchyAttribute =
					new TM1Attribute(hierarchy, RoleTypeEnum.MEMBER_CUSTOM_PROPERTY);
			hierarchyAttribute.populate(jsonAttribute);

			if (canSkipAttribute(hierarchyAttribute)) { //skip Format and Description/Caption attributes
				continue;
			}
			//add the attribute to the hierarchy
			hierarchy.addAttribute(hierarchyAttribute);

			//add the attribute to each level in the hierarchy's level collection
			if(!hierarchy.isParentChild()){
				for (TM1Level level : hierarchy.getLevels()){
					TM1Attribute levelAttribute =
							new TM1Attribute(level, RoleTypeEnum.MEMBER_CUSTOM_PROPERTY);
					levelAttribute.populate(jsonAttribute);
					level.addAttribute(levelAttribute);
				}
			}
		}

	}

	/**
	 * Adds the element attributes to the dimension.
	 * @param dimension the dimension to add the attributes to
	 * @param jsonAttributes the element attributes of a hierarchy of the dimension
	 */
	private void loadDimensionCustomAttributes(TM1Dimension dimension, IJsonArray jsonAttributes){
		for(int j = 0; j < jsonAttributes.size(); j++){
			IJsonObject jsonAttribute = (IJsonObject)jsonAttributes.get(j);

			TM1Attribute dimensionAttribute =
					new TM1Attribute(dimension, RoleTypeEnum.MEMBER_CUSTOM_PROPERTY);
			dimensionAttribute.populate(jsonAttribute);

			if (canSkipAttribute(dimensionAttribute)) { //skip Format and Description/Caption attributes
				continue;
			}

			//add the attribute to the dimension
			dimension.addAttribute(dimensionAttribute);
		}
	}


	/** Executes an MDX query to get cell set ID for the set of members that belongs to the subset.
	 * The subset is identified by scope (dimension/hierarchy), cube, and name.
	 * The subset may contain different levels.
	 * The MDX query string looks like SELECT {TM1SubsetToSet([Measures].[PlanMeasure], 'iLeastElements', '$DimHierarchy$')} ON AXIS(0) FROM [Annual Plan Warehouse]
	 *
	 * @param dimensionName the dimension to which the subset belongs
	 * @param hierarchyName the hierarchy to which the subset belongs
	 * @param subsetName the name of the subset
	 * @param scope name of the dimension/hierarchy applied to the subset query
	 * @param cubeName the cube to which the subset belongs.
	 * @return cell set ID for the set of members that belongs to the subset
	 */
	private String executeSubsetMembersMDX(String dimensionName, String hierarchyName, String subsetName, String scope,
			String cubeName) throws IOException {
		String mdxText = String.format(SUBSET_TO_MEMBERS_MDX_TEMPLATE, dimensionName, hierarchyName, subsetName, scope, cubeName);
		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO, MDX_QUERY_INFO_MSG, mdxText);

		IJsonObject mdxJsonObj = TM1_JSON_FACTORY.createObject();
		mdxJsonObj.put(MDX_JSON_KEY, mdxText);
		RESTClient restClient = getSession().getConnection().getServer();
		IJsonObject jsonResponse = restClient.createResourceAsync(restClient.getExecuteMDXUri(),
				"application/json", mdxJsonObj, execEnvironment);

		RESTClientResponse.validateAndThrow(jsonResponse,
				mdxText,
				TM1RESTMessageKeys.ERR_MDX_EXECUTION_FAILURE);

		return jsonResponse.getStringValue(ID_JSON_KEY);
	}



	/** Loads accessible root members for the specified hierarchy.
	 * Updates hierarchy instance and returns list of members.
	 *
	 * @param hierarchy the hierarchy that corresponds the member
	 * @return list of accessible root members
	 */
	public List<TM1Member> loadAccessibleRootMembers(TM1Hierarchy hierarchy) {
		List<TM1Member> roots = new ArrayList<>();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName());
		// Filler-member mode reads level 0 members and puts every root into findLevel(0);
		// otherwise each root's level comes from its expanded Level number.
		if (mUseFillerMemberConfig) {
			uriBuilder.entityId("Levels", 0L);
			uriBuilder.entity("Members");
		}

		// only use RootMembers() method if mUseFillerMemberConfig is false and mUseRootMembersConfig is TRUE.
		if (!mUseFillerMemberConfig){
			if (mUseRootMembersConfig){
				uriBuilder.action("RootMembers()");
			}  else{
				uriBuilder.entity("Members");
				uriBuilder.filterEq("Parent", "null");
			}
			uriBuilder.expand("Level")
			.push()
			.select("Number")
			.pop();
		}

		uriBuilder.expand("LocalizedAttributes")
			.expand("Children/$count"); //NOSONAR
		if(dimension.isMeasureDimension()) {
			uriBuilder.expand("Element"); // measure type
		}

		//get json resource and populate member values
		try {
			IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
			if(!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
							getSession().getConnection().getServerName())) {
				// An invalid response returns an empty list and leaves the hierarchy's accessible
				// roots as they were.
				return Collections.emptyList();
			}

			IJsonArray jsonMembers = jsonResource.getArray("value");
			String[] dimProperties = TM1Utils.getDimenstionProperties(dimension.getUniqueName());
			TM1Level levelOne = hierarchy.findLevel(0);
			for(int i = 0; i < jsonMembers.size(); i++)
			{
				IJsonObject jsonMember = (IJsonObject)jsonMembers.get(i);
				TM1Member member;
				if (mUseFillerMemberConfig){
					member = new TM1Member(levelOne);
				}else{
					IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
					long levelNumber = jsonLevel.getLongValue("Number");
					TM1Level level = hierarchy.findLevel((int)levelNumber);
					member = new TM1Member(level);
				}
				member.populate(jsonMember, dimProperties, mLocale);
				roots.add(member);
			}

			hierarchy.setAccessibleRoots(roots);
		} catch (TM1RESTODPException ex){
			logTM1RESTODPException(uriBuilder.toString(), ex);
			return Collections.emptyList();
		}

		return roots;
	}


	/** Loads accessible measure members for the specified measure hierarchy
	 * and stores them, with their captions for each cube locale, in the hierarchy.
	 *
	 * @param hierarchy the hierarchy that corresponds the member
	 */
	public void loadMeasureMembers(TM1Hierarchy hierarchy) {
		TM1Dimension dimension = hierarchy.getDimension();
		if(!dimension.isMeasureDimension()) {
			throw new IllegalArgumentException("Dimension isn't a measure dimension.");
		}
		List<TM1Member> roots = new ArrayList<>();

		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName())
			.entity("Members")
			.expand("Level")
				.push()
					.select("Number")
				.pop()
			.expand("Parent")
				.push()
					.select("UniqueName")
				.pop()
			.expand("Element")
				.push()
					.select("Type")
				.pop()
			.expand("Children/$count"); //NOSONAR

		//get json resource and populate member values
		try {
			//load the members in the default locale first,
			//then collect the captions for the other cube locales.
			String runLocaleTag = mLocale.toLanguageTag();
			// cubeLocales is copied before the add so that mLocales itself is never changed.
			List<String> cubeLocales = mLocales;
			if (!mLocales.contains(runLocaleTag)) {
				cubeLocales = new ArrayList<>(mLocales);
				cubeLocales.add(runLocaleTag);
			}

			// The first control locale, or the run locale when none is set, acts as the default
			// locale; the loop below requests captions only for index 1 onward.
			Locale defLocale = mLocales.isEmpty() ? mLocale : new Locale(mLocales.get(0));
			IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, defLocale);
			if(!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
						getSession().getConnection().getServerName())) {
				return;
			}

			IJsonArray jsonMembers = jsonResource.getArray("value");
			String[] dimProperties = TM1Utils.getDimenstionProperties(dimension.getUniqueName());
			List<Locale> locales = new ArrayList<>();

			List<IJsonArray> localizedCaptions = new ArrayList<>();
			if (cubeLocales.size() > 1) {
				uriBuilder.reset();
				uriBuilder.entityId("Cubes", cube.getName())
						.entityId("Dimensions", dimension.getName())
						.entityId("Hierarchies", hierarchy.getName())
						.entity("Members")
						.select("Attributes/Caption");

				for (int i = 1; i < cubeLocales.size(); i++) {
					String localeTag = cubeLocales.get(i);
					Locale locale = new Locale(localeTag);

					IJsonObject jsonLocalizedResource = client.getJsonResource(uriBuilder.toString(),
							execEnvironment, locale);
					if (RESTClientResponse.validateAndLog(jsonLocalizedResource, uriBuilder.toString(),
									getSession().getConnection().getServerName())) {
						locales.add(locale);
						localizedCaptions.add(jsonLocalizedResource.getArray("value"));
					}
				}
			}

			for(int i = 0; i < jsonMembers.size(); i++) {
				IJsonObject jsonMember = (IJsonObject)jsonMembers.get(i);
				IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
				long levelNumber = jsonLevel.getLongValue("Number");
				TM1Level level = hierarchy.findLevel((int)levelNumber);
				TM1Member member = new TM1Member(level);
				member.populate(jsonMember, dimProperties, mLocale);
				// Captions are matched to members by position i, so each localized response must
				// list members in the same order as the default response. A locale whose response
				// failed validation is left out of both localizedCaptions and locales.
				for (int j = 0; j < locales.size(); j++) {
					IJsonObject jsonLocalizedMember = (IJsonObject)localizedCaptions.get(j).get(i);
					IJsonObject jsonLocalizedAttributes = jsonLocalizedMember.getJsonObject("Attributes");
					member.setCaptionForLocale(locales.get(j), jsonLocalizedAttributes);
				}

				if(null == member.getParentMUN()) {
					roots.add(member);
				} else {
					// A parent must already be in the children map when its child is met, so the
					// server has to return parents before their children.
					TM1Member parent = hierarchy.getMemberWithChildren(member.getParentMUN());
					parent.addChild(member);
				}

				hierarchy.putMemberWithChildren(member);
			}

			hierarchy.setAccessibleRoots(roots);
		} catch (TM1RESTODPException ex){
			logTM1RESTODPException(uriBuilder.toString(), ex);
		}
	}


	/** Loads single member by specified name.
	 *
	 * @param hierarchy current hierarchy
	 * @param mun  member unique name
	 * @param dimProperties properties of dimensions
	 * @return instance of member
	 */
	public TM1Member loadSingleMember(TM1Hierarchy hierarchy, String mun, String[] dimProperties) {
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes",cube.getName())
		.entityId("Dimensions",dimension.getName())
		.entityId("Hierarchies",hierarchy.getName())
		.entityId("Members", mun)
		.expand("Level")
			.push()
				.select("Number")
			.pop()
		.expand("Parent")
			.push()
				.select("UniqueName")
			.pop()
		.expand("LocalizedAttributes")
		.expand("Children/$count"); //NOSONAR

		if(dimension.isMeasureDimension()) {
			uriBuilder.expand("Element");
		}
		try {
			IJsonObject jsonMember = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
			if(!RESTClientResponse.validateAndLog(jsonMember, uriBuilder.toString(),
							getSession().getConnection().getServerName())) {
				return null;
			}

			IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
			long levelNumber = jsonLevel.getLongValue("Number");
			TM1Level level = hierarchy.findLevel((int)levelNumber);
			TM1Member member = new TM1Member(level);
			member.populate(jsonMember, dimProperties, mLocale);

			return member;
		} catch (TM1RESTODPException ex){
			logTM1RESTODPException(uriBuilder.toString(), ex);
			return null;
		}
	}

	/** Loads the members of the hierarchy and returns list of specified range.
	 *
	 * @param hierarchy  the hierarchy object
	 *
	 * @param dimProperties  properties of dimension
	 * @param rangeFrom range start value
	 * @param rangeSize size of range
	 * @param result list of members
	 */
	public void loadHierarchyMembers(TM1Hierarchy hierarchy, String[] dimProperties,
			int rangeFrom, int rangeSize, List<TM1Member> result) {
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName())
			.entity("Members")
			.expand("Level")
			.push()
				.select("Number")
			.pop()
			.expand("Parent")
			.push()
				.select("UniqueName")
			.pop()
			.expand("Children/$count"); //NOSONAR

		if(dimension.isMeasureDimension()) { //NOSONAR
			uriBuilder.expand("Element");
		}

		addRange(uriBuilder, rangeFrom, rangeSize);

		//get json resource and populate member values
		try {
			IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
			if(!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
							getSession().getConnection().getServerName())) {
				return;
			}

			IJsonArray jsonMembers = jsonResource.getArray("value");
			for(int i = 0; i < jsonMembers.size(); i++)
			{
				IJsonObject jsonMember = (IJsonObject)jsonMembers.get(i);
				IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
				long levelNumber = jsonLevel.getLongValue("Number");
				TM1Level level = hierarchy.findLevel((int)levelNumber);
				result.add(createMember(jsonMember, level, dimProperties));
			}
		} catch (TM1RESTODPException ex){
			logTM1RESTODPException(uriBuilder.toString(), ex);
		}
	}


	/** Loads members for specified level.
	 *
	 * @param level the level object
	 * @param dimProperties attributes of dimension
	 * @param rangeFrom range start value
	 * @param rangeSize size of range
	 * @param dataQuery true for a data query, which skips the localized attributes
	 * @param result list of members
	 */
	public void loadLevelMembers(TM1Level level, String[] dimProperties,
			int rangeFrom, int rangeSize, boolean dataQuery, List<TM1Member> result) {

		TM1Hierarchy hierarchy = level.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();

		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cube.getName())
		.entityId("Dimensions", dimension.getName())
		.entityId("Hierarchies", hierarchy.getName())
		.entityId("Levels",level.getLevelNumber())
		.entity("Members")
			.expand("Parent")
				.push()
					.select("UniqueName")
				.pop();
		if (!dataQuery){
			uriBuilder.expand("LocalizedAttributes");
		}
		uriBuilder.expand("Children/$count"); //NOSONAR

		// Only the unbounded range (0, Integer.MAX_VALUE) is streamed; any other range is fetched
		// with one request using skip and top.
		boolean full = 0 == rangeFrom && Integer.MAX_VALUE == rangeSize;
		try
		{
			if(full) {
				long cardinality = -1;
				IJsonArrayStream jsonStream = new JsonArrayStream(client, execEnvironment, uriBuilder.toString(), cardinality, mLocale);
				for(IJsonObject jsonMember: jsonStream) {
					TM1Member member = new TM1Member(level);
					member.populate(jsonMember, dimProperties, mLocale);
					result.add(member);
				}

			} else {
				addRange(uriBuilder, rangeFrom, rangeSize);
				// This path sends no metadata to reduce the payload and does not validate the
				// response before reading "value".
				IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale, "application/json;odata.metadata=none");
				IJsonArray jsonMembers = jsonResource.getArray("value");

				for(int i = 0; i < jsonMembers.size(); i++){
					IJsonObject jsonMember = (IJsonObject)jsonMembers.get(i);
					TM1Member member = new TM1Member(level);
					member.populate(jsonMember, dimProperties, mLocale);
					result.add(member);
				}
			}

		} catch (TM1RESTODPException ex){
			logTM1RESTODPException(uriBuilder.toString(), ex);
		}

	}


	/** Loads the members that belong to the specified named set and
	 * return the list of specified range.
	 *
	 * @param namedSet the named set object
	 * @param rangeFrom  range start value
	 * @param rangeSize size of range
	 * @param result the loaded members instances that belong to the named set
	 */
	public void loadNamedSetMembers(final TM1NamedSet namedSet, final int rangeFrom,
			final int rangeSize, final List<TM1Member> result) {
		TM1Hierarchy hierarchy = namedSet.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		String subsetNavigation = getSubsetNavigationProperty(namedSet);

		uriBuilder.entityId("Cubes", cube.getName())
		.entityId("Dimensions", dimension.getName())
		.entityId("Hierarchies", hierarchy.getName())
		.entityId(subsetNavigation, namedSet.getName())
		.select("Name", "Expression");

		IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);

		if (!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
				getSession().getConnection().getServerName())) {
			return;
		}
		String subsetName = jsonResource.getStringValue("Name");
		int connectionId = System.identityHashCode(getSession().getConnection());
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
					BEGAN_QUERY_EXECUTION_MSG, connectionId, subsetName);
		String cellSetId = null;

		long startTime = System.currentTimeMillis();
		try {
			cellSetId = executeSubsetMembersMDX(dimension.getName(), hierarchy.getName(), subsetName,
					namedSet.getScope(), cube.getName());
		} catch (TM1RESTODPException e) {
			throw e;
		}
		catch(IOException e)
		{
			throw new TM1RESTODPException(
					TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE,
					e.getLocalizedMessage());
		} catch(RuntimeException e) {
			throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, e.getLocalizedMessage());
		}
		// Cancellation is checked after the MDX runs so the server-side cell set can still be
		// deleted before the operation is aborted.
		if (execEnvironment.getCancelManager().isRequestCancelled()) {
			client.deleteCellset(cellSetId);
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
							CANCEL_TRACE_MSG, connectionId);
			throw new OperationCanceledException();
		}

		if (cellSetId == null || cellSetId.isEmpty()) {
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					"Query execution [CONNECTION_ID=%d, SubsetName=%s] failed returning an invalid cellCetID.",
					connectionId, subsetName);
			return;
		}

		long elapsedTime = System.currentTimeMillis() - startTime;

        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
					"Finished query execution [CONNECTION_ID=%d, SubsetName=%s] in %d milliseconds.",
					connectionId , subsetName, elapsedTime);

		Locale runLocale = null;
		if (execEnvironment.getRequestEnvironment() != null &&
				execEnvironment.getRequestEnvironment().getRunLocale() != null) {
			runLocale = execEnvironment.getRequestEnvironment().getRunLocale();
		}

		RESTClient restClient = getSession().getConnection().getServer();
		try {
			String axesUri = RESTUriBuilder.getAxesUri(cellSetId, restClient.getUriBuilder());
			IJsonObject jsonAxisSet = restClient.getJsonResource(axesUri, execEnvironment, runLocale);

			if (jsonAxisSet != null && !(jsonAxisSet.isEmpty())) {
				IJsonArray jsonAxisArray = jsonAxisSet.getArray("value");
				if (jsonAxisArray != null && !jsonAxisArray.isEmpty()) {
					uriBuilder.reset();
					// The range is applied to the tuples of axis 0 and not to the subset.
					RESTUriBuilder.getTuplesMembersUri(cellSetId, 0L, uriBuilder);
					addRange(uriBuilder, rangeFrom, rangeSize);
					String tuplesUri = uriBuilder.toString();
					IJsonObject jsonTupleSet = restClient.getJsonResource(tuplesUri, execEnvironment);

					String[] dimProperties = TM1Utils.getDimenstionProperties(dimension.getUniqueName());

					IJsonArray jsonTupleArray = jsonTupleSet.getArray("value");

					for (Object objTuple : jsonTupleArray) {
						IJsonObject jsonTuple = (IJsonObject) objTuple;
						IJsonArray memberArray = jsonTuple.getArray("Members");
						for (Object objMember : memberArray) {
							IJsonObject jsonMember = (IJsonObject) objMember;
							IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
							long levelNumber = jsonLevel.getLongValue("Number");
							TM1Level level = hierarchy.findLevel((int) levelNumber);
							TM1Member member = createMember(jsonMember, level, dimProperties);
							result.add(member);
						}
					}
				}
			}
			// The cell set is deleted only on success; a failure while reading it is logged and
			// leaves it on the server.
			restClient.deleteCellset(cellSetId);
		} catch (TM1RESTODPException e) {
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					"Failed to get the cell set [%s].", cellSetId);
		}
	}

	/** Loads the members that belong to the specified named set and
	 * optionally loads all ascendants of these members.
	 * Returns the list of specified range.
	 *
	 * @param namedSet named set instance
	 * @param rangeFrom start value of range
	 * @param rangeSize size of range
	 * @param ascendants true if ascendants of members should be retrieved
	 * @param result list of members
	 */
	public void loadNamedSetMembersEx(final TM1NamedSet namedSet, final int rangeFrom,
			final int rangeSize, final boolean ascendants, final List<TM1Member> result) {
		TM1Hierarchy hierarchy = namedSet.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		RESTClient client = getSession().getConnection().getServer();

		int connectionId = System.identityHashCode(getSession().getConnection());
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
					BEGAN_QUERY_EXECUTION_MSG, connectionId, namedSet.getName());
		String mdxText;
		if(ascendants) { //load ascendants of the named set members
			// Ascendants mode returns, for each subset member, its ancestors without the member
			// itself; the dimension name stands in for the hierarchy in CurrentMember.
			mdxText = String.format(SUBSET_TO_SET_ASCENDANTS_MDX_TEMPLATE, dimension.getName(), hierarchy.getName(), namedSet.getName(), namedSet.getScope(), dimension.getName(), dimension.getName());
		} else //get named set members only
		{
			mdxText = String.format(SUBSET_TO_SET_MDX_TEMPLATE, dimension.getName(), hierarchy.getName(), namedSet.getName(), namedSet.getScope());
		}

		IJsonObject mdxJsonObj = TM1_JSON_FACTORY.createObject();
		mdxJsonObj.put(MDX_JSON_KEY, mdxText);

		try {
			IJsonObject jsonResource =
				client.createResourceAsync(getExecuteMDXSetExpressionForMembersUri(true), "application/json", mdxJsonObj, execEnvironment);
			IJsonArray jsonTuples = jsonResource.getArray("Tuples");
			String[] dimProperties = TM1Utils.getDimenstionProperties(dimension.getUniqueName());
			//populate the collected members into the return collection
			collectTupleMembers(jsonTuples, hierarchy, dimProperties, result);
		} catch (TM1RESTODPException | IOException ex) {
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
						FAILED_TO_LOAD_THE_NAMEDSET_LEVELS, namedSet.getName(), ex.getLocalizedMessage());
		}
		// The cancel check also runs after a logged failure, so cancellation wins over a partial
		// result.
		if (execEnvironment.getCancelManager().isRequestCancelled()) {
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
							CANCEL_TRACE_MSG, connectionId);
			throw new OperationCanceledException();
		}
	}

	/** Loads all levels for the levels that belong to the named set.
	 * The levels are not populated into level instance.
	 * Sends one request per level; loadNamedSetLevelsEx loads the levels
	 * with a single MDX query.
	 * @see #loadNamedSetLevelsEx
	 * @param namedSet instance of named set object
	 * @param result list of levels' unique names
	 */
	public void loadNamedSetLevels(final TM1NamedSet namedSet, final List<String> result) {
		TM1Hierarchy hierarchy = namedSet.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		String subsetNavigation = getSubsetNavigationProperty(namedSet);

		// This sends one request per level, asking for at most one element, and maps the level
		// through findRevLevel; the first failure stops the loop and leaves only the levels found
		// so far.
		for (int iLevel = 0; iLevel < hierarchy.getLevelsNumber(); iLevel++) {
			uriBuilder.reset();
			uriBuilder
			.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName())
			.entityId(subsetNavigation, namedSet.getName())
			.expand("Elements")
			.push()
				.select("Level")
				.filterEq("Level", iLevel)
				.top(1L)
			.pop();

			try
			{
				IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
				if(!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(),
								getSession().getConnection().getServerName())) {
					return;
				}

				IJsonArray jsonElements = jsonResource.getArray("Elements");
				if (!jsonElements.isEmpty()) {
					TM1Level level = hierarchy.findRevLevel(iLevel);
					result.add(level.getUniqueName());
				}
			}
			catch (TM1RESTODPException ex)
			{
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
								FAILED_TO_LOAD_THE_NAMEDSET_LEVELS, namedSet.getName(), ex.getLocalizedMessage());
				//something went wrong exit the loop
				return;
			}
		}
	}

	/** Loads all levels for the levels that belong to the named set.
	 * Executes a single MDX query.
	 *
	 * The levels are not populated into level instance.
	 * @param namedSet instance of named set object
	 * @param result list of levels' unique names
	 */
	public void loadNamedSetLevelsEx(final TM1NamedSet namedSet, final List<String> result) {
		TM1Hierarchy hierarchy = namedSet.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		RESTClient client = getSession().getConnection().getServer();

		//construct a MDX query with as many items as the count of levels in this hierarchy
		//e.g. {HEAD({FILTER({TM1SubsetToSet([Dimension].[Hierarchy],'Subset', 'Scope')},
		// [Dimension].CurrentMember.Level.Ordinal = 0)}),HEAD({FILTER({TM1SubsetToSet([Dimension].[Hierarchy],
		//'Subset', 'Scope')}, [Dimension].CurrentMember.Level.Ordinal = 1)}), ...}
		StringJoiner mdxText = new StringJoiner(",", "{", "}");

		// The query holds one HEAD(FILTER(...)) per level, so for 3 levels at most 3 tuples come
		// back, one for each level present in the subset.
		for(long iLevel=0; iLevel < hierarchy.getLevelsNumber(); iLevel++) {
			mdxText.add(String.format(SUBSET_LEVEL_EXPRESSION_MDX_TEMPLATE, dimension.getName(), hierarchy.getName(),
					namedSet.getName(), namedSet.getScope(), dimension.getName(), iLevel));
		}


		IJsonObject mdxJsonObj = TM1_JSON_FACTORY.createObject();
		mdxJsonObj.put(MDX_JSON_KEY, mdxText.toString());

		try {
			IJsonObject jsonResource = client.createResourceAsync(
					mExecuteMDXForSubsetLevelsUri, "application/json",
					mdxJsonObj, execEnvironment);
			RESTStateEnum state = RESTStateEnum.getState(jsonResource);
			Long statusCode=RESTStateEnum.getStatusCode(jsonResource);
			Object errorObject = jsonResource.get("error");
			if(RESTStateEnum.FAILED == state || errorObject != null)
			{
				// The MDX text is logged as the error when only the state reports a failure.
				if (null == errorObject) {
					errorObject = mdxText;
				}
				StringBuilder sb = new StringBuilder("Status: ");
				sb.append(statusCode.toString());
				sb.append("Error: ");
				sb.append(errorObject.toString());
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
							FAILED_TO_LOAD_THE_NAMEDSET_LEVELS, namedSet.getName(), sb.toString());
			} else if(RESTStateEnum.UNKNOWN == state)
			{
				StringBuilder sb = new StringBuilder("Status: ");
				sb.append(statusCode.toString());
				sb.append("MDX: ");
				sb.append(mdxText);
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
						FAILED_TO_LOAD_THE_NAMEDSET_LEVELS, namedSet.getName(), sb.toString());
			}
			// Tuples are still read after an error has been logged; a response without Tuples
			// adds no levels.
			IJsonArray jsonTuples = jsonResource.getArray("Tuples");
			for (int iTuple = 0; jsonTuples != null && iTuple < jsonTuples.size(); iTuple++) {
				IJsonObject jsonTuple = (IJsonObject)jsonTuples.get(iTuple);
				IJsonArray jsonMembers = jsonTuple.getArray("Members");
				if (!jsonMembers.isEmpty()) {
					IJsonObject jsonMember = (IJsonObject)jsonMembers.get(0);
					IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
					long levelNumber = jsonLevel.getLongValue("Number");
					TM1Level level = hierarchy.findLevel((int)levelNumber);
					result.add(level.getUniqueName());
				}
			}

		} catch (TM1RESTODPException | IOException ex) {
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					FAILED_TO_LOAD_THE_NAMEDSET_LEVELS, namedSet.getName(), ex.getLocalizedMessage());
		}

	}


	/** Loads members that belong to the tree operation supported only by the server
	 * like Ancestors for level 0.
	 * The tree operations are: children, sibling, parent, ascendants, descendants
	 *
	 * @param hierarchy the hierarchy object
	 * @param memberName the name of member use for this operation. Can be null.
	 * @param treeOps the tree operations
	 * @param queryModes the query modes
	 * @param dimProperties dimensions properties
	 * @param rangeFrom first record number of range
	 * @param rangeSize size of range
	 * @param result the list of members populated from the server after tree
	 * operation is applied.
	 */
	public void loadMembersTreeOp(TM1Hierarchy hierarchy, final String memberName, final Set<TreeOperator> treeOps,
			final Set<QueryMode> queryModes, String[] dimProperties, int rangeFrom, int rangeSize,
			final List<TM1Member> result) {
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();

		//use an MDX query to load the ancestors of a member
		if (null != treeOps && treeOps.contains(TreeOperator.Ancestors) &&
				memberName != null) {
			String mun = UniqueNameGenerator.createUniqueName(dimension.getName(), hierarchy.getName(), memberName);
			String mdxText;
			if(treeOps.contains(TreeOperator.Self)){
				mdxText = String.format(MEMBER_SELF_ANCESTORS_EXPRESSION_MDX_TEMPLATE, mun, mun);
			} else {
				mdxText = String.format(MEMBER_ANCESTORS_EXPRESSION_MDX_TEMPLATE, mun);
			}
			IJsonObject mdxJsonObj = TM1_JSON_FACTORY.createObject();
			mdxJsonObj.put(MDX_JSON_KEY, mdxText);
			try {
				String uri = getExecuteMDXSetExpressionForMembersUri(queryModes.contains(QueryMode.DataQuery));
				IJsonObject jsonResource =
					client.createResourceAsync(uri, "application/json", mdxJsonObj, execEnvironment);
				IJsonArray jsonTuples = jsonResource.getArray("Tuples");
				//populate the collected members into the return collection
				collectTupleMembers(jsonTuples, hierarchy, dimProperties, result);
			} catch (TM1RESTODPException | IOException ex) {
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
							FAILED_TO_LOAD_THE_ANCESTORS, mun, ex.getLocalizedMessage());
			}
			// The MDX path never applies rangeFrom or rangeSize.
			return;
		}
		uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName());
		if(null == memberName) {
			uriBuilder.entity("Members");
		} else {
			uriBuilder.entityId("Members", memberName);
		}
		addTreeOpsAndLevelNumber(treeOps, queryModes, uriBuilder, hierarchy, memberName, null);

		if(dimension.isMeasureDimension()) {
			uriBuilder.expand("Element");
		}
		addRange(uriBuilder, rangeFrom, rangeSize);
		getTreeOpMembers(hierarchy, memberName, treeOps, queryModes, null, uriBuilder.toString(), dimProperties, result);
	}

	private void getTreeOpMembers(TM1Hierarchy hierarchy, final String mun, final Set<TreeOperator> treeOps,
			Set<QueryMode> queryModes, MASearchCriteria searchCriteria, String uri, String[] dimProperties, List<TM1Member> result) {

		RESTClient client = getSession().getConnection().getServer();
		try
		{
			// Without a member name the URI addresses the Members collection; with one, it
			// addresses that member and its expanded relatives.
			if (null == mun) //load the members collection
			{
				IJsonObject jsonResource = client.getJsonResource(uri, mSession.getExecutionEnvironment(), mLocale,
						"application/json", false);
				if(!RESTClientResponse.validateAndLog(jsonResource, uri,
								getSession().getConnection().getServerName())) {
					return;
				}

				IJsonArray jsonMembers = jsonResource.getArray("value");
				for(int i = 0; i < jsonMembers.size(); i++)
				{
					IJsonObject jsonMember = (IJsonObject)jsonMembers.get(i);
					TM1Level level = findLevel(jsonMember, hierarchy);
					result.add(createMember(jsonMember, level, dimProperties));
				}
			}
			else //load the member and its related members
			{
				IJsonObject jsonMember = getMemberWithRetryOnElementName(mun, uri, client, queryModes);

				if(RESTClientResponse.validateAndLog(jsonMember, uri,
								getSession().getConnection().getServerName())) {
					//populate members and add them to the result list
					TM1Level level = findLevel(jsonMember, hierarchy);
					// With no tree operations, the member itself is returned.
					if(null == treeOps || treeOps.isEmpty() || treeOps.contains(TreeOperator.Self))
					{
						result.add(createMember(jsonMember, level, dimProperties));
					}
					if(null != treeOps && treeOps.contains(TreeOperator.Children))
					{
						IJsonArray children = jsonMember.getArray("Children");
						for(int i = 0; i < children.size(); i++)
						{
							IJsonObject jsonChildMember = (IJsonObject)children.get(i);
							level = findLevel(jsonChildMember, hierarchy);
							result.add(createMember(jsonChildMember, level, dimProperties));
						}
					}
					if(null != treeOps && treeOps.contains(TreeOperator.Siblings))
					{
						IJsonObject jsonParent = jsonMember.getJsonObject("Parent");
						if (jsonParent != null) {
							IJsonArray children = jsonParent.getArray("Children");
							for(int i = 0; i < children.size(); i++)
							{
								IJsonObject jsonChildMember = (IJsonObject)children.get(i);
								level = findLevel(jsonChildMember, hierarchy);
								result.add(createMember(jsonChildMember, level, dimProperties));
							}
						}
					}
					if(null != treeOps && treeOps.contains(TreeOperator.Parent))
					{
						IJsonObject jsonParent = jsonMember.getJsonObject("Parent");
						if (jsonParent != null) {
							level = findLevel(jsonParent, hierarchy);
							result.add(createMember(jsonParent, level, dimProperties));
						}
					}
					if(null != treeOps && treeOps.contains(TreeOperator.Ancestors))
					{
						IJsonObject jsonParent = jsonMember.getJsonObject("Parent");
						// This walks the Parent chain as deep as buildAncestorsUri expanded it,
						// which is one level for each hierarchy level.
						while(jsonParent != null)
						{
							level = findLevel(jsonParent, hierarchy);
							result.add(createMember(jsonParent, level, dimProperties));
							jsonParent = jsonParent.getJsonObject("Parent");
						}
					}
					if(null != treeOps && treeOps.contains(TreeOperator.Descendants))
					{
						IJsonArray jsonChildren = jsonMember.getArray("Children");
						JsonAttributeFilter filter = new JsonAttributeFilter(searchCriteria);
						buildDescendantsMembers(jsonChildren, hierarchy, filter, dimProperties, result);
					}
				}
			}
		}catch (TM1RESTODPException ex){
			logTM1RESTODPException(uri, ex);
		}
	}


	/** Performs search of members in the hierarchy by using the member(metadata),
	 * search criteria and tree operation.
	 * Loads members that belong to the tree operation and the search condition
	 * applied to the hierarchy via member(metadata).
	 *
	 * @param metadata - can be level or hierarchy or member
	 * @param searchCriteria the search criteria
	 * @param treeOps the tree operations
	 * @param queryModes the query modes
	 * @param dimProperties dimensions properties
	 * @param rangeFrom first record number of range
	 * @param rangeSize size of range
	 * @param result the list of members populated from the server or by the tree
	 * operation and the search criteria.
	 */
	public void loadMemberSearch(final TM1RESTMetadata metadata, final MASearchCriteria searchCriteria,
			final Set<TreeOperator> treeOps, final Set<QueryMode> queryModes, String[] dimProperties, final int rangeFrom,
			final int rangeSize, final List<TM1Member> result) {
		if(null == searchCriteria)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"Member search criteria was not specified."); //$NON-NLS-1$
		}

		TM1Hierarchy hierarchy = null;
		TM1Level level = null;
		TM1Member member = null;
		switch(metadata.getType()) {
			case HIERARCHY:
				hierarchy = (TM1Hierarchy)metadata;
				break;
			case LEVEL:
				level = (TM1Level)metadata;
				hierarchy = level.getHierarchy();
				break;
			case MEMBER:
				member = (TM1Member)metadata;
				level = member.getLevel();
				hierarchy = level.getHierarchy();
				break;
			default:
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
		}

		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();

		// A member search always puts the member itself first, then the MDX results; the range is
		// set on the execute URI.
		if (member != null) {
			result.add(member);  // add member value passed in first
			RESTUriBuilder.getExecuteMDXSetExpressionMembers(uriBuilder, false);
			addRange(uriBuilder, rangeFrom, rangeSize);
			String mdxText = MemberSearchMdxBuilder.buildMdxAtMember(member.getUniqueName(), hierarchy, searchCriteria,  treeOps);
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO, MDX_QUERY_INFO_MSG, mdxText);
			IJsonObject mdxJsonObj = TM1_JSON_FACTORY.createObject();
			mdxJsonObj.put(MDX_JSON_KEY, mdxText);
			try {
				IJsonObject jsonResource =
					client.createResourceAsync(uriBuilder.toString(), "application/json", mdxJsonObj, execEnvironment);
				IJsonArray jsonTuples = jsonResource.getArray("Tuples");
				//populate the collected members into the return collection
				collectTupleMembers(jsonTuples, hierarchy, dimProperties, result);
			} catch (TM1RESTODPException | IOException ex) {
		        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
							FAILED_TO_LOAD_THE_DESCENDANTS, member.getUniqueName(), ex.getLocalizedMessage());
			}
			return;
		}

		else if (level != null) {
			uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName())
			.entityId("Levels",level.getLevelNumber());
		} else {
			uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchy.getName());
		}

		String mun = null;
		// The mun stays null here, so getTreeOpMembers reads a collection and the children search
		// filter in addTreeOpsAndLevelNumber is skipped.
		uriBuilder.entity("Members");

		addTreeOpsAndLevelNumber(treeOps, queryModes, uriBuilder, hierarchy, mun, searchCriteria);
		addSearchCriteria(searchCriteria, uriBuilder);
		addRange(uriBuilder,rangeFrom,rangeSize);

		getTreeOpMembers(hierarchy, mun, treeOps, queryModes, searchCriteria, uriBuilder.toString(), dimProperties, result);
	}

	/**
	 * Checks if the property initially pre-populated by the default TM1 metadata loader.
	 * In that case the cached value of the member is not applicable and a download
	 * is required.
	 *
	 * @param propName the property name
	 * @return true if the property name exists in the list of the default property names
	 */
	public static boolean isDefaultProperty(String propName) {
		for (String field : DEFAULT_MEMBER_PROPERTIES) {
			if (field.equals(propName)) {
				return true;
			}
		}

		return false;
	}

	/** Supports the load optimization of the localized hierarchies by
	 * restricting the loading only to control locales.
	 * @param locales list of control locales
	 */
	public void setLocalesRestriction(List<String> locales) {
		mLocales = locales;
	}


	/**
	 * Reads the ETags of every non-control subset in the cube; a failed response throws rather
	 * than returning an empty set.
	 */
	public Set<String> createCubeSnapshot(String cubeName) {
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		RESTUriBuilder.getSubsetsETagsUri(cubeName, uriBuilder);

		IJsonObject jsonCubeResource = null;
		try {
			jsonCubeResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
			RESTClientResponse.validateAndThrow(jsonCubeResource,
					cubeName,
					TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_CODE_AND_MESSAGE);
		} catch (TM1RESTODPException ex){
			// Rethrow to the caller
			throw ex;
		}
		return createCubeSnapshot(jsonCubeResource);
	}

	/**
	 * @param jsonCube response data containing the subsets of the cube hierarchies with their etags.
	 * @return set of etags connected to cube from specified data.
	 */
	public Set<String> createCubeSnapshot(IJsonObject jsonCube) {
		// Duplicate ETags collapse to one entry.
		Set<String> snapshot = new LinkedHashSet<>(); // keeps the insertion order

		IJsonArray cubeDims = jsonCube.getArray("value");
		for (int i = 0; i < cubeDims.size(); i++)
		{
			IJsonObject jsonDim = (IJsonObject) cubeDims.get(i);
			IJsonArray jsonHierarchies = jsonDim.getArray("Hierarchies");
			for(int j = 0; j < jsonHierarchies.size(); j++)
			{
				IJsonObject jsonHierarchy = (IJsonObject) jsonHierarchies.get(j);

					IJsonArray jsonSubsets = jsonHierarchy.getArray("Subsets");
					collectSubsetETags(jsonSubsets, snapshot);
					IJsonArray jsonPrivateSubsets = jsonHierarchy.getArray("PrivateSubsets");
					collectSubsetETags(jsonPrivateSubsets, snapshot);
			}
		}
		return snapshot;
	}


	/**
	 * The version is cached per server and port for the life of the process; concurrent first
	 * calls may each query the server, and the first stored value wins.
	 */
	public String getServerVersion(){
		String serverPortKey = getSession().getConnection().getServerPortKey();
		String serverVersion =  PA_SERVER_VERSION.get(serverPortKey);
		if (null == serverVersion){
			RESTClient client = getSession().getConnection().getServer();
			ODataUriBuilder uriBuilder = client.getUriBuilder();
			uriBuilder.entity("Configuration");
			IJsonObject config = client.getJsonResource(uriBuilder.toString(), execEnvironment);
			serverVersion = config.getStringValue("ProductVersion");
			PA_SERVER_VERSION.putIfAbsent(serverPortKey, serverVersion);
			uriBuilder.reset();
		}
		return serverVersion;
	}


	/**
	 * Adds a caption filter built from the search criteria to the URI.
	 * @param searchCriteria MASearchCriteria instance
	 * @param uriBuilder the URI builder to add the filter to
	 * @return the URI builder
	 */
	private ODataUriBuilder addSearchCriteria(MASearchCriteria searchCriteria, ODataUriBuilder uriBuilder) {
		if (null == searchCriteria) {
			return uriBuilder;
		}

		String condition = null;
		MASearchCriteria.SearchCondition searchCondition = searchCriteria.getSearchCondition();
		boolean isCaseInsensitive = searchCriteria.getCaseInsensitive();
		MABlockConstraint.Operation operation = searchCriteria.getOperator();
		List<String> sv = searchCriteria.getSearchValues();

		// set condition
		switch (searchCondition) {
		case CONTAINS:
			condition = CONTAINS;
			break;
		case STARTS_WITH:
			condition = STARSTWITH;
			break;
		case ENDS_WITH:
			condition = ENDSWITH;
			break;
		case EQUALS:
			condition = EQ;
			break;
		case NOTEQUAL:
			condition = NEQ;
			break;
		default:
			throw new XQERuntimeException();
		}

		// set operator
		String operator = null;
		// A null operation and NOT_DEFINED both leave the operator null.
		if (operation != null){
			switch (operation) {
			case AND:
				operator = AND;
				break;
			case OR:
				operator= OR;
				break;
			case NOT_DEFINED:
				operator = null;
				break;
			default:
				throw new XQERuntimeException();
			}
		}

		uriBuilder.filterAttributes("Caption", condition, operator, sv, isCaseInsensitive);
		return uriBuilder;
	}

	/**
	 * Method is used for building URI for gets which request siblings, nested parent and children.
	 *
	 * @param treeOps the tree operations
	 * @param queryModes the query modes
	 * @param uriBuilder the URI builder
	 * @param hierarchy the hierarchy
	 * @param mun the member name, can be null
	 * @param searchCriteria the search criteria applied to the children
	 */
	private void addTreeOpsAndLevelNumber(final Set<TreeOperator> treeOps, Set<QueryMode> queryModes, ODataUriBuilder uriBuilder,
			final TM1Hierarchy hierarchy, final String mun, final MASearchCriteria searchCriteria) {
		// Only the first matching tree operation in this chain shapes the URI, in the order
		// Children, Siblings, Parent, Ancestors, Descendants.
		if(null != treeOps && treeOps.contains(TreeOperator.Children)) {
			RESTUriBuilder.addLevelParentInfo(uriBuilder);
			if (!queryModes.contains(QueryMode.DataQuery)) {
				uriBuilder.expand("LocalizedAttributes");
			}

			uriBuilder
				.expand("Children")
				.push();
				RESTUriBuilder.addLevelParentChildrenCardinalityInfo(uriBuilder).count();
			// The caption filter is applied to the children only when a single member is
			// addressed.
			if(null != mun) {
				addSearchCriteria(searchCriteria, uriBuilder);
			}
			uriBuilder
				.pop();
		} else if(null != treeOps && treeOps.contains(TreeOperator.Siblings)){
			uriBuilder.expand("Parent")
			.push()
				.expand("Children")
				.push();
					RESTUriBuilder.addLevelParentChildrenCardinalityInfo(uriBuilder)
					.filterNe("Name",mun)
				.pop()
			.pop();
				RESTUriBuilder.addLevelChildrenInfo(uriBuilder);
		} else if(null != treeOps && treeOps.contains(TreeOperator.Parent)){
			uriBuilder.expand("Parent")
			.push();
				RESTUriBuilder.addLevelParentChildrenCardinalityInfo(uriBuilder)
			.pop()
			.expand("Level")
			.push()
				.select("Number")
			.pop();
		} else if(null != treeOps && treeOps.contains(TreeOperator.Ancestors)) {
			// Ancestors and descendants are expanded one nesting level per hierarchy level; with
			// no levels nothing is added.
			if(hierarchy.getLevelsNumber() > 0) {
				buildAncestorsUri(uriBuilder, hierarchy.getLevelsNumber(), treeOps, queryModes);
				RESTUriBuilder.addLevelChildrenInfo(uriBuilder);
				if (!queryModes.contains(QueryMode.DataQuery)) {
					uriBuilder.expand("LocalizedAttributes");
				}
			}
		} else if(null != treeOps && treeOps.contains(TreeOperator.Descendants)) {
			if(hierarchy.getLevelsNumber() > 0) {
				buildDescendantsUri(uriBuilder, hierarchy.getLevelsNumber(), treeOps, queryModes);
				RESTUriBuilder.addLevelParentInfo(uriBuilder);
				if (!queryModes.contains(QueryMode.DataQuery)) {
					uriBuilder.expand("LocalizedAttributes");
				}
			}
		} else {
			RESTUriBuilder.addLevelParentInfo(uriBuilder);
			if (!queryModes.contains(QueryMode.DataQuery)) {
				uriBuilder.expand("LocalizedAttributes");
			}
			RESTUriBuilder.addChildrenInfo(uriBuilder);

		}
	}

	/**
	 * 0 and Integer.MAX_VALUE mean no skip and no top; for example (20, 10) adds skip 20 and top
	 * 10.
	 */
	private ODataUriBuilder addRange(ODataUriBuilder uriBuilder, int rangeFrom, int rangeSize) {
		if(rangeFrom > 0) {
			uriBuilder.skip(rangeFrom);
		}
		if(rangeSize != Integer.MAX_VALUE) {
			uriBuilder.top(rangeSize);
		}

		return uriBuilder;
	}


	/**
	 * build uri to a certain level for member ancestors
	 * @param uriBuilder
	 * @param levels number of system levels to query
	 */
	private ODataUriBuilder buildAncestorsUri(ODataUriBuilder uriBuilder, final long levels, final Set<TreeOperator> treeOps, Set<QueryMode> queryModes) {
		if(0 == levels) {
			return uriBuilder;
		}

		uriBuilder.expand("Parent")
		.push()
		.expand("Level")
			.push()
				.select("Number")
			.pop();
		if (!queryModes.contains(QueryMode.DataQuery)) {
			uriBuilder.expand("LocalizedAttributes");
		}
		uriBuilder.expand("Children/$count"); //NOSONAR

		buildAncestorsUri(uriBuilder, levels-1, treeOps, queryModes).pop();
		return uriBuilder;
	}

	private TM1Member createMember(IJsonObject jsonMember, TM1Level level, String[] dimProperties) {
		TM1Member member = new TM1Member(level);
		member.populate(jsonMember, dimProperties, mLocale);
		return member;
	}

	private TM1Level findLevel(IJsonObject jsonMember, TM1Hierarchy hierarchy) {
		IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
		long levelNumber = jsonLevel.getLongValue("Number");
		return hierarchy.findLevel((int)levelNumber);
	}


	/**
	 * build uri to a certain level for member descendants
	 * @param uriBuilder
	 * @param levels number of system levels to query down
	 */
	private ODataUriBuilder buildDescendantsUri(ODataUriBuilder uriBuilder, final long levels, final Set<TreeOperator> treeOps, Set<QueryMode> queryModes) {
		if(0 == levels) {
			return uriBuilder;
		}

		uriBuilder.expand("Children")
			    .push();
				RESTUriBuilder.addLevelParentInfo(uriBuilder);
				if (!queryModes.contains(QueryMode.DataQuery)) {
					uriBuilder.expand("LocalizedAttributes");
				}

		buildDescendantsUri(uriBuilder, levels-1, treeOps, queryModes).count().pop();
		return uriBuilder;
	}


	/**
	 * Depth-first walk: a child that fails the filter is not added, but its descendants are still
	 * searched.
	 */
	private void buildDescendantsMembers(IJsonArray jsonChildren,
			final TM1Hierarchy hierarchy, final JsonAttributeFilter filter,
			String[] dimProperties, List<TM1Member> result) {
		if(null == jsonChildren || jsonChildren.isEmpty()) {
			return;
		}

		for(int i = 0; i < jsonChildren.size(); i++)
		{
			IJsonObject jsonChild = (IJsonObject)jsonChildren.get(i);
			TM1Level level = findLevel(jsonChild, hierarchy);
			if(filter.matches(jsonChild, "Caption")) {
				result.add(createMember(jsonChild, level, dimProperties));
			}

			IJsonArray jsonGrandChildren = jsonChild.getArray("Children");
			buildDescendantsMembers(jsonGrandChildren, hierarchy, filter, dimProperties, result);
		}
	}

	/**
	 * A subset is supported only when its members form a non-empty axis 0 of exactly one hierarchy
	 * equal to this hierarchy.
	 */
	private boolean isSubsetSupported(TM1NamedSet namedSet) {
		TM1Hierarchy hierarchy = namedSet.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();

		String subsetName = namedSet.getName();

		int connectionId = System.identityHashCode(getSession().getConnection());
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
					"Began subset validation [CONNECTION_ID=%d, SubsetName=%s].", connectionId, subsetName);

		String cellSetId = null;

		long startTime = System.currentTimeMillis();
		try {
			cellSetId = executeSubsetMembersMDX(dimension.getName(), hierarchy.getName(), subsetName,
					namedSet.getScope(), cube.getName());
		} catch (TM1RESTODPException e) {
			throw e;
		}
		catch(IOException e)
		{
			throw new TM1RESTODPException(
					TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE,
					e.getLocalizedMessage());
		} catch(RuntimeException e) {
			throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, e.getLocalizedMessage());
		}

		if (cellSetId == null || cellSetId.isEmpty()) {

	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					"Subset validation [CONNECTION_ID=%d, SubsetName=%s] failed returning an invalid cellCetID.",
					connectionId, subsetName);

			return false;
		}

		Locale runLocale = null;
		if (execEnvironment.getRequestEnvironment() != null &&
				execEnvironment.getRequestEnvironment().getRunLocale() != null) {
			runLocale = execEnvironment.getRequestEnvironment().getRunLocale();
		}

		ODataUriBuilder uriBuilder = client.getUriBuilder();
		RESTClient restClient = getSession().getConnection().getServer();

		try {
			String axesUri = RESTUriBuilder.getAxesUri(cellSetId, restClient.getUriBuilder());
			IJsonObject jsonAxisSet = restClient.getJsonResource(axesUri, execEnvironment, runLocale);
			if(!RESTClientResponse.validateAndLog(jsonAxisSet, axesUri,
					getSession().getConnection().getServerName())) {
				return false;
			}

			if (null == jsonAxisSet || jsonAxisSet.isEmpty()) {
				return false;
			}
			IJsonArray jsonAxisArray = jsonAxisSet.getArray("value");
			if (jsonAxisArray != null && !jsonAxisArray.isEmpty()) {
				uriBuilder.reset();
				uriBuilder.entityId("Cellsets", cellSetId)
				        .entityId("Axes", 0L)
				        .expand("Hierarchies")
				        .push()
				        .select("UniqueName")
				        .pop()
				        .select("Cardinality");

				IJsonObject jsonAxis = restClient.getJsonResource(uriBuilder.toString(), execEnvironment);
				long axisCardinality = jsonAxis.getLongValue("Cardinality");
				if (0 == axisCardinality) {
					return false;
				}

				IJsonArray jsonHierarchies = jsonAxis.getArray("Hierarchies");
				if (jsonHierarchies.size() != 1) {
					return false;
				}

				IJsonObject jsonHierarchy = (IJsonObject)jsonHierarchies.get(0);
				if (!hierarchy.getUniqueName().equals(jsonHierarchy.getStringValue("UniqueName"))) {
					return false;
				}
			}
		} finally {
			uriBuilder.reset().entityId("Cellsets", cellSetId);
			try {
				restClient.deleteResource(uriBuilder.toString());
			} catch (IOException e) {
				TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
						"Failed to delete the Cell set resource [%s].", cellSetId);
			}
		}

		long elapsedTime = System.currentTimeMillis() - startTime;

        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE,
					"Finished subset validation [CONNECTION_ID=%d, SubsetName=%s] in %d milliseconds.",
					connectionId , subsetName, elapsedTime);

        return true;
	}


	/**
	 * Loads the member from the specified uri. If the member is not found and its name
	 * contains a '^' marker, retries with the element name that follows the last marker.
	 * @param memberName the member name
	 * @param uri the member uri
	 * @param client the REST client
	 * @param queryModes the query modes; for a MUN validation query a MAMunValidationException is thrown on failure
	 * @return the member json object
	 */
	private IJsonObject getMemberWithRetryOnElementName(final String memberName, final String uri,
			final RESTClient client, Set<QueryMode> queryModes) {
		IJsonObject jsonMember = null;
		boolean bRetryWithElementName = false;

		try {
			jsonMember = client.getJsonResource(uri, execEnvironment, mLocale);
		} catch (TM1RESTODPException ex) {
			int index = memberName.lastIndexOf('^');
			// Retry happens only on a 404 for a name with '^' and text after it; for example
			// "A^B^C" retries as element "C".
			if ((ex.getStatusCode() != 404L) || index == -1 || index >= memberName.length() - 1) {
				// A MUN validation query turns a lookup failure into MemberNotFound, so callers
				// can tell a bad name from a server error.
				if (queryModes.contains(QueryMode.MunValidationQuery)) {
					throw new MAMunValidationException(MAMunValidationException.Status.MemberNotFound,
							ex.getLocalizedMessage());
				}
				throw ex;
			}
			bRetryWithElementName = true;
		}

		if (bRetryWithElementName) {
			String elementName = getElementNameFromMemberName(memberName);
			// The retry replaces the first Members('...') segment of the URI, keeping its expands
			// and filters.
			Matcher matcher = TM1Constants.URI_MEMBERS_ENTITY_PATTERN.matcher(uri);
			if ((elementName != null) && (matcher.find())) {
				StringBuilder buffer = new StringBuilder("Members('");
				buffer.append(ODataUriBuilder.encodeUriEntity(elementName)).append("')");
				String elemUri = matcher.replaceFirst(buffer.toString());
				try {
					jsonMember = client.getJsonResource(elemUri, execEnvironment, mLocale);
				} catch (TM1RESTODPException ex) {
					if (queryModes.contains(QueryMode.MunValidationQuery)) {
						throw new MAMunValidationException(MAMunValidationException.Status.MemberNotFound,
								ex.getLocalizedMessage());
					}
					throw ex;
				}

			}
		}
		return jsonMember;
	}


	private static String getElementNameFromMemberName(final String memberName) {
		// check if we were given an mun or just an element
		int parentsMarker = memberName.lastIndexOf('^');
		if(-1 != parentsMarker &&
				parentsMarker != memberName.length()-1) {
			return memberName.substring(parentsMarker + 1);
		}

		return null;
	}

	private void logTM1RESTODPException(String uri, TM1RESTODPException ex){
		// Not-found responses are expected for lookups, so they are not logged as errors.
		if (ex.getStatusCode() != 404L) {
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					FAILED_TO_GET_THE_RESOURCE_REASON, uri, ex.getLocalizedMessage());
		}
	}



	private static boolean canSkipAttribute(TM1Attribute attribute) {

		//skip Format attribute
		if("Format".equals(attribute.getName())) {
			return true;
		}
		//skip Description and Caption attributes unless they are aliases
		if(("DESCRIPTION".equals(attribute.getName()) ||
				"Caption".equals(attribute.getName()))
				&& !attribute.isAlias()) {
			return true;
		}

		return false;
	}

	private static String getSubsetNavigationProperty(final TM1NamedSet namedSet) {
		if(namedSet.isPrivate()) {
			return "PrivateSubsets";
		} else {
			return "Subsets";
		}
	}

	private static boolean getValidatePASubsetsConfig() {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		return configuration.getBooleanProperty("queryExecution.validateTM1RESTPASubsets[@enabled]", false);
	}

	private static boolean isHierarchyLocalizationEnabled() {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		return configuration.getBooleanProperty("queryExecution.paEnableHierarchyLocalization[@enabled]", false);
	}

	private static boolean isControlSubset(IJsonObject jsonSubset) {

		String subsetName = jsonSubset.getStringValue("Name");
		// Names starting with '}' are control subsets; a null name is treated the same way, but an
		// empty name fails at charAt.
		if (subsetName == null || subsetName.charAt(0) == '}') {
			return true;
		}

		return false;
	}

	/**
	 * Method stores etags from a subset collection to eTags
	 * @param jsonSubsets collection from which etags are going to be collected
	 * @param eTags collection to store etags
	 */
	private void collectSubsetETags(IJsonArray jsonSubsets, Set<String> eTags) {
		for (int i = 0; i < jsonSubsets.size(); i++) {
			IJsonObject jsonSubset = (IJsonObject)jsonSubsets.get(i);

			if(!isControlSubset(jsonSubset)) {
				eTags.add(jsonSubset.getStringValue("@odata.etag"));
			}
		}
	}

	/** Collects the members for the specified tuple,
	 * and populates these members into the result collection.
	 *
	 * @param jsonTuples tuples that are result of MDX load
	 * @param hierarchy  the current hierarchy, used to create members
	 * @param dimProperties list of dimension properties
	 * @param result result collection of populate members
	 */
	private void collectTupleMembers(IJsonArray jsonTuples, TM1Hierarchy hierarchy, String[] dimProperties,
			List<TM1Member> result) {
		for (int iTuple = 0; iTuple < jsonTuples.size(); iTuple++) {
			IJsonObject jsonTuple = (IJsonObject) jsonTuples.get(iTuple);
			IJsonArray jsonMembers = jsonTuple.getArray("Members");
			for(int iMember = 0; iMember < jsonMembers.size(); iMember++) {
				IJsonObject jsonMember = (IJsonObject)jsonMembers.get(iMember);
				IJsonObject jsonLevel = jsonMember.getJsonObject("Level");
				long levelNumber = jsonLevel.getLongValue("Number");
				TM1Level level = hierarchy.findLevel((int)levelNumber);
				TM1Member member = createMember(jsonMember, level, dimProperties);
				result.add(member);
			}
		}
	}

	private Map<String, List<IJsonObject>> collectLocalizedAttributes(String cubeName, List<String> locales) {
		if (locales.isEmpty()) {
			return Collections.emptyMap();
		}

		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cubeName)
				.entity("Dimensions")
				.select("UniqueName")
				.select("Attributes")
			    .expand("Hierarchies")
			    .push()
			    .select("UniqueName")
			    .select("Attributes")
			    .pop();

		Map<String, List<IJsonObject>> localizedAttributes = new HashMap<>();
		for (String localeTag : locales) {
			Locale locale = new Locale(localeTag);
			IJsonObject jsonLocalizedCubeAttributes =
					client.getJsonResource(uriBuilder.toString(), execEnvironment, locale);
			IJsonArray cubeDims = jsonLocalizedCubeAttributes.getArray("value");
			for (int i = 0; i < cubeDims.size(); i++)
			{
				IJsonObject jsonDim = (IJsonObject) cubeDims.get(i);
				String dun = jsonDim.getStringValue("UniqueName");

					// The lists are filled in locale order, so entry k belongs to the k-th locale
					// for every dimension and hierarchy.
					List<IJsonObject> attributes = localizedAttributes.computeIfAbsent(dun, k -> new ArrayList<>());
					attributes.add(jsonDim.getJsonObject("Attributes"));

			    IJsonArray jsonHierarchies = jsonDim.getArray("Hierarchies");
				for (int j = 0; j < jsonHierarchies.size(); j++)
				{
					IJsonObject jsonHierarchy = (IJsonObject) jsonHierarchies.get(j);
					String hun = jsonHierarchy.getStringValue("UniqueName");
					attributes = localizedAttributes.computeIfAbsent(hun, k -> new ArrayList<>());
					attributes.add(jsonHierarchy.getJsonObject("Attributes"));
				}
			}
		}

		return localizedAttributes;
	}

	private IJsonObject getHierarchyResource(TM1Dimension dimension, String  hierarchyName) {
		TM1Cube cube = dimension.getCube();
		RESTClient client = getSession().getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cube.getName())
			.entityId("Dimensions", dimension.getName())
			.entityId("Hierarchies", hierarchyName)
			.expand("DefaultMember")
			.expand("AllMember")
			.expand("Subsets")
			.expand("PrivateSubsets")
			.expand("ElementAttributes")
			.expand("Levels")
				.push()
					.count()
				.pop()
			.expand("LocalizedAttributes");

		try {
			IJsonObject jsonHierResource = client.getJsonResource(uriBuilder.toString(), execEnvironment, mLocale);
			if (RESTClientResponse.validateAndLog(jsonHierResource, uriBuilder.toString(),
					getSession().getConnection().getServerName())) {
				return jsonHierResource;
			}
		} catch (TM1RESTODPException ex) {
	        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.ERROR,
					FAILED_TO_GET_THE_RESOURCE_FROM_THE_SERVER, uriBuilder.toString(), getSession().getConnection().getServerName());
		}

		return null;
	}

	private String getExecuteMDXSetExpressionForMembersUri(boolean dataQuery){
		if (dataQuery){
			return mExecuteMDXSetExpressionForDataQueryMembersUri;
		}else{
			return mExecuteMDXSetExpressionForMetadataQueryMembersUri;
		}
	}

}

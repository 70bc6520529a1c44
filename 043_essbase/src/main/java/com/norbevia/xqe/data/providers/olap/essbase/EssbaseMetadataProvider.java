/*
 * Answers OLAP metadata requests for catalogs, cubes, dimensions, hierarchies, levels, measures,
 * members, properties, named sets and macros from an Essbase server. Most public get methods check
 * the restrictions they require, pull plain names out of the unique-name restrictions, borrow a
 * pooled connection for the catalog and cube, and return it in a finally block, where a connection
 * that is no longer valid is marked not reusable. Many of them run their work in a loop that
 * reconnects and tries again when the Essbase error is a logged-out error, and rethrow any other
 * error. Results come from the connection's metadata cache where possible; on a miss,
 * member-selection commands such as @MEMBER, @CHILDREN, @SIBLINGS, @DESCENDANTS and @GENMBRS run
 * through a selection opened from the connection and released back to it, and each member found is
 * added to the cache before its record is built. The schema timestamp that getCubes sets is shared
 * state, read later when cube records are built.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderBase;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements IOLAPMetadataProvider on top of MetadataProviderBase. An instance keeps the data
 * provider used to borrow connections, the query arguments that supply the data source and the
 * design locale, and default connection parameters that each request duplicates before adding its
 * catalog and cube, so the shared defaults stay unchanged.
 */
public class EssbaseMetadataProvider extends MetadataProviderBase implements
		IOLAPMetadataProvider {

	private static final String STR_GENMBRS = "@GENMBRS (\"";
	private static final String STR_MEMBER = "@MEMBER(\"";
	private static final String STR_CHILDREN = "@CHILDREN(\"";
	private static final String STR_SIBLINGS = "@SIBLINGS(\"";
	private static final String STR_DESCENDANTS = "@DESCENDANTS(\"";

	/**
	 * Output spec that asks only for member name and dimension name. getNamedSetsAndMacros uses it
	 * to test whether a substitution variable's value resolves to members, and only the dimension
	 * names are needed for that test.
	 */
	private static final String STR_SEL_MBR_INFO_DIM = " <OutputType Binary <SelectMbrInfo(MemberName,DimensionName)";

	private static final String STR_CLOSE_BRKT = ")";
	private static final String STR_QUOTATION = "\"";
	private static final String STR_QUOTATION_BRKT = "\")";
	private static final String STR_QUOTATION_COMMA = "\", ";

	/**
	 * Pattern argument passed together with query type 12 when all members of a dimension are
	 * read, in getMembersFromDimension and getAllMemberRecords.
	 */
	private static final String ASTER = "*";

	/**
	 * Returned by getCubeDefaultMeasure when the restrictions do not match exactly one cube, and
	 * the starting parent name in getMemberRecords.
	 */
	private static final String STR_EMPTY = "";
	/**
	 * Separator placed between a dimension or level caption and the localized dash-name message
	 * when property captions are built.
	 */
	private static final String STR_BLANK = " ";
	
	// to make sure that this class is released only once
	private final AtomicBoolean released = new AtomicBoolean(false);

	/**
	 * Mutable bundle of per-request values handed between the member and measure helpers. Several
	 * helpers change the instance they receive: getMeasureRecords fills in dimName,
	 * getMemberRecordsFromPPDSCodes overwrites dimName and memberName, and the search helpers
	 * overwrite size. Callers that reuse an instance see those changes, and the paging helpers
	 * therefore build a fresh instance for nested calls.
	 */
	protected class QueryParameters {
				
		String  dimName = null;
		String  memberName = null;
		String  memberUniqueName = null;
		/**
		 * A value of -1 means no level restriction. getMembersFromDimension selects by generation
		 * only when this is 0 or more; otherwise it falls back to the level name or to the whole
		 * dimension.
		 */
		int	 	levelNumber = -1;
		EnumSet<TreeOperatorEnum> treeOpSet = EnumSet.noneOf(TreeOperatorEnum.class);
		/**
		 * Number of leading results to skip. The Essbase fetch covers from + size entries, and
		 * each helper loop starts at this index.
		 */
		int from = 0;
		/**
		 * Maximum number of results. Integer.MAX_VALUE means unlimited, and fetchLimit keeps from
		 * + size from overflowing.
		 */
		int size = Integer.MAX_VALUE;
		String currentAliasTableName = null;
		/**
		 * Maps a language to an alias table name. Record creation uses it for captions, and
		 * getMemberRecordsSearch looks up the run locale language in it. It may be null when no
		 * ALIASES restriction was given.
		 */
		Map<String, String> aliasTableNames = null;
		/**
		 * Set only when getMembers finds the matching restriction; it stays null otherwise and
		 * travels with the parameters into executeQuery.
		 */
		Integer descendantsopt = null;
		Integer descendantsleveldistance = null;
	}

	/**
	 * Dimension type for cached dimensions.
	 */
	public enum DimensionType {
		/**
		 * Regular dimensions.
		 * This list excludes:<br> 
		 * - attribute dimensions if property is defined as attribute<br>
		 */
		REGULAR,
		/**
		 * Only attribute dimensions.
		 */
		ATTRIBUTE,
		/**
		 * Only measure dimension.
		 */
		MEASURE,
		/**
		 * All dimensions.
		 */
		ALL
	}


	/**
	 * Source of pooled connections; getConnection borrows from it with catalog- and cube-specific
	 * parameters.
	 */
	private final EssbaseDataProvider dataProvider;
	
	/**
	 * Supplies the data source, which holds the "attribute" metadata property and the connection
	 * whose signon is dropped on logon failure, and the design locale used for captions and cache
	 * keys.
	 */
	private final MetadataQueryArguments queryArguments;

	/**
	 * Built once from the design locale. Every record-creation call receives it so that captions
	 * and localized messages use that locale.
	 */
	private final EssbaseLocalizedString localizedStringHelper;
	
	private final XQELogger logger = XQELog.getLogger(
			ServiceEnumeration.XQEODP,
			"Essbase",
			"Metadata",
			LogLevel.INFO);
	
	/**
	 * True unless the data source sets "attribute" to "dimension". While true, attribute
	 * dimensions are left out of REGULAR dimension lists, getProperties exposes them as properties
	 * of the regular dimensions, and getCommonDimension refuses to build a named set over them.
	 */
	private boolean isAttributeProperty = true;

	/**
	 * Written by getCubes after checking the schema update marker and read by createCubeRecord for
	 * both the data and the schema update date. Cube records therefore reflect the marker check of
	 * the most recent getCubes call on this provider.
	 */
	private DateTimeValue schemaUpdateTimeStamp = DataValueFactory.createTimestampValue();

	/**
	 * Never changed here; getConnection and getCacheParameters always work on a duplicate.
	 */
	private final ConnectionParameters defaultConnectionParameters;
	
	/**
	 * The constructor reads the data source's metadata properties once. Only the exact value
	 * "dimension" for "attribute" switches attribute dimensions from properties to dimensions; a
	 * missing value or any other value leaves isAttributeProperty true.
	 */
	public EssbaseMetadataProvider(EssbaseDataProvider theDataProvider,
			MetadataQueryArguments theQueryArguments,
			ConnectionParameters theConnectionParams)  {
		super(theDataProvider);
		dataProvider = theDataProvider;
		queryArguments = theQueryArguments;
		defaultConnectionParameters = theConnectionParams;
		Map<String, Object> metadataProperties = theQueryArguments.getDataSource()
				.getMetadataProperties();
		// The property is cast to String, so it must be stored as a string value.
		String attributeFlag = (String)metadataProperties.get("attribute");
		if (attributeFlag != null) {
			if ("dimension".equals(attributeFlag)) {
				isAttributeProperty = false;
			}
		}
		// The design locale serves as the run locale for all captions this provider builds.
		Locale runLocale = theQueryArguments.getDesignLocale();
		localizedStringHelper = new EssbaseLocalizedString(runLocale);
	}

	/**
	 * Builds the key under which metadata results are cached. It starts from the connection
	 * parameters without catalog and cube, then adds catalog and cube as plain entries when they
	 * are restricted, plus the run locale. For example, requests for the same cube under two
	 * design locales get different keys, while requests that differ only in cube get different
	 * keys only when the cube is restricted.
	 */
	public CacheParameters getCacheParameters(IRestrictions restrictions) {
		String catalogName = restrictions.getTypedValueOf(
				RestrictionType.CATALOG, String.class);
		String cubeName = restrictions.getTypedValueOf(RestrictionType.CUBE, String.class);

		// Duplicated so that removing the catalog and cube parameters does not change the defaults
		// shared by every request.
		ConnectionParameters connParams = defaultConnectionParameters.duplicate();
		connParams.remove(CatalogParameter.class);
		connParams.remove(CubeParameter.class);

		CacheParameters cacheParams = new CacheParameters();
		cacheParams.put(connParams);
		if (null != catalogName) {
			cacheParams.put("catalog", catalogName);
		}
		if (null != cubeName) {
			cacheParams.put("cube", cubeName); 
		}
		String runLocale = LocaleConverter.toString(queryArguments.getDesignLocale());
		cacheParams.put("runLocale", runLocale);

		return cacheParams;	
	}

	/**
	 * The security context is the user id alone; the key date range and the additional retrieval
	 * context are always null, and the operation type, security mode and restrictions play no part
	 * in the result.
	 */
	public SALContext getMetadataQueryContext(String userId,
			MetadataOperation opType, short securityContextMode,
			IRestrictions restrictions) {
		String securityContext = userId;
		String effectiveKeyDateRange = null;
		String additionalMetadataRetrievalContext = null;
		return new SALContext(securityContext,
				effectiveKeyDateRange, additionalMetadataRetrievalContext);
	}

	/**
	 * Always false: this provider never reports replacement variables as used.
	 */
	public boolean isReplacementVariableUsed(IRestrictions restrictions) {
		return false;
	}

	public List<ActionRecord> getActions(IRestrictions restrictions) {
		return Collections.emptyList();
	}

	/**
	 * Returns one alias record per alias table name held in the metadata cache. The table name
	 * serves as name, unique name and caption alike, and catalog and cube come from the
	 * restrictions. An empty array gives an empty list.
	 */
	public List<AliasRecord> getAliases(IRestrictions restrictions) {
		checkRestrictions(ALIASES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();						
		try {
			EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
			String[] aliasTableNames = metadataCache.getEssAliasTableNames();
			List<AliasRecord> result = new ArrayList<AliasRecord>(aliasTableNames.length);
			for(String aliasTableName: aliasTableNames) {
				AliasRecord aliasRec = new AliasRecord();
				aliasRec.setCatalogName(catalogName);
				aliasRec.setCubeName(cubeName);
				aliasRec.setUniqueName(aliasTableName);
				aliasRec.setName(aliasTableName);
				aliasRec.setCaption(aliasTableName);
				result.add(aliasRec);
			}
			return result;
		} finally {					
			returnConnection(xqeConnection);
		}
	}

	public List<String> getDatasourceLocales(IRestrictions restrictions) {
		return Collections.emptyList();
	}

	/**
	 * The catalog restriction is optional. Without it every catalog in the cache is listed; with
	 * it getEssCatalogs looks the name up case-insensitively and throws for an unknown name. No
	 * cube parameter is added to the connection.
	 */
	public List<CatalogRecord> getCatalogs(IRestrictions restrictions) {
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		IPooledConnection xqeConnection = getConnection(catalogName, null);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		try {
			List<IEssOlapApplication> catalogsFound = new ArrayList<IEssOlapApplication>();
			// getEssCatalogs fills catalogsFound and returns its size, so the loop bound below
			// always matches the list.
			int countCatalogs = getEssCatalogs(essConnection, catalogName, catalogsFound);
			List<CatalogRecord> result = new ArrayList<CatalogRecord>(countCatalogs);
			for (int i= 0; i < countCatalogs; ++i) {
				result.add(createCatalogRecord(essConnection, catalogsFound.get(i)));
			}
			return result;
		} finally {
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Get the cubes to be returned.
	 * Check the restrictions to pull out the CATALOG and CUBE restrictions 
	 * and return the matching cube records.
	 */
	public List<CubeRecord> getCubes(IRestrictions restrictions) {
		// The schema marker is checked before any cube is read, so the timestamps on the returned
		// records reflect this call's check.
		checkRestrictions(CUBES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		try {
		// NOTDETECTED stores a fixed default timestamp. NOTCHANGED uses the connection's current
		// update date. CHANGED reconnects first and then reads the update date, so the timestamp
		// comes from the renewed connection.
		EssbaseConnection.MetadataUpdateMarkerEnum updateEnum = essConnection.refreshSchemaUpdateMarkerValue();
		if (updateEnum == EssbaseConnection.MetadataUpdateMarkerEnum.NOTDETECTED) {
			schemaUpdateTimeStamp.set("2000-01-01 00:00:00");
		} else if (updateEnum == EssbaseConnection.MetadataUpdateMarkerEnum.NOTCHANGED) {
			schemaUpdateTimeStamp.set(essConnection.getConnectionUpdateDate());
		} else if (updateEnum == EssbaseConnection.MetadataUpdateMarkerEnum.CHANGED) {
			essConnection.reconnect();
			schemaUpdateTimeStamp.set(essConnection.getConnectionUpdateDate());			
		}
			// Runs until the cube list is built. A logged-out error reconnects and repeats the
			// whole lookup; any other EssbaseRuntimeException leaves the loop and the connection
			// is still returned by the outer finally.
			while(true) {
				try {
					List<IEssCube> cubesFound = new ArrayList<IEssCube>(1);
					int countCubesFound = getEssCubes(essConnection, catalogName, cubeName, cubesFound);
					List<CubeRecord> result = new ArrayList<CubeRecord>(countCubesFound);
					for (int i = 0; i < countCubesFound; ++i) {
						result.add(createCubeRecord(essConnection, cubesFound.get(i)));
					}
					return result;
				} catch (EssbaseRuntimeException e) {
					// Only a logged-out error triggers a reconnect; every other Essbase error is
					// rethrown unchanged to the caller.
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Must supply a catalog and a cube name.
	 * Return the unique name of the default measure; returns an empty string unless exactly one cube matches.
	 */
	public String getCubeDefaultMeasure(IRestrictions restrictions) {
		// Unlike getCubes, there is no retry loop here, so a logged-out error reaches the caller
		// directly.
		checkRestrictions(CUBES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		try {
			List<IEssCube> cubesFound = new ArrayList<IEssCube>(1);
			int countCubesFound = getEssCubes(essConnection, catalogName, cubeName, cubesFound);
			// If the cube restriction names no cube and the catalog holds, say, three cubes, the
			// count is 3 and the empty string is returned without querying for measures.
			if ((1 != countCubesFound)) {
				return STR_EMPTY;
			}
			
			EssbaseWrappers essbaseAPI = essConnection.getEssAPI();
			EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
			// The default measure is the first member of generation 2 of the measure dimension,
			// returned as a unique name; it is null when the cache knows no measure dimension.
			String defaultMeasure = getDefaultMeasureMUN(essConnection,
					essbaseAPI, metadataCache);
			return defaultMeasure;
		} finally {			
			returnConnection(xqeConnection);
		}
	}


	/**
	 * Dimensions are requested as REGULAR, so attribute dimensions are left out while
	 * isAttributeProperty is true. A named dimension that is unknown throws, and one that fails
	 * the type filter gives an empty list.
	 */
	public List<DimensionRecord> getDimensions(IRestrictions restrictions) {
		checkRestrictions(DIMENSIONS_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionName = getDimensionName(restrictions);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();		
		try {
			while(true) {
				try {
					// Caching happens inside getDimensionRecords, so after a reconnect the retry
					// rebuilds the records from the connection's cache.
					List<DimensionRecord> dimensionsFound = getDimensionRecords(
							essConnection, dimensionName, aliasTableNames);
					return dimensionsFound;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Each dimension exposes the hierarchies held in the cache under its name. Each record's
	 * caption is set from its dimension's captions for the requested alias tables before it is
	 * added.
	 */
	public List<HierarchyRecord> getHierarchies(IRestrictions restrictions) {
		checkRestrictions(HIERARCHIES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionName = getDimensionName(restrictions);
		String hierarchyName = getHierarchyName(restrictions);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		// A hierarchy restriction must equal the dimension name. For example, hierarchy "Year"
		// with dimension "Market" throws; when no hierarchy is given, getHierarchyName falls back
		// to the dimension name and the check passes.
		if (!EssbaseUtil.isEmpty(hierarchyName)) {
			if (!hierarchyName.equals(dimensionName)) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_HIERARCHY_NAME,
						hierarchyName, dimensionName);
			}
		}

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();						
		try {
			while(true) {
				try {
					List<EssbaseDimensionCacheItem> dimensionsFound = 
							getCachedDimensions(essConnection, dimensionName, aliasTableNames, DimensionType.REGULAR);			
					List<HierarchyRecord> result = new ArrayList<HierarchyRecord>(dimensionsFound.size());
					EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
					for(EssbaseDimensionCacheItem dimension: dimensionsFound) {
						String dimName = dimension.getName();
						// The hierarchy set is looked up by the dimension's cached name, so
						// loading the dimension in getCachedDimensions must come first.
						Set<HierarchyRecord> cache = metadataCache.getDimensionHierarchyCache(dimName);
						for (HierarchyRecord hierRec: cache) {
							hierRec.setCaption(dimension.getCaptions(null, aliasTableNames, localizedStringHelper));
							result.add(hierRec);					
						}
					}
					return result;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Levels come from the cached level set of the first matching REGULAR dimension. A level name
	 * selects at most one level, a level number of 0 or more selects at most one, and with neither
	 * every cached level is returned.
	 */
	public List<LevelRecord> getLevels(IRestrictions restrictions) {
		checkRestrictions(LEVELS_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionName = getDimensionName(restrictions);
		String hierarchyName = getHierarchyName(restrictions);
		String levelName = getLevelName(restrictions);
		// Defaults to -1, meaning no level number restriction.
		int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);

		if (!EssbaseUtil.isEmpty(hierarchyName)) {
			if (!hierarchyName.equals(dimensionName)) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_HIERARCHY_NAME,
						hierarchyName, dimensionName);
			}
		}

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		try {
			while(true) {
				try {
					List<LevelRecord> levelsFound = new ArrayList<LevelRecord>(10); 
					// No alias tables are passed here, so dimensions that getLevels loads into the
					// cache are loaded without alias information from this request.
					getLevels(essConnection, dimensionName, levelName, levelNumber, null, levelsFound);
					return levelsFound;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Collects measure restrictions into QueryParameters. The raw measure unique name is kept as
	 * memberUniqueName and its extracted plain name as memberName, so the helpers can query by
	 * name and still find the parent part of the unique name.
	 */
	public List<MeasureRecord> getMeasures(IRestrictions restrictions) {
		checkRestrictions(MEASURES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionName = getDimensionName(restrictions);
		String levelName = getLevelName(restrictions);
		int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
		String measureName = getMeasureName(restrictions);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		int restrFrom = restrictions.getValueOf(RestrictionType.FROM, 0);
		int restrSize = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

		EnumSet<TreeOperatorEnum> treeOpSet = restrictions.getValueOf(
				RestrictionType.TREEOP, 
				EnumSet.noneOf(TreeOperatorEnum.class));

		QueryParameters parameters = new QueryParameters();
		parameters.dimName         = dimensionName;
		parameters.memberName      = measureName;
		// The raw unique name is kept because getChildrenMeasureRecords extracts a parent name
		// from it for the cache lookup.
		parameters.memberUniqueName = restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME, null);
		parameters.levelNumber     = levelNumber;
		parameters.treeOpSet       = treeOpSet;
		parameters.from            = restrFrom;
		parameters.size            = restrSize;
		parameters.aliasTableNames = aliasTableNames;


		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();

		try {
			while(true) {
				try {
					List<MeasureRecord> measuresFound = new ArrayList<MeasureRecord>();					
					getMeasureRecords(essConnection, levelName, parameters, measuresFound);
					return measuresFound;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Member requests pass through these restrictions into QueryParameters and are dispatched in
	 * the retry loop: a property restriction goes to getMemberProperty; a metadata-only call
	 * without a cube object goes to search, PPDS code lookup or plain member lookup; otherwise
	 * members are read with their properties.
	 */
	public List<MemberRecord> getMembers(IRestrictions restrictions) {
		checkRestrictions(MEMBERS_RESTRICTIONS, restrictions);
		// A tree operator selects members relative to one member, so it is rejected unless a
		// member unique name names that member.
		if (restrictions.contains(RestrictionType.TREEOP)) {
			if (!restrictions.contains(RestrictionType.MEMBER_UNIQUE_NAME)) {
				throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, RestrictionType.MEMBER_UNIQUE_NAME.toString());
			}
		}

		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionName = getDimensionName(restrictions);
		String hierarchyName = getHierarchyName(restrictions);
		String levelName = getLevelName(restrictions);
		int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
		String memberName = getMemberName(restrictions);
		EnumSet<TreeOperatorEnum> treeOpSet = restrictions.getValueOf(
				RestrictionType.TREEOP, 
				EnumSet.noneOf(TreeOperatorEnum.class));
		int restrFrom = restrictions.getValueOf(RestrictionType.FROM, 0);
		int restrSize = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);
		Collection<String> ppdsCodes = restrictions.getValueOf(RestrictionType.PPDS_CODES);
		MASearchCriteria searchCriteria = restrictions.getValueOf(RestrictionType.MEMBERSEARCH, null);
		// Defaults to TRUE; only an explicit FALSE, or a cube object restriction, sends the
		// request to getMemberRecordsWithProperies.
		Boolean useMetadataCallOnly = restrictions.getValueOf(RestrictionType.USE_METADATA_CALL_ONLY, Boolean.TRUE);
		ICube icube = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
		String memberProperty = (String)restrictions.getValueOf(RestrictionType.PROPERTY, null);
		
		if (!EssbaseUtil.isEmpty(hierarchyName)) {
			if (!hierarchyName.equals(dimensionName)) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_HIERARCHY_NAME,
						hierarchyName, dimensionName);
			}
		}

		QueryParameters parameters = new QueryParameters();
		parameters.dimName         = dimensionName;
		parameters.memberName      = memberName;
		parameters.memberUniqueName = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
		parameters.levelNumber     = levelNumber;
		parameters.treeOpSet       = treeOpSet;
		parameters.from            = restrFrom;
		parameters.size            = restrSize;
		parameters.aliasTableNames = aliasTableNames;
		if (restrictions.contains(RestrictionType.DESCENDANTSOPT)) {
			parameters.descendantsopt = (Integer)restrictions.getValueOf(RestrictionType.DESCENDANTSOPT);
		}
		if (restrictions.contains(RestrictionType.DESCENDANTSLEVELDISTANCE)) {
			parameters.descendantsleveldistance = (Integer)restrictions.getValueOf(RestrictionType.DESCENDANTSLEVELDISTANCE);
		}



		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();

		try {
			while(true) {
				try {
					List<MemberRecord> membersFound = new ArrayList<MemberRecord>();
					// A property restriction takes precedence over every other path. Within the
					// metadata-only path, member search comes before PPDS codes, and an empty PPDS
					// code collection falls through to the plain lookup.
					if (memberProperty != null) {
						getMemberProperty(essConnection, memberProperty, parameters, membersFound);
					} else {
					if (useMetadataCallOnly && (icube == null)) {
						if (searchCriteria != null) {
							getMemberRecordsSearch(essConnection, levelName, 
									parameters, searchCriteria, membersFound);
						} else
						if(ppdsCodes != null && ppdsCodes.size() > 0) {
							getMemberRecordsFromPPDSCodes(essConnection,
									ppdsCodes, levelName, parameters, membersFound);
						} else {
							getMemberRecords(essConnection, levelName, parameters, membersFound);
						}
					} else {
						// members are read together with their properties
						getMemberRecordsWithProperies(essConnection, levelName, parameters, membersFound);
					}
					}
					return membersFound;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Returns a list of MacroRecord instances as defined by the input restrictions.
	 * @param restrictions the input restrictions; without a NAME restriction all macros are returned,
	 * otherwise only the named macro
	 */
	public List<MacroRecord> getMacros(IRestrictions restrictions) {
		// Macros are built lazily together with named sets from the cube's substitution variables.
		// Without a NAME restriction every cached macro is listed as stored; with one, only that
		// macro is refreshed from the server and returned.
		checkRestrictions(MACROS_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String macroName = restrictions.getValueOf(RestrictionType.NAME);

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
		try {
			Map<String, EssbaseMacro> macroCache = metadataCache.getMacroCache();
			// A null cache means the substitution variables have not been read for this connection
			// yet; getNamedSetsAndMacros creates and fills the macro and named set caches.
			if (macroCache == null) {
				getNamedSetsAndMacros(essConnection);
				macroCache = metadataCache.getMacroCache();
			}
			if (EssbaseUtil.isEmpty(macroName)) {
				List<MacroRecord> listMacros = new ArrayList<MacroRecord>(macroCache.size());
				for (EssbaseMacro macro : macroCache.values()) {
					listMacros.add(macro.getMacroRecord());
				}
				return listMacros;
			} else {
				// An unknown macro name throws rather than returning an empty list.
				EssbaseMacro macro = macroCache.get(macroName);
				List<MacroRecord> listMacro = new ArrayList<MacroRecord>(1);
				if (macro == null) {
					throw new EssbaseRuntimeException(
							EssbaseMessageKeys.ERR_INVALID_MACRO_NAME,
							macroName);
				}
				// Only a named lookup refreshes the cached value; the full listing above returns
				// what the cache holds.
				macro.refreshCachedValue(essConnection);
				listMacro.add(macro.getMacroRecord());
				return listMacro;
			}
		} finally {
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Returns a list of NamedSetRecord instances as defined by the input restrictions.
	 * @param restrictions the input restrictions for IOLAPMetadataProvider.getNamedSets
	 */
	public List<NamedSetRecord> getNamedSets(IRestrictions restrictions) {
		// Lists every named set in the cache, building the cache from substitution variables first
		// when it does not yet exist. Unlike getNamedSetMembers, the sets are not refreshed here.
		checkRestrictions(NAMEDSETS_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
		try { 
			List<NamedSetRecord> namedSets = new ArrayList<NamedSetRecord>();
			Map<String, EssbaseNamedSet> namedSetCache = metadataCache.getNamedSetCache();
			// The named set and macro caches are filled by the same call, so a missing named set
			// cache also fills the macro cache.
			if (namedSetCache == null) {
				getNamedSetsAndMacros(essConnection);
				namedSetCache = metadataCache.getNamedSetCache();
			} 
			for (EssbaseNamedSet namedSet : namedSetCache.values()) {
				namedSets.add(namedSet.getNamedSetRecord());
			}
			return namedSets;
		} finally {
			returnConnection(xqeConnection);
		}
	}

	public List<HierarchyNamedSetRecord> getHierarchyNamedSets(
			IRestrictions restrictions) {
		return Collections.emptyList();
	}

	/**
	 * The hierarchy name is used directly as the dimension name, and the root member comes from
	 * the cache's root member map. There is no retry loop around this work.
	 */
	public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions) {
		checkRestrictions(HIERARCHY_ROOT_MEMBERS_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String hierarchyName = getHierarchyName(restrictions);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();

		try {
			EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
			EssbaseWrappers essbaseAPI = essConnection.getEssAPI();
			// Hierarchies here are named after their dimensions, so the hierarchy name serves
			// directly as the key in the root member map.
			String dimensionName = hierarchyName; 

			IEssMember rootMember = metadataCache.getEssRootMemberMap().get(dimensionName);
			QueryParameters parameters = new QueryParameters();
			parameters.dimName			= dimensionName;
			parameters.levelNumber		= 0;
			parameters.aliasTableNames	= aliasTableNames;
			parameters.memberName		= essbaseAPI.getMemberName(rootMember);

			List<MemberRecord> rootMembersFound = new ArrayList<MemberRecord>(1);

			// For the measure dimension the root member is not returned itself. levelNumber 0 is
			// raised by one in getMembersFromDimension and then turned into generation 2, so the
			// top-level measures are returned; for example, with dimension "Measures" the command
			// becomes @GENMBRS ("Measures", 2).
			if (dimensionName.equals(metadataCache.getMeasureDimensionName())) {
				getDimensionMemberRecords(essConnection, 
						null, /* no level name */
						parameters, 
						rootMembersFound);
			} else {
				// Other dimensions return exactly one record. The already retrieved root member is
				// passed in, so a cache miss is filled from it without another server query.
				rootMembersFound.add(getSingleMemberRecord(essConnection, 
						parameters, 
						rootMember));
			}
			return rootMembersFound;
		} finally {
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Returns members of one named set within the FROM and SIZE range, retrying after a logged-out
	 * error. An unknown set name throws, and a set whose expression is empty gives an empty list.
	 */
	public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions) {
		checkRestrictions(NAMEDSETMEMBERS_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String namedSetName = getNamedSetName(restrictions);
		int restrFrom = restrictions.getValueOf(RestrictionType.FROM, 0);
		int restrSize = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();

		try {
			while(true) {
				try {
					List<MemberRecord> namedSetMembers = new ArrayList<MemberRecord>();
					getNamedSetMembers(essConnection, namedSetName, restrFrom, restrSize, aliasTableNames, namedSetMembers);
					return namedSetMembers;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Returns the distinct level unique names of the members in one named set, in the order they
	 * first appear.
	 */
	public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
		checkRestrictions(NAMEDSETLEVELUNIQUENAMES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String namedSetName = getNamedSetName(restrictions);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();

		try {
			while(true) {
				try {
					List<String> namedSetMembers = new ArrayList<String>();
					// The whole set is read (from 0, unlimited size) regardless of any FROM or
					// SIZE restriction, because the result lists levels, not members.
					getNamedSetLevelUniqueNames(essConnection, namedSetName, 0, Integer.MAX_VALUE, aliasTableNames, namedSetMembers);
					return namedSetMembers;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Properties come from two sources. While attribute dimensions act as properties, each regular
	 * non-measure dimension contributes one property per associated attribute dimension. Three
	 * built-in properties are then appended in fixed order: PPDS code, business key and rollup. A
	 * named property that one of the dimensions provides is returned alone, without the built-ins.
	 */
	public List<PropertyRecord> getProperties(IRestrictions restrictions) {
		checkRestrictions(PROPERTIES_RESTRICTIONS, restrictions);
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionName = getDimensionName(restrictions);
		String hierarchyName = getHierarchyName(restrictions);
		String levelName = getLevelName(restrictions);
		int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
		String propertyName = getPropertyName(restrictions);
		Map<String, String> aliasTableNames = restrictions.getValueOf(RestrictionType.ALIASES, null);

		if (!EssbaseUtil.isEmpty(hierarchyName)) {
			if (!hierarchyName.equals(dimensionName)) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_HIERARCHY_NAME,
						hierarchyName, dimensionName);
			}
		}
		IPooledConnection xqeConnection = getConnection(catalogName, cubeName);
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
		try {
			while(true) {
				try {
					List<PropertyRecord> result = new ArrayList<PropertyRecord>();
					// When attribute dimensions are exposed as dimensions, this block is skipped
					// and only the three built-in properties are returned.
					if (isAttributeProperty) {					
						List<EssbaseDimensionCacheItem> cashedDimensions = getCachedDimensions(essConnection, dimensionName, aliasTableNames, DimensionType.REGULAR);
						for(EssbaseDimensionCacheItem dimension: cashedDimensions) {
							if (dimension.getType() == DimensionTypeEnum.MEASURE) {
								continue;
							}
							String currentDimName = dimension.getName();
							// Attribute associations are read from the server once per dimension
							// and cached; a dimension with none is skipped by the next check.
							if (!metadataCache.isDimensionPropertiesCached(currentDimName)) {
								cacheProperties(essConnection, dimension, aliasTableNames);
							}
							if (!metadataCache.isPropertiesExist(currentDimName)) {
								continue;
							}
							// Without a property name, a parent-child hierarchy yields its
							// properties without a level, while a level-based one yields them once
							// per level selected by levelName or levelNumber, each tagged with
							// that level's unique name.
							if (propertyName == null) {
								Set<HierarchyRecord> hierarchyCache = metadataCache.getDimensionHierarchyCache(currentDimName);									
								Iterator<HierarchyRecord> iter = hierarchyCache.iterator();
								// Only the first hierarchy record of the dimension decides between
								// the parent-child and the level-based path.
								HierarchyRecord hierRec = iter.next();
								if (hierRec.isParentChild()) {
									getPropertyRecords(essConnection, currentDimName, null, aliasTableNames, result);
								} else {
									List<LevelRecord> levelsFound = new ArrayList<LevelRecord>(10); 
									getLevels(essConnection, currentDimName, levelName, levelNumber, aliasTableNames, levelsFound);										
									for (LevelRecord level: levelsFound) {
										getPropertyRecords(essConnection, currentDimName, level.getName(), aliasTableNames, result);
									}
								}									
							} else {
								// The result size is compared before and after, so the first
								// dimension that provides the named property ends the request at
								// once.
								int countBefore = result.size();
								getPropertyRecord(essConnection, currentDimName, propertyName, result);
								if (result.size() > countBefore) {
									return result;
								}
							}									
						}
					}
					// The built-in properties are added after the attribute properties, and in
					// this order.
					result.add(EssbasePropertyCacheItem.getPropertyPPDSCode(catalogName, cubeName));
					PropertyRecord propertyRec = EssbasePropertyCacheItem.getPropertyBusinessKey(catalogName, cubeName);
					// The business key caption changes only when a dimension is restricted. With
					// no level it becomes the dimension caption followed by the dash name;
					// getHierarchyName falls back to the dimension name, so the inner hierarchy
					// test passes whenever a dimension is given. With a level it becomes the
					// caption of the first matching level followed by the dash name.
					if (!EssbaseUtil.isEmpty(dimensionName)) {
						if (EssbaseUtil.isEmpty(levelName) && (levelNumber < 0)) {
							if (!EssbaseUtil.isEmpty(hierarchyName)) {
								List<EssbaseDimensionCacheItem> cashedDimensions = getCachedDimensions(essConnection, dimensionName, aliasTableNames, DimensionType.ALL);
								LocalizedString propertyCaption = generatePropertyCaption(cashedDimensions.get(0), aliasTableNames);
								propertyRec.setCaption(propertyCaption);
							}
						} else {
							// The level-based caption uses only the first matching level and its
							// default caption string.
							List<LevelRecord> levelsFound = new ArrayList<LevelRecord>(10); 
							getLevels(essConnection, dimensionName, levelName, levelNumber, aliasTableNames, levelsFound);
							LevelRecord levelRec = levelsFound.get(0);
							String dashName = STR_BLANK + XQEMessages.getMessage(
									EssbaseMessageKeys.STR_DASH_NAME, localizedStringHelper.getRunLocale());								
							propertyRec.setCaption(levelRec.getCaption().toString() + dashName);
						}
					}
					result.add(propertyRec);
					result.add(EssbasePropertyCacheItem.getPropertyRollup(catalogName, cubeName));
					return result;
				} catch (EssbaseRuntimeException e) {
					if (EssbaseUtil.isLoggedOutError(e)) {
						essConnection.reconnect();
					} else {
						throw e;
					}
				}
			}
		} finally {			
			returnConnection(xqeConnection);
		}
	}

	/**
	 * Builds a localized caption: a default entry in the run locale, and one entry per locale the
	 * dimension caption supports. Each entry is the dimension caption for that locale, a blank,
	 * and the dash-name message in that same locale, so the suffix is localized along with the
	 * caption.
	 */
	private LocalizedString generatePropertyCaption(EssbaseDimensionCacheItem dimension, Map<String, String> aliasTableNames ) {
		LocalizedString dimensionCaption = dimension.getCaptions(null, aliasTableNames, localizedStringHelper);
		String dashName = STR_BLANK + XQEMessages.getMessage(
				EssbaseMessageKeys.STR_DASH_NAME, localizedStringHelper.getRunLocale());
		String defaultCaption = dimensionCaption.toString() + dashName;
		LocalizedString propertyCaption = new LocalizedString(localizedStringHelper.getRunLocaleStr(), defaultCaption);
		// Each supported locale string is converted back to a Locale so that the dash-name message
		// can be looked up in that locale.
		String[] locales = dimensionCaption.getSupportedLocales();
		for(String localeStr: locales) {
			Locale locale = LocaleConverter.strToLocale(localeStr);
			dashName = STR_BLANK + XQEMessages.getMessage(
					EssbaseMessageKeys.STR_DASH_NAME, locale);
			String caption = dimensionCaption.toString(localeStr) + dashName;
			propertyCaption.put(localeStr, caption);
		}
		return propertyCaption;
	}


	public List<VariableRecord> getVariables(IRestrictions restrictions) {
		return Collections.emptyList();
	}

	/**
	 * Helper API used by EssbaseMetadataProvider to verify that
	 * the apiCallRestrictions exist within restrictions
	 * @param restrictions
	 * @throws XQERuntimeException
	 */
	private void checkRestrictions(EnumSet<RestrictionType> apiCallRestrictionType,
			IRestrictions restrictions) {
		// restrictions.contains returns the set of required types that are missing, or null when
		// none are missing; the exception message lists every missing type at once.
		EnumSet<RestrictionType> missingTypes = restrictions.contains(apiCallRestrictionType);
		if (missingTypes != null) {
			String missedRestrictions = missingTypes.toString();
			throw new XQERuntimeException(
					XQEMessageKeys.MD_RestrictionMissing, missedRestrictions);
		}
	}

	/**
	 * Borrows a pooled connection for the given catalog and cube. An execution environment must be
	 * bound to the current context, otherwise an internal error is thrown. A null catalog or cube
	 * simply adds no parameter, so the defaults apply.
	 */
	private IPooledConnection getConnection(String catalogName, String cubeName) {

		try {
			ExecutionEnvironment executionEnvironment = 
				(ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		
			if(null == executionEnvironment) {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
			}

			// The defaults are duplicated so that the catalog and cube of one request never leak
			// into another.
			ConnectionParameters parameters = defaultConnectionParameters.duplicate();
			if (catalogName != null) {
				parameters.put(new CatalogParameter(catalogName));
			}
			if (cubeName != null) {
				parameters.put(new CubeParameter(cubeName));
			}

			IPooledConnection xqeConnection = dataProvider.borrowConnection(parameters, executionEnvironment);

			return xqeConnection;				
		} catch(LogonFailureException e) {
			// A logon failure carries the provider's data source when it had none, and the data
			// source connection's resolved signon is invalidated before the same exception is
			// rethrown.
			if (e.getDataSource() == null) {
				e.setDataSource(queryArguments.getDataSource());
			}
			IDataSource dataSource = queryArguments.getDataSource(); 
			IDataSourceConnection connection = dataSource.getDataSourceConnection();
			// each time the logon fails the resolved credentials are dropped
			connection.invalidateResolvedSignon();
			
			throw e;
		} 
	}

	/**
	 * Every public method returns its connection through this method in a finally block. A
	 * connection reporting itself invalid, for example after a failed reconnect, is marked not
	 * reusable before it goes back to the pool.
	 */
	private void returnConnection(IPooledConnection xqeConnection) {
		EssbaseConnection essConnection = (EssbaseConnection)xqeConnection.getConnection();
		if (!essConnection.isValid()) {
			xqeConnection.setNotReusable();
		}
		xqeConnection.returnConnection();
	}


	/**
	 * Catalog map keys are upper case, so lookup is case-insensitive: "sample" finds the entry
	 * stored under "SAMPLE". A null or empty name selects every catalog, and an unknown name
	 * throws.
	 */
	private int getEssCatalogs(EssbaseConnection connection,
			String catalogName, List<IEssOlapApplication> catalogsFound) {
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		Map<String, IEssOlapApplication> catalogMap =  metadataCache.getCatalogMap();
		// With no catalog name, every catalog in the cache is added, in the map's iteration order.
		if (EssbaseUtil.isEmpty(catalogName)) { 
			for(IEssOlapApplication app: catalogMap.values()) {
				catalogsFound.add(app);
			}
		} else {			
			// Only the upper-cased name is tried; no other spelling is looked up.
			IEssOlapApplication app = catalogMap.get(catalogName.toUpperCase());
			if (app != null) {
				catalogsFound.add(app);
			} else {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_CATALOG_NAME,
						catalogName);
			}
		}
		return catalogsFound.size();
	}


	/**
	 * Given a catalog and cube name get the Essbase counterparts.
	 * @param connection
	 * @param catalogName
	 * @param cubeName
	 * @param cubesFound (ref)
	 * @return int the number of cubes found
	 */
	private int getEssCubes(EssbaseConnection connection, String catalogName, String cubeName, 
			List <IEssCube> cubesFound) {

		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		// catalogName must not be null because it is upper-cased here; a null cube map means the
		// cache does not know the catalog.
		Map<String, IEssCube> essCubes = metadataCache.getCubeMap(catalogName.toUpperCase());
		if(essCubes == null) {
			throw new EssbaseRuntimeException(
					EssbaseMessageKeys.ERR_INVALID_CATALOG_NAME,
					catalogName);
		}
		// An empty cube map is filled from the server on demand, with each cube stored under its
		// upper-cased name in the map the cache returned; a catalog missing from the catalog map
		// at this point also throws.
		if (essCubes.isEmpty()) {
			IEssOlapApplication essCatalog = metadataCache.getCatalogMap().get(catalogName.toUpperCase());
			if (essCatalog == null) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_CATALOG_NAME,
						catalogName);
			}
			IEssIterator list = essbaseAPI.getCubes(essCatalog);
			int countEssCubes = essbaseAPI.getCount(list);			
			for(int i=0; i < countEssCubes; ++i) {
				IEssCube cube = (IEssCube)essbaseAPI.getAt(list, i);
				essCubes.put(essbaseAPI.getCubeName(cube).toUpperCase(), cube);
			}			
		} 
		
		// A given cube name is looked up upper-cased and must exist; without one, every cube of
		// the catalog is returned.
		if(cubeName != null) {
			IEssCube cube = essCubes.get(cubeName.toUpperCase());
			if(cube == null) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_CUBE_NAME,
						cubeName);
			}
			cubesFound.add(cube);
		} else {
			for(IEssCube cube: essCubes.values()) {				
				cubesFound.add(cube);
			}
		}
		return cubesFound.size();
	}

	/**
	 * Retrieve the dimension details and load them into cache.  Return records for the cached entries that match the request
	 * @param connection
	 * @param dimensionName
	 * @param aliasTableNames
	 * @return the dimension records found
	 */

	private List<DimensionRecord>  getDimensionRecords(EssbaseConnection connection, String dimensionName,
			Map<String, String> aliasTableNames) {
		// Converts each cached REGULAR dimension into a record using the request's alias tables
		// for captions; loading missing dimensions into the cache happens in getCachedDimensions.
		List<EssbaseDimensionCacheItem> cashedDimensions = getCachedDimensions(
				connection, dimensionName, aliasTableNames, DimensionType.REGULAR);			
		List<DimensionRecord> dimensionsFound = new ArrayList<DimensionRecord>(cashedDimensions.size());
		for(EssbaseDimensionCacheItem dimension: cashedDimensions) {
			DimensionRecord dimensionRec = dimension.createDimensionRecord(aliasTableNames, localizedStringHelper);
			dimensionsFound.add(dimensionRec);
		}
		return dimensionsFound;
	}

	/**
	 * Returns cache items for one named dimension or for all dimensions, loading each missing
	 * dimension into the metadata cache when it passes the type filter. The filter is applied
	 * through the cache item when the dimension is already loaded and through the Essbase
	 * dimension tag when it is not, with the same rules in both cases.
	 */
	private List<EssbaseDimensionCacheItem> getCachedDimensions(EssbaseConnection connection, 
			String dimensionName,
			Map<String, String> aliasTableNames,
			DimensionType dimensionType) {
		
		List<EssbaseDimensionCacheItem> cashedDimension; 

		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		// For a named dimension, a name unknown to both the cache and the Essbase dimension map
		// throws, while a known dimension that fails the type filter gives an empty list, which
		// callers such as getLevels treat as an error.
		if(dimensionName != null) {
			cashedDimension = new ArrayList<EssbaseDimensionCacheItem>(1);
			EssbaseDimensionCacheItem dimension = metadataCache.findDimension(dimensionName);
			if(dimension == null) {
				IEssDimension essDim = metadataCache.getEssDimensionMap().get(dimensionName);
				if(essDim == null) {					
					throw new EssbaseRuntimeException(
							EssbaseMessageKeys.ERR_INVALID_DIMENSION_NAME,
							dimensionName);
				}
				// Loading happens only after the filter passes, so dimensions of other types are
				// not loaded by this call.
				if (isDimensionRequired(connection, essDim, dimensionType)) {
					dimension = metadataCache.loadDimension(essDim);
					cashedDimension.add(dimension);
				}
			} else if (isDimensionRequired(dimension, dimensionType)) {
				cashedDimension.add(dimension);
			}
		} else {
			// Without a name, every Essbase dimension of the connection's cube is visited in the
			// map's order, and each is found in or loaded into the cache by its Essbase name.
			Map<String, IEssDimension> cachedEssDimensionMap = metadataCache.getEssDimensionMap();
			cashedDimension = new ArrayList<EssbaseDimensionCacheItem>(cachedEssDimensionMap.size());
			for(IEssDimension essDim: cachedEssDimensionMap.values()) {
				String dimName = essbaseAPI.getDimensionName(essDim);
				EssbaseDimensionCacheItem dimension = metadataCache.findDimension(dimName);
				if(dimension == null) {
					if (isDimensionRequired(connection, essDim, dimensionType)) {
						dimension = metadataCache.loadDimension(essDim);
						cashedDimension.add(dimension);
					}
				} else if (isDimensionRequired(dimension, dimensionType)) {
					cashedDimension.add(dimension);
				} 
			}
		}
		return cashedDimension;
	}
	
	/**
	 * Type filter for dimensions already in the cache: ALL accepts every dimension, REGULAR
	 * rejects attribute dimensions only while isAttributeProperty is true, MEASURE accepts only
	 * the measure type and ATTRIBUTE only attribute dimensions.
	 */
	private boolean isDimensionRequired(EssbaseDimensionCacheItem dimension,
			DimensionType dimensionType) {
		switch(dimensionType) {
		case ALL:
			return true;
		case REGULAR:
			if (isAttributeProperty) {
				if (dimension.isAttributeDimension()) {
					return false;
				}
			}
			return true;
		case MEASURE:
			if(dimension.getType() == DimensionTypeEnum.MEASURE) {
				return true;
			}
			return false;
		case ATTRIBUTE:
			if(dimension.isAttributeDimension()) {
				return true;
			}
			return false;
		}
		return false;
	}


	/**
	 * Same rules as the cache-item overload, read from the Essbase dimension tag instead, so a
	 * dimension is filtered alike before and after it is loaded.
	 */
	private boolean isDimensionRequired(EssbaseConnection connection, IEssDimension essDimension, DimensionType dimensionType) {
		// if dimension is not loaded in cache check whether it corresponds to the dimension type needed or not.
		// dimension tags: 1 is the measure dimension, 6 and 7 are attribute dimensions
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		int dimCategory = essbaseAPI.intValue(essbaseAPI.getTag(essDimension));
		switch(dimensionType) {
		case ALL:
			return true;
		case REGULAR:
			if (isAttributeProperty) {
				if ((dimCategory == 6) || (dimCategory == 7)) {
					return false;
				}
			}
			return true;
		case MEASURE:
			if(dimCategory == 1) {
				return true;
			}
			return false;
		case ATTRIBUTE:
			if((dimCategory == 6) || (dimCategory == 7)) {
				return true;
			}
			return false;
		}
		return false;
	}



	/**
	 * Server-side fetch limit covering the skipped entries plus the page. The sum is formed as a
	 * long and capped: from=10, size=20 gives 30, while from=10, size=Integer.MAX_VALUE gives
	 * 2147483657, which is capped to 2147483647.
	 */
	private static int fetchLimit(int from, int size) {
		return (int)Math.min((long)from + size, Integer.MAX_VALUE);
	}

	/**
	 * Finds the dimension from the first non-empty unique name in this order: dimension,
	 * hierarchy, level, member, measure. For example, with only a member unique name the dimension
	 * part of that name is returned; with none of them the result is null, which callers treat as
	 * all dimensions.
	 */
	private String getDimensionName(IRestrictions restrictions) {
		String dimensionUniqueName = restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
		if(EssbaseUtil.isEmpty(dimensionUniqueName)) {
			String hierarchyUniqueName = restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
			if(EssbaseUtil.isEmpty(hierarchyUniqueName)) {
				String levelUniqueName = restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
				if(EssbaseUtil.isEmpty(levelUniqueName)) {
					// For GetMembers we need to check member unique name and measure unique name
					String memberUniqueName = restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
					if(EssbaseUtil.isEmpty(memberUniqueName)) {
						String measureUniqueName = restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME, null);
						if(!EssbaseUtil.isEmpty(measureUniqueName)) {
							return EssbaseUtil.extractDimensionName(measureUniqueName);
						}
						// We don't have any of restrictions
						return null;
					}
					return EssbaseUtil.extractDimensionName(memberUniqueName);
				}
				return EssbaseUtil.extractDimensionName(levelUniqueName);
			}
			return EssbaseUtil.extractDimensionName(hierarchyUniqueName);
		}
		return EssbaseUtil.extractDimensionName(dimensionUniqueName);
	}

	/**
	 * Falls back to the dimension name when no hierarchy is given, so the callers' check that
	 * hierarchy equals dimension passes whenever only other restrictions are present.
	 */
	private String getHierarchyName(IRestrictions restrictions) {
		String hierarchyUniqueName = restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
		if(EssbaseUtil.isEmpty(hierarchyUniqueName)) {
			return getDimensionName(restrictions);
		}
		return EssbaseUtil.extractName(hierarchyUniqueName);
	}

	/**
	 * Adds to levelsFound the cached levels of the first dimension that the REGULAR filter
	 * accepts. A non-empty level name selects the first level with that exact name; otherwise a
	 * level number of 0 or more selects the first level with that number; otherwise every cached
	 * level is added. No match adds nothing.
	 */
	public void getLevels(EssbaseConnection connection,
			String dimensionName,
			String levelName,
			int levelNumber,
			Map<String, String> aliasTableNames,
			List<LevelRecord> levelsFound) 	{

		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		List<EssbaseDimensionCacheItem> dimensionsFound = getCachedDimensions(connection, dimensionName, aliasTableNames, DimensionType.REGULAR);
		// An empty list means the dimension failed the REGULAR filter, for example an attribute
		// dimension while isAttributeProperty is true, and this is reported as an invalid
		// dimension name.
		if (dimensionsFound.isEmpty()) {
			throw new EssbaseRuntimeException(
					EssbaseMessageKeys.ERR_INVALID_DIMENSION_NAME,
					dimensionName);
		}
		EssbaseDimensionCacheItem dimension = dimensionsFound.get(0);
		if (dimension == null) {
			throw new EssbaseRuntimeException(
					EssbaseMessageKeys.ERR_INVALID_DIMENSION_NAME,
					dimensionName);
		}

		// A level name, when given, takes precedence over the level number.
		boolean isNameSpecified = !EssbaseUtil.isEmpty(levelName);

		String dimName = dimension.getName();
		Set<LevelRecord> cache = metadataCache.getDimensionLevelCache(dimName);
		for (LevelRecord levelRec : cache) {

			if (isNameSpecified) {
				String name =levelRec.getName();
				if (levelName.equals(name)) {
					levelsFound.add(levelRec);
					break;
				}
			} else {
				// A negative level number without a name takes every level, in the cache set's
				// order.
				if (levelNumber < 0) {
					levelsFound.add(levelRec);  
				} else {
					int levelNo = levelRec.getLevelNumber();
					if (levelNo == levelNumber) {
						levelsFound.add(levelRec);
						break;
					} 
				}
			}
		}
	}


	/**
	 * Get the measure dimension's measures.  In cases where we're looking for a particular measure, the name will be supplied as a 'memberName'.
	 * Otherwise, we'll use the level information, or the treeOpSet (or blank) to get a list of measures.
	 * @param connection -- the essbase connection
	 * @param levelName	 -- restriction on levels
	 * @param parameters -- a database-like view of the parameters for the operation
	 * @param measuresFound  -- the final output
	 */
	private void getMeasureRecords(EssbaseConnection connection,
			String levelName,
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		// Without a dimension restriction the first dimension accepted by the MEASURE filter is
		// used, and its name is stored back into parameters for the helpers below.
		if(EssbaseUtil.isEmpty(parameters.dimName)) {
			List<EssbaseDimensionCacheItem> dimensionsFound = getCachedDimensions(connection, null, parameters.aliasTableNames, DimensionType.MEASURE);
			if(!dimensionsFound.isEmpty()) {
				EssbaseDimensionCacheItem dimension = dimensionsFound.get(0);
				parameters.dimName = dimension.getName(); 				
			} 
		}
		// When the cube has no measure dimension, no measures are returned and no query is sent.
		if(EssbaseUtil.isEmpty(parameters.dimName)) {
			return;
		}
		// With a measure name, SELF is added first whatever the set's iteration order, then every
		// other operator in the enum set's order; for example, {SELF, CHILDREN} gives the measure
		// followed by its children, and an empty set gives just the measure.
		if (parameters.memberName != null) {
			if (parameters.treeOpSet.isEmpty()) {				
				measuresFound.add(getSingleMeasureRecord(connection, parameters));
			} else {
				if (parameters.treeOpSet.contains(TreeOperatorEnum.SELF)) {										
					measuresFound.add(getSingleMeasureRecord(connection, parameters));
				}
				for(TreeOperatorEnum treeOp: parameters.treeOpSet) {
					switch(treeOp) {
					case SELF:
						break;
					case PARENT:
						MeasureRecord record = getParentMeasureRecord(connection, parameters);
						if (record != null) {
							measuresFound.add(record);
						}
						break;
					case CHILDREN:
						getChildrenMeasureRecords(connection, parameters, measuresFound);										
						break;
					case SIBLINGS:
						getSiblingMeasureRecords(connection, parameters, measuresFound);										
						break;
					case DESCENDANTS:
						getDescendantMeasureRecords(connection, parameters, measuresFound);										
						break;
					case ANCESTORS:
						getAncestorMeasureRecords(connection, parameters, measuresFound);										
						break;
					default:
						throw new EssbaseRuntimeException(
								EssbaseMessageKeys.ERR_INVALID_TREE_OP,
								treeOp.toString());
					}
				}			
			}
		} else {						
			// Without a level name or number, every measure is read; otherwise the members of that
			// level are used.
			if ((parameters.levelNumber < 0) && (levelName == null) ) {
				getAllMeasureRecords(connection, parameters, measuresFound);
			} else {
				getLevelMeasureRecords(connection, levelName, parameters, measuresFound);
			}			
		}
	}	

	/**
	 * Get single measure.  First, use the metadata cache to see if it is there.  Next, look to the cube to see if you can find it.
	 * @param connection -- essbase connection
	 * @param parameters -- the pared-down restrictions to act as a member query
	 * @return the one measure requested.
	 */
	MeasureRecord getSingleMeasureRecord(EssbaseConnection connection, QueryParameters parameters) {
		

		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		MeasureRecord record = null;
		// The cache is searched without a parent name, so the first cached item for this measure
		// name is used.
		EssbaseMemberCacheItem member = metadataCache.findMemberCacheItem(null, parameters.memberName);				

		if (member != null) {
			record = member.createMeasureRecord(null, parameters.aliasTableNames, localizedStringHelper);
		} else {												
			// On a cache miss the measure is read with @MEMBER("name"), for example
			// @MEMBER("Sales"); no result throws an invalid member name error.
			StringBuilder buffer = new StringBuilder();
			buffer.append(STR_MEMBER)
			.append(parameters.memberName)
			.append(STR_QUOTATION_BRKT);		
			EssbaseWrappers essbaseAPI = connection.getEssAPI();
			IEssMemberSelection mbrSel = connection.openMbrSel();								
			essbaseAPI.executeQuery(mbrSel, 
					" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
					buffer.toString());
			IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
			int essMembersCount = essbaseAPI.getCount(essMembers);
			if (essMembersCount < 1) {
				throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_MEMBER_NAME,
						parameters.memberName);
			}

			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, 0);						
			// The new cache item is keyed by the requested name and dimension, so the next lookup
			// for this measure is served from the cache.
			member = metadataCache.addMember(essMember, parameters.memberName, parameters.dimName);
			record = member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper);
			connection.releaseMbrSel(mbrSel);
		}
		
		return record;
	}


	/**
	 * Returns the parent measure or null. A cached member at level 0 has no parent here; above 0
	 * the parent's name is taken from the cached parent unique name and looked up in the cache.
	 * Without a cache entry the server is queried and the first member returned is used.
	 */
	MeasureRecord getParentMeasureRecord(EssbaseConnection connection, QueryParameters parameters) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		MeasureRecord record = null;
		EssbaseMemberCacheItem member = metadataCache.findMemberCacheItem(null, parameters.memberName);
		if(member != null) {
			int levelNumber = member.getLevelNumber();
			// The parent lookup from the cache is attempted only when the level number is above 0;
			// at 0 the result stays null.
			if(levelNumber > 0) {
				String parentUniqueName = member.getParentUniqueName();
				String parentName = EssbaseUtil.extractName(parentUniqueName);
				EssbaseMemberCacheItem parentMember = metadataCache.findMemberCacheItem(null, parentName);
				record = parentMember.createMeasureRecord(null, parameters.aliasTableNames, localizedStringHelper);								
			}
		} else {
			// On a cache miss the parent comes from the query below, and null is returned when it
			// yields no member.
			EssbaseWrappers essbaseAPI = connection.getEssAPI();
			IEssMemberSelection mbrSel = connection.openMbrSel();								
			essbaseAPI.executeQuery(mbrSel, 
					parameters.memberName,
					7,  // get the parent
					parameters.dimName, "", parameters);
			IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
			int essMembersCount = essbaseAPI.getCount(essMembers);
			if (essMembersCount > 0) {
				IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, 0);				
				member = metadataCache.addMember(essMember, essbaseAPI.getMemberName(essMember), parameters.dimName);
				record = member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper);
			} 
			connection.releaseMbrSel(mbrSel);
		}
		return record;
	}


	/**
	 * Adds the children of the measure in parameters, within the from/size page. A cached item
	 * with cardinality 0 means no children, so the server is not queried; the cache is checked
	 * under the parent taken from the unique name and then without a parent.
	 */
	void getChildrenMeasureRecords(EssbaseConnection connection, 
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		// Taken from the raw unique name, so a measure known only under a specific parent can
		// still be recognised as childless.
		String parentName = EssbaseUtil.extractParentName(parameters.memberUniqueName);
		EssbaseMemberCacheItem cachedMember = null;
		cachedMember = metadataCache.findMemberCacheItem(parentName, parameters.memberName);
		if ((cachedMember != null) && (cachedMember.getCardinality() == 0)) {
			return;
		}
		cachedMember = metadataCache.findMemberCacheItem(null, parameters.memberName);
		if ((cachedMember !=null) && (cachedMember.getCardinality() == 0)) { 
			return;
		}			

		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		StringBuilder buffer = new StringBuilder();
		buffer.append(STR_CHILDREN)
		.append(parameters.memberName)
		.append(STR_QUOTATION_BRKT);

		IEssMemberSelection mbrSel = connection.openMbrSel();								
		essbaseAPI.executeQuery(mbrSel, 
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				buffer.toString(), fetchLimit(parameters.from, parameters.size));

		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		// The server returns at most from + size children, and the loop skips the first from of
		// them. For example, from=5 and size=10 fetch up to 15 members and add those at positions
		// 5 to 14, that is 10 records.
		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);

			EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
			measuresFound.add(member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
		}
		connection.releaseMbrSel(mbrSel);

	}


	/**
	 * Adds the siblings of the measure within the from/size page, leaving out the measure itself
	 * by exact name comparison.
	 */
	void getSiblingMeasureRecords(EssbaseConnection connection, 
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		StringBuilder buffer = new StringBuilder();
		buffer.append(STR_SIBLINGS)
		.append(parameters.memberName)
		.append(STR_QUOTATION_BRKT);
		
		IEssMemberSelection mbrSel = connection.openMbrSel();
		essbaseAPI.executeQuery(mbrSel,
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				buffer.toString(), fetchLimit(parameters.from, parameters.size));
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);

			// @SIBLINGS output can include the member itself, so it is filtered out by name here.
			if (!memberName.equals(parameters.memberName))  { 
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
				measuresFound.add(member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
			}
		}
		connection.releaseMbrSel(mbrSel);
	}

	/**
	 * Adds every descendant of the measure within the from/size page, caching each member with the
	 * request's dimension name.
	 */
	void getDescendantMeasureRecords(EssbaseConnection connection, 
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		StringBuilder buffer = new StringBuilder();
		buffer.append(STR_DESCENDANTS)
		.append(parameters.memberName)
		.append(STR_QUOTATION_BRKT);

		IEssMemberSelection mbrSel = connection.openMbrSel();
		essbaseAPI.executeQuery(mbrSel, 
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				buffer.toString(), fetchLimit(parameters.from, parameters.size));

		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);
			EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);			
			measuresFound.add(member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
		}
		connection.releaseMbrSel(mbrSel);;
	}


	/**
	 * Walks upward from the measure through cached parent unique names and adds each ancestor
	 * whose level number is above 0; ancestors at level 0 are passed through without being
	 * returned. The walk ends when an item reports no parent unique name.
	 */
	void getAncestorMeasureRecords(EssbaseConnection connection,
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		// The walk starts from the item addMember returns for the measure name with no Essbase
		// member; later steps use findMemberCacheItem with no parent name.
		EssbaseMemberCacheItem member = metadataCache.addMember(null, parameters.memberName, parameters.dimName);
		for (String parentUniqueName = member.getParentUniqueName(); 
		parentUniqueName != null;
		parentUniqueName = member.getParentUniqueName()) {
			String parentName = EssbaseUtil.extractName(parentUniqueName);
			member = metadataCache.findMemberCacheItem(null, parentName);
			// Level 0 ancestors are skipped, unlike in getAncestorMemberRecords, which adds every
			// ancestor.
			if (member.getLevelNumber() > 0) {
				measuresFound.add(member.createMeasureRecord(null, parameters.aliasTableNames, localizedStringHelper));
			}
		}
	}


	/**
	 * Returns the measures of one level, optionally expanded by tree operators. Without operators
	 * the level's members are paged directly. With operators, each level member is expanded with
	 * no paging and the from/size window is then applied across the concatenated results.
	 */
	void getLevelMeasureRecords(EssbaseConnection connection,
			String levelName,
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		IEssMemberSelection mbrSel = connection.openMbrSel();
		getMembersFromDimension(connection, mbrSel, levelName, parameters);

		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		// Without tree operators, paging works as in the other helpers: fetch up to from + size
		// and skip the first from.
		if (parameters.treeOpSet.isEmpty()) {
			for(int i = parameters.from; i < essMembersCount; ++i) {
				IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
				String memberName = essbaseAPI.getMemberName(essMember);
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
				measuresFound.add(member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
			}
		} else {
			// localFrom and localSize carry the window across members. For example, from=3 and
			// size=4: a first member yielding 2 measures is skipped entirely (localFrom becomes
			// 1); a second yielding 5 contributes positions 1 to 4 (4 measures); localSize reaches
			// 0 and the loop stops.
			int localFrom = parameters.from;
			int localSize = parameters.size;
			QueryParameters params = new QueryParameters();
			params.dimName = parameters.dimName;
			params.treeOpSet = parameters.treeOpSet;
			params.from = 0;
			params.size = Integer.MAX_VALUE;
			params.aliasTableNames = parameters.aliasTableNames;
			params.currentAliasTableName = parameters.currentAliasTableName;
			for (int i = 0; i < essMembersCount; i++) {
				IEssMember essMbr = (IEssMember) essbaseAPI.getAt(essMembers, i);
				List<MeasureRecord> msresFound = new ArrayList<MeasureRecord>();
				params.memberName = essbaseAPI.getMemberName(essMbr);
				// The nested call takes a level number as generation minus one, so a generation 3
				// member is passed as level 2.
				params.levelNumber = essbaseAPI.getGenerationNumber(essMbr) - 1;
				getMeasureRecords(connection, null, params, msresFound);
				int count = msresFound.size();
				// A member whose whole expansion falls before the window start only reduces the
				// remaining offset.
				if(localFrom >= count) {
					localFrom -= count;
					continue;
				}
				count = Math.min(localSize, count - localFrom);
				for (int j = localFrom; j < localFrom + count; j++) {
					measuresFound.add(msresFound.get(j));
				}
				localSize -= count;
				localFrom = 0;
				if(localSize <= 0) {
					break;
				}
			}
		}
		connection.releaseMbrSel(mbrSel);;
	}

	/**
	 * Returns every measure of the measure dimension, running query type 2 on the dimension's own
	 * name. The loop starts at index 0, so parameters.from is not applied here.
	 */
	void getAllMeasureRecords(EssbaseConnection connection, 
			QueryParameters parameters,
			List<MeasureRecord> measuresFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		IEssMemberSelection mbrSel = connection.openMbrSel();								
		// The parameters object travels to executeQuery with the dimension name as both member and
		// dimension.
		essbaseAPI.executeQuery(mbrSel, 
				parameters.dimName,
				2,
				parameters.dimName,
				"", parameters);
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		for(int i = 0; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);
			EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
			measuresFound.add(member.createMeasureRecord(essMember, parameters.aliasTableNames, localizedStringHelper));			
		}

		connection.releaseMbrSel(mbrSel);;
	}

	private void getMemberRecordsWithMUN(EssbaseConnection connection, 
			String levelName,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {

		// Member counterpart of the measure dispatch: no tree operators returns just the member;
		// otherwise SELF first, then each operator in the enum set's order, with an unknown
		// operator throwing. levelName plays no part here.
		if (parameters.treeOpSet.isEmpty()) {
			membersFound.add(getSingleMemberRecord(connection, parameters, null));
		} else {
			if (parameters.treeOpSet.contains(TreeOperatorEnum.SELF)) {										
				membersFound.add(getSingleMemberRecord(connection, parameters, null));
			}
			// the tree op set is not empty
			for(TreeOperatorEnum treeOp: parameters.treeOpSet) {
				switch(treeOp) {
				case SELF:
					break;
				case PARENT:
					MemberRecord record = getParentMemberRecord(connection, parameters);
					if (record != null) {
						membersFound.add(record);
					}
					break;
				case CHILDREN:
					getChildrenMemberRecords(connection, parameters, membersFound);										
					break;
				case SIBLINGS:
					getSiblingMemberRecords(connection, parameters, membersFound);										
					break;
				case DESCENDANTS:
					getDescendantMemberRecords(connection, parameters, membersFound);										
					break;
				case ANCESTORS:
					getAncestorMemberRecords(connection, parameters, membersFound);										
					break;
				default:
					throw new EssbaseRuntimeException(
							EssbaseMessageKeys.ERR_INVALID_TREE_OP,
							treeOp.toString());
				}
			}			
		}

	}

	/**
	 * Handles a member whose unique name names a parent other than the one the server records for
	 * it, as decided in getMemberRecords. Every operator is answered from the parent taken from
	 * the unique name: SELF picks the member out of that parent's children, PARENT returns that
	 * parent, SIBLINGS returns the parent's other children, and ANCESTORS returns the parent and
	 * then its ancestors.
	 */
	private void getMemberRecordsWithMUNforSharedMember(EssbaseConnection connection, 
			String levelName,
			QueryParameters params,
			List<MemberRecord> membersFound) {

		// we have shared member, take the parent from its unique name
		String parentName = EssbaseUtil.extractParentName(params.memberUniqueName);

		// A fresh object is used so that the caller's parameters stay unchanged; it describes the
		// parent, one level up from the member.
		QueryParameters parameters = new QueryParameters();
		parameters.dimName = 	params.dimName;
		parameters.memberName = parentName;
		parameters.memberUniqueName = ""; 
		parameters.levelNumber = params.levelNumber - 1;
		parameters.from = params.from;
		parameters.size = params .size;
		parameters.aliasTableNames = params.aliasTableNames;

		List<MemberRecord> tempList = new ArrayList<MemberRecord>();

		if (params.treeOpSet.isEmpty()) {
			getChildrenMemberRecords(connection, parameters, tempList);
			for(MemberRecord m : tempList) {				
				if(m.getName().equals(params.memberName)) {
					membersFound.add(m);
				}
			}
		} else {
			if (params.treeOpSet.contains(TreeOperatorEnum.SELF)) {	
				// To find the member among its siblings, all of the parent's children are fetched
				// regardless of the page size; the size is restored before the other operators
				// run.
				parameters.size = Integer.MAX_VALUE;
				getChildrenMemberRecords(connection, parameters, tempList);
				for(MemberRecord m : tempList) {				
					if(m.getName().equals(params.memberName)) {
						membersFound.add(m);
					}
				}
			}
			parameters.size = params .size;
			for(TreeOperatorEnum treeOp: params.treeOpSet) {
				switch(treeOp) {
				case SELF:
					// we add it above
					break;
				case CHILDREN:
					break;
				// For a shared member, the parent is the one named in its unique name, read
				// through getSingleMemberRecord.
				case PARENT:
					MemberRecord record = getSingleMemberRecord(connection, parameters, null);
					if (record != null) {
						membersFound.add(record);
					}
					break;
				// Siblings are the children of the parent from the unique name, minus the member
				// itself; the list is cleared first because the SELF branch may have filled it.
				case SIBLINGS:
					tempList.clear();
					getChildrenMemberRecords(connection, parameters, tempList);
					for(MemberRecord m : tempList) {						
						if (!m.getName().equals(params.memberName)) {
							membersFound.add(m);
						}
					}
					break;
				case DESCENDANTS:
					break;
				// The named parent is added explicitly because getAncestorMemberRecords starts
				// above the member it is given.
				case ANCESTORS:
					MemberRecord parentRecord = getSingleMemberRecord(connection, parameters, null);
					if (parentRecord != null) {
						membersFound.add(parentRecord);
					}
					getAncestorMemberRecords(connection, parameters, membersFound);										
					break;
				default:
					throw new EssbaseRuntimeException(
							EssbaseMessageKeys.ERR_INVALID_TREE_OP,
							treeOp.toString());
				}
			}			
		}
	}

	/**
	 * Routes a member request. A member is treated as shared when its unique name contains a
	 * parent that differs from the parent recorded for it; for example, a unique name with parent
	 * "East" for a member whose recorded parent is "West". Then a member name goes to the shared
	 * or normal path, a dimension without member goes to getDimensionMemberRecords, and neither
	 * goes to getAllMemberRecords.
	 */
	private void getMemberRecords(EssbaseConnection connection, 
			String levelName,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		// The shared check needs a parent in the unique name; without one the member is not looked
		// up here and is treated as unshared.
		String parentName = EssbaseUtil.extractParentName(parameters.memberUniqueName);
		boolean isSharedMember = false;
		String recordParent = STR_EMPTY;
		if(parentName != null) {
			MemberRecord member = getSingleMemberRecord(connection, parameters, null);
			if(member != null) {
				recordParent = EssbaseUtil.extractName(member.getParentUniqueName());
				isSharedMember = !parentName.equals(recordParent); 
			}
		}		
		// A member name sends the request to one of the two member paths above; otherwise the
		// dimension name decides the path.
		if (parameters.memberName != null) {
			if(isSharedMember) {
				// we have shared member
				getMemberRecordsWithMUNforSharedMember(connection, levelName, parameters, membersFound);
			} else {
				getMemberRecordsWithMUN(connection, levelName, parameters, membersFound);
			}
		} else if (parameters.dimName != null) {
			// member name was not specified, so we're looking at levels and dimension name
			getDimensionMemberRecords(connection, levelName, parameters, membersFound);

		} else {
			getAllMemberRecords(connection, parameters, membersFound);
		}
	}	

	/**
	 * Get a single member.  The metadata cache is checked first; otherwise the member is
	 * taken from essMbr or, if that is null, queried from the cube by its name.
	 * @param connection -- the Essbase Connection
	 * @param parameters -- the pared down restriction information
	 * @param essMbr     -- an already retrieved essbase member, or null
	 * @return the MemberRecord requested
	 */
	MemberRecord getSingleMemberRecord(EssbaseConnection connection, QueryParameters parameters, IEssMember essMbr) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();


		MemberRecord record = null;
		String parentName = null;
		// A shared Essbase member is looked up in the cache together with its parent name, so each
		// shared occurrence is kept apart from the primary member with the same name.
		if(essMbr != null) {
			if (essbaseAPI.isSharedMember(essMbr)) {
				parentName = essbaseAPI.getParentMemberName(essMbr);
			}
		}
		// A cache hit builds the record without any server call.
		EssbaseMemberCacheItem member = metadataCache.findMemberCacheItem(parentName, parameters.memberName);				
		if (member != null) {
			record = member.createMemberRecord(null, parameters.aliasTableNames, localizedStringHelper);
		} else {
			IEssMember essMember = essMbr;
			IEssMemberSelection mbrSel = null;
			// When no Essbase member was passed in, the member is read with @MEMBER("name"), and
			// an empty result throws an invalid member name error.
			if (essMember == null) {
				StringBuilder buffer = new StringBuilder();								
				buffer.append(STR_MEMBER)
				.append(parameters.memberName)
				.append(STR_QUOTATION_BRKT);								

				mbrSel = connection.openMbrSel();								
				essbaseAPI.executeQuery(mbrSel, 
						" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
						buffer.toString());
				IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
				int essMembersCount = essbaseAPI.getCount(essMembers);
				if (essMembersCount < 1) {
					throw new EssbaseRuntimeException(
							EssbaseMessageKeys.ERR_INVALID_MEMBER_NAME,
							parameters.memberName);
				}
				essMember = (IEssMember)essbaseAPI.getAt(essMembers, 0);
			}

			member = metadataCache.addMember(essMember, parameters.memberName, parameters.dimName);
			record = member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper);

			// Only a selection opened in this method is released here; a member passed in by the
			// caller needs none.
			if (mbrSel != null) {
			connection.releaseMbrSel(mbrSel);
			}
		}
		return record;
	}

	/**
	 * Returns the parent member or null, as getParentMeasureRecord does for measures: from the
	 * cache when the member is cached and its level number is above 0, otherwise from a parent
	 * query whose first result is added to the cache.
	 */
	MemberRecord getParentMemberRecord(EssbaseConnection connection, QueryParameters parameters) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		MemberRecord record = null;
		EssbaseMemberCacheItem member = metadataCache.findMemberCacheItem(null, parameters.memberName);
		if(member != null) {
			int levelNumber = member.getLevelNumber();
			if(levelNumber > 0) {
				String parentUniqueName = member.getParentUniqueName();
				String parentName = EssbaseUtil.extractName(parentUniqueName);
				EssbaseMemberCacheItem parentMember = metadataCache.findMemberCacheItem(null, parentName);
				record = parentMember.createMemberRecord(null, parameters.aliasTableNames, localizedStringHelper);								
			}
		} else {

			EssbaseWrappers essbaseAPI = connection.getEssAPI();
			IEssMemberSelection mbrSel = connection.openMbrSel();								
			essbaseAPI.executeQuery(mbrSel, 
					parameters.memberName,
					7,  // get the parent
					parameters.dimName, "", parameters);
			IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
			int essMembersCount = essbaseAPI.getCount(essMembers);
			if (essMembersCount > 0) {
				IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, 0);				
				member = metadataCache.addMember(essMember, essbaseAPI.getMemberName(essMember), parameters.dimName);
				record = member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper);
			} 
			connection.releaseMbrSel(mbrSel);;
		}
		return record;
	}

	/**
	 * Adds the children of the member in parameters within the from/size page. A cached item with
	 * cardinality 0 ends the call without a query; unlike the measure version, the cache is
	 * checked only under the parent taken from the unique name.
	 */
	void getChildrenMemberRecords(EssbaseConnection connection,	

			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		
		// With no parent part in the unique name, the parent name passed to the cache lookup is
		// whatever extractParentName returns for it.
		String parentName = EssbaseUtil.extractParentName(parameters.memberUniqueName);
		EssbaseMemberCacheItem cachedMember = metadataCache.findMemberCacheItem(parentName, parameters.memberName);
		if (cachedMember != null) {
			if (cachedMember.getCardinality() == 0) {
				return;
			}
		}
		
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		StringBuilder buffer = new StringBuilder();
		buffer.append(STR_CHILDREN)
		.append(parameters.memberName)
		.append(STR_QUOTATION_BRKT);

		IEssMemberSelection mbrSel = connection.openMbrSel();								
		essbaseAPI.executeQuery(mbrSel, 
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				buffer.toString(), fetchLimit(parameters.from, parameters.size));

		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		// Same paging as the other helpers: fetch up to from + size, then skip the first from
		// entries.
		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);

			EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
			membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
		}
		connection.releaseMbrSel(mbrSel);;

	}


	/**
	 * Adds the siblings of the member within the from/size page, leaving out the member itself by
	 * exact name.
	 */
	void getSiblingMemberRecords(
			EssbaseConnection connection,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		StringBuilder buffer = new StringBuilder();
		buffer.append(STR_SIBLINGS)
		.append(parameters.memberName)
		.append(STR_QUOTATION_BRKT);
		
		IEssMemberSelection mbrSel = connection.openMbrSel();
		essbaseAPI.executeQuery(mbrSel,
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				buffer.toString(), fetchLimit(parameters.from, parameters.size));
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);

			if (!memberName.equals(parameters.memberName))  { 
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
				membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
			}
		}
		connection.releaseMbrSel(mbrSel);;
	}

	/**
	 * Adds every descendant of the member within the from/size page, caching each under the
	 * request's dimension name.
	 */
	void getDescendantMemberRecords(
			EssbaseConnection connection,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		StringBuilder buffer = new StringBuilder();
		buffer.append(STR_DESCENDANTS)
		.append(parameters.memberName)
		.append(STR_QUOTATION_BRKT);

		IEssMemberSelection mbrSel = connection.openMbrSel();
		essbaseAPI.executeQuery(mbrSel,
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				buffer.toString(), fetchLimit(parameters.from, parameters.size));

		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);
			EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);			
			membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
		}
		connection.releaseMbrSel(mbrSel);;
	}


	/**
	 * Walks upward through cached parent unique names and adds a record for every ancestor,
	 * including those at level 0, until an item reports no parent.
	 */
	void getAncestorMemberRecords(EssbaseConnection connection,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();

		EssbaseMemberCacheItem member = metadataCache.addMember(null, parameters.memberName, parameters.dimName);
		for (String parentUniqueName = member.getParentUniqueName(); 
		parentUniqueName != null;
		parentUniqueName = member.getParentUniqueName()) {
			String parentName = EssbaseUtil.extractName(parentUniqueName);
			member = metadataCache.findMemberCacheItem(null, parentName);
			membersFound.add(member.createMemberRecord(null, parameters.aliasTableNames, localizedStringHelper));
		}
	}

	/**
	 * Treats each PPDS code as a member name and runs the normal member lookup for it, appending
	 * to the same result list. A code that equals a dimension name also becomes the dimension
	 * name. Null codes are skipped with a warning.
	 */
	private void getMemberRecordsFromPPDSCodes(EssbaseConnection connection,
			Collection<String> ppdsCodes,
			String levelName,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {

		for (String ppdsCode : ppdsCodes) {
			if (ppdsCode != null) {

				// The dimension list is built for every non-null code; the parameters object is
				// shared across codes, so a dimension name set by one code stays for the codes
				// after it unless another match replaces it.
				List<DimensionRecord> records = getDimensionRecords(connection, null, null);
				if (records != null) {
					for (DimensionRecord dr : records) {
						if (ppdsCode.equals(dr.getName())) {
							parameters.dimName = ppdsCode;
							break;
						}
					}
				}

				// Setting the member name sends getMemberRecords down the member-name path rather
				// than the dimension path.
				parameters.memberName = ppdsCode;
				getMemberRecords(connection, 
						levelName, 
						parameters, 
						membersFound);

			} else {
				if (logger.isOn(LogLevel.WARN)) {
					logger.log(LogLevel.WARN, "Empty PPDSCode restriction");
				}
			}
		}
		return;
	}


	/**
	 * Returns members of a dimension or level, optionally expanded by tree operators. Without
	 * operators the selected members are paged directly; with operators each selected member is
	 * expanded in full and the from/size window is applied across the concatenated results, as in
	 * getLevelMeasureRecords.
	 */
	void getDimensionMemberRecords(EssbaseConnection connection, 
			String levelName,
			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		IEssMemberSelection mbrSel = connection.openMbrSel();
		getMembersFromDimension(connection, mbrSel, levelName, parameters);

		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		if (parameters.treeOpSet.isEmpty()) {
			for(int i = parameters.from; i < essMembersCount; ++i) {
				IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);	
				String memberName = essbaseAPI.getMemberName(essMember);
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, parameters.dimName);
				membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
			}
		} else {
			// For example, from=0 and size=3 with expansions of 2 and 4 members take both of the
			// first and the first one of the second, then stop because localSize reaches 0.
			int localFrom = parameters.from;
			int localSize = parameters.size;
			QueryParameters params = new QueryParameters();
			params.treeOpSet = parameters.treeOpSet;
			params.from = 0;
			params.size = Integer.MAX_VALUE;
			params.currentAliasTableName = parameters.currentAliasTableName;
			for (int i = 0; i < essMembersCount; i++) {
				IEssMember essMbr = (IEssMember) essbaseAPI.getAt(essMembers, i);
				List<MemberRecord> mbrsFound = new ArrayList<MemberRecord>(); 
				// Each nested request uses the dimension and name of the member itself, and
				// generation minus one as its level number.
				params.dimName = essbaseAPI.getDimensionName(essMbr);
				params.memberName = essbaseAPI.getMemberName(essMbr);
				params.levelNumber = essbaseAPI.getGenerationNumber(essMbr) - 1;
				getMemberRecords(connection, null, params, mbrsFound);
				int count = mbrsFound.size();
				if(localFrom >= count) {
					localFrom -= count;
					continue;
				}
				count = Math.min(localSize, count - localFrom);
				for (int j = localFrom; j < localFrom + count; j++) {
					membersFound.add(mbrsFound.get(j));
				}
				localSize -= count;
				localFrom = 0;
				if(localSize <= 0) {
					break;
				}
			}
		}
		connection.releaseMbrSel(mbrSel);;
	}



	/**
	 * Runs the member selection for a dimension, for example:
	 * 
	 * by level number		@GENMBRS ("Country", 1)
	 * by level name		@GENMBRS ("Country", "(COUNTRY)")
	 * otherwise all members of the dimension
	 * @param connection
	 * @param mbrSel
	 * @param levelName
	 * @param parameters
	 */

	void getMembersFromDimension(EssbaseConnection connection, 
			IEssMemberSelection mbrSel,
			String levelName,
			QueryParameters parameters) {
		
		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		// A level number selects by generation, computed as level number plus one, with one more
		// added for the measure dimension. For example, level 1 in "Market" gives @GENMBRS
		// ("Market", 2), while level 1 in the measure dimension gives generation 3.
		if (parameters.levelNumber >= 0) {
			EssbaseMetadataCache metadataCache = connection.getMetadataCache();
			int levelNumber = parameters.levelNumber;
			// parameters.dimName must be set on this path, since it is compared here.
			if (parameters.dimName.equals(metadataCache.getMeasureDimensionName())) {
				++levelNumber;
			}
			StringBuilder buffer = new StringBuilder();
			buffer.append(EssbaseMetadataProvider.STR_GENMBRS)
			.append(parameters.dimName)
			.append(EssbaseMetadataProvider.STR_QUOTATION_COMMA)
			.append(Integer.toString(levelNumber+1))
			.append(EssbaseMetadataProvider.STR_CLOSE_BRKT);
			essbaseAPI.executeQuery(mbrSel,
					" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
					buffer.toString(), fetchLimit(parameters.from, parameters.size));
		} else if (levelName != null) {
			// Example: @GENMBRS ("Country", "(COUNTRY)")
			StringBuilder buffer = new StringBuilder();
			// A level name is quoted as the second argument, as in the example above.
			buffer.append(STR_GENMBRS)
			.append(parameters.dimName)
			.append(STR_QUOTATION_COMMA);
			buffer.append(STR_QUOTATION)
			.append(levelName)
			.append(STR_QUOTATION_BRKT);
			essbaseAPI.executeQuery(mbrSel,				
					" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
					buffer.toString(), fetchLimit(parameters.from, parameters.size));
		} else {
			QueryParameters essQueryParams = new QueryParameters();
			essQueryParams.currentAliasTableName = parameters.currentAliasTableName;
			essQueryParams.from = 0;
			// The server fetch limit covers from + size because the caller skips the first from
			// entries itself. The sum is capped at Integer.MAX_VALUE.
			essQueryParams.size = fetchLimit(parameters.from, parameters.size);
			// Query type 12 with the wildcard reads the whole dimension, limited to the computed
			// fetch size and starting at 0.
			essbaseAPI.executeQuery(mbrSel,
					null,
					12,
					parameters.dimName,
					ASTER, essQueryParams);
		}
	}

	/**
	 * Reads members dimension by dimension over every REGULAR dimension, using one selection for
	 * all of them, and stops as soon as the total reaches parameters.size. The loop starts at
	 * index 0 in each dimension, so parameters.from is not applied.
	 */
	void getAllMemberRecords(EssbaseConnection connection, 
			QueryParameters parameters,
			List<MemberRecord> membersFound) {
		
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();


		List<EssbaseDimensionCacheItem> cashedDimensions = getCachedDimensions(connection, null, parameters.aliasTableNames, DimensionType.REGULAR);
		Iterator<EssbaseDimensionCacheItem> iter = cashedDimensions.iterator(); 
		int totalCount = 0;
		boolean isContinue = true;
		IEssMemberSelection mbrSel = connection.openMbrSel();
		// isContinue ends the outer loop once the inner loop has filled the requested size.
		while(isContinue && iter.hasNext()) {
			EssbaseDimensionCacheItem dimension = iter.next();
			String dimensionName = dimension.getName();
			// The parameters object is passed to each per-dimension query together with the
			// dimension name.
			essbaseAPI.executeQuery(mbrSel,
					null,
					12,
					dimensionName,
					ASTER,
					parameters);

			IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
			int essMembersCount = essbaseAPI.getCount(essMembers);

			for(int i = 0; i < essMembersCount; ++i) {
				IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);

				String memberName = essbaseAPI.getMemberName(essMember);
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, dimensionName);
				membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
				++totalCount;

				// The count spans dimensions: with size 5 and 3 members in the first dimension,
				// only 2 are taken from the second.
				if(totalCount >= parameters.size) {
					isContinue = false;
					break;
				}
			}

		}
		connection.releaseMbrSel(mbrSel);
	}
	
    /**
     * Answers a MEMBER_TYPE property request for one member. The member's formula is read, a
     * member with a formula is reported as CALCULATED and any other as REGULAR, and the record
     * carries only name, unique name and type. Any other property throws an unsupported
     * combination error.
     */
    private void getMemberProperty(EssbaseConnection essConnection, 
    		String memberProperty, 
    		QueryParameters inputParameters, 
    		List<MemberRecord> membersFound) {
    	
        // MEMBER_TYPE is the only property this method answers.
        if(!"MEMBER_TYPE".equals(memberProperty)) {
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_UNSUPPORTED_RESTRICTION_COMBINATION);
        }        
        String cmd = generateCMD(essConnection, inputParameters);
        
    	IEssMemberSelection mbrSel = essConnection.openMbrSel();									        
        try {
            EssbaseWrappers essbaseAPI = essConnection.getEssAPI();
            essbaseAPI.executeQuery(mbrSel, "<OutputType Binary <SelectMbrInfo(MemberName,MemberFormula)", cmd);
            
    		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
    		if(essbaseAPI.getCount(essMembers) < 1) {
    			throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_MEMBER_NAME, inputParameters.memberUniqueName);
    		}
    		                        
            IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, 0);
            
            // create member record                        
            MemberRecord memberRec = new MemberRecord();
            memberRec.setName(inputParameters.memberName);
            memberRec.setUniqueName(inputParameters.memberUniqueName);
            
            // The formula flag comes from the MemberFormula field requested in the output spec
            // above.
            boolean isMemberFormula = essbaseAPI.isFormula(essMember);
            if(isMemberFormula) {
                memberRec.setType(MemberTypeEnum.CALCULATED);
            } else {
                memberRec.setType(MemberTypeEnum.REGULAR);
            }            
            membersFound.add(memberRec);                                                                        
        }
        catch(EssbaseRuntimeException e) {        	
        	// Wrapping adds the generated command to the error, and the finally block releases the
        	// selection on success and failure alike.
        	throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_MEMBER_QUERY_ERROR, e, cmd);
        }        
        finally{
			essConnection.releaseMbrSel(mbrSel);
		}
    }
    
    /**
     * @param essConnection -- the connection to the server
     * @param inputParameters -- the parameters that we use to get a member
     * @return -- the member selection command for the member
     */
    private String generateCMD(EssbaseConnection essConnection, QueryParameters inputParameters) {
    	
        /**
         * empty name cannot be used in the command line
         */
        if(inputParameters.memberName == null) {
        	if (logger.isOn(LogLevel.ERROR)) {
        		logger.log(LogLevel.ERROR,"Member name is not set.");      	
        	}
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_UNSUPPORTED_RESTRICTION_COMBINATION);
        }
                    
        // A null member name was rejected above, so the command always names a member.
        EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
        
        String memberName = null;
        // When duplicate member names are allowed, the unique name is used, since a plain name
        // could match more than one member; otherwise the plain name is used, for example
        // @MEMBER("Sales").
        if (metadataCache.isDuplicateMembersAllowed()) {
        	memberName = inputParameters.memberUniqueName;
        } else {
        	memberName = inputParameters.memberName;
        }
        
        StringBuilder cmd = new StringBuilder("@MEMBER(\"");
        cmd.append(memberName).append("\")");

        if (logger.isOn()) {            
            StringBuilder buf = new StringBuilder();
            buf.append("Generated command line for member types retrieval: ").append(cmd);
            logger.log(buf.toString());            
        }
                
        return cmd.toString();
    }
    
    /**
     * Searches members with the criteria, filtering on the client through EssbaseMemberSearch with
     * the alias table of the run locale language. With a member name, the member itself is
     * returned, or SELF plus its children or descendants, in which case at least one of CHILDREN
     * and DESCENDANTS must be in the set. Without one, a single dimension or every regular
     * dimension in turn is searched.
     */
    private void getMemberRecordsSearch(
    		EssbaseConnection connection,
            String levelName,
            QueryParameters inputParameters, 
            MASearchCriteria searchCriteria,
            List<MemberRecord> membersFound) {
        
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
        // The alias table is picked by the run locale's language; with no alias map, or no entry
        // for that language, the helper receives null.
        String runLocaleLanguage = localizedStringHelper.getRunLocaleLanguage();    	
    	String runLocaleAiasTable = null;
    	if(inputParameters.aliasTableNames != null) {
    		runLocaleAiasTable = inputParameters.aliasTableNames.get(runLocaleLanguage);
    	}
    	EssbaseMemberSearch memberSearchHelper = new EssbaseMemberSearch(essbaseAPI, runLocaleAiasTable, searchCriteria);
    	
        // The member-name path uses no level name; search applies only to the children or
        // descendants below the member.
        if (inputParameters.memberName != null) {

            if (inputParameters.treeOpSet.isEmpty()) {
                membersFound.add(getSingleMemberRecord(connection, inputParameters, null));
            } else {
                // the tree op set is not empty which means member tree is specified.
                if (inputParameters.treeOpSet.contains(TreeOperatorEnum.SELF)) {                                        
                    membersFound.add(getSingleMemberRecord(connection, inputParameters, null));
                }
                // member search supports only children and descendants tree operators
                if (!inputParameters.treeOpSet.contains(TreeOperatorEnum.CHILDREN) && 
                		!inputParameters.treeOpSet.contains(TreeOperatorEnum.DESCENDANTS)) {
                    throw new  EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_TREE_OP,
                    		inputParameters.treeOpSet.toString());
                }
                searchChildMembers(connection, inputParameters, memberSearchHelper, membersFound);
            }
        } else {
        	// Without a dimension, each regular dimension is searched in turn with one shared
        	// selection; dimName is overwritten on the caller's parameters for each dimension.
        	if(inputParameters.dimName == null) {
        		List<EssbaseDimensionCacheItem> cashedDimensions = getCachedDimensions(connection, null, inputParameters.aliasTableNames, DimensionType.REGULAR);
        		Iterator<EssbaseDimensionCacheItem> iter = cashedDimensions.iterator();
        		IEssMemberSelection mbrSel = connection.openMbrSel();			        		
        		while(iter.hasNext()) {
        			EssbaseDimensionCacheItem dimension = iter.next();
        			inputParameters.dimName = dimension.getName();
        			searchMembersInDimension(connection, levelName, inputParameters, mbrSel, memberSearchHelper, membersFound);        			
        			// searchMembersInDimension leaves the remaining budget in parameters.size, so
        			// the loop stops once the requested number of matches has been found.
        			if(inputParameters.size <= 0) {
						break;
					}
        		}
        		connection.releaseMbrSel(mbrSel);
        		return;
        	}        		
        	IEssMemberSelection mbrSel = connection.openMbrSel();        		        	
        	searchMembersInDimension(connection, levelName, inputParameters, mbrSel, memberSearchHelper, membersFound);
        	connection.releaseMbrSel(mbrSel);
        }
    	        
    }
    
    /**
     * Reads all children or descendants of the member and keeps those accepted by the search
     * helper, up to the original size. The size is set to unlimited before the query and stays so
     * on return.
     */
    private void searchChildMembers(
    		EssbaseConnection connection,
    		QueryParameters parameters,
    		EssbaseMemberSearch memberSearchHelper,
    		List<MemberRecord> membersFound) {
    	
    	EssbaseMetadataCache metadataCache = connection.getMetadataCache();
    	EssbaseWrappers essbaseAPI = connection.getEssAPI();
    	int maxCount = parameters.size;
    	int memberCount = 0;
		IEssMemberSelection mbrSel = connection.openMbrSel();
		// query type 1 selects the children, 2 the descendants
		int queryType = 1;
		if(parameters.treeOpSet.contains(TreeOperatorEnum.DESCENDANTS)) {
			queryType = 2;
		}
		// The server must return every candidate because filtering happens here; the original size
		// is kept in maxCount and limits the matches instead.
		parameters.size = Integer.MAX_VALUE;
		essbaseAPI.executeQuery(
				mbrSel,
				parameters.memberName,
				queryType,
				parameters.dimName, 
				"", parameters);
			
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		
		// from is applied to the unfiltered server list, not to the matches; with from=2 the first
		// two children are skipped whether they match or not.
		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			if (memberSearchHelper.isMemberFound(essMember)) {
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, essbaseAPI.getMemberName(essMember), parameters.dimName);
				membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
				++memberCount;
				if(memberCount >= maxCount) {
					break;
				}
			} 
		} 
		connection.releaseMbrSel(mbrSel);;
    }
    
    /**
     * Searches one dimension or level and leaves the unused budget in parameters.size: with size
     * 10 and 4 matches the size becomes 6, which the caller's next dimension then uses. Returns
     * the number of matches.
     */
    private int searchMembersInDimension(
    		EssbaseConnection connection,
    		String levelName,
    		QueryParameters parameters,
    		IEssMemberSelection mbrSel,
    		EssbaseMemberSearch memberSearchHelper,
    		List<MemberRecord> membersFound) {
    	

    	EssbaseMetadataCache metadataCache = connection.getMetadataCache();
    	EssbaseWrappers essbaseAPI = connection.getEssAPI();
    	int maxCount = parameters.size;
    	int memberCount = 0;
		// Unlimited size makes getMembersFromDimension fetch every candidate; the cap is applied
		// to matches below.
		parameters.size = Integer.MAX_VALUE;
    	
    	getMembersFromDimension(connection, mbrSel, levelName, parameters);
		
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		
		for(int i = parameters.from; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			if (memberSearchHelper.isMemberFound(essMember)) {
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, essbaseAPI.getMemberName(essMember), parameters.dimName);
				membersFound.add(member.createMemberRecord(essMember, parameters.aliasTableNames, localizedStringHelper));
				++memberCount;
				if(memberCount >= maxCount) {
					break;
				}
			} 
		} 
		// A result of 0 or less tells getMemberRecordsSearch to stop visiting dimensions.
		parameters.size = maxCount - memberCount;
		return memberCount;
	}


	/**
	 * Utility API for extracting the Level Name from the User Restriction.
	 */
	private String getLevelName(IRestrictions restrictions) {
		// Plain level name taken from the level unique name restriction by extractName; a missing
		// restriction is passed as null.
		String levelUniqueName = restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
		return EssbaseUtil.extractName(levelUniqueName);
	}

	/**
	 * Utility API for extracting the Member Name from the User Restriction.
	 */
	private String getMemberName(IRestrictions restrictions) {
		// Plain member name taken from the member unique name restriction by extractName.
		String memberUniqueName = restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
		return EssbaseUtil.extractName(memberUniqueName);
	}


	/**
	 * Utility API for extracting the Measure Name from the User Restriction.
	 */
	private String getMeasureName(IRestrictions restrictions) {
		// Plain measure name taken from the measure unique name restriction by extractName.
		String measureUniqueName = restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME, null);
		return EssbaseUtil.extractName(measureUniqueName);
	}

	/**
	 * Utility API for extracting the Property Name from the User Restriction.
	 */
	private String getPropertyName(IRestrictions restrictions) {
		// The NAME restriction is treated as a unique name and reduced to its plain part by
		// extractName.
		String propertyUniqueName = restrictions.getValueOf(RestrictionType.NAME, null);
		return EssbaseUtil.extractName(propertyUniqueName);
	}

	/**
	 * Utility API for extracting the NamedSet Name from the User Restrictions
	 */

	private String getNamedSetName(IRestrictions restrictions) {
		// The SET restriction holds the named set's unique name; the plain name is the key into
		// the named set cache.
		String namedSetUniqueName = restrictions.getValueOf(RestrictionType.SET, null);
		return EssbaseUtil.extractName(namedSetUniqueName);
	}

	/**
	 * Builds the named set and macro caches from the cube's substitution variables, each a pair of
	 * name and value. A value that resolves to members, all in one dimension that is acceptable
	 * for named sets, becomes or updates a named set. A value that resolves to no members becomes
	 * or updates a macro. One selection serves every variable and is released at the end.
	 */
	private void getNamedSetsAndMacros(EssbaseConnection connection) {

		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		IEssCube essCube = metadataCache.getEssConnectionCube();		
		// Both caches are created here before any variable is read; getMacros and getNamedSets
		// take a null cache to mean this method has not run.
		Map<String, EssbaseNamedSet> namedSetCache = metadataCache.createNamedSetCache();
		Map<String, EssbaseMacro> macroCache = metadataCache.createMacroCache();
		Map<String, IEssDimension> cachedEssDimensions = metadataCache.getEssDimensionMap();
		// Each row is read as name at index 0 and value at index 1.
		String[][] svList = essbaseAPI.getSubstitutionVariables(essCube);
		IEssIterator essMembers = null;				
		IEssMemberSelection mbrSel = connection.openMbrSel();
		for(int svNo = 0; svNo < svList.length; svNo++) {
			int essMembersCount = 0;
			String svName = svList[svNo][0];
			String svValue = svList[svNo][1];
			// The connection's metadata update marker variable is never run as a member selection.
			if (!connection.getMetadataUpdateMarkerName().equals(svName)) {
				try {
					// A value that fails as a member selection raises EssException, which is
					// caught below, so that variable is counted as resolving to no members.
					mbrSel.executeQuery(STR_SEL_MBR_INFO_DIM, svValue);
					essMembers = essbaseAPI.getMembers(mbrSel);
					essMembersCount = essbaseAPI.getCount(essMembers);
				} catch (EssException ess) {
					// one of SVs could be entered incorrectly
					// Ignore it
					essMembersCount = 0;
				}
			}
			// More than one member across different dimensions, or an attribute dimension, makes
			// getCommonDimension return null, and such a variable is stored as neither named set
			// nor macro.
			if(essMembersCount > 0) {
				// named set
				String dimensionName = getCommonDimension(cachedEssDimensions, essMembers, essMembersCount, essbaseAPI);
				if (dimensionName != null) {
					// An existing entry is updated in place rather than replaced, so objects
					// already handed out keep referring to it.
					EssbaseNamedSet namedSet = namedSetCache.get(svName);
					if (namedSet == null) {
						namedSet = new EssbaseNamedSet(connection, svList[svNo], dimensionName);
						namedSetCache.put(svName, namedSet);
					} else {
						namedSet.updateNamedSetIfRequired(svList[svNo]);
					}
				}
			} else {
				// macro
				EssbaseMacro macro = macroCache.get(svName);
				if (macro == null) {
					macro = new EssbaseMacro(connection, svList[svNo]);
					macroCache.put(svName, macro);						
				} else {
					macro.updateMacroIfRequired(svList[svNo]);
				}
			}
		} 
		connection.releaseMbrSel(mbrSel);

	}

	/**
	 * Returns the single dimension shared by all members, or null. The first member fixes the
	 * dimension; while isAttributeProperty is true, an attribute dimension is rejected there; any
	 * later member in another dimension returns null. For example, members from "Market" and
	 * "Market" give "Market", while "Market" and "Product" give null.
	 */
	public String getCommonDimension(Map<String, IEssDimension> cachedEssDimensions, IEssIterator essMembers, int essMembersCount, EssbaseWrappers essbaseAPI) {
		String dimensionName = null;
		for(int memberNo = 0; memberNo < essMembersCount; memberNo++) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, memberNo);
			String name = essbaseAPI.getDimensionName(essMember);												
			// The attribute check runs once on the first member, because every later member must
			// match its dimension anyway.
			if (memberNo == 0) {
				dimensionName = name;
				if (isAttributeProperty) {
					IEssDimension essDimension = cachedEssDimensions.get(dimensionName);
					int dimCategory = essbaseAPI.intValue(essbaseAPI.getTag(essDimension));
					// attribute dimensions are not used for named sets
					if ((dimCategory == 6) || (dimCategory == 7)) {
						return null;
					}
				}
			} else if (name.compareTo(dimensionName) != 0) {
				// Comparison is exact and case-sensitive.
				return null;
			}
		}
		return dimensionName;
	}
	
	/**
	 * Get the members from a given set and return a range of those members as member records
	 */
	private void getNamedSetMembers(EssbaseConnection connection, String namedSetName, int restrFrom, int restrSize, 
			Map<String, String> aliasTableNames,
			List<MemberRecord> namedSetMembers) {

		// Fills namedSetMembers with the members of one named set within the from/size range. The
		// set's value is refreshed from the server first, and an empty expression returns with no
		// members. An unknown name throws.
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		Map<String, EssbaseNamedSet> cache = metadataCache.getNamedSetCache();
		if (cache == null) {
			getNamedSetsAndMacros(connection);
			cache = metadataCache.getNamedSetCache();
		}
		// We should get only the one specified
		EssbaseNamedSet namedSet = cache.get(namedSetName);
		// An unknown set name is an error rather than an empty result.
		if (namedSet == null) {
			throw new EssbaseRuntimeException(
					EssbaseMessageKeys.ERR_INVALID_NAMEDSET_NAME,
					namedSetName);
		}
		
		// The refresh runs before the expression is read, so the query uses the current
		// substitution variable value.
		namedSet.refreshCachedValue(connection);
		String namedSetExpression = namedSet.getExpression();
		if(EssbaseUtil.isEmpty(namedSetExpression)) {
			return;
		}

		IEssMemberSelection mbrSel = connection.openMbrSel();
		essbaseAPI.executeQuery(mbrSel,
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				namedSetExpression, fetchLimit(restrFrom, restrSize));
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		// When the expression is a plain comma-separated list with as many parts as members
		// returned and more than one member is requested, the output follows the expression's
		// order instead of the server's. For example, the expression "West", "East" yields West
		// then East, matched by name without quotes and ignoring case.
		String[] parts = namedSetExpression.split(",");
		// a plain member list keeps the order of the expression
		if ((restrSize > 1) && (parts.length == essMembersCount)) {
			for(String part : parts) {
				// Quotes are removed and the name trimmed before matching, so "\"East\" " matches
				// the member East.
				String name = part.replaceAll("\"", "").trim();
				for(int i = restrFrom; i < essMembersCount; ++i) {
					IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
					String memberName = essbaseAPI.getMemberName(essMember);
					if (name.compareToIgnoreCase(memberName) == 0) {
						EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, null);
						namedSetMembers.add(member.createMemberRecord(essMember, aliasTableNames, localizedStringHelper));						
						break;
					}	
				}
			}
		} else {
			// Otherwise members are returned in server order, starting at restrFrom.
			for(int i = restrFrom; i < essMembersCount; ++i) {
				IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
				String memberName = essbaseAPI.getMemberName(essMember);
				EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, null);
				namedSetMembers.add(member.createMemberRecord(essMember, aliasTableNames, localizedStringHelper));
			}
		}
		connection.releaseMbrSel(mbrSel);;
	}


	
	/**
	 * Get the unique levels associated with a set value
	 */
	private void getNamedSetLevelUniqueNames(EssbaseConnection connection, String namedSetName, int restrFrom, int restrSize, 
			Map<String, String> aliasTableNames,
			List<String> levelUniqueNameList) {

		// Collects the distinct level unique names of a named set's members into
		// levelUniqueNameList, in first-seen order. Each member is still added to the cache and
		// turned into a record to obtain its level unique name.
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();

		Map<String, EssbaseNamedSet> cache = metadataCache.getNamedSetCache();
		if (cache == null) {
			getNamedSetsAndMacros(connection);
			cache = metadataCache.getNamedSetCache();
		}
		// We should get only the one specified
		EssbaseNamedSet namedSet = cache.get(namedSetName);
		if (namedSet == null) {
			throw new EssbaseRuntimeException(
					EssbaseMessageKeys.ERR_INVALID_NAMEDSET_NAME,
					namedSetName);
		}
		
		// Unlike getNamedSetMembers, an empty expression is passed to the query as is.
		namedSet.refreshCachedValue(connection);

		IEssMemberSelection mbrSel = connection.openMbrSel();
		essbaseAPI.executeQuery(mbrSel,
				" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)",
				namedSet.getExpression(), fetchLimit(restrFrom, restrSize));
		IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
		int essMembersCount = essbaseAPI.getCount(essMembers);

		// The set only tracks names already seen; returnedList keeps their first-seen order, for
		// example levels A, B, A give A, B.
		HashSet<String> levelList = new HashSet<String>(); 
		List<String> returnedList = new ArrayList<String>();
		for(int i = restrFrom; i < essMembersCount; ++i) {
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, i);
			String memberName = essbaseAPI.getMemberName(essMember);
			EssbaseMemberCacheItem member = metadataCache.addMember(essMember, memberName, null);
			MemberRecord memRec = member.createMemberRecord(essMember, aliasTableNames, localizedStringHelper);
			if (!levelList.contains(memRec.getLevelUniqueName())) {
				levelList.add(memRec.getLevelUniqueName());
				returnedList.add(memRec.getLevelUniqueName());
			}
		}
		levelUniqueNameList.addAll(returnedList);
		connection.releaseMbrSel(mbrSel);;
	}

	/**
	 * Create a catalog record to retrieve the output for the query
	 */
	private CatalogRecord createCatalogRecord(EssbaseConnection connection, IEssOlapApplication essCatalog) {

		// The application name fills name, unique name, caption and unique id alike; the
		// description is set only when the server returns one.
		CatalogRecord catalogRec = new CatalogRecord();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		String catalogName = essbaseAPI.getApplicationName(essCatalog);
		
		catalogRec.setName(catalogName);
		catalogRec.setUniqueName(catalogName);
		catalogRec.setCaption(catalogName);
		catalogRec.setUniqueId(catalogName);
		String catalogDescription = essbaseAPI.getApplicationDescription(essCatalog);
		if (catalogDescription != null) {
			catalogRec.setDescription(catalogDescription);
		}		
		return catalogRec;
	}

	/**
	 * Create a cube record from given information
	 * @param connection
	 * @param essCube -- Essbase Record
	 * @return -- the output of the query by this provider
	 */
	private CubeRecord createCubeRecord(EssbaseConnection connection, IEssCube essCube) {

		// The cube name fills name, unique name, caption and unique id, and the catalog name comes
		// from the cube itself.
		CubeRecord cubeRec = new CubeRecord();
		EssbaseWrappers essbaseAPI =connection.getEssAPI();
		String cubeName = essbaseAPI.getCubeName(essCube);
		
		cubeRec.setName(cubeName);
		cubeRec.setUniqueName(cubeName);
		cubeRec.setCaption(cubeName);
		cubeRec.setCatalogName(essbaseAPI.getCatalogName(essCube));
		cubeRec.setUniqueId(cubeName);
		String description = essbaseAPI.getCubeDescription(essCube);
		if (description != null) {
			cubeRec.setDescription(description);
		}
		// Both dates take the shared schema timestamp that getCubes set before building these
		// records.
		cubeRec.setDataUpdateDate(schemaUpdateTimeStamp);
		cubeRec.setSchemaUpdateDate(schemaUpdateTimeStamp);
		return cubeRec;
	}

	/**
	 * Returns the unique name of the first generation 2 member of the measure dimension, or null
	 * when the cache knows no measure dimension. The query is limited to a single member and asks
	 * only for the member name.
	 */
	private String getDefaultMeasureMUN(EssbaseConnection connection,
			EssbaseWrappers essbaseAPI, EssbaseMetadataCache metadataCache) {
		String defaultMeasureMUN = null;
		String measureDimName = metadataCache.getMeasureDimensionName();
		if (measureDimName != null) {
			IEssMemberSelection mbrSel = connection.openMbrSel();
			StringBuilder buf = new StringBuilder();
			// For a measure dimension "Measures" the command is @GENMBRS ("Measures",  2).
			buf.append(EssbaseMetadataProvider.STR_GENMBRS).append(measureDimName);
			buf.append(EssbaseMetadataProvider.STR_QUOTATION_COMMA)
			.append(" 2)");
			String selMbrInfo = "<OutputType Binary <SelectMbrInfo(MemberName)";
			essbaseAPI.executeQuery(mbrSel, selMbrInfo, buf.toString(), 1);
			IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);				
			IEssMember essMember = (IEssMember)essbaseAPI.getAt(essMembers, 0);
			String memberName = essbaseAPI.getMemberName(essMember);
			defaultMeasureMUN = UniqueNameGenerator.createUniqueName(measureDimName, memberName);	
			connection.releaseMbrSel(mbrSel);
		}
		return defaultMeasureMUN;
	}
	
	/**
	 * Reads the attribute associations of a regular dimension from the server and caches one
	 * property item per associated attribute dimension. Each attribute dimension is found through
	 * the ATTRIBUTE filter, which loads it into the cache when needed.
	 */
	private void cacheProperties(EssbaseConnection essConnection, EssbaseDimensionCacheItem dimension, Map<String, String> aliasTableNames) {
		EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
		EssbaseWrappers essbaseAPI = essConnection.getEssAPI();
		IEssCube essCube = metadataCache.getEssConnectionCube();
		String dimensionName = dimension.getName();
		String[][] attributes = essbaseAPI.getAssociatedAttributes(essCube, dimensionName);
		// No associations are recorded as a null list, so the dimension counts as cached and the
		// property search can skip it.
		if (attributes.length == 0) {
			metadataCache.addCacheProperties(dimensionName, null);
			return;
		}
		
		List<EssbasePropertyCacheItem> propertyList = new ArrayList<EssbasePropertyCacheItem>(attributes.length);

		for(String[] attribute: attributes) {
			// the name at index 1 is used as the attribute dimension name
			String propertyName = attribute[1];
			// The attribute dimension must pass the ATTRIBUTE filter; the first entry of the list
			// is used.
			List<EssbaseDimensionCacheItem> dimsFound = getCachedDimensions(essConnection, propertyName, aliasTableNames, DimensionType.ATTRIBUTE);
			EssbaseDimensionCacheItem attrDimension = dimsFound.get(0);
			EssbasePropertyCacheItem cacheProp = new EssbasePropertyCacheItem ();
			cacheProp.setCacheProperty(attribute, dimension, attrDimension, null);
				
			propertyList.add(cacheProp);
		}
		metadataCache.addCacheProperties(dimensionName, propertyList);
	}
	
	/**
	 * Appends one property record per cached property of the dimension, each with its attribute
	 * dimension's captions. Nothing is added when the dimension has no cached list.
	 */
	private void getPropertyRecords(EssbaseConnection essConnection, String dimensionName, String levelName, Map<String, String> aliasTableNames,
			List<PropertyRecord> resultRecords) {
		EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
		List<EssbasePropertyCacheItem> cachedProperies = metadataCache.getCacheProperties(dimensionName); 
		if (cachedProperies == null) {
			return;
		}
		// A level unique name is attached only when a level name is given, as in the level-based
		// hierarchy path of getProperties.
		String lun = null;
		if (levelName != null) {
			lun = EssbaseMetadataNames.createLevelUniqueName(dimensionName, levelName);
		}
		for(EssbasePropertyCacheItem cacheProp: cachedProperies) {
			List<EssbaseDimensionCacheItem> dimsFound = getCachedDimensions(essConnection, cacheProp.getName(), aliasTableNames, DimensionType.ATTRIBUTE);
			EssbaseDimensionCacheItem attrDimension = dimsFound.get(0);
			resultRecords.add(cacheProp.createPropertyRecord(attrDimension, lun, aliasTableNames, localizedStringHelper));
		}
	}
	
	/**
	 * Appends the first cached property whose name equals propertyName exactly, then stops; a
	 * dimension without cached properties adds nothing.
	 */
	private void getPropertyRecord(EssbaseConnection essConnection, String dimensionName, String propertyName,
			List<PropertyRecord> resultRecords) {
		EssbaseMetadataCache metadataCache = essConnection.getMetadataCache();
		List<EssbasePropertyCacheItem> cachedProperies = metadataCache.getCacheProperties(dimensionName); 
		if (cachedProperies == null) {
			return;
		}
		for(EssbasePropertyCacheItem cacheProp: cachedProperies) {
			if (propertyName.equals(cacheProp.getName())) {
				resultRecords.add(cacheProp.createPropertyRecord());
				return;
			}
		}
	}
	
	/**
	 * Reads members together with their property values. The first REGULAR dimension matching
	 * parameters.dimName is used, its attribute associations are cached first, and the reading
	 * itself is done by EssbaseMembersAndProperties.
	 */
	private void getMemberRecordsWithProperies(EssbaseConnection connection, String levelName, QueryParameters parameters,
			List<MemberRecord> membersFound) {
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		List<EssbaseDimensionCacheItem> cashedDimensions = getCachedDimensions(connection, parameters.dimName, parameters.aliasTableNames, DimensionType.REGULAR);			
		// The property cache must be filled before EssbaseMembersAndProperties runs, so the
		// caching step comes first.
		EssbaseDimensionCacheItem dimension = cashedDimensions.get(0);
		if (!metadataCache.isDimensionPropertiesCached(parameters.dimName)) {
			cacheProperties(connection, dimension, parameters.aliasTableNames);
		}
		EssbaseMembersAndProperties mbrsWithProps = new EssbaseMembersAndProperties(connection, localizedStringHelper);
		mbrsWithProps.getMemberRecordsWithProperies(levelName, parameters, membersFound);
	}
	
	@Override
    /**
     * Marks this provider as released, logging it the first time
     */
	public void releaseImpl() {
		// compareAndSet lets only the first call log, even when several threads release the
		// provider at once.
		if (released.compareAndSet(false, true)) {
            if(null != logger) {
                if (logger.isOn()) {
                    logger.log("Releasing EssbaseMetadataProvider.");
                }
            }
        }
	}

	/**
	 * Always an empty list: this provider returns no hierarchy calculated members.
	 */
	public List<MemberRecord> getHierarchyCalculatedMembers(
			IRestrictions restrictions) {
		return Collections.emptyList();
	}
	
}

package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.olap.common.MSASCommonActions;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UpperCaseCatalogParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache;
import com.norbevia.xqe.data.providers.olap.cache.OlapMetadataCacheService;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.RankComparator;
import com.norbevia.xqe.metadata.record.RecordType;
import java.util.Iterator;
import com.norbevia.xqe.data.olap.common.MSASCommonDimTypes;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.data.olap.common.MSASCommonHierStructure;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.data.olap.common.MSASCommonAggregators;
import com.norbevia.xqe.metadata.PPDSCodeTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.data.olap.common.MSASCommonMemberTypes;
import com.norbevia.xqe.data.olap.common.MSASCommonTreeOp;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAMember;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAPropertyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLATuple;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import java.util.HashSet;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.olap.common.MSASCommonDatatypes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Extends the environment helper typed to XMLAConnection, so each overridden get method receives
 * an XMLAConnection along with the execution environment. Nearly every override enters an
 * XMLALogContext, records the environment and the metadata operation on it, and exits it in a
 * finally block, so the context is restored even when a required rowset column is missing and an
 * exception escapes.
 */
final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements IOLAPMetadataProvider
{
	// measures strings
	private static final String MEASURES_STRING = "[Measures]"; //$NON-NLS-1$
	private static final String MEASURES_LUN_STRING = "[Measures].[MeasuresLevel]"; //$NON-NLS-1$

	// unique name delimiters
	private static final String STARTING_BRACKET = "["; //$NON-NLS-1$
	private static final String ENDING_BRACKET = "]"; //$NON-NLS-1$

	// Action-related constants
	private static final String COMMA_SEPARATOR = ","; //$NON-NLS-1$

	// member key constants
	private static final String KEY_SUFFIX = " - Key"; //$NON-NLS-1$
	private static final String MEMBER_KEY_PROPERTY_NAME = "MEMBER_KEY"; //$NON-NLS-1$
	private static final String DOT_MEMBER_KEY_PROPERTY_NAME = ".MEMBER_KEY"; //$NON-NLS-1$

	// parent-child level names
	private static final String PC_LEVEL_PREFIX = "Level "; //$NON-NLS-1$
	private static final String PC_ALL_LEVEL = "(All)"; //$NON-NLS-1$

	// Metadata cache log messages
	private static final String LOGMSG_MDCACHE_HIT = "Metadata cache satisfied query for "; //$NON-NLS-1$
	private static final String LOGMSG_MDCACHE_MISS = "Metadata cache did not satisfy query for "; //$NON-NLS-1$
	private static final String LOGMSG_WITH_RESTRICTIONS = " with restrictions "; //$NON-NLS-1$

	// used to indicate a fake level based hierarchy
	private static final String FAKE_LEVEL_BASED_HIERARCHY = "isFakeLevelBasedHierarchy"; //$NON-NLS-1$
	private static final int MAX_SET_EXPRESSION_LENGTH = 1024;
	/**
	 * Flipped once by releaseImpl through compareAndSet, so a second release, even from another
	 * thread, returns at once without logging again.
	 */
	private final AtomicBoolean released = new AtomicBoolean(false);
	/**
	 * Shared timestamp given to a cube's data or schema update date when the server leaves that
	 * column null and the capabilities say last-update dates are not supported.
	 */
	private static final DateTimeValue TIMESTAMP = DataValueFactory.createTimestampValue();
	/**
	 * Read once in the constructor from the ProviderTypeParameter; it selects the XMLAConfig that
	 * canUseCache and canPrefetchModelMetadata consult on each call.
	 */
	private final String providerType;
	/**
	 * When true, getMembersInternal marks every member COMPUTED and skips the per-dimension lookup
	 * that calculateMemberRollup otherwise needs; when false, rollup follows the member's
	 * dimension type.
	 */
	private boolean forceRollupToComputed = false;

	static
	{
		// The static initializer gives the shared timestamp its fixed value when the class is
		// initialised, before any cube record can be built.
		TIMESTAMP.set("2010-01-01 00:00:00"); //$NON-NLS-1$
	}

	/**
	 * @param dataProvider - the owning data provider.
	 * @param connectionParameters - the connection parameters for the initiating connection node
	 */
	XMLAMetadataProvider(XMLADataProvider dataProvider, ConnectionParameters connectionParameters)
	{
		// this.connectionParameters, read at the end of the constructor and throughout the class,
		// is an inherited field, so providerType can only be read after this call.
		super(dataProvider, connectionParameters);
		// The message is assembled only when INFO is on for the Metadata category, so the string
		// building costs nothing when that logging is off.
		if (XMLALog.isOn("Metadata", LogLevel.INFO)) //$NON-NLS-1$
		{
			StringBuilder sTmp = new StringBuilder();
			sTmp.append("Constructing metadata provider for "); //$NON-NLS-1$
			sTmp.append(getDataProvider().getProviderInstanceName());
			sTmp.append(", connectionParameters="); //$NON-NLS-1$
			sTmp.append(connectionParameters);
			XMLALog.getLogger("Metadata").log(LogLevel.INFO, sTmp.toString()); //$NON-NLS-1$
		}
		// Stored in a field because both config checks need it on every metadata call.
		this.providerType = this.connectionParameters.valueOf(ProviderTypeParameter.class,String.class);
	}

	/**
	 * Check to see if the request already exists in the cache. We create a parameter object
	 * and use this object to create a cache manager. We then use the cache manager to see
	 * if the request exists and if so return it.
	 * 
	 * @param <T> generic called while retrieving record
	 * @param mdOperation - metadata operations being run
	 * @param restrictions - set of restrictions for metadata call
	 * @return answer - cached metadata record for request
	 */
	private <T extends MetadataRecord> List<T> getCachedMetadata(MetadataOperation mdOperation, 
	                                                             IRestrictions restrictions)
	{
		// The cache instance is chosen from parameters derived from the restrictions, so different
		// catalogs or cubes land in different caches. getCacheParameters may first rewrite the
		// CATALOG restriction to the upper-case name, and that change stays on the restrictions
		// passed in.
		IOLAPMetadataCache cache = OlapMetadataCacheService.getInstance().getCache(getCacheParameters(restrictions));
		// A null answer is a miss. An empty list counts as a hit, so callers that return any
		// non-null answer also return an empty cached result as is.
		List<T> answer = cache.getMetadata(mdOperation, restrictions);
		if (null != answer)
		{
			logMetadataCacheHit(mdOperation, restrictions); 
		}
		else
		{
			logMetadataCacheMiss(mdOperation, restrictions);
		}
		return answer;
	}

	/**
	 * Adds the answer to the cache. We create a parameter object
	 * and use this object to create a cache manager. We then add the answer
	 * to the cache or update the record if it exists.
	 *
	 * @param <T> type of the metadata records
	 * @param mdOperation - metadata operations being run
	 * @param restrictions - set of restrictions for metadata call
	 * @param records - cached metadata record for request
	 */
	private <T extends MetadataRecord> void putCachedMetadata(MetadataOperation mdOperation,
	                                                          IRestrictions restrictions,
	                                                          List<T> records)
	{
		// Derives the cache parameters the same way getCachedMetadata does, so a later lookup with
		// the same catalog and cube restrictions reaches the cache this call filled.
		IOLAPMetadataCache cache = OlapMetadataCacheService.getInstance().getCache(getCacheParameters(restrictions));
		cache.putMetadata(mdOperation, restrictions, records);
	}

	/**
	 * Get the configuration for this provider and return whether caching is enabled.
	 * 
	 * @return currConfig.getUseCaching() - boolean value whether caching is enabled
	 */
	private boolean canUseCache()
	{
		// The provider-level caching switch; every cached path below (dimensions, hierarchies,
		// levels, measures, properties and hierarchy root members) checks it before touching the
		// cache.
		XMLAConfig currConfig = XMLAConfigManager.getConfig(providerType);
		return currConfig.getUseCaching();
	}

	/**
	 * Get the configuration for this provider and return whether model metadata may be prefetched.
	 * 
	 * @return currConfig.getPrefetchModelMetadata() - boolean value whether model metadata prefetching is enabled
	 */
	private boolean canPrefetchModelMetadata()
	{
		// Prefetching widens a request to catalog, schema and cube so one server round trip can
		// fill the cache for every later, narrower request on the same cube.
		XMLAConfig currConfig = XMLAConfigManager.getConfig(providerType);
		return currConfig.getPrefetchModelMetadata();
	}

	/**
	 * If the connection has an upper case catalog name and the restrictions contain
	 * a CATALOG value, the CATALOG restriction is replaced by the upper case name.
	 *
	 * @param restrictions - restriction object for retrieving metadata
	 */	
	private void fixCatalogNameCase(IRestrictions restrictions)
	{
		// Only connections that carry an UpperCaseCatalogParameter take part; for all others the
		// restrictions are left untouched.
		String upperCaseCatalogName = this.connectionParameters.valueOf(UpperCaseCatalogParameter.class,String.class);
		if (null != upperCaseCatalogName)
		{
			String catalogName = restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
			// A request without a CATALOG restriction gets none added, so the fix never narrows a
			// request that named no catalog.
			if(catalogName != null)
			{
				// The restrictions object passed in is changed in place, so callers that must keep
				// the caller's value pass a duplicate. Example: a CATALOG of 'Sales' is replaced
				// by whatever the connection's upper-case catalog parameter holds.
				restrictions.add(RestrictionType.CATALOG, upperCaseCatalogName);
			}
		}
	}

	/**
	 * Creates a cache parameter object and sets the correct attributes or 
	 * parameters cached value or restrictions.
	 * 
	 * @param restrictions - restriction object for retrieving metadata
	 * @return cacheParams - cache parameter object for metadata values
	 */
	public CacheParameters getCacheParameters(IRestrictions restrictions)
	{
		// Normalising the catalog first makes two requests that differ only in catalog case
		// resolve to the same cache.
		fixCatalogNameCase(restrictions);
		String catalogName = restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
		String cubeName = restrictions.getTypedValueOf(RestrictionType.CUBE, String.class);
		ConnectionParameters connParams = this.connectionParameters.duplicate();
		connParams.remove(UpperCaseCatalogParameter.class);
		connParams.remove(CatalogParameter.class);
		connParams.remove(CubeParameter.class);
		connParams.remove(UseSSLParameter.class);
		CacheParameters cacheParams = new CacheParameters();
		// The whole connection parameter set goes into the parameters that pick the cache, so
		// connections with different parameters do not share cached metadata.
		cacheParams.put(this.connectionParameters);
		cacheParams.put("FACTORY_NAME", "MSASCacheFactory"); //$NON-NLS-1$ //$NON-NLS-2$
		// Catalog and cube are added only when present, so a catalog-level request (such as
		// listing cubes) and a cube-level request get different parameter sets.
		if (null != catalogName)
		{
			cacheParams.put("catalog", catalogName); //$NON-NLS-1$
		}
		if (null != cubeName)
		{
			cacheParams.put("cube", cubeName); //$NON-NLS-1$
		}
		return cacheParams;
	}

	/**
	 * This method creates a new KeyValueList and from the restrictions parameter
	 * gets the resolved cube name and resolved catalog name.
	 * 
	 * @param restrictions - restriction object for retrieving metadata
	 * @return xmlaRestrictions - key/value list for getting metadata
	 */
	protected KeyValueList getActionRestrictions (IRestrictions restrictions)
	{
		KeyValueList xmlaRestrictions = new KeyValueList();

		// this should only be called with catalog and cube set.
		String resCatalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
		// Plain casts: CATALOG and CUBE must be strings. validateActionRestrictions, run before
		// the action passes, rejects a request missing either one.
		String resCubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
		// These two entries are common to every action request; each coordinate-type pass adds
		// COORDINATE and COORDINATE_TYPE on top before calling getActionsInternal.
		xmlaRestrictions.add("CATALOG_NAME", resCatalogName); //$NON-NLS-1$
		xmlaRestrictions.add("CUBE_NAME", resCubeName); //$NON-NLS-1$
		return xmlaRestrictions;
	}

	/**
	 * Performs an MDSCHEMA_ACTIONS discover request with the given restrictions
	 * and adds a record for each HTML or URL action returned.
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param connection - Connection have been established
	 * @param actionRecords - List that stores the actions to be returned
	 * @param restrictions - restriction object for retrieving metadata
	 * @param xmlaRestrictions - key-value list for getting metadata
	 * @param originalCoordinate - contains the coordinate
	 */
	private void getActionsInternal(ExecutionEnvironment executionEnvironment, 
                                        XMLAConnection connection,
			                List<ActionRecord> actionRecords,
			                IRestrictions restrictions,
			                KeyValueList xmlaRestrictions,
			                String originalCoordinate)
	{
		//gen the properties
		KeyValueList xmlaProperties = new KeyValueList();

		//do the request
		XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_ACTIONS", //$NON-NLS-1$
		xmlaRestrictions, xmlaProperties);

		//now get the column ord's needed
		int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME"); //$NON-NLS-1$
		// Ordinals are resolved once by column name before the row loop, so each row is read by
		// position and the server's column order does not matter.
		int actionNameOrd = rowset.getColumnOrdinal("ACTION_NAME"); //$NON-NLS-1$
		int actionTypeOrd = rowset.getColumnOrdinal("ACTION_TYPE"); //$NON-NLS-1$
		int coordinateTypeOrd = rowset.getColumnOrdinal("COORDINATE_TYPE"); //$NON-NLS-1$
		int actionCaptionOrd = rowset.getColumnOrdinal("ACTION_CAPTION"); //$NON-NLS-1$
		int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION"); //$NON-NLS-1$
		int actionContentOrd = rowset.getColumnOrdinal("CONTENT"); //$NON-NLS-1$

		// Declared outside the loop, but every row either sets it from ACTION_TYPE or throws on a
		// null, so a value left over from an earlier row is never used.
		ActionTypeEnum actionType = null;

		//now fetch all the rows.
		for (int i = 0; i < rowset.numRows(); i++)
		{
			XMLARow currentRow = rowset.getRow(i);
			// A row is kept only if its converted type is HTML or URL; every other action row is
			// read and dropped.
			boolean addAction = false;
			XMLAValue value;

			// only HTML and URL actions are kept
			value = currentRow.getValue(actionTypeOrd);
			// ACTION_TYPE is required. throwMissingColumnException always throws, so a null aborts
			// the whole request; rows added to the caller's list before it stay there.
			if (!value.isNull())
			{
				// convert from int to ActionTypeEnum
				actionType = MSASCommonActions.convertIntToActionTypeEnum(value.getInteger());
				// Example: a row whose integer type converts to HTML or URL sets addAction; any
				// other converted type leaves it false and the row adds nothing.
				if (actionType == ActionTypeEnum.HTML || actionType == ActionTypeEnum.URL)
				{
					addAction = true;
				}
			}
			else
			{
				throwMissingColumnException("ACTION_TYPE"); //$NON-NLS-1$
			}
			if (addAction)
			{
				ActionRecord action = new ActionRecord();
				action.setCommandType(actionType);

				// The catalog comes from the connection parameters, not from the rowset: the
				// upper-case parameter when the capabilities say catalogs are case-insensitive,
				// the plain catalog parameter otherwise.
				action.setCatalogName(getCatalogNameFromConnection(connection));
				value = currentRow.getValue(cubeNameOrd);
				if (!value.isNull())
				{
					action.setCubeName(value.toString());
				}
				else
				{
					throwMissingColumnException("CUBE_NAME"); //$NON-NLS-1$
				}
				value = currentRow.getValue(actionNameOrd);
				if (!value.isNull())
				{
					action.setName(value.toString());
					// Actions have no separate unique-name column here, so ACTION_NAME serves as
					// both name and unique name.
					action.setUniqueName(value.toString());
				}
				else
				{
					throwMissingColumnException("ACTION_NAME"); //$NON-NLS-1$
				}
				value = currentRow.getValue(actionCaptionOrd);
				if (!value.isNull())
				{
					// Captions are wrapped with the connection's locale through
					// getLocalizedString, as every caption in this class is.
					LocalizedString localizedCaption = getLocalizedString(connection, value.toString());
					action.setCaption(localizedCaption);
				}
				else
				{
					throwMissingColumnException("ACTION_CAPTION"); //$NON-NLS-1$
				}
				value = currentRow.getValue(actionContentOrd);
				if (!value.isNull())
				{
					action.setCommand(value.toString());
				}
				else
				{
					throwMissingColumnException("Content"); //$NON-NLS-1$
				}
				value = currentRow.getValue(coordinateTypeOrd);
				if (!value.isNull())
				{
					// The server's integer COORDINATE_TYPE is stored as an enum set through the
					// common action converter.
					action.setCoordinateType(MSASCommonActions.convertIntToActionCoordinateTypeEnumSet(value.getInteger()));
				}
				else
				{
					throwMissingColumnException("COORDINATE_TYPE"); //$NON-NLS-1$
				}
				// The coordinate stored is the one the caller asked about (a member name, the cube
				// name, or empty for a cell), not the hierarchy or level name that may have been
				// sent to the server in its place.
				action.setCoordinateValue(originalCoordinate);

				// add action description
				value = currentRow.getValue(descriptionOrd);
				// DESCRIPTION is optional; a null leaves the record's description unset instead of
				// failing.
				if (!value.isNull())
				{
					action.setDescription(value.toString());
				}
				// Records accumulate in the caller's list, so the cube, dimension, level, member
				// and cell passes combine into one result.
				actionRecords.add(action);
			}
		}
	}

	/**
	 * This method gets the Actions coordinated to Cubes. 
	 * This method fetches the Cube actions
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param connection - Connection have been established
	 * @param restrictions - restriction object for retrieving metadata
	 * @param actionRecords - List that stores the actions to be returned
	 */
	private void getActionsForCubes(ExecutionEnvironment executionEnvironment, 
                                        XMLAConnection connection,
	                                IRestrictions restrictions,
	                                ArrayList<ActionRecord> actionRecords)
	{
		int code;
		// Starts from the catalog and cube entries; for cube-scoped actions the coordinate is the
		// cube name itself.
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);

		// add coordinate
		xmlaRestrictions.add("COORDINATE", (String)restrictions.getValueOf(RestrictionType.CUBE)); //$NON-NLS-1$
		// The enum set holding only CUBE is converted to the server's integer coordinate type and
		// sent as a decimal string.
		code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.CUBE));
		xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
		String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
		if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
		{
			XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Actions for CUBE:" + cubeName); //$NON-NLS-1$
		}
		// The cube name is also the original coordinate recorded on every returned action.
		getActionsInternal(executionEnvironment, connection, actionRecords, restrictions, xmlaRestrictions, cubeName);
	}

	/**
	 * This method gets the Actions coordinated to Dimensions. 
	 * This method fetches the Dimension Actions.
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param connection - Connection have been established
	 * @param restrictions - restriction object for retrieving metadata
	 * @param actionRecords - List that stores the actions to be returned
	 * @param resCoordinates - contains the coordinates for invoking actions
	 */
	private void getActionsForDimensions(ExecutionEnvironment executionEnvironment, 
                                             XMLAConnection connection,
	                                     IRestrictions restrictions,
	                                     ArrayList<ActionRecord> actionRecords,
	                                     Collection<String> resCoordinates)
	{
		// One restriction list is built once and reused across the loop; each iteration adds its
		// COORDINATE and COORDINATE_TYPE before its own request.
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);
		// The capability decides whether the server accepts a member unique name as a dimension
		// coordinate or must be given the member's hierarchy unique name instead.
		XMLACapabilities capabilities = connection.getCapabilities();

		for (String sTemp : resCoordinates)
		{
			// Fill in the Coordinate and set coordinate type
			if(null != sTemp)
			{
				if(capabilities.canUseMUNsForActionRestrictions())
				{
					if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
					{
						XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Dimension Actions for MUN:" + sTemp); //$NON-NLS-1$
					}
					xmlaRestrictions.add("COORDINATE", sTemp); //$NON-NLS-1$
				}
				else // we need to get the HUN for that MUN
				{
					// The member is looked up through getMembers, which may go to the cache or the
					// server; the nested restrictions carry only catalog, cube and the member
					// name.
					MetadataRestriction newRestrictions = new MetadataRestriction();
					newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
					newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
					newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, sTemp);
					// The member record supplies its hierarchy unique name, which is sent as the
					// coordinate for this iteration.
					MemberRecord memberRec = getMemberRecord(executionEnvironment, connection, newRestrictions, sTemp);
					if ((null != memberRec))
					{
						String hierarchyUniqueName = memberRec.getHierarchyUniqueName();
						if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$ 
						{
							XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Dimension Actions for HUN:" + hierarchyUniqueName); //$NON-NLS-1$
						}
						xmlaRestrictions.add("COORDINATE", hierarchyUniqueName); //$NON-NLS-1$
					}
					else
					{
						// An unknown member aborts the whole action request with
						// MET_CANNOT_FIND_MEMBER instead of skipping that coordinate.
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_MEMBER, sTemp);
					}
				}
			}
			// Example: coordinates '[Geo].[All].[USA]' and '[Geo].[All].[Canada]' give two
			// MDSCHEMA_ACTIONS requests, each tagged with the dimension coordinate type.
			int code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.DIMENSION));
			xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
			// The member name the caller passed, not the resolved hierarchy name, becomes the
			// original coordinate on the returned actions.
			getActionsInternal(executionEnvironment, connection, actionRecords, restrictions, xmlaRestrictions, sTemp);
		}
	}

	/**
	 * This method gets the Actions coordinated to Levels. 
	 * This method fetches the Level Actions.
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param connection - Connection have been established
	 * @param restrictions - restriction object for retrieving metadata
	 * @param actionRecords - List that stores the actions to be returned
	 * @param resCoordinates - contains the coordinates for invoking actions
	 */
	private void getActionsForLevels(ExecutionEnvironment executionEnvironment,
                                         XMLAConnection connection,
	                                 IRestrictions restrictions,
	                                 ArrayList<ActionRecord> actionRecords,
	                                 Collection<String> resCoordinates)
	{
		// Same shape as the dimension pass, but a member is resolved to its level unique name when
		// the server cannot take member names as coordinates.
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);

		// Capabilities are read once, before the loop; every coordinate in this pass follows the
		// same MUN-or-LUN choice.
		XMLACapabilities capabilities = connection.getCapabilities();
		
		for (String sTemp : resCoordinates)
		{
			// Fill in the Coordinate and set coordinate type
			if(null != sTemp)
			{
				if(capabilities.canUseMUNsForActionRestrictions())
				{
					if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
					{
						XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Level Actions for MUN:" + sTemp); //$NON-NLS-1$
					}
					xmlaRestrictions.add("COORDINATE", sTemp); //$NON-NLS-1$
				}
				else // we need to get the LUN for that MUN
				{
					MetadataRestriction newRestrictions = new MetadataRestriction();
					newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
					newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
					newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, sTemp);
					MemberRecord memberRec = getMemberRecord(executionEnvironment, connection, newRestrictions, sTemp);
					if ((null != memberRec))
					{
						// The member record supplies its level unique name; e.g. a member on a
						// City level sends that level's unique name as the coordinate.
						String levelUniqueName = memberRec.getLevelUniqueName();
						if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
						{
							XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Level Actions for LUN:" + levelUniqueName); //$NON-NLS-1$
						}
						xmlaRestrictions.add("COORDINATE", levelUniqueName); //$NON-NLS-1$
					}
					else
					{
						// As in the dimension pass, a member that cannot be found aborts the
						// request rather than skipping that coordinate.
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_MEMBER, sTemp);
					}
				}
			}
			// Each coordinate gets its own MDSCHEMA_ACTIONS request tagged with the LEVEL
			// coordinate type.
			int code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.LEVEL));
			xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
			getActionsInternal(executionEnvironment, connection, actionRecords, restrictions, xmlaRestrictions, sTemp);
		}
	}

	/**
	 * This method gets the Actions coordinated to Members. 
	 * This method fetches the Member Actions.
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param connection - Connection have been established
	 * @param restrictions - restriction object for retrieving metadata
	 * @param actionRecords - List that stores the actions to be returned
	 * @param resCoordinates - contains the coordinates for invoking actions
	 */
	private void getActionsForMembers(ExecutionEnvironment executionEnvironment, 
                                          XMLAConnection connection,
	                                  IRestrictions restrictions,
	                                  List<ActionRecord> actionRecords,
	                                  Collection<String> resCoordinates)
	{
		// Member coordinates need no resolution: each one is sent as given, one request per
		// coordinate.
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);
		for (String sTemp : resCoordinates)
		{
			// Fill in the Coordinate and set coordinate type
			if(null != sTemp)
			{
				if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
				{
					XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Actions for MEMBER:" + sTemp); //$NON-NLS-1$
				}
				xmlaRestrictions.add("COORDINATE", sTemp); //$NON-NLS-1$
			}
			// The coordinate type is converted on each iteration to the MEMBER code and sent as a
			// decimal string.
			int code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.MEMBER));
			xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
			getActionsInternal(executionEnvironment, connection, actionRecords, restrictions, xmlaRestrictions, sTemp);
		}
	}

	/**
	 * This method gets the Actions coordinated to Cells. 
	 * This method fetches the Cell Actions.
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param connection - Connection have been established
	 * @param restrictions - restriction object for retrieving metadata
	 * @param actionRecords - List that stores the actions to be returned
	 * @param resCoordinates - contains the coordinates for invoking actions
	 */
	private void getActionsForCells(ExecutionEnvironment executionEnvironment, 
                                        XMLAConnection connection,
	                                IRestrictions restrictions,
	                                List<ActionRecord> actionRecords,
	                                Collection<String> resCoordinates)
	{
		// Unchecked cast: DIMENSION_LINE must be absent or a collection of strings.
		Collection<String> resDimensionLine = (Collection<String>) restrictions.getValueOf(RestrictionType.DIMENSION_LINE);
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);

		// the cell coordinate is the tuple of the coordinates followed by the dimension line
		StringBuilder sTuple = new StringBuilder();
		sTuple.append("("); //$NON-NLS-1$
		// bAdded records whether any name has been written yet, so commas go only between names,
		// across both collections.
		boolean bAdded = false;
		// Unlike the other coordinate passes, a null coordinate collection is tolerated here,
		// because validateActionRestrictions accepts a cell request that has only a dimension
		// line.
		if (null != resCoordinates)
		{
			for (String sTemp : resCoordinates)
			{
				if(null != sTemp)
				{
					if (bAdded)
					{
						sTuple.append(COMMA_SEPARATOR);
					}
					else
					{
						bAdded = true;
					}
					sTuple.append(sTemp);
				}
			}
		}
		if (null != resDimensionLine)
		{
			for (String sTemp : resDimensionLine)
			{
				// Null entries in either collection are skipped without leaving an empty slot in
				// the tuple.
				if(null != sTemp)
				{
					if (bAdded)
					{
						sTuple.append(COMMA_SEPARATOR);
					}
					else
					{
						bAdded = true;
					}
					sTuple.append(sTemp);
				}
			}
		}
		// Example: coordinates ['[A].[x]'] and dimension line ['[B].[y]', null] give
		// '([A].[x],[B].[y])'; with nothing usable the tuple is '()'.
		sTuple.append(")"); //$NON-NLS-1$
		if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
		{
			XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Actions for CELL:" + sTuple.toString());  //$NON-NLS-1$
		}
		xmlaRestrictions.add("COORDINATE", sTuple.toString()); //$NON-NLS-1$
		int code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.CELL));
		xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
		// One request covers the whole cell, and the returned actions record an empty original
		// coordinate.
		getActionsInternal(executionEnvironment, connection, actionRecords, restrictions, xmlaRestrictions, "");

	}

	/**
	 * First validates the provided action restrictions, then retrieves a list
	 * of actions and returns the range of it selected by the from and size
	 * values of the restrictions.
	 * 
	 * @param executionEnvironment - executing environment of current statement
	 * @param restrictions - restriction object for retrieving metadata
	 * @return actions - list of actions of the cube
	 */
	@Override
	protected List<ActionRecord> getActions(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
	{
		// Validation runs before super.getActions, so a missing CUBE, CATALOG or COORDINATE_TYPE,
		// or a missing COORDINATE for a type that needs one, fails before any server call.
		validateActionRestrictions(restrictions);
		List<ActionRecord> actions = super.getActions(executionEnvironment, restrictions);
		// FROM defaults to 0 and SIZE to Integer.MAX_VALUE when the restriction is absent.
		int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0)).intValue();
		int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE)).intValue();
		// Paging where SIZE 0 means no limit. Example with 10 actions: FROM 2 SIZE 3 gives indexes
		// 2 to 4; FROM 2 SIZE 0 gives 2 to 9; FROM 12 gives an empty list.
		if (from != 0)
		{
			int toIndex = actions.size();
			if (size != 0)
			{
				// Clamping size to the list length first keeps from + size small when SIZE has its
				// Integer.MAX_VALUE default.
				size = Math.min(size, actions.size());
				toIndex = Math.min(from + size, actions.size());
			}
			if(from >= toIndex)
			{
				return Collections.emptyList();
			}
			
			// subList returns a view backed by the fetched list, not a copy.
			return actions.subList(from, toIndex);
						
		}
		else if(0 != size)
		{			
			// With FROM 0 and a non-zero SIZE, the first SIZE actions are returned, or all of them
			// if there are fewer; with SIZE 0 the whole list is returned.
			int toIndex = Math.min(size, actions.size());
			return actions.subList(from, toIndex);
		}
		else
			return actions;
	}


    /**
     * schedules the retrieval of the Action Records based on the restrictions
     * passed to this method.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     */

    @Override
    protected List<ActionRecord> getActions(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {

        // COORDINATE_TYPE is expected to be an EnumSet; the two-argument overload validates that
        // it is present and non-empty before reaching here.
        @SuppressWarnings("unchecked")
        EnumSet<ActionCoordinateTypeEnum> resCoordinateType = (EnumSet<ActionCoordinateTypeEnum>) restrictions
            .getValueOf(RestrictionType.COORDINATE_TYPE);
        // One list collects actions from every requested coordinate type, in the fixed order cube,
        // dimension, level, member, cell.
        ArrayList<ActionRecord> actionRecords = new ArrayList<ActionRecord>();

        // The log context is entered before any request and exited in finally, so it is restored
        // even when a missing column throws.
        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.ACTIONS);

        try {
            // Each coordinate type in the set triggers its own pass; a set such as {CUBE, MEMBER}
            // runs the cube request once and then one request per member coordinate.
            if (resCoordinateType.contains(ActionCoordinateTypeEnum.CUBE)) {
                getActionsForCubes(executionEnvironment, connection, restrictions, actionRecords);
            }

            // The same coordinate collection feeds the dimension, level, member and cell passes;
            // what each entry means depends on the pass.
            @SuppressWarnings("unchecked")
            Collection<String> resCoordinates = (Collection<String>) restrictions
                .getValueOf(RestrictionType.COORDINATE);

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.DIMENSION)) {
                getActionsForDimensions(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.LEVEL)) {
                getActionsForLevels(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.MEMBER)) {
                getActionsForMembers(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.CELL)) {
                getActionsForCells(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }
        } finally {
            logCtx.exit();
        }

        return actionRecords;
    }

    /**
     * schedules the retrieval of the Alias Records based on the restrictions
     * passed to this method.
     * 
     * Aliases are not supported for XMLA, so this method returns an empty
     * list.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     */
    @Override
    protected List<AliasRecord> getAliases(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions) {

        // No server request is made: the call only logs a warning when WARN is on and returns an
        // immutable empty list.
        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.ALIASES);

        try {
            // XMLA does not return aliases, so an empty list is returned.
            if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Aliases are not supported in XMLA.");
            }

            return Collections.emptyList();
        } finally {
            logCtx.exit();
        }
    }

    /**
     * schedules the retrieval of the Default Measures Members rowset based on
     * the restrictions passed to this method.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     */
    @Override
    protected String getCubeDefaultMeasure(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions) {

        // Requires CATALOG and CUBE; the catalog case is then fixed directly on the caller's
        // restrictions, which are not duplicated here.
        validateCubeDefaultMeasureRestrictions(restrictions);

        fixCatalogNameCase(restrictions);
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.CUBEDEFAULTMEASURE);

        try {
            // Returns the default measure's unique name, or an empty string when no default
            // measure can be resolved.
            return getCubeDefaultMeasureInternal(executionEnvironment, connection, catalogName, cubeName);
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Get the DataSource Locale.
     * 
     * Datasource locales are not supported for XMLA, so this method returns
     * an empty list.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     * @return List<String> empty list
     */
    @Override
    protected List<String> getDatasourceLocales(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {

        // Validation still runs, so a request without CATALOG fails even though no locales are
        // ever returned.
        validateDatasourceLocalesRestrictions(restrictions);

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.DATASOURCELOCALES);

        try {
            if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Datasource Locales are not supported in XMLA.");
            }

            return Collections.emptyList();
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Get the Catalog records.
     * 
     * @param executionEnvironment
     * @param connection
     * @param restrictions
     * 
     * @return List<CatalogRecord> A list of Catalog records.
     */
    @Override
    protected List<CatalogRecord> getCatalogs(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {
        // No Discover properties are sent; only the optional CATALOG_NAME restriction narrows the
        // rowset.
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();

        // The case fix is applied to the caller's restrictions in place, so the upper-case name is
        // both what is sent and what remains on the caller's object.
        fixCatalogNameCase(restrictions);

        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        // FROM and SIZE default to 0 and Integer.MAX_VALUE; unboxing assumes any stored values are
        // Integers.
        int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

        // Without a CATALOG restriction every catalog on the server is listed.
        if (null != catalogName) {
            xmlaRestrictions.add("CATALOG_NAME", catalogName);
        }

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.CATALOGS);

        try {
            XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "DBSCHEMA_CATALOGS",
                xmlaRestrictions, xmlaProperties);

            int catalogNameOrd = rowset.getColumnOrdinal("CATALOG_NAME");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");

            // Paging is done while reading rows. Example: 5 rows, FROM 2, default SIZE gives
            // min(MAX, 3) = 3 and rows 2 to 4; FROM 7 gives -2, clamped to 0, so nothing is read.
            // Here SIZE 0 reads no rows, unlike the subList paging elsewhere where 0 means no
            // limit.
            size = Math.min(size, rowset.numRows() - from);
            size = Math.max(size, 0);

            // The list is pre-sized to exactly the number of rows the loop will read.
            List<CatalogRecord> result = new ArrayList<CatalogRecord>(size);

            for (int i = from; i < from + size; i++) {
                XMLARow currentRow = rowset.getRow(i);

                CatalogRecord catalogRec = new CatalogRecord();

                XMLAValue value = null;
                value = currentRow.getValue(catalogNameOrd);
                if (!value.isNull()) {
                    catalogRec.setName(value.getString());
                } else {
                    throwMissingColumnException("CATALOG_NAME");
                }

                // The catalog's unique name, caption and unique id all derive from CATALOG_NAME;
                // the caption is tagged with the connection locale.
                catalogRec.setUniqueName(catalogRec.getName());
                catalogRec.setCaption(getLocalizedString(connection, catalogRec.getName()));

                value = currentRow.getValue(descriptionOrd);
                if (!value.isNull()) {
                    catalogRec.setDescription(value.getString());
                }

                catalogRec.setUniqueId(RecordType.CATALOG, catalogRec.getUniqueName());

                result.add(catalogRec);
            }
            return result;
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Get the Cube records.
     * 
     * @param executionEnvironment
     * @param connection
     * @param restrictions
     * 
     * @return List<CubeRecord> A list of Cube records.
     */
    @Override
    protected List<CubeRecord> getCubes(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions) {

        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();

        XMLACapabilities capabilities = connection.getCapabilities();

        // Works on a duplicate, so the case fix and validation do not change the caller's CATALOG.
        IRestrictions newRestrictions = restrictions.duplicate();
        fixCatalogNameCase(newRestrictions);
        String catalogName = newRestrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
        String schemaName = (String) newRestrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) newRestrictions.getValueOf(RestrictionType.CUBE);
        int from = newRestrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        int size = newRestrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

        // Validated after the case fix; only CATALOG is required, so without CUBE every cube in
        // the catalog is listed.
        validateCubeRestrictions(newRestrictions);

        // CATALOG_NAME is always sent; SCHEMA_NAME and CUBE_NAME only when restricted.
        xmlaRestrictions.add("CATALOG_NAME", catalogName);

        if (null != schemaName) {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }

        if (null != cubeName) {
            xmlaRestrictions.add("CUBE_NAME", cubeName);
        }

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.CUBES);

        try {
            XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_CUBES",
                xmlaRestrictions, xmlaProperties);

            int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");

        int lastDataUpdateOrd = rowset.getColumnOrdinal("LAST_DATA_UPDATE");
            int lastSchemaUpdateOrd = rowset.getColumnOrdinal("LAST_SCHEMA_UPDATE");
            int cubeCaptionOrd = rowset.getColumnOrdinal("CUBE_CAPTION");
            int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
            int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
            int createdOnOrd = rowset.getColumnOrdinal("CREATED_ON");

            // Same row-window paging as getCatalogs: rows FROM up to FROM + SIZE, clamped to the
            // rowset, with SIZE 0 reading nothing.
            size = Math.min(size, rowset.numRows() - from);
            size = Math.max(size, 0);

            List<CubeRecord> result = new ArrayList<CubeRecord>(size);

            for (int i = from; i < from + size; i++) {
                XMLARow currentRow = rowset.getRow(i);

                CubeRecord cubeRec = new CubeRecord();

                XMLAValue value = null;
                value = currentRow.getValue(cubeNameOrd);
                if (!value.isNull()) {
                    cubeRec.setName(value.getString());
                } else {
                    throwMissingColumnException("CUBE_NAME");
                }

                // A cube's name is also its unique name and the basis of its unique id.
                cubeRec.setUniqueName(cubeRec.getName());

                // A null CUBE_CAPTION falls back to the cube name as caption instead of failing.
                value = currentRow.getValue(cubeCaptionOrd);
                if (!value.isNull()) {
                    cubeRec.setCaption(getLocalizedString(connection, value.getString()));
                } else {
                    cubeRec.setCaption(getLocalizedString(connection, cubeRec.getName()));
                }

                value = currentRow.getValue(descriptionOrd);
                if (!value.isNull()) {
                    cubeRec.setDescription(value.getString());
                }
                // The catalog name comes from the connection, not from the rowset.
                cubeRec.setCatalogName(getCatalogNameFromConnection(connection));
                value = currentRow.getValue(schemaNameOrd);

                if (!value.isNull()) {
                    cubeRec.setSchemaName(value.getString());
                }

                // Cube created date and last schema/data update.
                value = currentRow.getValue(createdOnOrd);
                // CREATED_ON is optional; a null leaves the created date unset and nothing is
                // logged.
                if (!value.isNull()) {
                    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.INFO, "CreatedDate:" + value);
                    }

                    cubeRec.setCreatedDate(value.getDateTime());
                }

                // Three-way choice: a server value is used as is; a null fails the row when the
                // last-update capability is on; otherwise a warning is logged and the shared fixed
                // timestamp is used.
                value = currentRow.getValue(lastDataUpdateOrd);
                if (!value.isNull()) {
                    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.INFO, "LastDataUpdate:" + value);
                    }

                    cubeRec.setDataUpdateDate(value.getDateTime());
                } else if (capabilities.canSupportLastSchemaUpdate()) {
                    // The provider supports the last update dates, so a
                    // missing value is an error.
                    throwMissingColumnException("LAST_DATA_UPDATE");
                } else {
                    if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.WARN, "LAST_DATA_UPDATE is null. ");

                    }
                    cubeRec.setDataUpdateDate(TIMESTAMP);
                }

                // Same three-way choice as the data update date, using the same capability check.
                value = currentRow.getValue(lastSchemaUpdateOrd);

                if (!value.isNull()) {
                    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.INFO, "LastSchemaUpdate:" + value);
                    }

                    cubeRec.setSchemaUpdateDate(value.getDateTime());
                } else if (capabilities.canSupportLastSchemaUpdate()) {
                    // The provider supports the last update dates, so a
                    // missing value is an error.
                    throwMissingColumnException("LAST_SCHEMA_UPDATE");
                } else {
                    if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.WARN, "LAST_SCHEMA_UPDATE is null.");
                    }
                    cubeRec.setSchemaUpdateDate(TIMESTAMP);
                }

                // As for every record type here, the unique id is built from the record type and
                // the unique name.
                cubeRec.setUniqueId(RecordType.CUBE, cubeRec.getUniqueName());
                // Every cube is reported with the NULL suppression type; the rowset is not
                // consulted for it.
                cubeRec.setSuppressionType(ICube.CubeSuppressionTypeEnum.NULL);
                result.add(cubeRec);
            }
            return result;
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Finds the default measure in up to three lookups: the hierarchy named [Measures]; failing
     * that, the default hierarchy of the first dimension typed MEASURE; then the measure record
     * for that hierarchy's default member. Each lookup may use the cache or the server.
     */
    private String getCubeDefaultMeasureInternal(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, String catalogName, String cubeName) {

        // Create the restriction collection.
        MetadataRestriction newRestrictions = new MetadataRestriction();
        newRestrictions.add(RestrictionType.CATALOG, catalogName);
        newRestrictions.add(RestrictionType.CUBE, cubeName);

        // Tries the usual [Measures] hierarchy unique name first, which avoids listing every
        // dimension of the cube.
        HierarchyRecord measureHier = getHierarchyRecord(executionEnvironment, connection, newRestrictions,
            "[Measures]");

        if (null == measureHier) {
            // When no hierarchy has that name, the cube's dimensions are scanned for one typed
            // MEASURE and its default hierarchy is looked up instead.
            DimensionRecord measureDim = getMeasureDimension(executionEnvironment, connection, catalogName, cubeName);
            if (measureDim != null) {
                measureHier = getHierarchyRecord(executionEnvironment, connection, newRestrictions, measureDim
                    .getDefaultHierarchyUniqueName());
            }
        }

        if (measureHier != null) {
            String defMUN = measureHier.getDefaultMemberUniqueName();
            // A null or empty default member skips the measure lookup, so the result falls through
            // to the empty string.
            if (defMUN != null && defMUN.length() > 0) {
                MeasureRecord measureRec = getMeasureRecord(executionEnvironment, connection, newRestrictions, measureHier
                    .getDefaultMemberUniqueName());
                // The measure lookup confirms the default member is a listed measure; if it is
                // not, the empty string is returned.
                if (measureRec != null) {
                    return measureRec.getUniqueName();
                }
            }
        }
        // Callers get an empty string, never null, when nothing resolves.
        return "";
    }

    /**
     * Returns the first measure with the given unique name, or null. Only catalog, cube and the
     * measure name are passed on, so any other restriction on the input is ignored.
     */
    private MeasureRecord getMeasureRecord(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions, String sMUN) {
        MeasureRecord measureRec = null;

        MetadataRestriction newRestrictions = new MetadataRestriction();

        newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
        newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
        newRestrictions.add(RestrictionType.MEASURE_UNIQUE_NAME, sMUN);

        // getMeasures may answer from the cache, and applies its own tree-operator and paging
        // rules to these narrow restrictions.
        List<MeasureRecord> measures = getMeasures(executionEnvironment, connection, newRestrictions);
        if (!measures.isEmpty()) {
            measureRec = measures.get(0);
        }

        return measureRec;
    }

    /**
     * Lists the cube's dimensions (possibly from the cache) and returns the first whose type is
     * MEASURE, or null. With hierarchies-as-dimensions the records are hierarchies whose type is
     * copied from their real dimension.
     */
    private DimensionRecord getMeasureDimension(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, String catalogName, String cubeName) {
        // Create the restriction collection.
        IRestrictions restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, catalogName);
        restrictions.add(RestrictionType.CUBE, cubeName);

        DimensionRecord dimRec;
        List<DimensionRecord> dimRecords = getDimensions(executionEnvironment, connection, restrictions);
        for (Iterator<DimensionRecord> itDimRec = dimRecords.iterator(); itDimRec.hasNext();) {
            dimRec = itDimRec.next();
            if (DimensionTypeEnum.MEASURE == dimRec.getType()) {
                return dimRec;
            }
        }
        return null;
    }

    /**
     * Get the Dimension records.
     * 
     * @param executionEnvironment
     * @param connection
     * @param restrictions
     * 
     * @return List<DimensionRecord> A list of Dimension records.
     */

    @Override
    protected List<DimensionRecord> getDimensions(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {
        // Starts null so a cache hit can return early; otherwise it is filled by one of the two
        // builders below.
        List<DimensionRecord> answer = null;

        // The caching decision is taken once, so the lookup and the later store agree even if the
        // config changes mid-call.
        boolean useCache = canUseCache();

        XMLACapabilities capabilities = connection.getCapabilities();

        // A duplicate keeps the hierarchy-restriction removal and catalog-case fix off the
        // caller's restrictions.
        IRestrictions newRestrictions = restrictions.duplicate();

        /*
         * The records are cached as a list of dimensions, so a restriction on
         * RestrictionType.HIERARCHY_UNIQUE_NAME is removed here and has to be
         * satisfied outside this method.
         */
        newRestrictions.remove(RestrictionType.HIERARCHY_UNIQUE_NAME);
        fixCatalogNameCase(newRestrictions);
        
        // A hit returns the stored list directly, without the FROM/SIZE slicing applied further
        // down.
        if (useCache) {
            answer = getCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions);

            if (null != answer) {
                return answer;
            }
        }

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.DIMENSIONS);
        try {
            // If the provider can return hierarchies as dimensions, get the
            // hierarchies and convert them to dimensions.
            if (capabilities.canReturnHierarchiesAsDimensions()) {
                // With hierarchies-as-dimensions each hierarchy becomes a dimension record;
                // otherwise real dimensions are read from MDSCHEMA_DIMENSIONS. Both builders set
                // ranks, and the sort that follows orders the list by them with RankComparator.
                answer = getHierarchiesAsDimensions(executionEnvironment, connection, newRestrictions);
            } else {
                answer = getDimensionsAsDimensions(executionEnvironment, connection, newRestrictions);
            }

            // sort the list by rank
            Collections.sort(answer, new RankComparator());

            // FROM and SIZE are read from the caller's restrictions, not the duplicate, since they
            // were never changed.
            int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
            int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

            // The full, sorted, unsliced list is cached under the duplicate restrictions, so later
            // requests with other FROM/SIZE values can reuse it.
            if (useCache) {
                putCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions, answer);
            }

            // FROM 0 returns the whole list regardless of SIZE.
            if (from == 0) {
                return answer;
            }

            int toIndex = answer.size();
            if (size != 0) {
                // Example: 8 dimensions, FROM 3, SIZE 2 gives subList(3, 5); SIZE 0 gives
                // subList(3, 8). The long sum keeps FROM plus the default Integer.MAX_VALUE size
                // from overflowing.
                toIndex = (int) Math.min((long) from + size, answer.size());
            }

            return answer.subList(from, toIndex);
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Reads MDSCHEMA_DIMENSIONS rows into dimension records without touching the cache;
     * getDimensions and getDimensionRecord decide caching. A DIMENSION_UNIQUE_NAME restriction
     * narrows the request to one dimension.
     */
    private List<DimensionRecord> getDimensionsAsDimensions(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection,
            IRestrictions restrictions)
    {
        // Initialize arguments
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();
        
        // Pull restrictions from incoming restriction object
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        // Validation runs after the values are read but before any request, so a missing CUBE or
        // CATALOG still stops the call before the server is contacted.
        validateDimensionRestrictions(restrictions);
        
        // Convert restrictions to argument format
        xmlaRestrictions.add("CATALOG_NAME", catalogName);
        if (null != schemaName)
        {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }
        xmlaRestrictions.add("CUBE_NAME", cubeName);
        // SCHEMA_NAME and DIMENSION_UNIQUE_NAME are optional; CATALOG_NAME and CUBE_NAME are
        // always sent.
        if (null != dimensionUniqueName)
        {
            xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
        }
        
        // Issue discover request for relevant metadata
        XMLARowset rowset =
                connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_DIMENSIONS",
                        xmlaRestrictions, xmlaProperties);
        
        int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
        int dimensionNameOrd = rowset.getColumnOrdinal("DIMENSION_NAME");
        int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
        int dimensionCaptionOrd = rowset.getColumnOrdinal("DIMENSION_CAPTION");
        int dimensionTypeOrd = rowset.getColumnOrdinal("DIMENSION_TYPE");
        int dimensionCardinalityOrd = rowset.getColumnOrdinal("DIMENSION_CARDINALITY");
        int defaultHierarchyOrd = rowset.getColumnOrdinal("DEFAULT_HIERARCHY");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
        int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
        int dimensionOrdinalOrd = rowset.getColumnOrdinal("DIMENSION_ORDINAL");
        
        List<DimensionRecord> result = new ArrayList<DimensionRecord>(rowset.numRows());
        // Capabilities are read once; they decide below whether DIMENSION_ORDINAL or the row index
        // becomes the rank.
        XMLACapabilities capabilities = connection.getCapabilities();
        for (int i = 0; i < rowset.numRows(); i++)
        {
            XMLARow currentRow = rowset.getRow(i);
            DimensionRecord dimRec = new DimensionRecord();
            // Required columns (name, unique name, caption, cube name, type, cardinality, default
            // hierarchy) throw when null; description and schema name are optional.
            XMLAValue value = currentRow.getValue(dimensionNameOrd);
            if (!value.isNull())
            {
                dimRec.setName(value.getString());
            }
            else
            {
                throwMissingColumnException("DIMENSION_NAME");
            }
            
            value = currentRow.getValue(dimensionUniqueNameOrd);
            if (!value.isNull())
            {
                dimRec.setUniqueName(value.getString());
            }
            else
            {
                throwMissingColumnException("DIMENSION_UNIQUE_NAME");
            }
            
            value = currentRow.getValue(dimensionCaptionOrd);
            if (!value.isNull())
            {
                dimRec.setCaption(getLocalizedString(connection, value.getString()));
            }
            else
            {
                throwMissingColumnException("DIMENSION_CAPTION");
            }
            
            value = currentRow.getValue(descriptionOrd);
            if (!value.isNull())
            {
                dimRec.setDescription(value.getString());
            }
            
            dimRec.setCatalogName(this.getCatalogNameFromConnection(connection));
            value = currentRow.getValue(schemaNameOrd);
            if (!value.isNull())
            {
                dimRec.setSchemaName(value.getString());
            }
            
            value = currentRow.getValue(cubeNameOrd);
            if (!value.isNull())
            {
                dimRec.setCubeName(value.getString());
            }
            else
            {
                throwMissingColumnException("CUBE_NAME");
            }
            
            value = currentRow.getValue(dimensionTypeOrd);
            if (!value.isNull())
            {
                // The OLE DB dimension type integer is mapped to the engine's enum, which the
                // rollup and measure checks below read.
                dimRec.setType(MSASCommonDimTypes.convertOLEDBDimensionTypeToEnum(value.getInteger()));
            }
            else
            {
                throwMissingColumnException("DIMENSION_TYPE");
            }
            
            // Members of Account and Scenario dimensions do not roll up
            if (dimRec.getType() == DimensionTypeEnum.ACCOUNT || dimRec.getType() == DimensionTypeEnum.SCENARIO)
            {
                dimRec.setMembersRollup(false);
            }
            
            value = currentRow.getValue(dimensionCardinalityOrd);
            if (!value.isNull())
            {
                dimRec.setCardinality(value.getInteger());
            }
            else
            {
                throwMissingColumnException("DIMENSION_CARDINALITY");
            }
            
            // A null DIMENSION_ORDINAL leaves the rank at the record default. Otherwise the
            // ordinal is used only with the sort-by-ordinal capability, and the row index keeps
            // rowset order without it. Example: the third row with ordinal 7 gets rank 7, or rank
            // 2.
            value = currentRow.getValue(dimensionOrdinalOrd);
            if (!value.isNull())
            {
                if (capabilities.canSortHierarchiesByOrdinal())
                {
                    dimRec.setRank(value.getInteger());
                }
                else
                {
                    dimRec.setRank(i);
                }
            }
            
            value = currentRow.getValue(defaultHierarchyOrd);
            if (!value.isNull())
            {
                dimRec.setDefaultHierarchyUniqueName(value.getString());
            }
            else
            {
                throwMissingColumnException("DEFAULT_HIERARCHY");
            }
            
            // Real dimensions carry an empty group name and description;
            // getHierarchiesAsDimensions fills them only for dimensions with more than one
            // hierarchy.
            dimRec.setDimensionGroupName("");
            dimRec.setDimensionGroupDescription("");
            dimRec.setUniqueId(RecordType.DIMENSION, dimRec.getUniqueName());
            // Set after the ordinal step, so a MEASURE dimension's Integer.MAX_VALUE overrides any
            // rank chosen above.
            if (dimRec.getType() == DimensionTypeEnum.MEASURE)
            {
                dimRec.setRank(Integer.MAX_VALUE);
            }
            
            result.add(dimRec);
        }
        return result;
    }
    
    /**
     * Builds one dimension record per MDSCHEMA_HIERARCHIES row: the hierarchy's unique name
     * becomes the record's unique name and default hierarchy, while type and base rank come from
     * the real dimension, and a dimension with several hierarchies passes its name and description
     * on as the group. Each row costs two further lookups, the real dimension and the hierarchy
     * count.
     */
    @SuppressWarnings("unused")
    private List<DimensionRecord> getHierarchiesAsDimensions(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions)
    {
        // Initialize arguments
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();
        
        // Pull restrictions from incoming restriction object
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        validateDimensionRestrictions(restrictions);
        
        // Convert restrictions to argument format
        xmlaRestrictions.add("CATALOG_NAME", catalogName);
        if (null != schemaName)
        {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }
        xmlaRestrictions.add("CUBE_NAME", cubeName);
        if (null != dimensionUniqueName)
        {
            // A dimension name restriction is sent as HIERARCHY_UNIQUE_NAME, because in this mode
            // every reported dimension is a hierarchy.
            xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", dimensionUniqueName);
        }
        
        // Issue discover request for relevant metadata
        XMLARowset rowset =
                connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_HIERARCHIES",
                        xmlaRestrictions, xmlaProperties);
        
        int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
        int hierarchyCaptionOrd = rowset.getColumnOrdinal("HIERARCHY_CAPTION");
        int hierarchyUniqueNameOrd = rowset.getColumnOrdinal("HIERARCHY_UNIQUE_NAME");
        int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
        int hierarchyCardinalityOrd = rowset.getColumnOrdinal("HIERARCHY_CARDINALITY");
        
        // Optional fields
        int hierarchyOrdinalOrd = rowset.getColumnOrdinal("HIERARCHY_ORDINAL");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
        int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
        int hierarchyNameOrd = rowset.getColumnOrdinal("HIERARCHY_NAME");
        
        List<DimensionRecord> result = new ArrayList<DimensionRecord>(rowset.numRows());
        for (int i = 0; i < rowset.numRows(); i++)
        {
            XMLARow currentRow = rowset.getRow(i);
            DimensionRecord dimRec = new DimensionRecord();
            
            // Kept for the name fallback below; it stays null only on a row that has already
            // thrown for a missing caption.
            String hierarchyCaption = null;
            // The real dimension's unique name, needed to look up the type and base rank reported
            // for this hierarchy.
            String realDUN = null;
            
            // Load in default rank - this preserves the order of hierarchies as the rowset presents them
            dimRec.setRank(i);
            dimRec.setCatalogName(this.getCatalogNameFromConnection(connection));
            XMLAValue value = currentRow.getValue(schemaNameOrd);
            if (!value.isNull())
            {
                dimRec.setSchemaName(value.getString());
            }
            
            value = currentRow.getValue(cubeNameOrd);
            if (!value.isNull())
            {
                dimRec.setCubeName(value.getString());
            }
            else
            {
                throwMissingColumnException("CUBE_NAME");
            }
            
            value = currentRow.getValue(hierarchyCaptionOrd);
            if (!value.isNull())
            {
                hierarchyCaption = value.getString();
                dimRec.setCaption(getLocalizedString(connection, hierarchyCaption));
            }
            else
            {
                throwMissingColumnException("HIERARCHY_CAPTION");
            }
            
            value = currentRow.getValue(hierarchyNameOrd);
            // An empty or null HIERARCHY_NAME falls back to the caption; if that is empty too, the
            // last identifier of the unique name is used further down.
            if (!value.isNull() && value.getString().length() > 0)
            {
                dimRec.setName(value.getString());
            }
            else
            {
                dimRec.setName(hierarchyCaption);
            }
            
            value = currentRow.getValue(hierarchyUniqueNameOrd);
            if (!value.isNull())
            {
                dimRec.setUniqueName(value.getString());
                // The hierarchy serves as the default hierarchy of the dimension it stands for
                dimRec.setDefaultHierarchyUniqueName(value.getString());
            }
            else
            {
                throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
            }
            
            // We will use this to look up the type and ranking we report for the "dimension"
            value = currentRow.getValue(dimensionUniqueNameOrd);
            if (!value.isNull())
            {
                realDUN = value.getString();
            }
            else
            {
                throwMissingColumnException("DIMENSION_UNIQUE_NAME");
            }
            
            value = currentRow.getValue(descriptionOrd);
            if (!value.isNull())
            {
                dimRec.setDescription(value.getString());
            }
            
            value = currentRow.getValue(hierarchyCardinalityOrd);
            if (!value.isNull())
            {
                dimRec.setCardinality(value.getInteger());
            }
            else
            {
                throwMissingColumnException("HIERARCHY_CARDINALITY");
            }
            
            // Lookup dimension record based on unique name of known dimension.
            DimensionRecord realDimRecord =
                    getDimensionRecord(executionEnvironment, connection, restrictions, realDUN);
            // A hierarchy whose real dimension cannot be found aborts the call with
            // MET_CANNOT_FIND_DIMENSION, naming dimension, cube and catalog.
            if (realDimRecord == null)
            {
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_DIMENSION, realDUN, cubeName, catalogName);
            }
            
            // Grab real type of dimension
            dimRec.setType(realDimRecord.getType());
            
            // Start from the rank of the dimension
            dimRec.setRank(realDimRecord.getRank());
            
            // Members of Account and Scenario dimensions do not roll up
            if (dimRec.getType() == DimensionTypeEnum.ACCOUNT || dimRec.getType() == DimensionTypeEnum.SCENARIO)
            {
                dimRec.setMembersRollup(false);
            }
            
            // Measures dimension corner case
            if (dimRec.getType() == DimensionTypeEnum.MEASURE)
            {
                dimRec.setRank(Integer.MAX_VALUE);
            }
            else
            {
                // Override ordinal if hierarchy ordinal would be considered more exact
                value = currentRow.getValue(hierarchyOrdinalOrd);
                // Rank precedence: row index, then the real dimension's rank, then
                // HIERARCHY_ORDINAL when present; MEASURE always ends at Integer.MAX_VALUE.
                // Example: row 4 of a dimension ranked 2 with ordinal 9 ends at rank 9.
                if (!value.isNull())
                {
                    dimRec.setRank(value.getInteger());
                }
            }
            
            // Check to see how many hierarchies are assigned to this dimension
            long hierCount = getHierarchyCount(executionEnvironment, connection, restrictions, realDimRecord.getUniqueName());
            
            // A dimension with one hierarchy leaves group name and description unset; with two or
            // more, each of its hierarchy records carries the real dimension's name and
            // description as the group.
            if (hierCount > 1)
            {
                dimRec.setDimensionGroupName(realDimRecord.getName());
                dimRec.setDimensionGroupDescription(realDimRecord.getDescription());    
            }
            
            // The unique id depends only on the unique name, so it can be set before the name
            // fallback.
            dimRec.setUniqueId(RecordType.DIMENSION, dimRec.getUniqueName());
            
            // Fall back to the last identifier of the unique name when the name is empty
            if (dimRec.getName() == null || dimRec.getName().length() == 0)
            {
                try 
                {
                    // Takes the last identifier of the unique name as parsed by UniqueNameParser;
                    // a parse failure is rethrown as an unexpected runtime error.
                    String name = UniqueNameParser.parseLastIdentifier(dimRec.getUniqueName());
                    dimRec.setName(name);
                }
                catch (UniqueNameParserException e) 
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
                }
            }
            
            result.add(dimRec);
        }
        return result;
    }

    /**
     * Counts the hierarchies of one dimension. With hierarchies-as-dimensions it sends a fresh
     * MDSCHEMA_HIERARCHIES request and counts rows; otherwise it goes through getHierarchies,
     * which can use the cache.
     */
    private long getHierarchyCount(ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions, String dimensionUniqueName)
    {
        XMLACapabilities capabilities = connection.getCapabilities();
        
        // When hierarchies are returned as dimensions, count them with a discover request
        if (capabilities.canReturnHierarchiesAsDimensions())
        {
            // Initialize arguments
            KeyValueList xmlaProperties = new KeyValueList();
            KeyValueList xmlaRestrictions = new KeyValueList();

            // Pull restrictions from incoming restriction object
            String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
            String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            
            // Convert restrictions to argument format
            xmlaRestrictions.add("CATALOG_NAME", catalogName);
            if (null != schemaName)
            {
                xmlaRestrictions.add("SCHEMA_NAME", schemaName);
            }
            xmlaRestrictions.add("CUBE_NAME", cubeName);
            if (null != dimensionUniqueName)
            {
                // A null dimension name leaves the request at cube level, so the count then covers
                // every hierarchy in the cube.
                xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
            }
            // Issue discover request for relevant metadata
            XMLARowset rowset =
                    connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_HIERARCHIES",
                            xmlaRestrictions, xmlaProperties);
            
            return rowset.numRows();
        } else 
        {
            // Only catalog, schema and cube are copied, so restrictions such as FROM and SIZE
            // cannot shrink the count.
            IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE});
            if (null != dimensionUniqueName)
                newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimensionUniqueName);

            List<HierarchyRecord> records;
            
            records = getHierarchies(executionEnvironment, connection, newRestrictions);

            
            // The count is the size of the list getHierarchies returns after its own filtering by
            // dimension.
            return records.size();
        }
    }

    /**
     * Returns the dimension with the given unique name, or null. With caching it tries the cache
     * first; on a miss with prefetch it fetches every dimension of the cube, stores the sorted
     * list, and filters it locally.
     */
    private DimensionRecord getDimensionRecord(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection,
            IRestrictions restrictions,
            String dimensionUniqueName)
    {
        XMLACapabilities capabilities = connection.getCapabilities();
        // The cache is not used when hierarchies are returned as dimensions
        boolean useCache = canUseCache() && !capabilities.canReturnHierarchiesAsDimensions();

        // Only catalog and cube are carried over and the dimension name is added, so the lookup
        // restrictions are exactly catalog, cube and dimension.
        IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimensionUniqueName);

        boolean needToFilter = false;
        if (useCache)
        {
            List<DimensionRecord> records;
            
            records = getCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions);
            
            // An empty cached list counts as a miss here, unlike in getDimensions, so the server
            // is asked again.
            if (null != records && records.isEmpty() == false)
            {
                return records.get(0);
            }
            if (canPrefetchModelMetadata())
            {
                // Fetch all dimensions of the cube so the cached result can be reused, and filter afterwards
                newRestrictions.remove(RestrictionType.DIMENSION_UNIQUE_NAME);
                // Records that the list about to be fetched holds every dimension of the cube and
                // must be narrowed to the requested one afterwards.
                needToFilter = true;
            }
        }   

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.PROPERTIES);
        List<DimensionRecord> records = null;
        try 
        {
            // Always reads real dimensions from MDSCHEMA_DIMENSIONS; caching is off whenever
            // hierarchies stand in for dimensions, so hierarchy-based records are never mixed into
            // this cache path.
            records = getDimensionsAsDimensions(executionEnvironment, connection, newRestrictions);
        }
        finally 
        {
            logCtx.exit();
        }
        
        DimensionRecord dimRec = null;
        if (useCache)
        {
            // Sorted by rank before storing, as getDimensions does before it stores its list.
            Collections.sort(records, new RankComparator());
            putCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions, records);
            
            if (needToFilter)
            {
                // Example: a prefetch returning [Geo], [Time] and [Product] filtered for '[Time]'
                // leaves one record, which is returned.
                records = this.filterDimensionRecords(records, dimensionUniqueName);
                if (!records.isEmpty()) 
                {
                    dimRec = records.get(0);
                }
            }
            else if (!records.isEmpty())
            {
                // Without prefetch the request was already narrowed by unique name, so the first
                // row is the answer.
                dimRec = records.get(0);
            }
        }
        else if (!records.isEmpty()) 
        {
            dimRec = records.get(0);
        }
        
        // return first dimension from record list
        return dimRec;
    }

    /**
     * Looks up one hierarchy by unique name within catalog, schema and cube. Dropping every other
     * restriction keeps FROM, SIZE or a dimension filter from hiding it; returns null when none
     * matches.
     */
    private HierarchyRecord getHierarchyRecord(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection,
            IRestrictions restrictions,
            String sHUN)
    {
        IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, sHUN);
        List<HierarchyRecord> hiers;

        // getHierarchies may use the cache and filters locally by the hierarchy name added above.
        hiers = getHierarchies(executionEnvironment, connection, newRestrictions);
 
        // With a filter on a hierarchy unique name - we should get back a single hierarchy - or nothing at all
        if (null != hiers && hiers.isEmpty() == false)
        {
            return hiers.get(0);
        }
        return null;
    }


    /**
     * Returns a <code>List</code> of hierarchy records that satisfy the given
     * restrictions. If no record satisfies the restrictions, returns an empty list.
     */
    @Override
    protected List<HierarchyRecord> getHierarchies(
        ExecutionEnvironment    executionEnvironment,
        XMLAConnection          connection,
        IRestrictions           restrictions
    )
    {
        // The log context is entered before validation, so even a validation failure exits it
        // through the finally block.
        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.HIERARCHIES);
        try
        {
            // Requires CUBE and CATALOG.
            validateHierarchyRestrictions(restrictions);

            boolean useCache = canUseCache();

            List<HierarchyRecord> answer = null;

            // A duplicate keeps the catalog-case fix off the caller's restrictions.
            IRestrictions newRestrictions = restrictions.duplicate( );
            // Fix catalog name case if needed
            fixCatalogNameCase( newRestrictions );

            String catalogName = restrictions.getTypedValueOf( RestrictionType.CATALOG, String.class );
            String schemaName = (String)restrictions.getValueOf( RestrictionType.SCHEMA );
            String cubeName = (String)restrictions.getValueOf( RestrictionType.CUBE );

            // The caller's filters, applied locally after the rowset is read; the branches below
            // may replace them with the names actually sent to the server.
            String dunRes = (String)restrictions.getValueOf( RestrictionType.DIMENSION_UNIQUE_NAME );
            String hunRes = (String)restrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME );

            // A hit returns the cached list as stored, without filtering or paging.
            if( useCache )
            {
                answer = getCachedMetadata( MetadataOperation.HIERARCHIES, newRestrictions );
                if (null != answer)
                {
                    return answer;
                }
            }

            // With prefetch the request is widened to catalog, schema and cube, so the dimension
            // and hierarchy names read next are null and nothing narrows the server request; one
            // rowset then fills the cache.
            if( canPrefetchModelMetadata( ) )
                newRestrictions = restrictions.duplicate( new RestrictionType[] { RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE } );

            String dimensionUniqueName = (String)newRestrictions.getValueOf( RestrictionType.DIMENSION_UNIQUE_NAME );
            String hierarchyUniqueName = (String)newRestrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME );

            XMLACapabilities capabilities = connection.getCapabilities( );
            KeyValueList xmlaProperties = new KeyValueList( );
            KeyValueList xmlaRestrictions = new KeyValueList( );
            answer = new ArrayList<HierarchyRecord>( );

            xmlaRestrictions.add( "CATALOG_NAME", catalogName );

            if( null != schemaName )
                xmlaRestrictions.add( "SCHEMA_NAME", schemaName );
            xmlaRestrictions.add( "CUBE_NAME", cubeName );

            if( capabilities.canReturnHierarchiesAsDimensions( ) )
            {
                // Server returns hierarchies as dimensions
                // Provider needs to be able to query by dimension (in form of
                // dimension unique name) or hierarchy (also in form of
                // dimension unique name) 
                if( null != hierarchyUniqueName )
                {
                    // Remember the hierarchy name for filtering
                    hunRes = hierarchyUniqueName;

                    // Hierarchy unique name is provided, use it in the query
                    xmlaRestrictions.add( "HIERARCHY_UNIQUE_NAME", hierarchyUniqueName );
                }
                else if( null != dimensionUniqueName )
                {
                    // Remember the hierarchy name for filtering
                    hunRes = dimensionUniqueName;

                    // Dimension unique name must be in fact hierarchy unique name
                    // pack it to hierarchy restriction
                    xmlaRestrictions.add( "HIERARCHY_UNIQUE_NAME", dimensionUniqueName );
                }
            }
            else
            {
                // Server return real hierarchies
                if( null != dimensionUniqueName )
                {
                    // Remember the dimension name for filtering
                    dunRes = dimensionUniqueName;

                    xmlaRestrictions.add( "DIMENSION_UNIQUE_NAME", dimensionUniqueName );
                }

                if( null != hierarchyUniqueName )
                {
                    // Remember the hierarchy name for filtering
                    hunRes = hierarchyUniqueName;

                    xmlaRestrictions.add( "HIERARCHY_UNIQUE_NAME", hierarchyUniqueName );
                }
            }

            XMLARowset rowset =
                connection.performDiscoverRequest(
                    executionEnvironment,
                    "MDSCHEMA_HIERARCHIES",
                    xmlaRestrictions,
                    xmlaProperties
                );

            // Ordinals for the sixteen columns used below are resolved once, before the row loop.
            int cubeNameOrd              = rowset.getColumnOrdinal( "CUBE_NAME" );
            int dimensionUniqueNameOrd   = rowset.getColumnOrdinal( "DIMENSION_UNIQUE_NAME" );
            int defaultMemberOrd         = rowset.getColumnOrdinal( "DEFAULT_MEMBER" );
            int hierarchyCaptionOrd      = rowset.getColumnOrdinal( "HIERARCHY_CAPTION" );
            int hierarchyUniqueNameOrd   = rowset.getColumnOrdinal( "HIERARCHY_UNIQUE_NAME" );
            int hierarchyCardinalityOrd  = rowset.getColumnOrdinal( "HIERARCHY_CARDINALITY" );
            int structureOrd             = rowset.getColumnOrdinal( "STRUCTURE" );
            int descriptionOrd           = rowset.getColumnOrdinal( "DESCRIPTION" );
            int schemaNameOrd            = rowset.getColumnOrdinal( "SCHEMA_NAME" );
            int hierarchyNameOrd         = rowset.getColumnOrdinal( "HIERARCHY_NAME" );
            int dimensionTypeOrd         = rowset.getColumnOrdinal( "DIMENSION_TYPE" );
            int allMemberOrd             = rowset.getColumnOrdinal( "ALL_MEMBER" );
            int hierarchyOriginOrd       = rowset.getColumnOrdinal( "HIERARCHY_ORIGIN" );
            int hierarchyDisplayFolderOrd= rowset.getColumnOrdinal( "HIERARCHY_DISPLAY_FOLDER" );
            int hierarchyOrdinalOrd      = rowset.getColumnOrdinal( "HIERARCHY_ORDINAL" );
            int parentChildOrd           = rowset.getColumnOrdinal( "PARENT_CHILD" );

            for( int i = 0; i < rowset.numRows( ); i++ )
            {
                XMLARow currentRow = rowset.getRow( i );
                HierarchyRecord hierRec = new HierarchyRecord( );
                XMLAValue value = null;
                String caption = null;

                // The row index is the default rank, so without other information hierarchies keep
                // the server's order.
                hierRec.setRank( i );

                // The catalog name comes from the connection, not from the rowset.
                hierRec.setCatalogName( getCatalogNameFromConnection(connection) );

                value = currentRow.getValue( schemaNameOrd );
                if( !value.isNull( ) )
                    hierRec.setSchemaName( value.getString( ) );

                value = currentRow.getValue( cubeNameOrd );
                if( !value.isNull( ) )
                    hierRec.setCubeName( value.getString( ) );
                else
                    throwMissingColumnException( "CUBE_NAME" );

                value = currentRow.getValue( hierarchyUniqueNameOrd );
                if( !value.isNull( ) )
                {
                    hierRec.setUniqueName( value.getString( ) );

                    // If server return hierarchies as dimensions, then
                    // dimension unique name is the same as hierarchy unique name
                    if( capabilities.canReturnHierarchiesAsDimensions( ) )
                        hierRec.setDimensionUniqueName( hierRec.getUniqueName( ) );
                }
                else
                    throwMissingColumnException( "HIERARCHY_UNIQUE_NAME" );

                value = currentRow.getValue( hierarchyCaptionOrd );
                if( !value.isNull( ) )
                {
                    caption = value.getString( );
                    hierRec.setCaption( getLocalizedString( connection, caption ) );
                }
                else
                    throwMissingColumnException( "HIERARCHY_CAPTION" );


                // An empty or null HIERARCHY_NAME falls back to the caption; the last identifier
                // of the unique name is the final fallback further down.
                value = currentRow.getValue( hierarchyNameOrd );
                if( !value.isNull( ) &&
                     value.getString( ).length( ) > 0 
                  )
                    hierRec.setName( value.getString( ) );
                else
                    hierRec.setName( caption );

                value = currentRow.getValue( dimensionUniqueNameOrd );

                if( !value.isNull( ) )
                {
                    // If server return hierarchies as dimensions, then
                    // dimension unique name == hierarchy unique name and 
                    // has been initialized already before
                    if( !capabilities.canReturnHierarchiesAsDimensions( ) )
                        hierRec.setDimensionUniqueName( value.getString( ) );
                }
                else
                    throwMissingColumnException( "DIMENSION_UNIQUE_NAME" );

                // DIMENSION_TYPE is optional here; when null the row-index rank stays.
                value = currentRow.getValue( dimensionTypeOrd );
                if( !value.isNull( ) )
                {
                    DimensionTypeEnum type = MSASCommonDimTypes.convertOLEDBDimensionTypeToEnum( value.getInteger( ) );

                    // Force measure hierarchy to rank Integer.MAX_VALUE
                    if( type == DimensionTypeEnum.MEASURE )
                    {
                        hierRec.setRank( Integer.MAX_VALUE );
                    }
                    // If rank is to be re-calculated
                    else if( capabilities.canApplyNewRankToHierarchies( ) )
                    {
                        // With the new-rank capability, HIERARCHY_ORDINAL replaces the row-index
                        // rank for every non-measure hierarchy.
                        value = currentRow.getValue( hierarchyOrdinalOrd );
                        hierRec.setRank( value.getInteger( ) );
                    }
                }

                value = currentRow.getValue( descriptionOrd );
                if( !value.isNull( ) )
                    hierRec.setDescription( value.getString( ) );

                // DEFAULT_MEMBER is required. For [Measures] it is kept only when getMeasures can
                // find that measure, so an unlisted default measure leaves the default member
                // unset.
                value = currentRow.getValue( defaultMemberOrd );
                if( !value.isNull( ) )
                {
                    // For the measure hierarchy keep the default measure
                    // only if that measure exists
                    if( hierRec.getUniqueName( ).equals( "[Measures]" ) )
                    {
                        // The nested lookup takes catalog and cube from the possibly widened
                        // restrictions and may itself go to the cache or the server.
                        MetadataRestriction newMeasureRestrictions =
                            new MetadataRestriction( );
                        newMeasureRestrictions.add(
                            RestrictionType.CATALOG,
                            newRestrictions.getValueOf( RestrictionType.CATALOG )
                        );

                        newMeasureRestrictions.add(
                            RestrictionType.CUBE,
                            newRestrictions.getValueOf( RestrictionType.CUBE )
                        );

                        newMeasureRestrictions.add(
                            RestrictionType.HIERARCHY_UNIQUE_NAME,
                            hierRec.getUniqueName( )
                        );

                        newMeasureRestrictions.add(
                            RestrictionType.MEASURE_UNIQUE_NAME,
                            value.getString( )
                        );

                        if (validateDefaultMeasure(
                                executionEnvironment,
                                connection,
                                newMeasureRestrictions
                            )
                        ) {
                            hierRec.setDefaultMemberUniqueName( value.getString( ) );
                        }
                    }
                    else
                        hierRec.setDefaultMemberUniqueName( value.getString( ) );
                }
                else
                    throwMissingColumnException( "DEFAULT_MEMBER" );

                // ALL_MEMBER is optional and becomes the highest rollup member's unique name.
                value = currentRow.getValue( allMemberOrd );
                if( !value.isNull( ) )
                    hierRec.setHighestRollupMemberUniqueName( value.getString( ) );

                value = currentRow.getValue( hierarchyCardinalityOrd );
                if( !value.isNull( ) )
                    hierRec.setCardinality( value.getInteger( ) );
                else
                    throwMissingColumnException( "HIERARCHY_CARDINALITY" );

                // Parent-child decision: [Measures] is always parent-child; a server-reported
                // parent-child hierarchy becomes level-based and flagged isFakeLevelBasedHierarchy
                // when the fake-extra-level capability is on; otherwise PARENT_CHILD is used as
                // given.
                value = currentRow.getValue( parentChildOrd );
                if( !value.isNull( ) )
                {
                    boolean boolValue = value.getBoolean( );

                    // Force measure hierarchy to be p/c
                    if( hierRec.getUniqueName( ).equals( "[Measures]" ) )
                    {
                        hierRec.setParentChild( true );
                    }
                    else if(
                            boolValue
                            &&
                            capabilities.canFakeExtraLevelForParentChildHierarchy( )
                           )
                    {
                        hierRec.setParentChild( false );
                        // getLevels reads this flag and appends a hidden copy of the last level to
                        // such hierarchies.
                        hierRec.setDynamicFieldAsBoolean( "isFakeLevelBasedHierarchy", true );
                    }
                    else
                    {
                        hierRec.setParentChild( boolValue );
                    }
                }
                else
                {
                    // Force measure hierarchy to be p/c
                    if( hierRec.getUniqueName( ).equals( "[Measures]" ) )
                    {
                        hierRec.setParentChild( true );
                    }
                    else if( capabilities.canDetermineParentChildByLevelNames( ) )
                    {
                        // Without a PARENT_CHILD column, the capability lets level captions
                        // decide; see isParentChildHierarchyBasedOnLevelNames, which costs a
                        // levels lookup per hierarchy.
                        MetadataRestriction newPCRestrictions =
                            new MetadataRestriction( );
                        newPCRestrictions.add(
                            RestrictionType.CATALOG,
                            newRestrictions.getValueOf( RestrictionType.CATALOG )
                        );

                        newPCRestrictions.add(
                            RestrictionType.CUBE,
                            newRestrictions.getValueOf( RestrictionType.CUBE )
                        );

                        newPCRestrictions.add(
                            RestrictionType.HIERARCHY_UNIQUE_NAME,
                            hierRec.getUniqueName( )
                        );

                        hierRec.setParentChild(
                            isParentChildHierarchyBasedOnLevelNames(
                                executionEnvironment,
                                connection,
                                newPCRestrictions
                            )
                        );
                    }
                    else
                    {
                        // With no PARENT_CHILD value and no caption-based check the hierarchy is
                        // treated as level-based.
                        hierRec.setParentChild( false );
                    }
                }

                value = currentRow.getValue( hierarchyDisplayFolderOrd );
                if( !value.isNull( ) )
                    hierRec.setDisplayPath( value.getString( ) );

                // HIERARCHY_ORIGIN bits: 2 marks an attribute hierarchy, and 1 together with 2
                // also forces parent-child. Example: 3 gives attribute and parent-child; 2 gives
                // attribute only; 1 or 0 gives non-attribute and leaves the earlier parent-child
                // decision alone.
                value = currentRow.getValue( hierarchyOriginOrd );
                if( !value.isNull( ) )
                {
                    int intValue = value.getInteger( );

                    // Figure out if hierarchy is attribute hierarchy
                    if( ( 2 & intValue )
                            != 0 )
                    {
                        hierRec.setAttributeHierarchy( true );

                        // An attribute hierarchy that also has bit 1 set
                        // is treated as p/c
                        if( ( 1 & intValue )
                                != 0 )
                        {
                            hierRec.setParentChild( true );
                        }
                    }
                    else
                    {
                        hierRec.setAttributeHierarchy( false );
                    }
                }

                // STRUCTURE is required; the common helper applies the structure code to the
                // record before the ragged and parent-child checks below read it.
                value = currentRow.getValue( structureOrd );
                if( !value.isNull( ) )
                {
                    int intValue = value.getInteger( );

                    MSASCommonHierStructure.convertHierarchyStructure(
                        hierRec,
                        intValue
                    );
                }
                else
                    throwMissingColumnException( "STRUCTURE" );

                // Order matters: the ragged check runs first and the parent-child check only in
                // the else, so a record is forced unbalanced and logged at most once.
                if(
                    capabilities.canForceRaggedToUnbalanced() &&
                    hierRec.isRagged()
                  )
                {
                    hierRec.setBalanced( false );

                    if( XMLALog.getLogger( "Metadata" ).isOn( ) )
                    {
                        XMLALog.getLogger( "Metadata" ).log(
                            "Ragged hierarchy changed to unbalanced:" + 
                            hierRec.getUniqueName( )
                        );
                    }
                }

                else if(
                         capabilities.canForceParentChildToUnbalanced( ) &&
                         hierRec.isParentChild( )
                       )
                {
                    hierRec.setBalanced( false );

                    if( XMLALog.getLogger( "Metadata" ).isOn( ) )
                    {
                        XMLALog.getLogger( "Metadata" ).log(
                            "Parent-Child hierarchy changed to unbalanced:" +
                            hierRec.getUniqueName( )
                        );
                    }
                }

                // Final name fallback, reached only when both HIERARCHY_NAME and the caption were
                // empty.
                if( hierRec.getName( ) == null || hierRec.getName( ).length( ) == 0 )
                {
                    try
                    {
                        String name =
                            UniqueNameParser.parseLastIdentifier( 
                                hierRec.getUniqueName( ) 
                            );
                        hierRec.setName( name );
                    }
                    catch ( UniqueNameParserException e )
                    {
                        // Parse failures are logged with the stack trace when ERROR is on for the
                        // Exception category, then rethrown as an unexpected runtime error.
                        if( XMLALog.isOn( "Exception", LogLevel.ERROR ) )
                        {
                            XMLALog.getLogger( "Exception" ).log(
                                LogLevel.ERROR,
                                "Unable to parse hierarchy name. Stack trace:",
                                e
                            );
                        }
                        throw new XQERuntimeException( XQEMessageKeys.GEN_UnexpectedException, e );
                    }
                }

                hierRec.setUniqueId( RecordType.HIERARCHY, hierRec.getUniqueName( ) );

                answer.add( hierRec );
            }

            // Sort answer if needed
            if( capabilities.canSortHierarchiesByOrdinal( ) )
            {
                // Sorting by rank happens only with the ordinal capability; otherwise rowset order
                // stands even where ranks were changed above.
                java.util.Collections.sort(
                    answer,
                    new RankComparator( )
                );
            }

            // Store then re-read: the full list is cached under the possibly widened restrictions,
            // and if the cache can now answer the caller's own restrictions, that answer is
            // returned.
            if( useCache )
            {
                putCachedMetadata( MetadataOperation.HIERARCHIES, newRestrictions, answer );

                // The re-read uses the caller's original restrictions, not the duplicate or its
                // widened copy.
                List<HierarchyRecord> cachedAnswer = getCachedMetadata( MetadataOperation.HIERARCHIES, restrictions );
                if (null != cachedAnswer)
                {
                    return cachedAnswer;
                }
            }
            
            // Otherwise the list is narrowed locally by dimension and hierarchy unique name.
            answer = filterHierarchyRecords( answer, dunRes, hunRes );

            if( null == answer )
                answer = Collections.emptyList( );

            // FROM 0 returns the whole filtered list; other FROM values slice it.
            int from = restrictions.getValueOf( RestrictionType.FROM, 0 );
            int size = restrictions.getValueOf( RestrictionType.SIZE, Integer.MAX_VALUE );

            if( from == 0 )
            {
                return answer;
            }

            int toIndex = answer.size( );

            if( size != 0 ) {
                // Math.min keeps the end index inside the list; for example from 5, size 10 and 12
                // records give subList(5, 12). The sum is computed in long so that it cannot
                // overflow.
                toIndex = (int) Math.min((long) from + size, answer.size( ) );
            }

            return answer.subList( from, toIndex );
        }
        finally
        {
            logCtx.exit( );
        }
    }

    /**
     * Returns the input unchanged when no dimension name is given (an empty list for null input);
     * otherwise a new list of the records whose unique name equals it exactly, with case-sensitive
     * String.equals.
     */
    private List<DimensionRecord> filterDimensionRecords(
        List<DimensionRecord>    cachedAnswer,
        String                   dunRes
    )
    {
        if( dunRes == null )
        {
            if( cachedAnswer == null )
                return Collections.emptyList( );
            else
                return cachedAnswer;
        }
        else
        {
            List<DimensionRecord> answer = new ArrayList<DimensionRecord>( );
            for( DimensionRecord dimRec : cachedAnswer )
            {
                if( dunRes.equals( dimRec.getUniqueName( ) ) )
                {
                    answer.add( dimRec );
                }
            }

            return answer;

        }
    }

    /**
     * With a dimension name, records must match it and, if a hierarchy name is also given, that
     * too; with only a hierarchy name, the hierarchy alone decides. Example: dunRes '[Geo]' with
     * hunRes null keeps every hierarchy of [Geo].
     */
    private List<HierarchyRecord> filterHierarchyRecords(
        List<HierarchyRecord>    cachedAnswer,
        String                   dunRes,
        String                   hunRes
    )
    {
        if( dunRes == null && hunRes == null )
        {
            if( cachedAnswer == null )
                return Collections.emptyList( );
            else
                return cachedAnswer;
        }
        else
        {
            List<HierarchyRecord> answer = new ArrayList<HierarchyRecord>( );
            for( HierarchyRecord hierRec : cachedAnswer )
            {
                if( dunRes != null )
                {
                    if( dunRes.equals( hierRec.getDimensionUniqueName( ) ) )
                    {
                        if( hunRes != null )
                        {
                            if( hunRes.equals( hierRec.getUniqueName( ) ) )
                                answer.add( hierRec );
                        }
                        else
                        {
                            answer.add( hierRec );
                        }
                    }
                }
                else if( hunRes.equals( hierRec.getUniqueName( ) ) )
                {
                    answer.add( hierRec );
                }
            }

            return answer;

        }
    }

    /**
     * Applies the SELF and SIBLINGS tree operators to a measure list: the named measure is kept
     * unless skipSelf, and every other measure only with includeSiblings. Example: SIBLINGS alone
     * on [Measures].[Sales] gives every measure except Sales; SELF alone gives just Sales; both
     * give all.
     */
    private List<MeasureRecord> filterMeasureRecords(
        List<MeasureRecord>      cachedAnswer,
        String                   munRes,
        boolean                  skipSelf,
        boolean                  includeSiblings
    )
    {
        if( munRes == null )
        {
            if( cachedAnswer == null )
                return Collections.emptyList( );
            else
                return cachedAnswer;
        }
        else
        {
            List<MeasureRecord> answer = new ArrayList<MeasureRecord>( );

            for( MeasureRecord measureRec : cachedAnswer )
            {
                if( munRes.equals( measureRec.getUniqueName( ) ) )
                {
                    if( !skipSelf )
                    {
                        answer.add( measureRec );
                    }
                }
                else if( includeSiblings )
                {
                    answer.add( measureRec );
                }
            }

            return answer;
        }
    }

    /**
     * Returns true if the measure uniquename which is being default member 
     * of measure hierarchy is valid, and false otherwise.
     *
     * @param executionEnvironment The current execution environment.
     * @param connection The connection in which the metadata retrieval operation is being performed.
     * @param restrictions The set of restrictions to limit the search. Must include CATALOG, CUBE, HIERARCHY_UNIQUE_NAME and MEASURE_UNIQUE_NAME restriction.
     * @return The flag whether default measure is valid
     */
    private boolean validateDefaultMeasure(
        ExecutionEnvironment    executionEnvironment,
        XMLAConnection          connection,
        IRestrictions           restrictions
    )
    {
        // An existence check only: the default measure is valid if getMeasureRecord finds a
        // measure with that unique name; the HIERARCHY_UNIQUE_NAME restriction is not passed to
        // that lookup.
        String measureUniqueName =
            (String)restrictions.getValueOf( RestrictionType.MEASURE_UNIQUE_NAME );

        MeasureRecord measureRec =
            getMeasureRecord(
                executionEnvironment,
                connection,
                restrictions,
                measureUniqueName
            );

        return null != measureRec;
    }

    /**
     * Returns true if hierarchy is parent-child based on level names, false otherwise.
     *
     * @param executionEnvironment The current execution environment.
     * @param connection The connection in which the metadata retrieval operation is being performed.
     * @param restrictions The set of restrictions to limit the search. Must include CATALOG, CUBE and HIERARCHY_UNIQUE_NAME restriction.
     * @return The flag whether hierarchy is parent-child
     */
    private boolean isParentChildHierarchyBasedOnLevelNames(
        ExecutionEnvironment    executionEnvironment,
        XMLAConnection          connection,
        IRestrictions           restrictions
    )
    {
        // A hierarchy counts as parent-child when every level caption starts with 'Level ' or
        // equals '(All)'; an empty level list also gives true.
        String hierarchyUniqueName =
            (String)restrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME );

        boolean isParentChild = true;
        MetadataRestriction newRestrictions =
            new MetadataRestriction( );
        newRestrictions.add(
            RestrictionType.CATALOG,
            restrictions.getValueOf( RestrictionType.CATALOG )
        );
        newRestrictions.add(
            RestrictionType.CUBE,
            restrictions.getValueOf( RestrictionType.CUBE )
        );
        newRestrictions.add(
            RestrictionType.HIERARCHY_UNIQUE_NAME,
            hierarchyUniqueName
        );

        // Uses the one-argument getLevels with only catalog, cube and hierarchy in the
        // restrictions.
        List<LevelRecord> hierLevels =
            getLevels(
                newRestrictions
            );
        for( LevelRecord levelRec : hierLevels )
        {
            String caption = levelRec.getCaption( ).toString( );
            if(
                null != caption &&
                !caption.startsWith( "Level " ) && //$NON-NLS-1$
                !caption.equals( "(All)" ) //$NON-NLS-1$
              )
            {
                // Example: captions '(All)', 'Level 01', 'Level 02' keep the result true; a
                // caption 'Country' sets it false and ends the loop.
                isParentChild = false;
                break;
            }
        }

        return isParentChild;
    }

	@Override
	protected List<LevelRecord> getLevels(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
			IRestrictions restrictions)
	{
		// Requires CUBE and CATALOG before anything else.
		validateLevelRestrictions(restrictions);

		boolean useCache = canUseCache();
		List<LevelRecord> levelRecords = null;
		// A duplicate keeps the case fix off the caller's restrictions; the catalog name is read
		// from the fixed duplicate.
		IRestrictions newRestrictions = restrictions.duplicate();
		fixCatalogNameCase(newRestrictions);
		String catalogName = newRestrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
		String schemaName = restrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		// The caller's dimension, hierarchy and level filters, kept for local filtering when the
		// cache cannot answer.
		String dunRes = restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hunRes = restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String lunRes = restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		// A LEVEL_NUMBER of -1, the default, means no level-number filter.
		int resLevelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);

		if (useCache)
		{
			levelRecords = getCachedMetadata(MetadataOperation.LEVELS, newRestrictions);
			if (null != levelRecords)
			{
				return levelRecords;
			}

			// With prefetch only catalog, schema and cube are kept, so the server returns every
			// level of the cube in one rowset.
			if (canPrefetchModelMetadata())
			{
				newRestrictions = restrictions.duplicate(RestrictionType.CATALOG, RestrictionType.SCHEMA,
						RestrictionType.CUBE);
			}

		}

		levelRecords = new ArrayList<LevelRecord>();
		XMLACapabilities capabilities = connection.getCapabilities();

		KeyValueList xmlaProperties = new KeyValueList();
		KeyValueList xmlaRestrictions = new KeyValueList();
		String dimensionUniqueName = newRestrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hierarchyUniqueName = newRestrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String levelUniqueName = newRestrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);

		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName)
		{
			xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		}
		xmlaRestrictions.add("CUBE_NAME", cubeName);

		// Same mapping as getMembersInternal: with hierarchies-as-dimensions a dimension name is
		// sent as HIERARCHY_UNIQUE_NAME, and a hierarchy name wins when both are given.
		if (capabilities.canReturnHierarchiesAsDimensions())
		{
			// Account for the fact the dimension restriction can be a hierarchy
			if (null != hierarchyUniqueName)
			{
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
			}
			else if (null != dimensionUniqueName)
			{
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", dimensionUniqueName);
			}
		}
		else
		{
			if (null != dimensionUniqueName)
			{
				xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
			}
			if (null != hierarchyUniqueName)
			{
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
			}
		}

		// LEVEL_NUMBER is never sent to the server; it is applied locally by filterLevelRecords.
		if (null != levelUniqueName)
		{
			xmlaRestrictions.add("LEVEL_UNIQUE_NAME", levelUniqueName);
		}

		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.LEVELS);
		try
		{
			XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment,
					"MDSCHEMA_LEVELS", xmlaRestrictions, xmlaProperties);

			int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
			int levelNameOrd = rowset.getColumnOrdinal("LEVEL_NAME");
			int levelUniqueNameOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_NAME");
			int levelCaptionOrd = rowset.getColumnOrdinal("LEVEL_CAPTION");
			int levelNumberOrd = rowset.getColumnOrdinal("LEVEL_NUMBER");
			int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
			int hierarchyUniqueNameOrd = rowset.getColumnOrdinal("HIERARCHY_UNIQUE_NAME");
			int levelCardinalityOrd = rowset.getColumnOrdinal("LEVEL_CARDINALITY");
			int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
			int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
			int levelUniqueSettingsOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_SETTINGS");
			int levelAttributeHierarchyNameOrd = rowset
					.getColumnOrdinal("LEVEL_ATTRIBUTE_HIERARCHY_NAME");

			// The hierarchy of the rows seen so far, used to detect where one hierarchy's levels
			// end in rowset order.
			String currentHierarchy = null;

			// Read once; when off, every row is simply added and no hidden levels are created.
			boolean createFakeLevelForPC = capabilities.canFakeExtraLevelForParentChildHierarchy();

			for (int i = 0; i < rowset.numRows(); i++)
			{
				XMLARow currentRow = rowset.getRow(i);
				LevelRecord levelRec = new LevelRecord();
				XMLAValue value = null;

				value = currentRow.getValue(levelNameOrd);
				if (!value.isNull())
				{
					levelRec.setName(value.getString());
				}
				else
				{
					throwMissingColumnException("LEVEL_NAME");
				}

				value = currentRow.getValue(levelUniqueNameOrd);
				if (!value.isNull())
				{
					levelRec.setUniqueName(value.getString());
				}
				else
				{
					throwMissingColumnException("LEVEL_UNIQUE_NAME");
				}

				value = currentRow.getValue(levelCaptionOrd);
				if (!value.isNull())
				{
					levelRec.setCaption(getLocalizedString(connection, value.getString()));
				}
				else
				{
					throwMissingColumnException("LEVEL_CAPTION");
				}

				value = currentRow.getValue(descriptionOrd);
				if (!value.isNull())
				{
					levelRec.setDescription(value.getString());
				}

				levelRec.setCatalogName(getCatalogNameFromConnection(connection));

				value = currentRow.getValue(schemaNameOrd);
				if (!value.isNull())
				{
					levelRec.setSchemaName(value.getString());
				}

				value = currentRow.getValue(cubeNameOrd);
				if (!value.isNull())
				{
					levelRec.setCubeName(value.getString());
				}
				else
				{
					throwMissingColumnException("CUBE_NAME");
				}

				value = currentRow.getValue(dimensionUniqueNameOrd);
				if (!value.isNull())
				{
					// With hierarchies-as-dimensions the dimension unique name is set from
					// HIERARCHY_UNIQUE_NAME below instead.
					if (!capabilities.canReturnHierarchiesAsDimensions())
					{
						levelRec.setDimensionUniqueName(value.getString());
					}

				}
				else
				{
					throwMissingColumnException("DIMENSION_UNIQUE_NAME");
				}

				value = currentRow.getValue(hierarchyUniqueNameOrd);
				if (!value.isNull())
				{
					levelRec.setHierarchyUniqueName(value.getString());
					if (capabilities.canReturnHierarchiesAsDimensions())
					{
						levelRec.setDimensionUniqueName(value.getString());
					}
				}
				else
				{
					throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
				}

				value = currentRow.getValue(levelNumberOrd);
				if (!value.isNull())
				{
					levelRec.setLevelNumber(value.getInteger());
				}
				else
				{
					throwMissingColumnException("LEVEL_NUMBER");
				}

				value = currentRow.getValue(levelCardinalityOrd);
				if (!value.isNull())
				{
					levelRec.setCardinality(value.getInteger());
				}
				else
				{
					throwMissingColumnException("LEVEL_CARDINALITY");
				}

				// LEVEL_UNIQUE_SETTINGS is optional; a null leaves unique member names at the
				// record default. Example: 3 has bit 2 set and gives true; 1 gives false.
				value = currentRow.getValue(levelUniqueSettingsOrd);
				if (!value.isNull())
				{
					int intValue = value.getInteger();
					// bitmask of 2 means the member names are unique
					if ((2 & intValue) != 0)
					{
						levelRec.setUniqueMemberNames(true);
					}
					else
					{
						levelRec.setUniqueMemberNames(false);
					}
				}

				value = currentRow.getValue(levelAttributeHierarchyNameOrd);
				if (!value.isNull())
				{
					levelRec.setAttributeHierarchyName(value.getString());
				}

				levelRec.setUniqueId(RecordType.LEVEL, levelRec.getUniqueName());

				// Assumes the rowset lists each hierarchy's levels together and in level order. On
				// a change of hierarchy, or at the last row, the finished hierarchy is looked up,
				// and if it is flagged as a faked parent-child hierarchy, a hidden copy of its
				// last level is appended with the level number plus one.
				if (createFakeLevelForPC)
				{
					String hun = levelRec.getHierarchyUniqueName();

					if (currentHierarchy == null)
					{
						currentHierarchy = hun;
					}
					else if (!currentHierarchy.equals(hun) || i == rowset.numRows() - 1)
					{
						// The lookup goes through getHierarchyRecord, which may use the cache,
						// with the possibly widened restrictions.
						HierarchyRecord hierRec = getHierarchyRecord(executionEnvironment, connection, newRestrictions,
								currentHierarchy);

						boolean isProviderParentChild = hierRec.getDynamicField(
								"isFakeLevelBasedHierarchy") != null
								&& hierRec.getDynamicFieldAsBoolean("isFakeLevelBasedHierarchy");

						if (isProviderParentChild)
						{
							// At the last row the current level still belongs to the finished
							// hierarchy, so it is added before its copy is made from it.
							if (currentHierarchy.equals(hun))
								levelRecords.add(levelRec);
							LevelRecord toCopy = levelRecords.get(levelRecords.size() - 1);
							LevelRecord fakeLevelRec = new LevelRecord();
							toCopy.copyTo(fakeLevelRec);
							// copy everything, and adjust the level
							// number, goofy name and goofy unique name
							fakeLevelRec.setLevelNumber(toCopy.getLevelNumber() + 1);
							fakeLevelRec.setName(toCopy.getName() + "_2");
							// Example: last level '[Acct].[Acct].[Level 03]', number 3, named
							// 'Level 03', gives a hidden copy numbered 4, named 'Level 03_2', with
							// unique name '[Acct].[Acct].[Level 03_2]'. The last character of the
							// unique name is replaced, so it must be ']'.
							fakeLevelRec
									.setUniqueName(toCopy.getUniqueName().substring(0, toCopy.getUniqueName().length()
											- 1)
											+ "_2]");

							fakeLevelRec.setHidden(true);
							levelRecords.add(fakeLevelRec);

							if (currentHierarchy.equals(hun))
							{
								// The current row was already added above, so the add at the end
								// of the loop is skipped.
								continue;
							}
						}
						// On a change of hierarchy the current row starts tracking the new
						// hierarchy and is added normally below.
						currentHierarchy = hun;
					}
				}

				levelRecords.add(levelRec);
			}
			// Store then re-read as in getHierarchies; if the cache still cannot answer, all four
			// filters are applied locally.
			if (useCache)
			{
				putCachedMetadata(MetadataOperation.LEVELS, newRestrictions, levelRecords);

				List<LevelRecord> cachedAnswer = getCachedMetadata(MetadataOperation.LEVELS, restrictions);
				if (null != cachedAnswer)
				{
					return cachedAnswer;
				}
				levelRecords = filterLevelRecords(levelRecords, dunRes, hunRes, lunRes, resLevelNumber);

			}
			else if (-1 != resLevelNumber)
			{
				// Without caching the name filters were already sent to the server, so only the
				// level number needs local filtering.
				levelRecords = filterLevelRecords(levelRecords, null, null, null, resLevelNumber);
			}

			// Paging follows the same rule as getHierarchies: FROM 0 returns everything, SIZE 0
			// means no limit.
			int from = restrictions.getValueOf(RestrictionType.FROM, 0);
			int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
			if (0 == from)
			{
				return levelRecords;
			}
			int toIndex = levelRecords.size();
			if (0 != size)
			{
				// computed in long so that a large size does not overflow
				toIndex = (int) Math.min((long) from + size, levelRecords.size());
			}
			return levelRecords.subList(from, toIndex);

		}
		finally
		{
			logCtx.exit();
		}
	}

	/**
	 * A record passes when every given filter matches exactly; null names and level number -1 mean
	 * no filter on that field. Example: hunRes '[Time].[Fiscal]' with level 2 keeps only level 2
	 * of that hierarchy.
	 */
	private List<LevelRecord> filterLevelRecords(List<LevelRecord> cachedAnswer, String dunRes, String hunRes,
			String lunRes, int resLevelNumber)
	{
		if (dunRes == null && hunRes == null && lunRes == null && resLevelNumber == -1)
		{
			if (cachedAnswer == null)
				return Collections.emptyList();
			return cachedAnswer;
		}
		List<LevelRecord> answer = new ArrayList<LevelRecord>();
		for (LevelRecord levelRec : cachedAnswer)
		{
			if ((dunRes == null || dunRes.equals(levelRec.getDimensionUniqueName()))
					&& (hunRes == null || hunRes.equals(levelRec.getHierarchyUniqueName()))
					&& (lunRes == null || lunRes.equals(levelRec.getUniqueName()))
					&& (resLevelNumber == -1 || resLevelNumber == levelRec.getLevelNumber()))
			{
				answer.add(levelRec);
			}
		}
		return answer;
	}

	/**
	 * Keeps properties that match each non-null filter; with all three filters null the input is
	 * returned as is, or an empty list for null input.
	 */
	private List<PropertyRecord> filterPropertyRecords(List<PropertyRecord> cachedAnswer, String dunRes, String hunRes,
			String lunRes)
	{
		if (dunRes == null && hunRes == null && lunRes == null)
		{
			if (cachedAnswer == null)
				return Collections.emptyList();
			return cachedAnswer;
		}
		List<PropertyRecord> answer = new ArrayList<PropertyRecord>();
		for (PropertyRecord propRec : cachedAnswer)
		{
			if ((dunRes == null || dunRes.equals(propRec.getDimensionUniqueName()))
					&& (hunRes == null || hunRes.equals(propRec.getHierarchyUniqueName()))
					&& (lunRes == null || lunRes.equals(propRec.getUniqueName())))
			{
				answer.add(propRec);
			}
		}
		return answer;
	}

	@Override
	protected List<MacroRecord> getMacros(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
			IRestrictions restrictions)
	{
		// No server request: logs a warning when WARN is on and returns an empty list.
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.MACROS);
		try
		{
			if (XMLALog.isOn("Metadata", LogLevel.WARN))
			{
				XMLALog.getLogger("Metadata").log(LogLevel.WARN,
						"Macros are not supported in XMLA.");
			}
			return Collections.emptyList();
		}
		finally
		{
			logCtx.exit();
		}
	}

	
	@Override
	protected List<MeasureRecord> getMeasures(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions) {
		//
		// Verify the existence of all Required Restrictions
		//
		validateMeasureRestrictions(restrictions);
		// A duplicate keeps the tree-operator changes and the case fix off the caller's
		// restrictions.
		IRestrictions originalRestrictions = restrictions.duplicate();
		boolean skipSelf = false;
		boolean includeSiblings = false;
		//
		// See if there is a tree operator
		//
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) originalRestrictions.getValueOf(RestrictionType.TREEOP);
		// The named measure is read before SIBLINGS may remove it, because filterMeasureRecords
		// needs it afterwards.
		String selfUniqueName = (String) originalRestrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
		// Only SELF and SIBLINGS are supported; a set containing neither returns an empty list at
		// once. SIBLINGS fetches every measure by dropping the unique-name restriction, and
		// SIBLINGS on its own also drops the measure itself later.
		if (treeOps != null) {
			if (!(treeOps.contains(TreeOperatorEnum.SELF) || treeOps
					.contains(TreeOperatorEnum.SIBLINGS))) {
				return Collections.emptyList();
			}
			if (treeOps.contains(TreeOperatorEnum.SIBLINGS)) {
				originalRestrictions.remove(RestrictionType.MEASURE_UNIQUE_NAME);
				includeSiblings = true;
				if (treeOps.size() == 1)
					skipSelf = true;
			}
		}
		//
		// Check the cache
		//
		boolean useCache = canUseCache();
		List<MeasureRecord> measureRecords = null;
		fixCatalogNameCase(originalRestrictions);
		String catalogName = originalRestrictions.getTypedValueOf(RestrictionType.CATALOG,
				String.class);
		IRestrictions newRestrictions = originalRestrictions;
		if (useCache) {
			// The cache is checked with the caller's unchanged restrictions, and a hit is returned
			// as stored.
			measureRecords = getCachedMetadata(MetadataOperation.MEASURES, restrictions);
			if (null != measureRecords) {
				return measureRecords;
			}
			if (canPrefetchModelMetadata()) {
				newRestrictions = originalRestrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, 
						RestrictionType.SCHEMA,RestrictionType.CUBE});
			}
		}
		
		//
		// Get the capabilities of the data server
		//
		XMLACapabilities capabilities = connection.getCapabilities();		
		
		//
		// Set up OLEDB Metadata Call Restrictions
		//
		// No discover properties are sent
		KeyValueList xmlaProperties = new KeyValueList();
		// Set up the restrictions
		KeyValueList xmlaRestrictions = new KeyValueList();
		// These values come from newRestrictions, the duplicate or, with prefetch, its
		// catalog/schema/cube copy; catalogName was read from the duplicate before any widening.
		String schemaName = (String) newRestrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = (String) newRestrictions.getValueOf(RestrictionType.CUBE);
		String measureName = (String) newRestrictions.getValueOf(RestrictionType.MEASURE);
		String measureGroupName = (String) newRestrictions
				.getValueOf(RestrictionType.MEASUREGROUP_NAME);
		measureRecords = new ArrayList<MeasureRecord>();
		String measureUniqueNameRes = (String) newRestrictions
				.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName) xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		xmlaRestrictions.add("CUBE_NAME", cubeName);
		if (null != measureName) xmlaRestrictions.add("MEASURE_NAME", measureName);
		if (null != measureUniqueNameRes) xmlaRestrictions.add("MEASURE_UNIQUE_NAME", measureUniqueNameRes);
		if (null != measureGroupName) xmlaRestrictions.add("MEASUREGROUP_NAME", measureGroupName);
		
		// Set the logging context so any error messages are complete
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.MEASURES);
		try {
			//
			// Make the call to the server
			//
			
			XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_MEASURES", xmlaRestrictions, xmlaProperties);
			//
			// Get the Ordinals
			//
			int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
			int measureUniqueNameOrd = rowset.getColumnOrdinal("MEASURE_UNIQUE_NAME");
			int measureNameOrd = rowset.getColumnOrdinal("MEASURE_NAME");
			int measureCaptionOrd = rowset.getColumnOrdinal("MEASURE_CAPTION");
			int dataTypeOrd = rowset.getColumnOrdinal("DATA_TYPE");
			int measureAggregatorOrd = rowset.getColumnOrdinal("MEASURE_AGGREGATOR");
			int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
			int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
			int dimensionUniqueNameOrd = rowset
					.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
			int hierarchyUniqueNameOrd = rowset
					.getColumnOrdinal("HIERARCHY_UNIQUE_NAME");
			int levelUniqueNameOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_NAME");
			int numericScaleOrd = rowset.getColumnOrdinal("NUMERIC_SCALE");
			int numericPrecisionOrd = rowset.getColumnOrdinal("NUMERIC_PRECISION");
			int measureUnitsOrd = rowset.getColumnOrdinal("MEASURE_UNITS");
			int measureDisplayFolderOrd = rowset.getColumnOrdinal("MEASURE_DISPLAY_FOLDER");

			//
			// Process the Result Set
			//
			int dbScale = -1;
			// Per-row scale and precision are reset to 0 inside the loop; every row must supply
			// DATA_TYPE or the call throws.
			int dbPrecision = -1;
			int dbDatatype = 4;
			String measureUniqueName = null;
			for (int i = 0; i < rowset.numRows(); i++) {
				XMLARow currentRow = rowset.getRow(i);
				XMLAValue value = null;
				//
				// Isolate the Unique Name first
				//
				value = currentRow.getValue(measureUniqueNameOrd);
				// The unique name is read first, and a null throws before any record is built.
				if (!value.isNull()) {
					measureUniqueName = value.getString();
				} else {
					throwMissingColumnException("MEASURE_UNIQUE_NAME");
				}
				//
				// Create the record and set the Unique Name
				//
				MeasureRecord measRec = new MeasureRecord();
				measRec.setUniqueName(measureUniqueName);
				value = currentRow.getValue(measureNameOrd);
				if (!value.isNull()) {
					measRec.setName(value.getString());
				} else {
					throwMissingColumnException("MEASURE_NAME");
				}
				value = currentRow.getValue(measureCaptionOrd);
				if (!value.isNull()) {
					measRec.setCaption(getLocalizedString(connection, value.getString()));
				} else {
					// The caption is a required column
					throwMissingColumnException("MEASURE_CAPTION");
				}
				value = currentRow.getValue(descriptionOrd);
				if (!value.isNull()) {
					measRec.setDescription(value.getString());
				}
				measRec.setCatalogName(getCatalogNameFromConnection(connection));

				value = currentRow.getValue(schemaNameOrd);
				if (!value.isNull()) {
					measRec.setSchemaName(value.getString());
				}
				value = currentRow.getValue(cubeNameOrd);
				if (!value.isNull()) {
					measRec.setCubeName(value.getString());
				} else {
					throwMissingColumnException("CUBE_NAME");
				}
				value = currentRow.getValue(dimensionUniqueNameOrd);
				// Process DIMENSION_UNIQUE_NAME & HIERARCHY_UNIQUE_NAME based on "Return Hierarchies As Dimensions" Capability.
				if (!value.isNull()) {
					if (!capabilities.canReturnHierarchiesAsDimensions()) {
						measRec.setDimensionUniqueName(value.getString());
					} 
					
				} else {
					// A null dimension name defaults to [Measures]; with hierarchies-as-dimensions
					// the dimension is set from HIERARCHY_UNIQUE_NAME next instead.
					measRec.setDimensionUniqueName("[Measures]");
				}
				value = currentRow.getValue(hierarchyUniqueNameOrd);
				if (!value.isNull()) {
					measRec.setHierarchyUniqueName(value.getString());
					if (capabilities.canReturnHierarchiesAsDimensions()) {
						measRec.setDimensionUniqueName(value.getString());
					} 
				} else {
					measRec.setHierarchyUniqueName("[Measures]");
				}
				
				// Null hierarchy and level names also default, to [Measures] and
				// [Measures].[MeasuresLevel], rather than failing the row.
				value = currentRow.getValue(levelUniqueNameOrd);
				if (!value.isNull()) {
					measRec.setLevelUniqueName(value.getString());
				} else {
					// Default to the measures level when LEVEL_UNIQUE_NAME is missing
					measRec.setLevelUniqueName("[Measures].[MeasuresLevel]");
				}
				
				// NUMERIC_SCALE and NUMERIC_PRECISION default to 0 when null;
				// setMeasureDatatypeInfo then normalises unspecified markers before conversion.
				dbScale = 0;
				value = currentRow.getValue(numericScaleOrd);
				if (!value.isNull()) {
					dbScale = value.getInteger();
				} 
				dbPrecision = 0;
				value = currentRow.getValue(numericPrecisionOrd);
				if (!value.isNull()) {
					dbPrecision = value.getInteger();
				} 
				value = currentRow.getValue(dataTypeOrd);
				if (!value.isNull()) {
					dbDatatype = value.getInteger();
					setMeasureDatatypeInfo(measRec, dbDatatype, dbPrecision, dbScale);
				} else {
					throwMissingColumnException("DATA_TYPE");
				}
				// NOTE: If the DataType is currency, we can ignore any Units attribute that might be in the document 
				if (6 == dbDatatype) {
					measRec.setUnits("Currency");
				} else {				
					value = currentRow.getValue(measureUnitsOrd);
					if (!value.isNull()) {
						measRec.setUnits(value.getString());
					} 
				}
				// MEASURE_AGGREGATOR is required and mapped from its OLE DB integer to the
				// engine's aggregate enum.
				value = currentRow.getValue(measureAggregatorOrd);
				if (!value.isNull()) {
					measRec.setRegularAggregate(MSASCommonAggregators
							.convertOLEDBAggregateTypeToEnum(value.getInteger()));
				} else {
					throwMissingColumnException("MEASURE_AGGREGATOR");				
				}
				// The semi-aggregate copies the regular aggregate; the rowset is not read for it.
				measRec.setSemiAggregate(measRec.getRegularAggregate());
				
				value = currentRow.getValue(measureDisplayFolderOrd);
				if (!value.isNull()) {
					measRec.setDisplayPath(value.getString());
				}
				measRec.setUniqueId(RecordType.MEASURE, measRec.getUniqueName());
				measureRecords.add(measRec);
			}
			// Store then re-read: if the cache can now answer the caller's restrictions, that
			// answer is returned; otherwise the tree operators are applied locally.
			if (useCache) {
				//
				// Update the cache
				//
				putCachedMetadata(MetadataOperation.MEASURES, newRestrictions, measureRecords);
				//
				// If the cache can now answer the request, return that list
				//
				List<MeasureRecord> cachedAnswer = getCachedMetadata(MetadataOperation.MEASURES,
						restrictions);
				if (null != cachedAnswer)
					return cachedAnswer;
			}
			//
			// Complete the self and siblings operations
			//
			measureRecords = filterMeasureRecords(measureRecords, selfUniqueName, skipSelf,
					includeSiblings);
			if (null == measureRecords) {
				measureRecords = Collections.emptyList();
			}
			// Paging with FROM 0 returning the full filtered list, SIZE 0 meaning no limit, and
			// the long sum preventing overflow.
			int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
			int size = restrictions.getValueOf(RestrictionType.SIZE,
					Integer.valueOf(Integer.MAX_VALUE));
			if (from == 0)
				return measureRecords;
			int toIndex = measureRecords.size();
			if (size != 0) {
				toIndex = (int) Math.min((long) from + size, measureRecords.size());
			}
			return measureRecords.subList(from, toIndex);
		} finally {
			logCtx.exit();
		}		
	}
	
	
	@Override
	protected List<MemberRecord> getMembers(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions) {
		// A duplicate gets the case fix; PPDS_CODES is read from the caller's restrictions, which
		// hold the same value.
		IRestrictions newRestrictions = restrictions.duplicate();
		fixCatalogNameCase(newRestrictions);
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.MEMBERS);
		try {
			@SuppressWarnings("unchecked")
			Collection<String> resPPDSCodes = (Collection<String>) restrictions.getValueOf(RestrictionType.PPDS_CODES);
			// Without PPDS codes the MDSCHEMA_MEMBERS path is used; with them each code is
			// resolved on its own.
			if (resPPDSCodes == null || resPPDSCodes.isEmpty()) {
				return getMembersInternal(executionEnvironment, connection, newRestrictions);
			}
			return getMembersFromPPDSCodes(executionEnvironment, connection, newRestrictions, resPPDSCodes);
		} finally {
			logCtx.exit();
		}
	}
	
	
	/**
	 * Resolves each PPDS code to one member: a dimension code gives the default member of its
	 * default hierarchy (or, with hierarchies-as-dimensions, of the named hierarchy), and a member
	 * code gives that member. FROM skips the first FROM resolved members, and SIZE stops once the
	 * list holds SIZE records.
	 */
	private List<MemberRecord> getMembersFromPPDSCodes(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions, Collection<String> resPPDSCodes) {
		validateMemberRestrictions(restrictions);
		XMLACapabilities capabilities = connection.getCapabilities();
		
		String resMUN = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
		
		int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
		int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));
		
		// Counts resolved members skipped for FROM; codes that resolve to nothing are not counted.
		int numberSkipped = 0;
		ArrayList<MemberRecord> memberRecords = new ArrayList<MemberRecord>();
		for (String ppdsCode : resPPDSCodes) {
			// Null codes are logged and skipped; codes shorter than two characters are rejected as
			// illegal values.
			if (null == ppdsCode) {
				if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
					XMLALog.getLogger("Metadata").log(LogLevel.INFO, "Empty PPDSCode restriction");
				}
				continue;
			} else if (ppdsCode.length() < 2) {
				//
				// Verify at least two characters: type + one character for UN
				//
				throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, RestrictionType.PPDS_CODES.name(), ppdsCode);
			}
			// Determine whether the code refers to a dimension or member
			String ppdsCodeType = ppdsCode.substring(0, 1);
			// Example: a code 'x[Geo].[USA]' splits into type 'x' and name '[Geo].[USA]'; the type
			// is compared with the prefixes of the DIMENSION and MEMBER code types.
			String mun = ppdsCode.substring(1);
			if (XMLALog.isOn("Metadata", LogLevel.TRACE)) {
				XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Members for PPDS_CODE:" + ppdsCode);
			}
			if (ppdsCodeType.equals(PPDSCodeTypeEnum.DIMENSION.getPPDSCodePrefix())) {
				// With hierarchies-as-dimensions the name is a hierarchy, so its default member is
				// used directly without a dimension lookup.
				if (capabilities.canReturnHierarchiesAsDimensions()) {
					HierarchyRecord hierRecord = getHierarchyRecord(executionEnvironment, connection, restrictions, mun);
					if (hierRecord == null) {
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, mun, restrictions.getTypedValueOf(RestrictionType.CUBE, String.class), restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
					}
					MemberRecord memRec = getMemberRecord(executionEnvironment,connection, restrictions, hierRecord.getDefaultMemberUniqueName());
					if (null == memRec ) {
						// nothing to do
						continue;
					} else if ((from != 0) && (numberSkipped != from)) {
						// Example with FROM 2: the first two resolved members are skipped and the
						// third is the first kept.
						numberSkipped++;
						continue;
					}
					// Records from dimension codes get the PPDS code itself as unique id;
					// member-code records keep the id set by getMembers.
					if (size > memberRecords.size()) {
						memRec.setUniqueId(ppdsCode);
						memberRecords.add(memRec);
						continue;
					}
				} else {
					DimensionRecord dimRecord = getDimensionRecord(executionEnvironment, connection, restrictions, mun);
					if (dimRecord == null) {
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_DIMENSION, mun, restrictions.getTypedValueOf(RestrictionType.CUBE, String.class), restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
					}
					HierarchyRecord hierRecord = getHierarchyRecord(executionEnvironment, connection, restrictions, dimRecord.getDefaultHierarchyUniqueName());
					if (hierRecord == null) {
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, dimRecord.getDefaultHierarchyUniqueName(), restrictions.getTypedValueOf(RestrictionType.CUBE, String.class), restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
					} 
					MemberRecord memRec = getMemberRecord(executionEnvironment,connection, restrictions, hierRecord.getDefaultMemberUniqueName());
					if (null == memRec ) {
						// nothing to do
						continue;
					} else if ((from != 0) && (numberSkipped != from)) {
						numberSkipped++;
						continue;
					}
					if (size > memberRecords.size()) {
						memRec.setUniqueId(ppdsCode);
						memberRecords.add(memRec);
						continue;
					}
				}
				// Reached only when the list is already full, so the remaining codes are not
				// processed.
				break;
			} else if (ppdsCodeType.equals(PPDSCodeTypeEnum.MEMBER.getPPDSCodePrefix())) {
				// A MEMBER_UNIQUE_NAME restriction filters member codes: a code naming another
				// member is logged and skipped.
				if ((null != resMUN) && !(resMUN.equals(mun))) {
					if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
						StringBuilder sBuf = new StringBuilder();
						sBuf.append("PPDSCode restriction (");
						sBuf.append(mun);
						sBuf.append(")doesn't match MUN restriction (");
						sBuf.append(resMUN);
						sBuf.append(").");
						XMLALog.getLogger("Metadata").log(LogLevel.INFO, sBuf.toString());
					}
					continue;
				}
				// Each code costs a getMembers call; its nested restrictions carry no PPDS codes,
				// so it takes the MDSCHEMA_MEMBERS path.
				MemberRecord memRec = getMemberRecord(executionEnvironment,connection, restrictions, mun);
				if (null == memRec ) {
					// nothing to do
					continue;
				} else if ((from != 0) && (numberSkipped != from)) {
					numberSkipped++;
					continue;
				}
				if (size > memberRecords.size()) {
					memberRecords.add(memRec);
					continue;
				}
				break;
			} else {
				// Mismatch on type, skip entry
				if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
					XMLALog.getLogger("Metadata").log(LogLevel.INFO, "PPDSCode restriction was not a DUN or MUN: " + ppdsCode);
				}
				continue;
			}
		}
		return memberRecords;
	}
	
	
	/**
	 * Finds one member by unique name keeping only catalog and cube; returns the first match or
	 * null. Used for action coordinates and PPDS codes.
	 */
	private MemberRecord getMemberRecord(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions, String memberUniqueName) {
		
		MetadataRestriction newRestrictions = new MetadataRestriction();
		newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
		newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
		newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUniqueName);
		List<MemberRecord> members = getMembers(executionEnvironment, connection, newRestrictions);
		if (!members.isEmpty()) {
			return members.get(0);
		}
		return null;
	}


	private List<MemberRecord> getMembersInternal(ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions) {
		validateMemberRestrictions(restrictions);
		XMLACapabilities capabilities = connection.getCapabilities();
		KeyValueList xmlaProperties = new KeyValueList();
		KeyValueList xmlaRestrictions = new KeyValueList();
		String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
		String schemaName = (String)restrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
		String dimensionUniqueName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hierarchyUniqueName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String levelUniqueName = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));
		String memberUniqueName = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
		// Raw cast to EnumSet; validateMemberRestrictions has already required a member name
		// whenever TREEOP is present.
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet)restrictions.getValueOf(RestrictionType.TREEOP);
		int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
		int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName) {
			xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		}

		xmlaRestrictions.add("CUBE_NAME", cubeName);

		if (capabilities.canReturnHierarchiesAsDimensions()) {
			if (null != hierarchyUniqueName) {
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
			}
			else if (null != dimensionUniqueName) {
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", dimensionUniqueName);
			}
		}
		else {
			if (null != dimensionUniqueName) {
				xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
			}
			if (null != hierarchyUniqueName) {
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
			}
		}

		if (null != levelUniqueName) {
			xmlaRestrictions.add("LEVEL_UNIQUE_NAME", levelUniqueName);
		}
		// Unlike getLevels, LEVEL_NUMBER is sent to the server, as a decimal string, whenever it
		// is not -1.
		if (-1 != levelNumber) {
			xmlaRestrictions.add("LEVEL_NUMBER", Integer.toString(levelNumber));
		}
		if (null != memberUniqueName) {
			xmlaRestrictions.add("MEMBER_UNIQUE_NAME", memberUniqueName);
		}
		// The tree-operator set is converted to the server's integer form by the common helper.
		if (null != treeOps) {
			xmlaRestrictions.add("TREE_OP", Integer.toString(MSASCommonTreeOp.convertTreeOperatorEnumSetToInt(treeOps)));
		}

		XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_MEMBERS", xmlaRestrictions, xmlaProperties);

		int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
		int memberNameOrd = rowset.getColumnOrdinal("MEMBER_NAME");
		int memberUniqueNameOrd = rowset.getColumnOrdinal("MEMBER_UNIQUE_NAME");
		int memberCaptionOrd = rowset.getColumnOrdinal("MEMBER_CAPTION");
		int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
		int hierarchyUniqueNameOrd = rowset.getColumnOrdinal("HIERARCHY_UNIQUE_NAME");
		int levelUniqueNameOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_NAME");
		int levelNumberOrd = rowset.getColumnOrdinal("LEVEL_NUMBER");
		int childrenCardinalityOrd = rowset.getColumnOrdinal("CHILDREN_CARDINALITY");
		int parentCountOrd = rowset.getColumnOrdinal("PARENT_COUNT");
		int memberTypeOrd = rowset.getColumnOrdinal("MEMBER_TYPE");
		int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
		int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
		int parentLevelOrd = rowset.getColumnOrdinal("PARENT_LEVEL");
		int parentUniqueNameOrd = rowset.getColumnOrdinal("PARENT_UNIQUE_NAME");

		// Row-window paging as in getCatalogs: SIZE 0 reads nothing and a FROM past the end gives
		// an empty list.
		size = Math.min(size, rowset.numRows() - from);
		size = Math.max(size, 0);
		
		List<MemberRecord> result = new ArrayList<MemberRecord>(size);
		// currDim keeps the last dimension record so consecutive members of one dimension need one
		// lookup; dun holds the current row's raw dimension unique name.
		DimensionRecord currDim = null;
		String dun = null;
		for (int i = from; i < from + size; i++) {
			XMLARow currentRow = rowset.getRow(i);
			MemberRecord memRec = new MemberRecord();

			XMLAValue value = currentRow.getValue(memberNameOrd);
			if (!value.isNull()) {
				memRec.setName(value.getString());
			}
			else {
				throwMissingColumnException("MEMBER_NAME");
			}

			value = currentRow.getValue(memberUniqueNameOrd);
			if (!value.isNull()) {
				String mun = value.getString();
				memRec.setUniqueName(mun);
			}
			else {
				throwMissingColumnException("MEMBER_UNIQUE_NAME");
			}
			
			value = currentRow.getValue(memberCaptionOrd);
			if (!value.isNull()) {
				memRec.setCaption(getLocalizedString(connection, value.getString()));
			}
			else {
				throwMissingColumnException("MEMBER_CAPTION");
			}

			value = currentRow.getValue(descriptionOrd);
			if (!value.isNull()) {
				memRec.setDescription(value.getString());
			}

			memRec.setCatalogName(getCatalogNameFromConnection(connection));
			value = currentRow.getValue(schemaNameOrd);
			if (!value.isNull()) {
				memRec.setSchemaName(value.getString());
			}

			value = currentRow.getValue(cubeNameOrd);
			if (!value.isNull()) {
				memRec.setCubeName(value.getString());
			}
			else {
				throwMissingColumnException("CUBE_NAME");
			}

			//Here we prefer DIMENSION_UNIQUE_NAME unless the source says it can return hierarchy names as both dimensions and hierarchies
			value = currentRow.getValue(dimensionUniqueNameOrd);
			if (!value.isNull()) {
				dun = value.getString();
				if (!capabilities.canReturnHierarchiesAsDimensions()) {
					memRec.setDimensionUniqueName(dun);
				}
			}
			else {
				throwMissingColumnException("DIMENSION_UNIQUE_NAME");
			}

			value = currentRow.getValue(hierarchyUniqueNameOrd);
			if (!value.isNull()) {
				String hun = value.getString();
				memRec.setHierarchyUniqueName(hun);
				if (capabilities.canReturnHierarchiesAsDimensions()) {
					memRec.setDimensionUniqueName(hun);
				}
			}
			else {
				throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
			}

			value = currentRow.getValue(levelUniqueNameOrd);
			if(!value.isNull()) {
				memRec.setLevelUniqueName(value.getString());
			}
			else {
				throwMissingColumnException("LEVEL_UNIQUE_NAME");
			}

			value = currentRow.getValue(levelNumberOrd);
			if(!value.isNull()) {
				memRec.setLevelNumber(value.getInteger());
			}
			else {
				throwMissingColumnException("LEVEL_NUMBER");
			}

			value = currentRow.getValue(childrenCardinalityOrd);
			if(!value.isNull()) {
				memRec.setChildCardinality(value.getInteger());
			}
			else {
				throwMissingColumnException("CHILDREN_CARDINALITY");
			}

			value = currentRow.getValue(parentCountOrd);
			if(!value.isNull()) {
				// Example: PARENT_COUNT 3 is stored as 1, while 0 and 1 are stored unchanged.
				int intValue = value.getInteger();
				//Assume that there is at most one parent.
				if (intValue > 1)
					memRec.setParentCount(1);
				else
					memRec.setParentCount(intValue);
			}
			else {
				throwMissingColumnException("PARENT_COUNT");
			}
			
			value = currentRow.getValue(parentLevelOrd);
			if(!value.isNull()) {
				memRec.setParentLevelNumber(value.getInteger());
			}
			
			value = currentRow.getValue(parentUniqueNameOrd);
			if(!value.isNull()) {
				memRec.setParentUniqueName(value.getString());
			}

			value = currentRow.getValue(memberTypeOrd);
			if (!value.isNull()) {
				int dbMemberType = value.getInteger();
				memRec.setType(MSASCommonMemberTypes.convertIntToMemberType(dbMemberType));
			}
			else{
				throwMissingColumnException("MEMBER_TYPE");
			}

			// The data member unique name is always cleared.
			memRec.setDataMemberUniqueName(null);

			if (forceRollupToComputed) {
				memRec.setRollupType(RollupTypeEnum.COMPUTED);
			}
			else {
				// The dimension record is fetched again only when the dimension name changes.
				// Example: rows from [Geo], [Geo], [Time] cost two lookups. The raw
				// DIMENSION_UNIQUE_NAME is used even when the record's dimension was taken from
				// the hierarchy.
				if (null == currDim || !(currDim.getUniqueName().equals(dun))) {
					currDim = getDimensionRecord(executionEnvironment, connection, restrictions, dun);
				}
				calculateMemberRollup(currDim, memRec);
			}

			memRec.setUniqueId(RecordType.MEMBER, memRec.getUniqueName());
			result.add(memRec);
		}
		return result;
	}

	/**
	 * ACCOUNT and SCENARIO dimension members are COMPUTED, matching the dimension records that
	 * mark those types as not rolling up; every other member is ROLLUP.
	 */
	private void calculateMemberRollup(DimensionRecord currDim, MemberRecord member) {
		DimensionTypeEnum dimType = currDim.getType();
		if (dimType == DimensionTypeEnum.ACCOUNT || dimType == DimensionTypeEnum.SCENARIO) {
			member.setRollupType(RollupTypeEnum.COMPUTED);
		}
		else {
			member.setRollupType(RollupTypeEnum.ROLLUP);
		}
	}

	/**
	 * Finds one level by unique name in catalog and cube through the one-argument getLevels;
	 * returns the first match or null.
	 */
	private LevelRecord getLevelRecord(XMLAConnection connection, IRestrictions restrictions, String sLUN) {
		MetadataRestriction newRestrictions = new MetadataRestriction();
		newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
		newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
		newRestrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, sLUN);
		List<LevelRecord> levels = getLevels(newRestrictions);
		if (!levels.isEmpty()) {
			return levels.get(0);
		}
		return null;
	}

	@Override
	protected List<NamedSetRecord> getNamedSets(ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions) {
		KeyValueList xmlaProperties = new KeyValueList();
		KeyValueList xmlaRestrictions = new KeyValueList();
		// The case fix is applied to the caller's restrictions in place.
		fixCatalogNameCase(restrictions);
		String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
		String schemaName = (String)restrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
		String setName = (String)restrictions.getValueOf(RestrictionType.SET);
		int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
		int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

		// Validation runs after the values are read but before any request is built.
		validateNamedSetRestrictions(restrictions);

		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName) {
			xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		}
		xmlaRestrictions.add("CUBE_NAME", cubeName);
		if (null != setName) {
			xmlaRestrictions.add("SET_NAME", setName);
		}

		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.NAMEDSETS);

		try {
			XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_SETS", xmlaRestrictions, xmlaProperties);

			int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
			int dimensionsOrd = rowset.getColumnOrdinal("DIMENSIONS");
			int setNameOrd = rowset.getColumnOrdinal("SET_NAME");
			int expressionOrd = rowset.getColumnOrdinal("EXPRESSION");
			int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
			int setCaptionOrd = rowset.getColumnOrdinal("SET_CAPTION");
			int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
			int displayFolderOrd = rowset.getColumnOrdinal("SET_DISPLAY_FOLDER");

			// Row-window paging as in getCatalogs.
			size = Math.min(size, rowset.numRows() - from);
			size = Math.max(size, 0);

			List<NamedSetRecord> result = new ArrayList<NamedSetRecord>(size);
			// Both persist across rows but are set on every row before they are read.
			String hierarchyList = null;
			String originalName = null;
			for (int i = from; i < from + size; i++) {
				XMLARow currentRow = rowset.getRow(i);
				XMLAValue value = null;

				value = currentRow.getValue(dimensionsOrd);
				if (!value.isNull()) {
					// Example: DIMENSIONS '[Geo].[City]' is kept; '[Geo].[City],[Time].[Year]' is
					// dropped and logged. Dropped rows still count toward the FROM/SIZE window, so
					// a page can hold fewer than SIZE sets.
					hierarchyList = value.getString();
					//Named sets spanning more than one dimension are dropped.
					if(hierarchyList.contains(",")) {
						if(XMLALog.isOn("Metadata", LogLevel.WARN)) {
							XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Dropped Named List: " + value);
						}
						continue;
					}
				}
				else {
					throwMissingColumnException("DIMENSIONS");
				}

				NamedSetRecord setRec = new NamedSetRecord();
				value = currentRow.getValue(setNameOrd);
				if(!value.isNull()) {
					originalName = value.getString();
					// A name without '[' is wrapped in brackets, and the result is both name and
					// unique name.
					String newName = massageNamedSetName(value.getString());
					setRec.setName(newName);
					setRec.setUniqueName(setRec.getName());
				}
				else {
					throwMissingColumnException("SET_NAME");
				}

				value = currentRow.getValue(setCaptionOrd);
				if (!value.isNull()) {
					setRec.setCaption(getLocalizedString(connection, value.getString()));
				}
				else {
					// A null caption uses the raw name from before bracketing.
					setRec.setCaption(getLocalizedString(connection, originalName));
				}

				value = currentRow.getValue(descriptionOrd);
				if (!value.isNull()) {
					setRec.setDescription(value.getString());
				}

				setRec.setCatalogName(getCatalogNameFromConnection(connection));
				value = currentRow.getValue(schemaNameOrd);
				if (!value.isNull()) {
					setRec.setSchemaName(value.getString());
				}

				value = currentRow.getValue(cubeNameOrd);
				if (!value.isNull()) {
					setRec.setCubeName(value.getString());
				}
				else {
					throwMissingColumnException("CUBE_NAME");
				}

				value = currentRow.getValue(expressionOrd);
				if (!value.isNull()) {
					String expression = value.getString();
					//Expressions are cut to at most 1024 characters.
					if(expression.length() > 1024) 
						expression = expression.substring(0, 1024);
					setRec.setExpression(expression);
				}
				else {
					throwMissingColumnException("EXPRESSION");
				}

				value = currentRow.getValue(displayFolderOrd);
				if (!value.isNull()) {
					setRec.setDisplayPath(value.getString());
				}

				setRec.setUniqueId(RecordType.NAMEDSET, setRec.getUniqueName());
				result.add(setRec);
			}
			return result;
		}
		finally {
			logCtx.exit();
		}
	}


    @Override
    protected List<MemberRecord> getNamedSetMembers(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
            IRestrictions restrictions) {
        // Validation requires CUBE, CATALOG and SET; the duplicate then keeps the case fix off the
        // caller's restrictions.
        validateNamedSetMembersRestrictions(restrictions);
        // Use a duplicated copy so that the values are not modified
        // by fixCatalogNameCase.
        restrictions = restrictions.duplicate();
        fixCatalogNameCase(restrictions);
        XMLACapabilities capabilities = connection.getCapabilities();
        KeyValueList xmlaProperties = new KeyValueList();

        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String namedSetName = (String) restrictions.getValueOf(RestrictionType.SET);
        int from = restrictions.getValueOf(RestrictionType.FROM, 0);
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        // Selects the named set on axis 0 with member properties, and a calculated measure defined
        // as NULL on axis 1. Set and cube names are inserted as given, so the set name must
        // already be an MDX set expression. Example: set '[Top Cities]' and cube 'Sales' give
        // 'SELECT [Top Cities] DIMENSION PROPERTIES ... FROM [Sales] CELL PROPERTIES VALUE'.
        StringBuilder mdxString = new StringBuilder();
        mdxString
                .append("WITH MEMBER [Measures].[XQE_NULL_CM2] AS 'NULL', SOLVE_ORDER = 65535 SELECT ");
        mdxString.append(namedSetName);
        mdxString.append(
                " DIMENSION PROPERTIES DIMENSION_UNIQUE_NAME, HIERARCHY_UNIQUE_NAME, ");
        mdxString
                .append("PARENT_UNIQUE_NAME, PARENT_LEVEL ON AXIS(0), ");
        mdxString.append("{[Measures].[XQE_NULL_CM2]} ON AXIS(1) FROM [");
        mdxString.append(cubeName);
        mdxString.append("] CELL PROPERTIES VALUE ");

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.NAMEDSETMEMBERS);
        try {
            XMLADataset cellset = connection.performExecuteRequest(executionEnvironment, mdxString
                    .toString(), 1, xmlaProperties);
            // Only axis 0 is read; it holds one tuple per member of the set.
            XMLADataset.Axis res = cellset.getAxis(0);
            ITupleSet tuples = res.getTupleSet();
            // we know that we have one tuple on axis 1 of the result , since we
            // have only one measure in the list.
            XMLAPropertyInfo dunProp = null;
            XMLAPropertyInfo hunProp = null;
            XMLAPropertyInfo lunProp = null;
            XMLAPropertyInfo lnumProp = null;
            XMLAPropertyInfo capProp = null;
            XMLAPropertyInfo munProp = null;
            XMLAPropertyInfo plnumProp = null;
            XMLAPropertyInfo punProp = null;

            // Property descriptors are found once from the axis metadata, scanning one hierarchy
            // per position of the first tuple; a later hierarchy reporting the same property
            // replaces the earlier descriptor. An empty set leaves all of them null and reads no
            // rows.
            if (tuples.size() > 0) {
                XMLATuple tuple0 = tuples.get(0);
                // we do not know how many hierarchies we have in each dimension
                // so we will look into all the axis hierarchies to see if they
                // are the one that we are looking for.
                for (int hierIdx = 0; hierIdx < tuple0.size(); hierIdx++) {
                    XMLAPropertyInfo[] properties = res.getAxisInfo().getHierarchy(hierIdx).getProperties();
                    for (XMLAPropertyInfo prop : properties) {
                        if (prop.getUnqualifiedName().equals("DIMENSION_UNIQUE_NAME")) {
                            dunProp = prop;
                        } else if (prop.getUnqualifiedName().equals("HIERARCHY_UNIQUE_NAME")) {
                            hunProp = prop;
                        } else if (prop.getUnqualifiedName().equals("LEVEL_UNIQUE_NAME")) {
                            lunProp = prop;
                        } else if (prop.getUnqualifiedName().equals("LEVEL_NUMBER")) {
                            lnumProp = prop;
                        } else if (prop.getUnqualifiedName().equals("MEMBER_CAPTION")) {
                            capProp = prop;
                        } else if (prop.getUnqualifiedName().equals("MEMBER_UNIQUE_NAME")) {
                            munProp = prop;
                        } else if (prop.getUnqualifiedName().equals("PARENT_LEVEL")) {
                            plnumProp = prop;
                        } else if (prop.getUnqualifiedName().equals("PARENT_UNIQUE_NAME")) {
                            punProp = prop;
                        }
                    }
                }
            }
            // Paging over tuples, with the same window rule as getMembersInternal.
            size = Math.min(size, tuples.size() - from);
            size = Math.max(size, 0); // ensure non-negative size

            List<MemberRecord> result = new ArrayList<MemberRecord>();
            XMLAValue value = null;
            MemberRecord memRec = null;
            for (int i = from; i < from + size; i++) {
                XMLATuple tuple = tuples.get(i);
                // Only the first member of each tuple is read, so tuples spanning several
                // hierarchies yield records for their first hierarchy only.
                XMLAMember member = tuple.getMember(0);
                memRec = new MemberRecord();

                memRec.setCatalogName(getCatalogNameFromConnection(connection));
                memRec.setCubeName(restrictions.getTypedValueOf(RestrictionType.CUBE,
                        String.class));

                value = member.getProperty(dunProp);
                String dun = null;
                if (!value.isNull()) {
                    dun = value.getString();
                    if (!capabilities.canReturnHierarchiesAsDimensions()) {
                        memRec.setDimensionUniqueName(dun);
                    }
                } else {
                    throwMissingColumnException("DIMENSION_UNIQUE_NAME");
                }

                value = member.getProperty(hunProp);
                String hun = null;
                if (!value.isNull()) {
                    hun = value.getString();
                    memRec.setHierarchyUniqueName(hun);
                    if (capabilities.canReturnHierarchiesAsDimensions())
                        memRec.setDimensionUniqueName(hun);
                } else {
                    throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
                }

                value = member.getProperty(lunProp);
                String lun = null;
                if (!value.isNull()) {
                    lun = value.getString();
                    memRec.setLevelUniqueName(lun);
                } else {
                    throwMissingColumnException("LEVEL_UNIQUE_NAME");
                }

                value = member.getProperty(lnumProp);
                int lnum = 0;
				if (!value.isNull()) {
					lnum = value.getInteger();
					memRec.setLevelNumber(lnum);
				} else {
					throwMissingColumnException("LEVEL_NUMBER");
				}

                value = member.getProperty(capProp);
                String caption = null;
                if (!value.isNull()) {
                    caption = value.getString();
                    // The caption is stored as both caption and name, passed as a plain string
                    // rather than through getLocalizedString.
                    memRec.setCaption(caption);
                    memRec.setName(caption);
                } else {
                    throwMissingColumnException("MEMBER_CAPTION");
                }

                value = member.getProperty(munProp);
                String mun = null;
                if (!value.isNull()) {
                    mun = value.getString();
                    memRec.setUniqueName(mun);
                    memRec.setUniqueId(RecordType.MEMBER, mun);
                } else {
                    throwMissingColumnException("MEMBER_UNIQUE_NAME");
                }

                value = member.getProperty(plnumProp);
                if (!value.isNull()) {
                    memRec.setParentLevelNumber(value.getInteger());
                } else {
                    // A null parent level is recorded as -1 and a null parent unique name as null.
                    memRec.setParentLevelNumber(-1);
                }

                value = member.getProperty(punProp);
                String pmun = null;
                if (!value.isNull()) {
                    pmun = value.getString();
                    memRec.setParentUniqueName(pmun);
                } else {
                    memRec.setParentUniqueName(null);
                }

                result.add(memRec);
            }
            return result;
        } finally {
            logCtx.exit();
        }
    }

    @Override
    protected List<String> getNamedSetLevelUniqueNames(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions) {
        // Same validation and case-fix duplicate as getNamedSetMembers.
        validateNamedSetMembersRestrictions(restrictions);
        // Use a duplicated copy so that the values are not modified
        // by fixCatalogNameCase.
        restrictions = restrictions.duplicate();
        fixCatalogNameCase(restrictions);
        KeyValueList xmlaProperties = new KeyValueList();

        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String namedSetName = (String) restrictions.getValueOf(RestrictionType.SET);

        // The query has the same shape as in getNamedSetMembers but asks for no extra dimension
        // properties, since only the level unique name is read.
        StringBuilder mdxString = new StringBuilder();
        // put a measure on the second axis
        mdxString
                .append("WITH MEMBER [Measures].[XQE_NULL_CM3] AS 'NULL', SOLVE_ORDER = 65535 SELECT ");
        mdxString.append(namedSetName);
        mdxString.append(" ON AXIS(0), {[Measures].[XQE_NULL_CM3]} ON AXIS(1) FROM [");
        mdxString.append(cubeName);
        mdxString.append("] CELL PROPERTIES VALUE");

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.NAMEDSETLEVELUNIQUENAMES);
        try {
            XMLADataset cellset = connection.performExecuteRequest(executionEnvironment, mdxString
                    .toString(), 1, xmlaProperties);
            XMLADataset.Axis res = cellset.getAxis(0);
            ITupleSet tuples = res.getTupleSet();
            // we know that we have one tuple on axis 1 of the result , since we
            // have only one measure in the list.
            XMLAPropertyInfo lunProp = null;
            if (tuples.size() > 0) {
                XMLATuple tuple0 = tuples.get(0);
                // we do not know how many hierarchies we have in each dimension
                // so we will look into all the axis hierarchies to see if they
                // are the one that we are looking for.
                for (int hierIdx = 0; hierIdx < tuple0.size(); hierIdx++) {
                    XMLAPropertyInfo[] properties = res.getAxisInfo().getHierarchy(hierIdx).getProperties();
                    for (XMLAPropertyInfo prop : properties) {
                        if (prop.getUnqualifiedName().equals("LEVEL_UNIQUE_NAME")) {
                            // Stops at the first match within one hierarchy, but the outer loop
                            // goes on, so a later hierarchy's descriptor replaces it.
                            lunProp = prop;
                            break;
                        }
                    }
                }
            }

            // The set removes duplicates while the list keeps first-seen order. Example: members
            // at levels A, B, A, C give [A, B, C].
            HashSet<String> result = new HashSet<String>();
            List<String> returnedList = new ArrayList<String>();
            XMLAValue value = null;
            String tempValue = null;
            // Unlike getNamedSetMembers, every tuple is read and FROM and SIZE are not applied.
            for (int i = 0; i < tuples.size(); i++) {
                XMLATuple tuple = tuples.get(i);
                XMLAMember member = tuple.getMember(0);

                value = member.getProperty(lunProp);
                if (!value.isNull()) {
                    tempValue = value.getString();
                    if (!result.contains(tempValue)) {
                        result.add(tempValue);
                        returnedList.add(tempValue);
                    }
                } else {
                    throwMissingColumnException("LEVEL_UNIQUE_NAME");
                }

            }

            return returnedList;
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Example: 'Top Cities' becomes '[Top Cities]'; '[Top Cities]', or any name with '[' anywhere
     * in it, is returned unchanged.
     */
    private String massageNamedSetName(String originalName) {
        int firstBracket = originalName.indexOf("[");
        if (firstBracket < 0) {
            StringBuilder newName = new StringBuilder();
            newName.append("[");
            newName.append(originalName);
            newName.append("]");
            return newName.toString();
        } else
            return originalName; // the name is assumed to be bracketed
                                 // already
    }

    @Override
    protected List<PropertyRecord> getProperties(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions) {
        validatePropertiesRestrictions(restrictions);
        String sHUNRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String sDUNRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        // The measures hierarchy or dimension has no properties, so either restriction naming
        // [Measures] returns an empty list at once.
        if (null != sHUNRes && sHUNRes.equals("[Measures]")) {
            return Collections.emptyList();
        }

        if (null != sDUNRes && sDUNRes.equals("[Measures]")) {
            return Collections.emptyList();
        }

        boolean useCache = canUseCache();
        XMLACapabilities capabilities = connection.getCapabilities();
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);

        // With caching, only requests without a PROPERTY name use the cached path; a request for a
        // specific property always queries the server.
        if (useCache && (null == propertyRestriction || 0 == propertyRestriction.length())) {
            return getAndReturnCachedProperties(executionEnvironment, connection, restrictions);
        }

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.PROPERTIES);
        try {
            String sLUNRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);

            if (capabilities.canReturnHierarchiesAsDimensions()) {
                // if we can return the hierarchies as a dimension, then in case
                // one restriction is null and the other not, the two should be
                // set to the same value.
                if (null == sHUNRes || 0 == sHUNRes.length()) {
                    sHUNRes = (String) restrictions
                            .getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
                    if (null != sHUNRes) {
                        // These adds, and the case fix below, change the caller's restrictions
                        // object, since it is not duplicated here.
                        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, sHUNRes);
                    }
                } else if (null == sDUNRes || 0 == sDUNRes.length()) {
                    sDUNRes = (String) restrictions
                            .getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
                    if (null != sDUNRes) {
                        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, sDUNRes);
                    }
                }
            }

            fixCatalogNameCase(restrictions);
            List<PropertyRecord> propertyRecords = new ArrayList<PropertyRecord>();
            // May strip the PROPERTY restriction down to the bare property name and add
            // HIERARCHY_UNIQUE_NAME when a full property unique name was given.
            HierarchyRecord hierRec = getHierarchyRecordFromPropRestrictions(executionEnvironment,
                    connection, restrictions);
            if (null != hierRec){
                // keep sHUNRes consistent with the hierarchy unique name restriction
                sHUNRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
            }
            // May likewise rewrite PROPERTY and add LEVEL_UNIQUE_NAME; it receives the PROPERTY
            // value read before the hierarchy step.
            LevelRecord levelRec = getLevelRecordFromPropRestrictions(executionEnvironment,
                    connection, restrictions, hierRec, propertyRestriction);
            if (null != levelRec) {

                // We have no properties for the measures
                if (levelRec.getHierarchyUniqueName().equals("[Measures]")) {
                    // No properties are reported for the measures hierarchy, even when a level of
                    // it was named.
                    return propertyRecords;
                }

                String levelHUN = levelRec.getHierarchyUniqueName();
                sLUNRes = levelRec.getUniqueName();

                // A level found without a hierarchy restriction supplies its own hierarchy name.
                if (null == sHUNRes || 0 == sHUNRes.length()) {
                    restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, levelHUN);
                    sHUNRes = levelHUN;
                }
            }
            // Any hierarchy name known at this point must resolve, otherwise the request fails
            // with MET_CANNOT_FIND_HIERARCHY.
            if (null == hierRec && null != sHUNRes) {
                hierRec = getHierarchyRecord(executionEnvironment, connection, restrictions, sHUNRes);
                if (null == hierRec) {
                    throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes,
							restrictions.getTypedValueOf(RestrictionType.CUBE, String.class),
							restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
                }
            }

            // Dispatch by the most specific restriction: a property name first, then a level, then
            // a hierarchy, then a dimension, else the whole cube.
            if (null != propertyRestriction) {
                if (null == hierRec) {
					throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes,
							restrictions.getTypedValueOf(RestrictionType.CUBE, String.class),
							restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
                }

                if (hierRec.isParentChild()) {
                    // In case of parent/child, we want to have the properties for the hierarchy.
                    getPropertiesInternal(executionEnvironment, connection, restrictions,
                            propertyRecords, hierRec, null);
                } else {
                    getPropertiesInternal(executionEnvironment, connection, restrictions,
                            propertyRecords, hierRec, levelRec);
                }
                // Adds the synthetic member key, rollup or PPDS code property when that is the
                // property asked for.
                addFakePropertyForOneProperty(executionEnvironment, connection, 
                        restrictions, propertyRecords, hierRec, levelRec);
            } else if (null != sLUNRes) {
                // Add all properties for this level
                if (!hierRec.isParentChild()) { //Not a Parent/Child hierarchy
                    // Parent-child hierarchies get no level properties from the server here, only
                    // the synthetic hierarchy-level ones added next.
                    getPropertiesInternal(executionEnvironment, connection, restrictions,
                            propertyRecords, hierRec, levelRec);
                }
                addFakeIntrinsicHierProperties(executionEnvironment, connection, propertyRecords,
                        restrictions, hierRec);
            } else if (null != sHUNRes) {
                getPropertiesForHierarchy(executionEnvironment, connection,
                        restrictions, propertyRecords, hierRec);
            } else if (null != sDUNRes) {
                // get all the properties of the cube and keep only those
                // matching the dimension restriction
                propertyRecords = getAllProperties(executionEnvironment, connection, restrictions);
                // The dimension filter is applied locally to the cube's full property list.
                propertyRecords = filterPropertyRecords(propertyRecords, sDUNRes, sHUNRes, sLUNRes);
            } else {
                propertyRecords = getAllProperties(executionEnvironment, connection, restrictions);
            }

            int from = restrictions.getValueOf(RestrictionType.FROM, 0);
            int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

            // Same paging rule as getActions: SIZE 0 means no limit and FROM past the end gives an
            // empty list.
            if (null != propertyRecords) {
                if (0 != from) {
                    int toIndex = propertyRecords.size();
                    if (0 != size) {
                        size = Math.min(size, propertyRecords.size());
                        // Example with 6 properties: FROM 4 SIZE 5 gives size 5 and toIndex min(9,
                        // 6) = 6, so subList(4, 6).
                        toIndex = Math.min(from + size, propertyRecords.size());
                    }
                    if (from >= toIndex) {
                        return Collections.emptyList();
                    }
                    return propertyRecords.subList(from, toIndex);
                }

                if (0 != size) {
                    int toIndex = propertyRecords.size();
                    toIndex = Math.min(size, propertyRecords.size());
                    return propertyRecords.subList(from, toIndex);
                }

                return propertyRecords;
            }

            return Collections.emptyList();
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Adds one synthetic property for the PROPERTY name asked for: MEMBER_KEY only when the
     * capability fakes member keys, _rollupType and PPDS_CODE always. Parent-child hierarchies get
     * the property at hierarchy level, other hierarchies at the level record.
     */
    private void addFakePropertyForOneProperty(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions, List<PropertyRecord> propertyRecords, 
            HierarchyRecord hierRec, LevelRecord levelRec) {
        // Without a hierarchy there is nothing to attach the property to: the error names the
        // hierarchy restriction when one is set, otherwise the property name.
        if( hierRec == null ){
            if (XMLALog.isOn("Metadata", LogLevel.ERROR)) {
                XMLALog.getLogger("Metadata").log(LogLevel.ERROR,
                        "Missing hierarchy record in addFakePropertyForOneProperty, res=" +
                        restrictions.toString());
            }
            String sHUNRes = restrictions.getTypedValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, String.class);
            if( sHUNRes != null && sHUNRes.length() > 0 ){
                throw new XMLAException( XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes, 
                                restrictions.getTypedValueOf(RestrictionType.CUBE, String.class), 
                                restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class) );
            }
            String propertyRes = restrictions.getTypedValueOf(RestrictionType.PROPERTY, String.class);
            throw new XMLAException( XMLAMessageKeys.MET_INVALID_PROPERTY_NAME, propertyRes );
        }
        XMLACapabilities capabilities = connection.getCapabilities();
        String propertyRes = restrictions.getTypedValueOf(RestrictionType.PROPERTY, String.class);
        // Any other property name adds nothing here; server rows gathered before cover it.
        if( propertyRes.equals("MEMBER_KEY") ){
            if( capabilities.canFakeMemberKey() ){
                if (hierRec.isParentChild()) {
                    // We try to return a fake intrinsic property at the 
                    // hierarchy level.
                    addFakeIntrinsicPropertyForHierarchy(connection, restrictions, propertyRecords, 
                            hierRec, RoleTypeEnum.BUSINESS_KEY);
                } else {
                    addFakeIntrinsicPropertyForLevel(connection, restrictions, propertyRecords, levelRec, RoleTypeEnum.BUSINESS_KEY);
                }
            }
        } else if( propertyRes.equals("_rollupType") ){
            if (hierRec.isParentChild()) {
                addFakeIntrinsicPropertyForHierarchy(connection, restrictions, propertyRecords, 
                        hierRec, RoleTypeEnum.MEMBER_ROLLUP);
            } else {
                addFakeIntrinsicPropertyForLevel(connection, restrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP);
            }
        } else if( propertyRes.equals("PPDS_CODE") ){
            if (hierRec.isParentChild()) {
                addFakeIntrinsicPropertyForHierarchy(connection, restrictions, propertyRecords, 
                        hierRec, RoleTypeEnum.PPDS_CODE);
            } else {
                addFakeIntrinsicPropertyForLevel(connection, restrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE);
            }
        }
    }


	/**
	 * 
	 * This method
	 * 1) creates the fake intrinsic properties for every hierarchy except measures and adds them into the list of prop recs.
	 * 
	 * @param executionEnvironment
	 * @param connection
	 * @param restrictions
	 * @param propertyRecords
	 */
	private void addFakePropertiesForAllHierarchies(
			ExecutionEnvironment executionEnvironment, XMLAConnection connection,
			IRestrictions restrictions, List<PropertyRecord> propertyRecords)
	{
		// A duplicate is used so paging and the per-hierarchy names set below stay off the
		// caller's restrictions.
		IRestrictions newRestrictions = restrictions.duplicate();
	    // When calling getHierarchies() below, need to remove these
		newRestrictions.remove( RestrictionType.FROM );
		newRestrictions.remove( RestrictionType.SIZE );			
		List<HierarchyRecord> hierRecords = getHierarchies( executionEnvironment, connection, newRestrictions );
		for ( HierarchyRecord hierRec : hierRecords )
		{
			// The same duplicate is reused; each hierarchy replaces the dimension and hierarchy
			// names before its synthetic properties are built.
			if ( ! hierRec.getUniqueName().equals( "[Measures]" ) )
			{
				newRestrictions.add( RestrictionType.DIMENSION_UNIQUE_NAME, hierRec.getDimensionUniqueName() );
				newRestrictions.add( RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName() );
				addFakeIntrinsicHierProperties( executionEnvironment,connection,propertyRecords,newRestrictions,hierRec );
			}
		}
	}	

	/**
	 * Add fake properties for one hierarchy, or for each of its levels if it is not parent-child.
	 * 
	 * @param executionEnvironment XMLA execution environment.
	 * 
	 * @param connection XMLA connection to use.
	 * 
	 * @param propertyRecords List of properties that will be appended to.
	 * 
	 * @param restrictions restrictions of the request
	 * 
	 * @param hierRec hierarchy to add the properties for
	 */
	private void addFakeIntrinsicHierProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, List<PropertyRecord> propertyRecords, IRestrictions restrictions, HierarchyRecord hierRec )
	{
		// Parent-child hierarchies get the synthetic properties once at hierarchy level; other
		// hierarchies get them for each level getLevels returns.
		XMLACapabilities capabilities = connection.getCapabilities(); 
		if (hierRec.isParentChild())
		{
        	// MEMBER_KEY is synthesised only when the capability says member keys are faked;
        	// rollup and PPDS code properties are always added.
        	if (capabilities.canFakeMemberKey())
        		addFakeIntrinsicPropertyForHierarchy( connection,restrictions,propertyRecords,hierRec,RoleTypeEnum.BUSINESS_KEY );
        	
    		addFakeIntrinsicPropertyForHierarchy(connection,restrictions,propertyRecords,hierRec,RoleTypeEnum.MEMBER_ROLLUP );
    		addFakeIntrinsicPropertyForHierarchy(connection,restrictions,propertyRecords,hierRec,RoleTypeEnum.PPDS_CODE );
		} else
		{
			IRestrictions newRestrictions = restrictions.duplicate();	
		    // When calling getLevels() below, need to remove these
            newRestrictions.remove( RestrictionType.FROM);
		    newRestrictions.remove( RestrictionType.SIZE);			

		    List<LevelRecord> levelRecords = getLevels( executionEnvironment, connection, newRestrictions );
		    for (LevelRecord levelRec : levelRecords){
		    	if (capabilities.canFakeMemberKey())
		    		addFakeIntrinsicPropertyForLevel(connection,newRestrictions, propertyRecords, levelRec, RoleTypeEnum.BUSINESS_KEY );
	    		addFakeIntrinsicPropertyForLevel(connection,newRestrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP );
	    		addFakeIntrinsicPropertyForLevel(connection,newRestrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE );
		    }		
		}

	}
	
	/**
	 * Add fake properties for level.
	 * 
	 * @param executionEnvironment XMLA execution environment.
	 * 
	 * @param connection XMLA connection to use.
	 * 
	 * @param propertyRecords List of properties that will be appended to.
	 * 
	 * @param restrictions restrictions of the request
	 * 
	 * @param levelRec level to add the properties for
	 */
	private void addFakeIntrinsicLevelProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, List<PropertyRecord> propertyRecords, IRestrictions restrictions,LevelRecord levelRec ) 
	{
		// Levels of the measures hierarchy get no synthetic properties.
		if (levelRec.getHierarchyUniqueName().equals("[Measures]"))
			return;
		
		XMLACapabilities capabilities = connection.getCapabilities(); 

    	if (capabilities.canFakeMemberKey())
    		addFakeIntrinsicPropertyForLevel(connection,restrictions, propertyRecords, levelRec, RoleTypeEnum.BUSINESS_KEY );
		addFakeIntrinsicPropertyForLevel(connection,restrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP );
		addFakeIntrinsicPropertyForLevel(connection,restrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE );
	}
	

	/*
	 * This method adds a fake member key, rollup or PPDS code property for the given role at level.
	 */
	private void addFakeIntrinsicPropertyForLevel( XMLAConnection connection,IRestrictions restrictions, List<PropertyRecord> propertyRecords, LevelRecord levelRec, RoleTypeEnum roleType )
    {
    	// Maps the role to name and caption. Example: level caption 'City' with BUSINESS_KEY gives
    	// name MEMBER_KEY and caption 'City - Key'; MEMBER_ROLLUP and PPDS_CODE use their names as
    	// captions; any other role leaves both empty.
    	String propertyName="";
    	String caption="";
    	if (roleType == RoleTypeEnum.BUSINESS_KEY)
    	{
    		propertyName = "MEMBER_KEY";
    		StringBuilder newCaption = new StringBuilder();
    		newCaption.append(levelRec.getCaption().toString());
    		newCaption.append(" - Key");
    		caption = newCaption.toString();
    	}
    	else
    	{
    		if (roleType == RoleTypeEnum.MEMBER_ROLLUP)
    		{
    			propertyName = "_rollupType";
    			caption = "_rollupType";
    		}
    		else if (roleType == RoleTypeEnum.PPDS_CODE)
    		{
    			propertyName = "PPDS_CODE";
    			caption = "PPDS_CODE";
    		}
    	}

    	LocalizedString propCaption = getLocalizedString( connection, caption );
    	//default type for these properties is string
		PropertyRecord property = createFakeProperty( propertyName, levelRec.getDimensionUniqueName() , 
		        levelRec.getHierarchyUniqueName(), levelRec.getUniqueName(), roleType, StringType.DEFAULTSTRINGTYPE, propCaption );

		// The unique name is only the property name, so synthetic properties of different levels
		// share a unique name and differ by their level and hierarchy names.
		property.setCatalogName( getCatalogNameFromConnection( connection ));
		property.setCubeName( (String)restrictions.getValueOf( RestrictionType.CUBE, null ));

     	propertyRecords.add( property );       
    	
    }
	
    /*
     * This method adds a fake member key, rollup or PPDS code property for the given role at hierarchy level.
    */
	private void addFakeIntrinsicPropertyForHierarchy( XMLAConnection connection,IRestrictions restrictions, List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, RoleTypeEnum roleType )
    {
    	// Same mapping as the level version, but with the hierarchy caption and no level unique
    	// name, so the property belongs to the whole hierarchy.
    	String propertyName="";
    	String caption="";
    	if (roleType == RoleTypeEnum.BUSINESS_KEY)
    	{
    		propertyName = "MEMBER_KEY";
    		StringBuilder newCaption = new StringBuilder();
    		newCaption.append(hierRec.getCaption().toString());
    		newCaption.append(" - Key");
    		caption = newCaption.toString();
    	}
    	else
    	{
    		if (roleType == RoleTypeEnum.MEMBER_ROLLUP)
    		{
    			propertyName = "_rollupType";
    			caption = "_rollupType";
    		}
    		else if (roleType == RoleTypeEnum.PPDS_CODE)
    		{
    			propertyName = "PPDS_CODE";
    			caption = "PPDS_CODE";
    		}
    	}

    	LocalizedString propCaption = getLocalizedString( connection, caption );
    	//default type for these properties is string
		PropertyRecord property = createFakeProperty( propertyName, hierRec.getDimensionUniqueName() , 
		        hierRec.getUniqueName(), null, roleType, StringType.DEFAULTSTRINGTYPE, propCaption );

		property.setCatalogName( getCatalogNameFromConnection( connection ));
		property.setCubeName( (String)restrictions.getValueOf( RestrictionType.CUBE, null ));

     	propertyRecords.add( property );      
    }    
    
	private List<PropertyRecord> getAndReturnCachedProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions )
	{		
        // Serves property requests without a PROPERTY name through the cache, then adds synthetic
        // properties and paging.
        String dunRes = restrictions.getTypedValueOf( RestrictionType.DIMENSION_UNIQUE_NAME, String.class );
		String hunRes = restrictions.getTypedValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME, String.class );
		String lunRes = restrictions.getTypedValueOf( RestrictionType.LEVEL_UNIQUE_NAME, String.class );

		XMLACapabilities capabilities = connection.getCapabilities();  
		if ( capabilities.canReturnHierarchiesAsDimensions() )
		{
            // When hierarchies are returned as dimensions, we only work with hierarchies
			if ( null != dunRes && null == hunRes)
				hunRes = dunRes;
			// Example: DUN '[Geo]' with no HUN becomes HUN '[Geo]' and no DUN.
			dunRes = null;
		}
        
        DimensionRecord dimRec = null;
        HierarchyRecord hierRec = null;         
        LevelRecord levelRec = null;
        
        // Let's validate the DUN and HUN and the LUN
        if (null != dunRes)
        {
            // Each named dimension, hierarchy and level must exist, and a missing one aborts with
            // the matching MET_CANNOT_FIND error; the records found decide which synthetic
            // properties are added.
            dimRec = getDimensionRecord( executionEnvironment, connection, restrictions, dunRes );
            if (null == dimRec)
            {		
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_DIMENSION,dunRes, restrictions.getTypedValueOf(RestrictionType.CUBE,String.class),restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
            }
        }
        if (null != hunRes)
        {
            hierRec = getHierarchyRecord( executionEnvironment, connection, restrictions, hunRes );	
            if (null == hierRec)
            {		
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, hunRes,restrictions.getTypedValueOf(RestrictionType.CUBE,String.class),restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
            }
        }
        
        if (null != lunRes)
        {
            levelRec = getLevelRecord( connection, restrictions, lunRes );
            if (null == levelRec)
            {		
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_LEVEL,lunRes);
            }
        }
        
        // first check the cache
        List<PropertyRecord> answer = getCachedMetadata(MetadataOperation.PROPERTIES, restrictions);
        // On a hit, synthetic properties are appended to the returned list object, then paging is
        // applied.
        if (null != answer)
        {
            addFakePropertiesForRestrictions(executionEnvironment, connection, restrictions, answer, dimRec, hierRec, levelRec);
            
            answer = applyFromAndSizeForProperties(restrictions, answer);
            
            return answer;
        }
        
        // Get all properties and stick in cache. Only specify catalog, schema and cube when prefetching!
        IRestrictions newRestrictions;
        // Either way getAllProperties sends only catalog, schema and cube, so the whole cube's
        // properties are fetched; prefetch only changes the restrictions they are stored under.
        if ( canPrefetchModelMetadata() )
            newRestrictions = restrictions.duplicate(new RestrictionType[]{ RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE } );
        else
            newRestrictions = restrictions.duplicate();  // make a copy so we don't inadvertently ruin the original

        answer = getAllProperties(executionEnvironment, connection, newRestrictions );
        //sort the answer in the desired order (by rank)
        Collections.sort(answer, new RankComparator()); 
        // next save the allproperties in the cache
        putCachedMetadata(MetadataOperation.PROPERTIES, newRestrictions, answer);

        // get the value out of the cache
        List<PropertyRecord> cachedAnswer = getCachedMetadata(MetadataOperation.PROPERTIES, restrictions);
        // If the cache can now answer the caller's restrictions, that answer gets the synthetic
        // properties and paging.
        if (null != cachedAnswer)
        {
            addFakePropertiesForRestrictions(executionEnvironment, connection, restrictions, cachedAnswer, dimRec, hierRec, levelRec);
            
            cachedAnswer = applyFromAndSizeForProperties(restrictions, cachedAnswer);
            
            return cachedAnswer;
        }
        // filter it
        answer = filterPropertyRecords( answer, dunRes, hunRes, lunRes);     
        // Fallback when the cache cannot answer: filter locally by name, then add synthetic
        // properties and page.
        addFakePropertiesForRestrictions(executionEnvironment, connection, restrictions, answer, dimRec, hierRec, levelRec);
        
        answer = applyFromAndSizeForProperties(restrictions, answer);
        
        return answer;
        	
	}

	/**
	 * Paging for property lists: FROM past the end gives an empty list, SIZE 0 with a non-zero
	 * FROM means no limit, and with FROM 0 any SIZE other than Integer.MAX_VALUE cuts the list.
	 * Example: 5 properties, FROM 0, SIZE 2 gives the first two; FROM 0 SIZE 0 gives none.
	 */
	private List<PropertyRecord> applyFromAndSizeForProperties(IRestrictions restrictions, List<PropertyRecord> answer)
    {
        int from = restrictions.getValueOf(RestrictionType.FROM, 0);            
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        if (from != 0)
        {
            int toIndex = answer.size();
            if (from >= toIndex)
            {
                // FIXME: should this be an exception ???
                return Collections.emptyList();
            }
            else
            {
                if (size != 0)
                    toIndex = (int) Math.min((long) from + size, answer.size());
                return answer.subList(from,  toIndex);
            }
        }
        else if (size != Integer.MAX_VALUE)
        {
            return answer.subList(0, Math.min(size, answer.size()));
        }
        else
        {
            return answer;
        }
    }

    /**
     * The most specific record wins: a level adds its level properties, else a hierarchy adds its
     * properties, else every non-measures hierarchy of the cube gets them; the dimension record is
     * not read.
     */
    private void addFakePropertiesForRestrictions(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
                                                    IRestrictions restrictions, List<PropertyRecord> answer, DimensionRecord dimRec,
                                                    HierarchyRecord hierRec, LevelRecord levelRec)
    {
        if (levelRec != null) {
            addFakeIntrinsicLevelProperties( executionEnvironment,connection,answer,restrictions,levelRec );
        } else if (hierRec != null) {
            addFakeIntrinsicHierProperties( executionEnvironment,connection,answer,restrictions,hierRec );
        } else {
            addFakePropertiesForAllHierarchies(executionEnvironment, connection, restrictions, answer);
        }
    }

    private List<PropertyRecord> getAllProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions )
	{
	    // Read once; decides the KEY0/KEY1 handling, the dimension name used and the caption
	    // source for every row.
	    XMLACapabilities capabilities = connection.getCapabilities(); 

	    KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();


        IRestrictions newRestrictions = restrictions.duplicate();  // make a copy so we don't inadvertently ruin the original
        // Though the user may have specified FROM and SIZE as restrictions for this call, we need to
        // remove them when calling getProperties. Why? Because multiple calls may end up here to get 
        // all properties and filter them.  But we only want to do most of the work once.  Thus, we don't want
        // to get all properties over and over again when different FROM and SIZE values are specified.
        // Since we can't tell the underlying engine to do so, we need to do it here.
        newRestrictions.remove( RestrictionType.FROM );
        newRestrictions.remove( RestrictionType.SIZE );
        
        String catalogName = newRestrictions.getTypedValueOf( RestrictionType.CATALOG, String.class );
        String schemaName = newRestrictions.getTypedValueOf( RestrictionType.SCHEMA, String.class );
        String cubeName = newRestrictions.getTypedValueOf( RestrictionType.CUBE, String.class );
        
        xmlaRestrictions.add( "CATALOG_NAME", catalogName );
        if ( null != schemaName  )
            xmlaRestrictions.add( "SCHEMA_NAME", schemaName );
        xmlaRestrictions.add( "CUBE_NAME", cubeName );
        
        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.PROPERTIES);
        
        ArrayList<PropertyRecord> propertyRecords = null;
        
        try
        {
            XMLARowset rowset =  connection.performDiscoverRequest( executionEnvironment, "MDSCHEMA_PROPERTIES" , xmlaRestrictions, xmlaProperties );
                
            // get columns ordinals
            int cubeNameOrd = rowset.getColumnOrdinal( "CUBE_NAME" );
            int propertyNameOrd = rowset.getColumnOrdinal( "PROPERTY_NAME" );
            int dimensionUniqueNameOrd = rowset.getColumnOrdinal( "DIMENSION_UNIQUE_NAME" );
            int hierarchyUniqueNameOrd = rowset.getColumnOrdinal( "HIERARCHY_UNIQUE_NAME" );
            int levelUniqueNameOrd = rowset.getColumnOrdinal( "LEVEL_UNIQUE_NAME" );
            int propertyCaptionOrd = rowset.getColumnOrdinal( "PROPERTY_CAPTION" );        
            int dataTypeOrd = rowset.getColumnOrdinal( "DATA_TYPE" );
            int descriptionOrd = rowset.getColumnOrdinal( "DESCRIPTION" );
            int schemaNameOrd = rowset.getColumnOrdinal( "SCHEMA_NAME" ); 
            int numericScaleOrd = rowset.getColumnOrdinal( "NUMERIC_SCALE" ); 
            int numericPrecisionOrd = rowset.getColumnOrdinal( "NUMERIC_PRECISION" ); 
        
            
            String propertyName = null;
            String sDUN = null;
            String sHUN = null;
            String sLUN = null;
            int dbScale = -1;
            int dbPrecision = -1;
            
            // The last dimension, hierarchy and level records are kept across rows and fetched
            // again only when a row names a different one.
            LevelRecord levelRec = null;
            DimensionRecord dimRec = null;
            HierarchyRecord hierRec = null;
            
            propertyRecords = new ArrayList<PropertyRecord>(rowset.numRows() );
            
            for ( int i = 0; i < rowset.numRows(); i++ )           
            {
                XMLARow currentRow = rowset.getRow(i);
                
                XMLAValue value = null;
                
                // the next 4 columns are keys for this record
                value = currentRow.getValue(propertyNameOrd);
                if ( !value.isNull() )
                    propertyName = value.getString();
                else
                {
                    throwMissingColumnException("PROPERTY_NAME");
                }
                
                value = currentRow.getValue(dimensionUniqueNameOrd);
                if ( !value.isNull() )
                {
                    sDUN  = value.getString();
                    if (sDUN.equals("[Measures]"))
                    {
                        // ignore the properties on the measures dimension as we are not interested in this stuff.
                        continue;
                    }
                }
                else
                {
                    throwMissingColumnException("DIMENSION_UNIQUE_NAME");
                }                
                // dimRec is only compared by unique name, to detect a change of dimension; a new
                // dimension also clears the kept hierarchy and level.
                if (null == dimRec || false == sDUN.equals( dimRec.getUniqueName() )){    
                    // avoid getting dimension more than necessary
                    dimRec = getDimensionRecord( executionEnvironment, connection, newRestrictions, sDUN );
                hierRec = null;
                levelRec = null;
                }
                
                value = currentRow.getValue(hierarchyUniqueNameOrd);
                if (!value.isNull())
                    sHUN = value.getString();
                else
                {
                    throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
                }
                if (null == hierRec || false == sHUN.equals(hierRec.getUniqueName()))
                {
                    // avoid lookup in the hierarchy cache
                    hierRec = getHierarchyRecord( executionEnvironment, connection, newRestrictions, sHUN );
                    levelRec = null;
                }
                
                value = currentRow.getValue(levelUniqueNameOrd);
                if (!value.isNull())
                    sLUN = value.getString();
                else
                {
                    throwMissingColumnException("LEVEL_UNIQUE_NAME");
                }
                if (null == levelRec || false == sLUN.equals(levelRec.getUniqueName()))
                {
                    // avoid lookup in the level cache
                    levelRec = getLevelRecord( connection, newRestrictions, sLUN );
                }
                
                if ( capabilities.canReturnHierarchiesAsDimensions() )
                {
                    // Here we only work with hierarchies, as we cannot relate dimensions to hierarchies.  
                    // For example we cannot tell which dimension a 'auto' hierarchy is related too.
                    sDUN  = hierRec.getUniqueName();
                } 

                // Without faked member keys, KEY0 creates a MEMBER_KEY record for the level and
                // KEY1 marks it multi-part; the KEY rows themselves are then skipped by
                // skipProperty.
                if ( false == capabilities.canFakeMemberKey())
                {
                    if (propertyName.equals("KEY0"))
                        createKey0Property( connection,newRestrictions, propertyRecords,hierRec, levelRec, sDUN, sLUN );
                    else
                        if (propertyName.equals("KEY1"))
                            updateMultiPartKeyProperty( propertyRecords, hierRec, sLUN );
                }
                
                // A null restriction means only the name-based skip rules apply.
                if ( false == skipProperty(executionEnvironment, connection, propertyName, null) )
                {			
                    // Example: non-parent-child level '[Geo].[City]' and property 'Population'
                    // give '[Geo].[City].[Population]'; in a parent-child hierarchy '[Org]' it
                    // becomes '[Org].[Population]'.
                    String uniqueName = createPropertyUniqueName( hierRec, propertyName, sLUN );
                    // Duplicates are checked only for parent-child hierarchies, whose unique names
                    // are built from the hierarchy rather than from the level.
                    if ( ! doesPropertyRecordExist( propertyRecords, hierRec, uniqueName ))
                    {
                        PropertyRecord propRec = new PropertyRecord();
                        propRec.setUniqueName( uniqueName );
                        propRec.setName(propertyName);
                        propRec.setDimensionUniqueName( sDUN );
                        propRec.setHierarchyUniqueName( hierRec.getUniqueName());
                        if (false == hierRec.isParentChild() )
                        {
                            // Only non parent-child hierarchies have a level unique name
                            propRec.setLevelUniqueName( sLUN );
                        }	
            
                        
                        String newCaption = null;					
                        // A server MEMBER_KEY property gets a caption built from the level or
                        // hierarchy caption when keys are not faked; other properties use
                        // PROPERTY_CAPTION.
                        if (capabilities.canFakeMemberKey() == false && propertyName.equals("MEMBER_KEY"))
                            newCaption = constructMemberKeyCaption( executionEnvironment, connection,newRestrictions, hierRec,sLUN,levelRec  );
                        else
                        {
                            value = currentRow.getValue( propertyCaptionOrd );
                            if (!value.isNull())
                                newCaption = value.getString();
                                
                        }
                            
                        if (null == newCaption)
                        {
                            throwMissingColumnException("PROPERTY_CAPTION");
                        }
                        propRec.setCaption(getLocalizedString(connection, newCaption));                    
                        
                        // this is an optional column.					
                        value = currentRow.getValue( descriptionOrd );
                        if ( !value.isNull())
                            propRec.setDescription( value.getString() );
                        
                        propRec.setCatalogName( getCatalogNameFromConnection(connection) );
                        
                        // this is an optional column.
                        value = currentRow.getValue( schemaNameOrd );
                        if ( !value.isNull()  )
                            propRec.setSchemaName( value.getString() );
                        value = currentRow.getValue( cubeNameOrd );
                        if ( !value.isNull() )
                            propRec.setCubeName( value.getString() );
                        else
                        {
                            throwMissingColumnException("CUBE_NAME");
                        }
                        dbScale = 0;
                        value = currentRow.getValue( numericScaleOrd );
                        if (!value.isNull())
                            dbScale = value.getInteger();
                        
                        dbPrecision = 0;
                        value = currentRow.getValue(numericPrecisionOrd );
                        if (!value.isNull())
                            dbPrecision = value.getInteger();				
                        
                        value = currentRow.getValue( dataTypeOrd );
                        if (!value.isNull())    {
                            int intValue = value.getInteger();
                            setPropertyDatatypeInfo(propRec, intValue, dbPrecision, dbScale);
                        }
                        else
                        {
                            throwMissingColumnException("DATA_TYPE");
                        }
                        
                        // a "MEMBER_KEY" property gets the business key role.
                        if (propertyName.equals("MEMBER_KEY") )
                            propRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);			
                                            
                        propRec.setUniqueId(RecordType.PROPERTY,  propRec.getUniqueName());
                                            
                        propertyRecords.add( propRec );
                    }
                }
            }
        }
        finally
        {
            logCtx.exit();
        }
		return propertyRecords;
	}


    /**
     * Resolves the level implied by the restrictions: an explicit LEVEL_UNIQUE_NAME must exist,
     * and a full property unique name in PROPERTY is split into level and bare property name,
     * rewriting PROPERTY and adding LEVEL_UNIQUE_NAME when the level exists.
     */
    private LevelRecord getLevelRecordFromPropRestrictions(ExecutionEnvironment executionEnvironment,
                                                           XMLAConnection connection,
                                                           IRestrictions restrictions,
                                                           HierarchyRecord hierRec,
                                                           String originalPUN)
    {
        LevelRecord levelRec = null;

        String originalLUN = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        String sLUNRes = originalLUN;
        if (null != sLUNRes)
        {
            levelRec = getLevelRecord(connection, restrictions, sLUNRes);
            if (null == levelRec)
            {
                // If you asked for properties of a level we must find that level.
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_LEVEL, sLUNRes);
            }
        }

        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        if (null != propertyRestriction)
        {
            // Searches originalPUN, the PROPERTY value from before
            // getHierarchyRecordFromPropRestrictions may have rewritten it.
            int lastLeftBracket = originalPUN.lastIndexOf("[");
            if (lastLeftBracket >= 0)
            {
                // A full property unique name was sent.
                // Update PROPERTY restriction and LEVEL_UNIQUE_NAME restriction
                // accordingly.
                String tempRes = originalPUN;
                // Example: '[Geo].[City].[Population]' has its last '[' at the start of
                // '[Population]', giving property 'Population' and level '[Geo].[City]' (the dot
                // before the bracket is dropped). A name without '[' is a bare property name and
                // is left alone.
                originalPUN = tempRes.substring(lastLeftBracket + 1, tempRes.length() - 1);
                sLUNRes = tempRes.substring(0, lastLeftBracket - 1);
                // This level rec could be null if querying a parent child hiearchy.
                levelRec = getLevelRecord(connection, restrictions, sLUNRes);
                if (null != levelRec)
                {
                    restrictions.replace(RestrictionType.PROPERTY, originalPUN);
                    if (null != originalLUN)
                    {
                        // A conflicting LEVEL_UNIQUE_NAME is an error, while a missing one is
                        // filled in from the property name.
                        if (!originalLUN.equals(levelRec.getUniqueName()))
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_LUN_AND_PUN_MISMATCH, levelRec
                                    .getUniqueName(), originalLUN);
                        }
                    }
                    else
                    {
                        restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelRec.getUniqueName());
                    }

                }
                else
                {
                    // Without a level record the name may still be valid for a
                    // parent-child hierarchy.
                    if (null != originalLUN)
                    {
                        // For a level-based hierarchy, a level prefix that resolves to no level
                        // contradicts the given LEVEL_UNIQUE_NAME.
                        if (null != hierRec && !hierRec.isParentChild())
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_LUN_AND_PUN_MISMATCH, originalLUN, sLUNRes);
                        }
                    }
                    if (null == hierRec)
                    {
                        String originalHUN = (String) restrictions
                                .getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
                        String val = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
                        if (null != originalHUN)
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_HUN_AND_PUN_MISMATCH, originalHUN, val);
                        }
                    }
                }
            }
        }
        return levelRec;

    }

    /**
     * Resolves the hierarchy implied by the restrictions: an explicit HIERARCHY_UNIQUE_NAME must
     * exist, and a full property unique name is split into hierarchy and bare property name when
     * the prefix is a hierarchy.
     */
    private HierarchyRecord getHierarchyRecordFromPropRestrictions(ExecutionEnvironment executionEnvironment,
                                                                   XMLAConnection connection,
                                                                   IRestrictions restrictions)
    {
        HierarchyRecord hierRec = null;

        String originalHUN = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String sHUNRes = originalHUN;
        if (null != sHUNRes)
        {
            hierRec = getHierarchyRecord(executionEnvironment, connection, restrictions, sHUNRes);
            if (null == hierRec)
            {
                // If you asked for properties of a hierarchy we must find that hierarchy.
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes, restrictions
                        .getTypedValueOf(RestrictionType.CUBE, String.class), restrictions.getTypedValueOf(
                        RestrictionType.CATALOG, String.class));
            }
        }

        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        if (null != propertyRestriction)
        {
            int lastLeftBracket = propertyRestriction.lastIndexOf("[");

            if (lastLeftBracket >= 0)
            {
                // A full property unique name was sent.
                // Update PROPERTY restriction and HIERARCHY_UNIQUE_NAME restriction
                // accordingly.
                String tempRes = propertyRestriction;
                // Example: '[Org].[Employees].[Salary]' gives property 'Salary' and candidate
                // '[Org].[Employees]'; if that is not a hierarchy, PROPERTY is left unchanged for
                // the level step.
                propertyRestriction = tempRes.substring(lastLeftBracket + 1, tempRes.length() - 1);
                sHUNRes = tempRes.substring(0, lastLeftBracket - 1);
                // This hier rec could be null if the prefix is not a hierarchy.
                hierRec = getHierarchyRecord(executionEnvironment, connection, restrictions, sHUNRes);
                if (null != hierRec)
                {
                    restrictions.replace(RestrictionType.PROPERTY, propertyRestriction);
                    if (null != originalHUN)
                    {
                        if (!originalHUN.equals(hierRec.getUniqueName()))
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_HUN_AND_PUN_MISMATCH, originalHUN, hierRec
                                    .getUniqueName());
                        }
                    }
                    else
                    {
                        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName());
                    }
                }
            }
        }
        return hierRec;
    }

    /**
     * Server properties of the whole hierarchy plus its synthetic ones; the measures hierarchy
     * gets nothing.
     */
    private void getPropertiesForHierarchy(ExecutionEnvironment executionEnvironment,
                                           XMLAConnection connection,
                                           IRestrictions restrictions,
                                           List<PropertyRecord> propertyRecords,
                                           HierarchyRecord hierRec)
    {

        if (!hierRec.getUniqueName().equals("[Measures]"))
        {
            getPropertiesInternal(executionEnvironment, connection, restrictions, propertyRecords, hierRec, null);
            // Generate some extra properties that let you browse the inherent
            // properties of the hierarchy.
            addFakeIntrinsicHierProperties(executionEnvironment, connection, propertyRecords, restrictions, hierRec);
        }
    }

    /**
     * Requests MDSCHEMA_PROPERTIES for one hierarchy, and for a level when the restrictions name
     * one, appending records to the caller's list. The HIERARCHY_UNIQUE_NAME set first stays on
     * the caller's restrictions after the call.
     */
    private void getPropertiesInternal(ExecutionEnvironment executionEnvironment,
                                       XMLAConnection connection,
                                       IRestrictions restrictions,
                                       List<PropertyRecord> propertyRecords,
                                       HierarchyRecord hierRec,
                                       LevelRecord levelRec)
    {
        // Get the discover request params.
        XMLACapabilities capabilities = connection.getCapabilities();
        // Restrict the request to the given hierarchy.
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName());

        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();
        // Fill in xmlaRestrictions
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String levelUniqueName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        String memberUniqueName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);

        xmlaRestrictions.add("CATALOG_NAME", catalogName);
        if (null != schemaName)
        {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }
        xmlaRestrictions.add("CUBE_NAME", cubeName);

        // Providers that return hierarchies as dimensions get the hierarchy
        // restriction only.
        if (capabilities.canReturnHierarchiesAsDimensions())
        {
            if (null != hierarchyUniqueName)
            {
                xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
            }
            else if (null != dimensionUniqueName)
            {
                xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", dimensionUniqueName);
            }
        }
        else
        {
            if (null != dimensionUniqueName)
            {
                xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
            }
            if (null != hierarchyUniqueName)
            {
                xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
            }
        }

        if (null != levelUniqueName)
        {
            xmlaRestrictions.add("LEVEL_UNIQUE_NAME", levelUniqueName);
        }
        if (null != memberUniqueName)
        {
            xmlaRestrictions.add("MEMBER_UNIQUE_NAME", memberUniqueName);
        }

        // A MEMBER_KEY restriction is only sent when the provider supports it.
        if (null != propertyRestriction)
        {
            if (propertyRestriction.equals("MEMBER_KEY"))
            {
                // Without the capability a MEMBER_KEY request goes out without a property name, so
                // every property returns; skipProperty then drops them, and createKey0Property can
                // synthesise the key from KEY0.
                if (capabilities.canUseMEMBERKEYRestriction())
                {
                    xmlaRestrictions.add("PROPERTY_NAME", propertyRestriction);
                }
            }
            else
            {
                xmlaRestrictions.add("PROPERTY_NAME", propertyRestriction);
            }
        }
        XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_PROPERTIES",
                xmlaRestrictions, xmlaProperties);

        // Look up the columns we need, then build a record from each row.

        int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
        int propertyNameOrd = rowset.getColumnOrdinal("PROPERTY_NAME");
        int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
        int levelUniqueNameOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_NAME");
        int propertyCaptionOrd = rowset.getColumnOrdinal("PROPERTY_CAPTION");
        int dataTypeOrd = rowset.getColumnOrdinal("DATA_TYPE");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
        int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
        int numericScaleOrd = rowset.getColumnOrdinal("NUMERIC_SCALE");
        int numericPrecisionOrd = rowset.getColumnOrdinal("NUMERIC_PRECISION");

        String propertyName = null;
        String sDUN = null;
        String sLUN = null;

        for (int i = 0; i < rowset.numRows(); i++)
        {
            XMLARow currentRow = rowset.getRow(i);
            XMLAValue value = currentRow.getValue(propertyNameOrd);
            if (!value.isNull())
            {
                propertyName = value.getString();
            }
            else
            {
                throwMissingColumnException("PROPERTY_NAME");
            }

            value = currentRow.getValue(levelUniqueNameOrd);
            if (!value.isNull())
            {
                sLUN = value.getString();
            }
            else
            {
                throwMissingColumnException("LEVEL_UNIQUE_NAME");
            }

            // With hierarchies-as-dimensions the dimension name is the hierarchy's unique name;
            // otherwise a null DIMENSION_UNIQUE_NAME keeps the previous row's value.
            if (capabilities.canReturnHierarchiesAsDimensions())
            {
                sDUN = hierRec.getUniqueName();
            }
            else
            {
                value = currentRow.getValue(dimensionUniqueNameOrd);
                if (!value.isNull())
                {
                    sDUN = value.getString();
                }
            }

            // If the provider cannot fake member keys, a KEY0 property creates a
            // MEMBER_KEY property for the level and a KEY1 property marks it as a
            // multi-part key.
            if (!capabilities.canFakeMemberKey())
            {
                if (propertyName.equals("KEY0"))
                {
                    createKey0Property(connection, restrictions, propertyRecords, hierRec, levelRec, sDUN, sLUN);
                }
                else if (propertyName.equals("KEY1"))
                {
                    updateMultiPartKeyProperty(propertyRecords, hierRec, sLUN);
                }
            }

            if (!skipProperty(executionEnvironment, connection, propertyName, propertyRestriction))
            {

                // UniqueName strategy:
                // Non-parent child will look like [LUN].[<PUN>]
                // Parent child will look like [HUN].[<PUN>]
                String uniqueName = createPropertyUniqueName(hierRec, propertyName, sLUN);

                boolean foundProp = doesPropertyRecordExist(propertyRecords, hierRec, uniqueName);

                if (!foundProp)
                {
                    PropertyRecord propRec = new PropertyRecord();
                    propRec.setUniqueName(uniqueName);
                    propRec.setName(propertyName);
                    propRec.setDimensionUniqueName(sDUN);
                    propRec.setHierarchyUniqueName(hierRec.getUniqueName());
                    if (!hierRec.isParentChild())
                    {
                        propRec.setLevelUniqueName(sLUN);
                    }

                    String newCaption = null;
                    if ((!capabilities.canFakeMemberKey()) && propertyName.equals("MEMBER_KEY"))
                    {
                        newCaption = constructMemberKeyCaption(executionEnvironment, connection, restrictions, hierRec,
                                sLUN, levelRec);
                    }
                    else
                    {
                        value = currentRow.getValue(propertyCaptionOrd);
                        if (!value.isNull())
                        {
                            newCaption = value.getString();
                        }
                    }
                    if (null == newCaption)
                    {
                        throwMissingColumnException("PROPERTY_CAPTION");
                    }
                    propRec.setCaption(getLocalizedString(connection, newCaption));

                    value = currentRow.getValue(descriptionOrd);
                    if (!value.isNull())
                    {
                        propRec.setDescription(value.getString());
                    }

                    propRec.setCatalogName(getCatalogNameFromConnection(connection));

                    value = currentRow.getValue(schemaNameOrd);
                    if (!value.isNull())
                    {
                        propRec.setSchemaName(value.getString());
                    }

                    value = currentRow.getValue(cubeNameOrd);
                    if (!value.isNull())
                    {
                        propRec.setCubeName(value.getString());
                    }
                    else
                    {
                        throwMissingColumnException("CUBE_NAME");
                    }

                    int dbScale = 0;
                    value = currentRow.getValue(numericScaleOrd);
                    if (!value.isNull())
                    {
                        dbScale = value.getInteger();
                    }

                    int dbPrecision = 0;
                    value = currentRow.getValue(numericPrecisionOrd);
                    if (!value.isNull())
                    {
                        dbPrecision = value.getInteger();
                    }

                    value = currentRow.getValue(dataTypeOrd);
                    if (!value.isNull())
                    {
                        int intValue = value.getInteger();
                        setPropertyDatatypeInfo(propRec, intValue, dbPrecision, dbScale);
                    }
                    else
                    {
                        throwMissingColumnException("DATA_TYPE");
                    }

                    if (propertyName.equals("MEMBER_KEY"))
                    {
                        propRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);
                    }

                    propRec.setUniqueId(RecordType.PROPERTY, propRec.getUniqueName());
                    propertyRecords.add(propRec);
                }
            }
        }
    }

    private boolean doesPropertyRecordExist(List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, String uniqueName)
    {
        // For parent-child hierarchies, check whether a property with the same
        // unique name already exists for the same hierarchy.
        boolean foundProp = false;
        // Level-based hierarchies never report a duplicate, because their unique names already
        // include the level.
        if (hierRec.isParentChild())
        {
            for (PropertyRecord prop : propertyRecords)
            {
                if (prop.getUniqueName().equals(uniqueName) && prop.getHierarchyUniqueName().equals(hierRec.getUniqueName()))
                {
                    foundProp = true;
                    break;
                }
            }
        }
        return foundProp;
    }

    private String createPropertyUniqueName(HierarchyRecord hierRec, String propertyName, String sLUN)
    {
        StringBuilder uniqueName = new StringBuilder();
        // Parent-child properties are prefixed with the hierarchy unique name,
        // all others with the level unique name.
        if (!hierRec.isParentChild())
        {
            uniqueName.append(sLUN);
        }
        else
        {
            uniqueName.append(hierRec.getUniqueName());
        }
        // Example: level '[Time].[Year]' and property 'Days' give '[Time].[Year].[Days]'.
        uniqueName.append(".[");
        uniqueName.append(propertyName);
        uniqueName.append("]");
        return uniqueName.toString();
    }

    private void updateMultiPartKeyProperty(List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, String sLUN)
    {
        // Marks the MEMBER_KEY property of the given level as a multi-part business key.

        if (!hierRec.isParentChild())
        {
            // Relies on KEY0 having been read earlier for the same level, so that the MEMBER_KEY
            // record exists; a KEY1 row seen first changes nothing.
            for (PropertyRecord prop : propertyRecords)
            {
                if ((prop.getName().equals("MEMBER_KEY")))
                {
                    if (null != prop.getLevelUniqueName())
                    {
                        if (prop.getLevelUniqueName().equals(sLUN))
                        {
                            prop.setRoleType(RoleTypeEnum.MULTI_PART_BUSINESS_KEY);
                        }
                    }
                }
            }
        }
    }

    
    private void createKey0Property(XMLAConnection connection,
                                    IRestrictions restrictions,
                                    List<PropertyRecord> propertyRecords,
                                    HierarchyRecord hierRec,
                                    LevelRecord currLevelRec,
                                    String sDUN,
                                    String levelUniqueName)
    {
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        // Only add the key property when no other property was asked for.
        if ((null != propertyRestriction) && (!propertyRestriction.equals("MEMBER_KEY")))
        {
            return;
        }

        StringBuilder newCaption = new StringBuilder();
        if (!hierRec.isParentChild())
        {
            // The caller may pass a null level record; it is then looked up by unique name.
            if (null == currLevelRec)
            {
                currLevelRec = getLevelRecord(connection, restrictions, levelUniqueName);
            }
            LocalizedString levelCaption = currLevelRec.getCaption();
            if (levelCaption != null)
            {
                newCaption.append(levelCaption.toString());
            }
            newCaption.append(" - Key");
        }
        else
        {
            // Here we are making sure we only make one of these for a parent child
            // hierarchy on discover properties
            newCaption.append(hierRec.getCaption().toString());
            newCaption.append(" - Key");

            String sCaption = newCaption.toString();
            for (PropertyRecord prop : propertyRecords)
            {
                if (prop.getCaption().equals(sCaption) && prop.getHierarchyUniqueName().equals(hierRec.getUniqueName()))
                {
                    return;
                }
            }
        }

        LocalizedString localizedCaption = getLocalizedString(connection, newCaption.toString());

        String sLUN = null;
        // If parent child we specifically send null as the sLUN to createFakeProperty
        if (!hierRec.isParentChild())
        {
            sLUN = levelUniqueName;
        }

        // The synthetic key is a string-typed BUSINESS_KEY property whose unique name is simply
        // MEMBER_KEY.
        PropertyRecord property = createFakeProperty("MEMBER_KEY", sDUN, hierRec.getUniqueName(), sLUN,
                RoleTypeEnum.BUSINESS_KEY, StringType.DEFAULTSTRINGTYPE, localizedCaption);

        property.setCatalogName(getCatalogNameFromConnection(connection));
        property.setCubeName((String) restrictions.getValueOf(RestrictionType.CUBE, null));

        propertyRecords.add(property);
    }

    /**
     * Builds '<caption> - Key': the hierarchy caption for parent-child hierarchies or when no
     * level name is given, else the level caption. Returns an empty string when nothing resolves,
     * which callers accept as a non-null caption.
     */
    private String constructMemberKeyCaption(ExecutionEnvironment executionEnvironment,
                                             XMLAConnection connection,
                                             IRestrictions restrictions,
                                             HierarchyRecord hierRec,
                                             String lunRestriction,
                                             LevelRecord level)
    {
        StringBuilder newCaption = new StringBuilder();
        if ((null != lunRestriction) && (lunRestriction.length() > 0))
        {
            if (null == level)
            {
                level = getLevelRecord(connection, restrictions, lunRestriction);
            }
            if (null != level)
            {
                if (null != hierRec && hierRec.isParentChild())
                {
                    newCaption.append(hierRec.getCaption().toString());
                    newCaption.append(" - Key");
                }
                else
                {
                    newCaption.append(level.getCaption().toString());
                    newCaption.append(" - Key");
                }
            }
        }
        else
        {
            // If I don't have a lun restriction, keep going, attempt to make a caption.
            if (null != hierRec)
            {
                newCaption.append(hierRec.getCaption().toString());
                newCaption.append(" - Key");
            }

        }
        return newCaption.toString();
    }

    /**
     * Every caption built in this class is tagged with the connection's locale through this
     * helper.
     */
    private LocalizedString getLocalizedString(XMLAConnection connection, String value)
    {
        return new LocalizedString(connection.getLocale(), value);
    }

    /**
     * Normalises scale and precision only for types shouldCheckPrecisionScale accepts, then
     * converts. Example: for a type outside the exempt list, scale 255 and precision 65535 are
     * converted as 0 and 0.
     */
    private void setMeasureDatatypeInfo(MeasureRecord measure, int datatype, int precision, int scale)
    {
        if (shouldCheckPrecisionScale(datatype))
        {
            if ((scale == 255) || (scale == -1)) // 255 (0xff) binary is -1 decimal
            {
                // unspecified scale is 255 but should be (in most cases) 0
                scale = 0;
            }
            if ((scale == 0) && (datatype == MSASCommonDatatypes.OLEDB_DATATYPE_CURRENCY))
            {
                // currency defaults to a scale of 4
                scale = MSASCommonDatatypes.DATATYPE_CURRENCY_SCALE;
            }
            // unspecified precision
            if ((precision == 65535) || (precision == -1)) // 65535 (0xffff) binary is -1 decimal
            {
                precision = 0;
            }
        }
        IDataType dataType = MSASCommonDatatypes.convertMSASDatatype(datatype, precision, scale);
        measure.setDataType(dataType);
    }

    /**
     * Same normalisation and conversion as for measures, applied to a property record.
     */
    private void setPropertyDatatypeInfo(PropertyRecord property, int datatype, int precision, int scale)
    {
        if (shouldCheckPrecisionScale(datatype))
        {
            if ((scale == 255) || (scale == -1)) // 255 (0xff) binary is -1 decimal
            {
                // unspecified scale is 255 but should be (in most cases) 0
                scale = 0;
            }
            if ((scale == 0) && (datatype == MSASCommonDatatypes.OLEDB_DATATYPE_CURRENCY))
            {
                // currency defaults to a scale of 4
                scale = MSASCommonDatatypes.DATATYPE_CURRENCY_SCALE;
            }
            // unspecified precision
            if ((precision == 65535) || (precision == -1)) // 65535 (0xffff) binary is -1 decimal
            {
                precision = 0;
            }
        }
        IDataType dataType = MSASCommonDatatypes.convertMSASDatatype(datatype, precision, scale);
        property.setDataType(dataType);
    }

    private boolean shouldCheckPrecisionScale(long datatype)
    {
        // These types keep the precision and scale as reported.
        switch ((int) datatype)
        {
            case MSASCommonDatatypes.OLEDB_DATATYPE_CURRENCY:
            case MSASCommonDatatypes.OLEDB_DATATYPE_VARIANT:
            case MSASCommonDatatypes.OLEDB_DATATYPE_NUMERIC:
            case MSASCommonDatatypes.OLEDB_DATATYPE_DBTIMESTAMP:
            case MSASCommonDatatypes.OLEDB_DATATYPE_VARNUMERIC:
            {
                return false;
            }
            // Every other type has its reported scale and precision normalised before conversion.
            default:
            {
                return true;
            }
        }
    }


  //Creates a property record from the given names, role, data type and caption
  private PropertyRecord createFakeProperty(String propertyName,
                                            String sDUN,
                                            String sHUN,
                                            String sLUN,
                                            RoleTypeEnum roleType,
                                            IDataType dataType,
                                            LocalizedString caption)
  {
    // Null names are not set, so a parent-child property has no level unique name; the unique id
    // is built from the property name alone.
    PropertyRecord property = new PropertyRecord();
    property.setUniqueName(propertyName);
    if (null != sDUN) {
      property.setDimensionUniqueName(sDUN);
    }
    if (null != sHUN) {
      property.setHierarchyUniqueName(sHUN);
    }
    if (null != sLUN) {
      property.setLevelUniqueName(sLUN);
    }
    property.setName(propertyName);
    property.setRoleType(roleType);
    property.setUniqueId(RecordType.PROPERTY, propertyName);
    property.setDataType(dataType);
    property.setCaption(caption);
    return property;
  }

  //We use the property name and the property restriction to determine if we should skip a property
  private boolean skipProperty(ExecutionEnvironment executionEnvironment,
                               XMLAConnection connection,
                               String propertyName,
                               String propertyRestriction)
  {
    boolean skipThisProperty = false;

    XMLACapabilities capabilities = connection.getCapabilities();

    // Example: a MEMBER_KEY restriction on a server that cannot use it as a restriction skips
    // every row; when the restriction is usable and keys are not faked, rows go on to the name
    // checks.
    if (!((!capabilities.canFakeMemberKey()) && (capabilities.canUseMEMBERKEYRestriction())) &&
        (null != propertyRestriction) &&
        (propertyRestriction.equals("MEMBER_KEY")))
    {
      //the restriction is MEMBER_KEY and the member key is either faked
      //or cannot be used as a restriction, so every property is skipped
      skipThisProperty = true;
    }
    else if (propertyName.equals("MEMBER_VALUE")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("SKIPPED_LEVELS")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("CUSTOM_ROLLUP")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("NAME")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("UNARY_OPERATOR")) {
      skipThisProperty = true;
    }
    else if ((capabilities.canFakeMemberKey()) && (propertyName.equals("MEMBER_KEY"))) {
      skipThisProperty = true;
    }
    else if ((capabilities.canSkipDotMemberKey()) && (propertyName.endsWith(".MEMBER_KEY"))) {
      skipThisProperty = true;
    }
    else if (propertyName.startsWith("KEY")) {
      String afterKey = propertyName.substring("KEY".length());
      skipThisProperty = true;
      try {
        Integer.parseInt(afterKey);
      } catch (NumberFormatException ignore) {
        skipThisProperty = false;
      }
    }
    else if (propertyName.startsWith("TRAN")) {
      String afterKey = propertyName.substring("TRAN".length());
      skipThisProperty = true;
      try {
        Integer.parseInt(afterKey);
      } catch (NumberFormatException ignore) {
        skipThisProperty = false;
      }
    }
    return skipThisProperty;
  }

  @Override
  protected List<VariableRecord> getVariables(ExecutionEnvironment executionEnvironment,
                                              XMLAConnection connection,
                                              IRestrictions restrictions)
  {
    // Not supported: validation still requires CUBE and CATALOG, then an empty list is returned.
    validateVariableRestrictions(restrictions);
    XMLALogContext logCtx = XMLALogContext.enter();
    logCtx.setEnvironment(executionEnvironment);
    try {
      if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
        XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Variables are not supported in XMLA.");
      }
      return Collections.emptyList();
    } finally {
      logCtx.exit();
    }
  }

  /**
   * Idempotent: only the first call flips the flag and logs; nothing else is released here.
   */
  public void releaseImpl() {
    if (!released.compareAndSet(false, true)) {
      return;
    }
    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
      XMLALog.getLogger("Metadata").log(LogLevel.INFO, "Releasing metadata connection.");
    }
  }

  /**
   * Declared void but always throws, so code after a null check never runs on a missing required
   * column.
   */
  protected static void throwMissingColumnException(String columnName) throws XMLAException {
    throw new XMLAException(XMLAMessageKeys.MET_MISSING_ROWSET_COLUMN, columnName);
  }

  /**
   * restrictionValue must be non-null, since toString is called on it to build the message.
   */
  protected static void throwRestrictionIllegalValue(RestrictionType restrictionType, Object restrictionValue) throws XQERuntimeException {
    throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue,
                                  restrictionType.toString(),
                                  restrictionValue.toString());
  }

  /**
   * Builds the missing-restriction error from the restriction type's name and always throws.
   */
  protected static void throwRestrictionMissing(RestrictionType restrictionType) throws XQERuntimeException {
    throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                  restrictionType.toString());
  }

  @Override
  protected List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment,
                                                       XMLAConnection connection,
                                                       IRestrictions restrictions)
  {
    // Root members are the level-0 members of a hierarchy; validation requires a hierarchy name on
    // top of the member rules.
    validateRootMemberRestrictions(restrictions);

    boolean useCache = canUseCache();

    String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

    IRestrictions newRestrictions = restrictions.duplicate();
    fixCatalogNameCase(newRestrictions);
    // Level 0 is added to the duplicate, and getMembersInternal sends it to the server as
    // LEVEL_NUMBER.
    newRestrictions.add(RestrictionType.LEVEL_NUMBER, 0);

    if (useCache) {
      List<MemberRecord> rootMembers = getCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, newRestrictions);
      if (null != rootMembers) {
        return rootMembers;
      }
      // With prefetch, the roots of every hierarchy are fetched in one request, keeping level 0.
      if (canPrefetchModelMetadata()) {
        newRestrictions = newRestrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG,
                                                                          RestrictionType.SCHEMA,
                                                                          RestrictionType.CUBE,
                                                                          RestrictionType.LEVEL_NUMBER});
      }
    }

    // Goes through getMembers, which fixes the catalog case again on its own duplicate.
    List<MemberRecord> rootMembers = getMembers(executionEnvironment, connection, newRestrictions);

    if (useCache) {
      if (canPrefetchModelMetadata()) {
        // With prefetch the roots are split per hierarchy and stored under catalog, schema, cube
        // and that hierarchy, at the cost of one getHierarchies call for the cube.
        IRestrictions hierRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG,
                                                                                      RestrictionType.SCHEMA,
                                                                                      RestrictionType.CUBE});
        List<HierarchyRecord> hiers = getHierarchies(executionEnvironment, connection, hierRestrictions);
        for (HierarchyRecord currHier : hiers) {
          IRestrictions rootMemRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG,
                                                                                           RestrictionType.SCHEMA,
                                                                                           RestrictionType.CUBE});
          rootMemRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, currHier.getUniqueName());
          List<MemberRecord> currRootMembers = getRootMembersForHier(rootMembers, currHier.getUniqueName());
          putCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, rootMemRestrictions, currRootMembers);
        }
      }
      else {
        putCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, newRestrictions, rootMembers);
      }
      // If the cache still cannot answer the caller's restrictions, the fetched list is filtered
      // locally.
      List<MemberRecord> cachedAnswer = getCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, restrictions);
      if (null != cachedAnswer) {
        return cachedAnswer;
      }
      rootMembers = filterRootMemberRecords(rootMembers, dunRes, hunRes);
    }
    // Cache hits and FROM 0 return the list unsliced; other FROM values slice it.
    int from = restrictions.getValueOf(RestrictionType.FROM, 0);
    int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

    if (from != 0) {
      int toIndex = rootMembers.size();
      if (size != 0) {
        //computed in long so that the default SIZE of Integer.MAX_VALUE does not overflow
        toIndex = (int) Math.min((long) from + size, rootMembers.size());
      }
      return rootMembers.subList(from, toIndex);
    }
    return rootMembers;
  }

  /**
   * Keeps members whose hierarchy unique name equals the given one exactly, in input order.
   */
  private List<MemberRecord> getRootMembersForHier(List<MemberRecord> rootMembers,
                                                   String uniqueName)
  {
    List<MemberRecord> currList = new ArrayList<MemberRecord>();
    for (MemberRecord memRec : rootMembers) {
      if (memRec.getHierarchyUniqueName().equals(uniqueName)) {
        currList.add(memRec);
      }
    }
    return currList;
  }

  /**
   * A member must match each non-null filter; with neither filter the input is returned, or an
   * empty list for null input.
   */
  private List<MemberRecord> filterRootMemberRecords(List<MemberRecord> rootMembers,
                                                     String dunRes,
                                                     String hunRes)
  {
    if (dunRes == null && hunRes == null) {
      if (rootMembers == null) {
        return Collections.emptyList();
      }
      return rootMembers;
    }

    List<MemberRecord> answer = new ArrayList<MemberRecord>();

    for (MemberRecord rootMemberRec : rootMembers) {
      if ((dunRes != null && !dunRes.equals(rootMemberRec.getDimensionUniqueName())) ||
          (hunRes != null && !hunRes.equals(rootMemberRec.getHierarchyUniqueName()))) {
        continue;
      }
      answer.add(rootMemberRec);
    }

    return answer;
  }

  /**
   * Rules: CUBE and CATALOG are required; COORDINATE_TYPE must be present and non-empty;
   * dimension, level or member types need at least one coordinate; the cell type needs coordinates
   * or a dimension line; the cube type needs neither.
   */
  private void validateActionRestrictions(IRestrictions restrictions)
  {
    Collection<String> coords = (Collection<String>) restrictions.getValueOf(RestrictionType.COORDINATE);
    EnumSet<ActionCoordinateTypeEnum> coordTypes = (EnumSet<ActionCoordinateTypeEnum>) restrictions.getValueOf(
        RestrictionType.COORDINATE_TYPE);
    Collection<String> resDimensionLine = (Collection<String>) restrictions.getValueOf(RestrictionType.DIMENSION_LINE);

    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }

    if (null == coordTypes || coordTypes.isEmpty()) {
      throwRestrictionMissing(RestrictionType.COORDINATE_TYPE);
    } else {
      if (coordTypes.contains(ActionCoordinateTypeEnum.DIMENSION) ||
          coordTypes.contains(ActionCoordinateTypeEnum.LEVEL) ||
          coordTypes.contains(ActionCoordinateTypeEnum.MEMBER)) {
        if (null == coords || coords.isEmpty()) {
          throwRestrictionMissing(RestrictionType.COORDINATE);
        }
      }

      if (coordTypes.contains(ActionCoordinateTypeEnum.CELL)) {
        if ((null == coords || coords.isEmpty()) &&
            (null == resDimensionLine || resDimensionLine.isEmpty())) {
          throwRestrictionMissing(RestrictionType.COORDINATE);
        }
      }
    }
  }

  /**
   * Cubes are listed per catalog, so only CATALOG is required.
   */
  private void validateCubeRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  /**
   * The default measure is per cube, so both CATALOG and CUBE are required.
   */
  private void validateCubeDefaultMeasureRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
  }

  private void validateDatasourceLocalesRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  /**
   * The checks in this and the following validators run in order, so a request missing both
   * reports CUBE first.
   */
  private void validateDimensionRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateHierarchyRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateLevelRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateMeasureRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateMemberRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }

    if (restrictions.contains(RestrictionType.TREEOP)) {
      //treeop requires a member
      if (!restrictions.contains(RestrictionType.MEMBER_UNIQUE_NAME)) {
        throwRestrictionMissing(RestrictionType.MEMBER_UNIQUE_NAME);
      }
    }
  }

  /**
   * Root members are requested per hierarchy, so HIERARCHY_UNIQUE_NAME is required on top of the
   * member rules.
   */
  private void validateRootMemberRestrictions(IRestrictions restrictions)
  {
    validateMemberRestrictions(restrictions);
    if (!restrictions.contains(RestrictionType.HIERARCHY_UNIQUE_NAME)) {
      throwRestrictionMissing(RestrictionType.HIERARCHY_UNIQUE_NAME);
    }
  }

  /**
   * Named-set contents need the set itself, so SET is required on top of the named-set rules.
   */
  private void validateNamedSetMembersRestrictions(IRestrictions restrictions)
  {
    validateNamedSetRestrictions(restrictions);
    if (!restrictions.contains(RestrictionType.SET)) {
      throwRestrictionMissing(RestrictionType.SET);
    }
  }

  private void validateNamedSetRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validatePropertiesRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateVariableRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  /**
   * Logs under the Metadata.Cache category, separate from Metadata, and builds the message only
   * when INFO is on.
   */
  private static void logMetadataCacheHit(MetadataOperation mdOperation,
                                          IRestrictions restrictions)
  {
    XQELogger logger = XMLALog.getLogger("Metadata.Cache");
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Metadata cache satisfied query for ").append(mdOperation);
      buffer.append(" with restrictions ").append(restrictions);
      logger.log(LogLevel.INFO, buffer.toString());
    }
  }

  private static void logMetadataCacheMiss(MetadataOperation mdOperation,
                                           IRestrictions restrictions)
  {
    XQELogger logger = XMLALog.getLogger("Metadata.Cache");
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Metadata cache did not satisfy query for ").append(mdOperation);
      buffer.append(" with restrictions ").append(restrictions);
      logger.log(LogLevel.INFO, buffer.toString());
    }
  }

  /**
   * Servers with case-insensitive catalogs get the upper-case catalog parameter, others the
   * catalog as configured; every record built here takes its catalog name from this.
   */
  private String getCatalogNameFromConnection(XMLAConnection conn)
  {
    String connCatalog;
    if (conn.getCapabilities().canSupportCaseInsensitiveCatalog()) {
      connCatalog =
          conn.getConnectionParameters().get(UpperCaseCatalogParameter.class).value();
    }
    else {
      connCatalog =
          conn.getConnectionParameters().get(CatalogParameter.class).value();
    }
    return connCatalog;
  }

  /**
   * Always returns an empty immutable list without any request.
   */
  public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions) {
    return Collections.emptyList();
  }

}

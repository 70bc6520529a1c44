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

/**
 * This provider resolves metadata for an XMLA connection. Cache lookups are keyed by the
 * connection parameters together with the catalog and cube restrictions.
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
	private final AtomicBoolean released = new AtomicBoolean(false);
	private static final DateTimeValue TIMESTAMP = DataValueFactory.createTimestampValue();
	private final String providerType;
	private boolean forceRollupToComputed = false;

	static
	{
		// The value is set once at class load, so every instance shares the same fixed timestamp.
		TIMESTAMP.set("2010-01-01 00:00:00"); //$NON-NLS-1$
	}

	/**
	 * @param dataProvider - the owning data provider.
	 * @param connectionParameters - the connection parameters for the initiating connection node
	 */
	XMLAMetadataProvider(XMLADataProvider dataProvider, ConnectionParameters connectionParameters)
	{
		super(dataProvider, connectionParameters);
		if (XMLALog.isOn("Metadata", LogLevel.INFO)) //$NON-NLS-1$
		{
			StringBuilder sTmp = new StringBuilder();
			sTmp.append("Constructing metadata provider for "); //$NON-NLS-1$
			sTmp.append(getDataProvider().getProviderInstanceName());
			sTmp.append(", connectionParameters="); //$NON-NLS-1$
			sTmp.append(connectionParameters);
			XMLALog.getLogger("Metadata").log(LogLevel.INFO, sTmp.toString()); //$NON-NLS-1$
		}
		// The provider type is read once here. canUseCache and canPrefetchModelMetadata use it to
		// look up the configuration on each call, so configuration changes are picked up without
		// rebuilding the provider.
		this.providerType = (String)this.connectionParameters.valueOf(ProviderTypeParameter.class,String.class);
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
		IOLAPMetadataCache cache = OlapMetadataCacheService.getInstance().getCache(getCacheParameters(restrictions));
		// A null result means a miss. An empty list is a cached answer and counts as a hit.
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
		// The configuration is fetched on every call rather than cached in a field.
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
		String upperCaseCatalogName = (String) this.connectionParameters.valueOf(UpperCaseCatalogParameter.class,String.class);
		if (null != upperCaseCatalogName)
		{
			String catalogName = (String) restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
			if(catalogName != null)
			{
				// The upper case name only replaces a CATALOG restriction that is already present.
				// A request without a catalog stays without one.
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
		// This changes the caller's restrictions in place, so the catalog case fix is also seen by
		// the cache lookup that follows. Both getCachedMetadata and putCachedMetadata build their
		// key through this method, so reads and writes resolve to the same cache.
		fixCatalogNameCase(restrictions);
		String catalogName = (String) restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
		String cubeName = (String) restrictions.getTypedValueOf(RestrictionType.CUBE, String.class);
		ConnectionParameters connParams = this.connectionParameters.duplicate();
		connParams.remove(UpperCaseCatalogParameter.class);
		connParams.remove(CatalogParameter.class);
		connParams.remove(CubeParameter.class);
		connParams.remove(UseSSLParameter.class);
		CacheParameters cacheParams = new CacheParameters();
		cacheParams.put(this.connectionParameters);
		cacheParams.put("FACTORY_NAME", "MSASCacheFactory"); //$NON-NLS-1$ //$NON-NLS-2$
		// Catalog and cube go into the key only when present. A request with neither therefore
		// shares a cache with every other request that has neither on the same connection.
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
		// CATALOG and CUBE are read without defaults, so callers must have set both. Each action
		// method builds a fresh list from here.
		KeyValueList xmlaRestrictions = new KeyValueList();

		// this should only be called with catalog and cube set.
		String resCatalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
		String resCubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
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
		int actionNameOrd = rowset.getColumnOrdinal("ACTION_NAME"); //$NON-NLS-1$
		int actionTypeOrd = rowset.getColumnOrdinal("ACTION_TYPE"); //$NON-NLS-1$
		int coordinateTypeOrd = rowset.getColumnOrdinal("COORDINATE_TYPE"); //$NON-NLS-1$
		int actionCaptionOrd = rowset.getColumnOrdinal("ACTION_CAPTION"); //$NON-NLS-1$
		int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION"); //$NON-NLS-1$
		int actionContentOrd = rowset.getColumnOrdinal("CONTENT"); //$NON-NLS-1$

		// This is declared outside the loop, but addAction is true only after it has been assigned
		// for the current row, so a record never gets a type left over from an earlier row.
		ActionTypeEnum actionType = null;

		//now fetch all the rows.
		for (int i = 0; i < rowset.numRows(); i++)
		{
			XMLARow currentRow = rowset.getRow(i);
			boolean addAction = false;
			XMLAValue value;

			// only HTML and URL actions are kept
			value = currentRow.getValue(actionTypeOrd);
			// ACTION_TYPE is required on every row, even rows that would be skipped. A null here
			// throws instead of quietly dropping the row.
			if (!value.isNull())
			{
				// convert from int to ActionTypeEnum
				actionType = MSASCommonActions.convertIntToActionTypeEnum(value.getInteger());
				// Rows of any other action type are skipped without error, so the result may hold
				// fewer records than the rowset has rows.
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

				// The catalog comes from the connection, not from the row, because the discover
				// request is already limited to that catalog.
				action.setCatalogName(getCatalogNameFromConnection(connection));
				// Cube, name, caption, content and coordinate type are all mandatory. The first
				// missing one throws, and the record being built is never added.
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
					// The action name serves as both name and unique name.
					action.setUniqueName(value.toString());
				}
				else
				{
					throwMissingColumnException("ACTION_NAME"); //$NON-NLS-1$
				}
				value = currentRow.getValue(actionCaptionOrd);
				if (!value.isNull())
				{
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
					action.setCoordinateType(MSASCommonActions.convertIntToActionCoordinateTypeEnumSet(value.getInteger()));
				}
				else
				{
					throwMissingColumnException("COORDINATE_TYPE"); //$NON-NLS-1$
				}
				// The coordinate the caller asked about is recorded, not the one the server
				// matched. For cells this is an empty string.
				action.setCoordinateValue(originalCoordinate);

				// add action description
				value = currentRow.getValue(descriptionOrd);
				// The description is optional, so a null here is simply left unset.
				if (!value.isNull())
				{
					action.setDescription(value.toString());
				}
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
		// The coordinate type code is derived from a one-element enum set, so exactly one
		// coordinate type is requested.
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);

		// add coordinate
		xmlaRestrictions.add("COORDINATE", (String)restrictions.getValueOf(RestrictionType.CUBE)); //$NON-NLS-1$
		code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.CUBE));
		xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
		String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
		if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
		{
			XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Actions for CUBE:" + cubeName); //$NON-NLS-1$
		}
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
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);
		XMLACapabilities capabilities = connection.getCapabilities();

		// Each coordinate gets its own discover request, and the results accumulate in
		// actionRecords. The same restriction list is reused across iterations.
		for (String sTemp : resCoordinates)
		{
			// Fill in the Coordinate and set coordinate type
			if(null != sTemp)
			{
				// When the server cannot restrict by member unique name, the member is looked up
				// first and its hierarchy unique name is used as the coordinate.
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
					MetadataRestriction newRestrictions = new MetadataRestriction();
					newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
					newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
					newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, sTemp);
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
						// A member that cannot be resolved stops the whole call, including
						// coordinates not yet processed.
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_MEMBER, sTemp);
					}
				}
			}
			// The type is added again on each pass because the same restriction list carries over
			// between coordinates.
			int code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.DIMENSION));
			xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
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
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);

		XMLACapabilities capabilities = connection.getCapabilities();
		
		for (String sTemp : resCoordinates)
		{
			// Fill in the Coordinate and set coordinate type
			if(null != sTemp)
			{
				// When the server cannot restrict by member unique name, the member is looked up
				// first and its level unique name is used as the coordinate.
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
						String levelUniqueName = memberRec.getLevelUniqueName();
						if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
						{
							XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Level Actions for LUN:" + levelUniqueName); //$NON-NLS-1$
						}
						xmlaRestrictions.add("COORDINATE", levelUniqueName); //$NON-NLS-1$
					}
					else
					{
						// A member that cannot be resolved stops the whole call, including
						// coordinates not yet processed.
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_MEMBER, sTemp);
					}
				}
			}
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
				// Member coordinates are always sent as member unique names. No capability check
				// is needed here, unlike for dimensions and levels.
				xmlaRestrictions.add("COORDINATE", sTemp); //$NON-NLS-1$
			}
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
		// The dimension line may be absent. It is then simply left out of the tuple.
		Collection<String> resDimensionLine = (Collection<String>) restrictions.getValueOf(RestrictionType.DIMENSION_LINE);
		KeyValueList xmlaRestrictions = getActionRestrictions(restrictions);

		// the cell coordinate is the tuple of the coordinates followed by the dimension line
		StringBuilder sTuple = new StringBuilder();
		sTuple.append("("); //$NON-NLS-1$
		boolean bAdded = false;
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
		sTuple.append(")"); //$NON-NLS-1$
		if (XMLALog.isOn("Metadata", LogLevel.TRACE)) //$NON-NLS-1$
		{
			XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Actions for CELL:" + sTuple.toString());  //$NON-NLS-1$
		}
		xmlaRestrictions.add("COORDINATE", sTuple.toString()); //$NON-NLS-1$
		int code = MSASCommonActions.convertActionCoordinateTypeEnumSetToInt(EnumSet.of(ActionCoordinateTypeEnum.CELL));
		xmlaRestrictions.add("COORDINATE_TYPE", Integer.toString(code)); //$NON-NLS-1$
		// A cell is one coordinate, so a single request covers it. An empty string is recorded as
		// the original coordinate because no single member identifies the cell.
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
		// Validation runs before any discover request is sent, so bad restrictions fail without a
		// round trip to the server.
		validateActionRestrictions(restrictions);
		List<ActionRecord> actions = super.getActions(executionEnvironment, restrictions);
		// FROM defaults to 0 and SIZE to Integer.MAX_VALUE when absent, so a request with neither
		// returns every action.
		int from = ((Integer)restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0))).intValue();
		int size = ((Integer)restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE))).intValue();
		// When FROM is set, SIZE 0 means "everything from FROM on". For example, 10 actions with
		// from=2 and size=3 give subList(2, 5); from=2 and size=0 give subList(2, 10).
		if (from != 0)
		{
			int toIndex = actions.size();
			if (size != 0)
			{
				// SIZE is clamped to the list length before the addition so that from + size
				// cannot overflow when SIZE is left at Integer.MAX_VALUE.
				size = Math.min(size, actions.size());
				toIndex = Math.min(from + size, actions.size());
			}
			// A start at or past the end yields an empty list rather than letting subList throw.
			// For example, from=12 on 10 actions returns empty.
			if(from >= toIndex)
			{
				return Collections.emptyList();
			}
			
			// The returned subList is a view backed by the list from super.getActions, not a
			// separate copy.
			return actions.subList(from, toIndex);
						
		}
		else if(0 != size)
		{			
			// With FROM at 0, only SIZE trims the list. For example, size=3 on 10 actions gives
			// the first three, and size=50 gives all 10.
			int toIndex = Math.min(size, actions.size());
			return actions.subList(from, toIndex);
		}
		else
			return actions;
	}

}

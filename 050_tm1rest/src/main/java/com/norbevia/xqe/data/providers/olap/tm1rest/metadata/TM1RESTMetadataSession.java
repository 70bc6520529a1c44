package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.DataSourceProjectLocales;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.CubeDefaultMeasureQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.CubeRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.DimensionRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.HierarchyRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.HierarchyRootMembersQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.LevelRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.MeasureRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.MemberRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.MetadataQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.NamedSetLevelUniqueNamesRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.NamedSetMemberRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.NamedSetRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.PropertyRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.LocalizedString;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Front end for metadata requests over one TM1 REST connection. Each getter turns rowset
 * restrictions into a single-use query, runs it and always releases it in a finally block, so a
 * query is never reused across calls.
 */
public class TM1RESTMetadataSession {
	/**
	 * The TM1 REST connection associated with this metadata session
	 */
	private final TM1RESTConnection mConnection;
	/**
	 * The session's metadata loader
	 */
	private final TM1RESTMetadataLoader mLoader;
	/**
	 * The locale in which metadata retrieved by this session will be loaded
	 */
	private final Locale mLocale;
	/**
	 * The execution environment for this session
	 */
	private final ExecutionEnvironment mExecEnv;

	/**
	 * Constructs and initializes the TM1 REST metadata session
	 * 
	 * @param connection
	 *            connection associated with this metadata session
	 * @param locale
	 *            locale in which metadata retrieved by this session will be
	 *            loaded
	 * @param execEnv
	 *            execution environment for this session
	 */
	public TM1RESTMetadataSession(TM1RESTConnection connection, Locale locale, ExecutionEnvironment execEnv) {
		mConnection = connection;
		// The loader is handed this session before the remaining fields are assigned, so it must
		// not read the locale or environment back through the session while it is being
		// constructed.
		mLoader = new TM1RESTMetadataLoader(this, locale, execEnv);
		mLocale = locale;
		mExecEnv = execEnv;
	}

	/**
	 * Retrieves a single list of cube records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved cube records
	 */
	public List<CubeRecord> getCubeRecords(IRestrictions restrictions) {
		String cubeUniqueName = (String) restrictions.getValueOf(RestrictionType.CUBE);
		// REFRESH defaults to false, so a cube lookup without the restriction is never forced to
		// refresh.
		Boolean refreshProperty = restrictions.getValueOf(RestrictionType.REFRESH, Boolean.FALSE);
		CubeRecordQuery query = new CubeRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cubeUniqueName);
		query.setRefresh(refreshProperty);

		// Range and locale restrictions are applied after the specific setters, so every query
		// type gets the same paging and locale handling.
		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of dimension records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved dimension records
	 */
	public List<DimensionRecord> getDimensionRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		DimensionRecordQuery query = new DimensionRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of hierarchy records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved hierarchy records
	 */
	public List<HierarchyRecord> getHierarchyRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		HierarchyRecordQuery query = new HierarchyRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);
		query.setHUN(hun);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of hierarchy root member records for the
	 * specified rowset restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved hierarchy root member records
	 */
	public List<MemberRecord> getHierarchyRootMemberRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		HierarchyRootMembersQuery query = new HierarchyRootMembersQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setHUN(hun);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of level records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved level records
	 */
	public List<LevelRecord> getLevelRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
		LevelRecordQuery query = new LevelRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setLUN(lun);
		query.setLevelNumber(levelNumber);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Returns the connection associated with this metadata session
	 * 
	 * @return TM1REST connection
	 */
	public TM1RESTConnection getConnection() {
		return mConnection;
	}

	/**
	 * Retrieves the metadata loader associated with this session
	 * 
	 * @return metadata loader
	 */
	public TM1RESTMetadataLoader getLoader() {
		return mLoader;
	}

	/**
	 * Retrieves the metadata loader associated with this session, after
	 * restricting the locales in which requested metadata will be loaded to
	 * those specified
	 * 
	 * @param localesRestriction
	 *            list of locale names for which metadata should be loaded
	 * @return metadata loader
	 */
	public TM1RESTMetadataLoader getLoader(List<String> localesRestriction) {
		// This changes the shared loader in place, so the restriction stays in effect for later
		// callers of either getLoader method until it is set again.
		mLoader.setLocalesRestriction(localesRestriction);
		return mLoader;
	}

	/**
	 * Retrieves a single list of catalog records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved catalog records
	 */
	public List<CatalogRecord> getCatalogRecords(IRestrictions restrictions) {
		// single catalog per session, so dynamically generate it here,
		// after verifying that no other catalog was requested
		String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
		// Only one catalog exists per session. A null restriction or the exact, case-sensitive
		// name "CATALOG" yields it, and any other name yields an empty list rather than an error.
		if (null == catalogName || "CATALOG".equals(catalogName)) { //$NON-NLS-1$
			CatalogRecord record = new CatalogRecord();
			record.setUniqueName("CATALOG"); //$NON-NLS-1$
			record.setName("CATALOG"); //$NON-NLS-1$
			record.setCaption(new LocalizedString(mLocale, "CATALOG")); //$NON-NLS-1$
			record.setDescription(""); //$NON-NLS-1$
			return Collections.singletonList(record);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the MUN of the specified cube's default measure
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the default measure
	 *            retrieved
	 * @return MUN of the cube's default measure
	 */
	public String getCubeDefaultMeasure(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		CubeDefaultMeasureQuery query = new CubeDefaultMeasureQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);

		setCubeLocalesRestriction(query, restrictions);
		try {
			List<String> defaultMeasures = query.execute();
			// An empty result is treated as a failure, so callers always receive a measure unique
			// name or an exception. Only the first entry is used when several are returned.
			if (defaultMeasures.isEmpty()) {
				throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NO_DEFAULT_MEASURE, cube);
			} else {
				return defaultMeasures.get(0);
			}
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of measure records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved measure records
	 */
	public List<MeasureRecord> getMeasureRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String mun = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
		Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER); // the only valid value is "0"
		@SuppressWarnings("unchecked")
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP);

		// validate and extract additional MUN restrictions (roots/self/children)
		boolean rootsOnly = false;
		// LEVEL_NUMBER may only be 0, which limits the result to root measures. Any other value
		// raises an illegal-value error, and null applies no level restriction.
		if (null != levelNumber) { // if no restriction const, then don't
									// restrict...
			if (0 == levelNumber.intValue()) {
				rootsOnly = true;
			} else {
				throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, "LEVEL_NUMBER", //$NON-NLS-1$
						levelNumber.toString());
			}
		}

		// all measures are siblings, so no parent/ancestor/desc(1) parsing
		boolean includeSelf = false;
		boolean includeChildren = false;
		// Only SELF and CHILDREN are accepted. Any other operator in the set rejects the whole
		// request, and the error reports the full set. A missing TREEOP restriction means SELF.
		if (null != treeOps) {
			for (TreeOperatorEnum treeOp : treeOps) {
				switch (treeOp) {
				case SELF:
					includeSelf = true;
					break;
				case CHILDREN:
					includeChildren = true;
					break;
				default:
					throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, "TREEOP", //$NON-NLS-1$
							treeOps.toString());
				}
			}
		} else {
			includeSelf = true; // assume self if unspecified
		}

		MeasureRecordQuery query = new MeasureRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setMUN(mun);
		query.setRootsOnly(rootsOnly);
		query.setIncludeSelf(includeSelf);
		query.setIncludeChildren(includeChildren);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of member records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved member records
	 */
	public List<MemberRecord> getMemberRecords(IRestrictions restrictions) {
		String cubeUniqueName = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
		Integer depth = (Integer) restrictions.getValueOf(RestrictionType.SCOPE);
		String mun = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
		MASearchCriteria searchCriteria = (MASearchCriteria) restrictions.getValueOf(RestrictionType.MEMBERSEARCH);
		@SuppressWarnings("unchecked")
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP);
		// Unboxing is safe here because of the false default, and absent flags mean a plain member
		// query.
		boolean dataQuery = restrictions.getValueOf(RestrictionType.DATA_QUERY, false);
		boolean munValidationQuery = restrictions.getValueOf(RestrictionType.MUN_VALIDATION_QUERY, false);

		MemberRecordQuery query = new MemberRecordQuery(this);
		query.setDataQuery(dataQuery);
		query.setMunValidationQuery(munValidationQuery);
		query.setLocale(mLocale);
		query.setCubeName(cubeUniqueName);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setLUN(lun);
		// The level number is passed only when present, so the query keeps its own default
		// otherwise.
		if (levelNumber != null) {
			query.setLevelNumber(levelNumber);
		}
		// SCOPE only has an effect together with a member search. It is written into the caller's
		// search criteria object, so the change is visible to whoever owns that object.
		if (depth != null && searchCriteria != null) {
			searchCriteria.setDepth(depth.intValue());
		}

		query.setMUN(mun);
		query.setTreeOps(treeOps);
		query.setSearchCriteria(searchCriteria);
		query.setDynamicProperties((String) restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES));

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of named set records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved named set records
	 */
	public List<HierarchyNamedSetRecord> getHierarchyNamedSetRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String nsun = (String) restrictions.getValueOf(RestrictionType.SET);
		NamedSetRecordQuery query = new NamedSetRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setNSUN(nsun);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of named set member records for the specified
	 * rowset restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved named set member records
	 */
	public List<MemberRecord> getNamedSetMemberRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String nsun = (String) restrictions.getValueOf(RestrictionType.SET);
		@SuppressWarnings("unchecked")
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP, null);

		// ancestors of the set members are requested through the ANCESTORS tree operator
		boolean ascendants = false;
		// Ancestors are returned only when the ANCESTORS operator is present. Any other tree
		// operator is ignored here rather than rejected.
		if (treeOps != null) {
			ascendants = treeOps.contains(TreeOperatorEnum.ANCESTORS);
		}

		NamedSetMemberRecordQuery query = new NamedSetMemberRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setNSUN(nsun);
		query.setAscendants(ascendants);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Retrieves a single list of named set level unique names for the specified
	 * rowset restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved unique names
	 */
	public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String nsun = (String) restrictions.getValueOf(RestrictionType.SET);
		NamedSetLevelUniqueNamesRecordQuery query = new NamedSetLevelUniqueNamesRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setNSUN(nsun);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * Copies paging restrictions onto the query. FROM and SIZE are each applied only when present.
	 */
	private void setRangeRestrictions(MetadataQuery<?> query, IRestrictions restrictions) {
		Integer from = (Integer) restrictions.getValueOf(RestrictionType.FROM);
		Integer size = (Integer) restrictions.getValueOf(RestrictionType.SIZE);
		if (null != from) {
			query.setRangeFrom(from);
		}
		if (null != size) {
			@SuppressWarnings("unchecked")
			EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP, null);

			// SELF combined with other tree operators needs room for one extra record
			if (treeOps != null && treeOps.contains(TreeOperatorEnum.SELF) && treeOps.size() > 1 && size != Integer.MAX_VALUE) {
				size++;
			}
			query.setRangeSize(size);
		}
	}

	/**
	 * Picks the locales for cube metadata in this order: the PROJECT_LOCALES restriction, then the
	 * connection's project-locales parameter, then the session locale alone. A null or empty list
	 * falls through to the next source.
	 */
	private void setCubeLocalesRestriction(MetadataQuery<?> query, IRestrictions restrictions) {

		List<String> localeList = (List<String>) restrictions.getValueOf(RestrictionType.PROJECT_LOCALES);
		if ((null != localeList) && !localeList.isEmpty()) {
			query.setCubeLocales(localeList);
			return;
		}

		localeList = (List<String>) getConnection().getConnectionParameters().valueOf(DataSourceProjectLocales.class);
		if (localeList != null && !localeList.isEmpty()) {
			query.setCubeLocales(localeList);
		} else {
			// If neither source gives any locales, this fallback ensures the query always has at
			// least one, as a language tag such as "en-US".
			query.setCubeLocales(Collections.singletonList(mLocale.toLanguageTag()));
		}
	}

	/**
	 * Retrieves a single list of property records for the specified rowset
	 * restrictions
	 * 
	 * @param restrictions
	 *            rowset restrictions that constrain the records retrieved
	 * @return list of retrieved property records
	 */
	public List<PropertyRecord> getPropertyRecords(IRestrictions restrictions) {
		String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		String property = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
		String nun = (String) restrictions.getValueOf(RestrictionType.SET);

		PropertyRecordQuery query = new PropertyRecordQuery(this);
		query.setLocale(mLocale);
		query.setCubeName(cube);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setLUN(lun);
		query.setPUN(property);
		query.setNUN(nun);

		setRangeRestrictions(query, restrictions);
		setCubeLocalesRestriction(query, restrictions);
		try {
			return query.execute();
		} finally {
			query.release();
		}
	}

	/**
	 * This method retrieves the last schema update and last data update timestamps
	 * of the cube specified, provided it exists in the connected TM1 server
	 * @param cubeName
	 *            name of the cube
	 * @return timestamps of the cube
	 */
	public TM1CubeTimestamps getCubeTimestamps(String cubeName){
		// Reads the cube entity straight from the server by its name rather than going through a
		// metadata query.
		TM1CubeTimestamps result = null;
		RESTClient client = getConnection().getServer();
		ODataUriBuilder uriBuilder = client.getUriBuilder();
		uriBuilder.entityId("Cubes", cubeName); //$NON-NLS-1$
		try {
			IJsonObject cube = client.getJsonResource(uriBuilder.toString(), mExecEnv, mLocale);
			// An error payload is turned into a TM1RESTODPException here. That exception, and any
			// other TM1RESTODPException raised in this block, is reported as an unknown cube, and
			// the original cause is not kept.
			RESTClientResponse.validateAndThrow(cube, cubeName, TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_CODE_AND_MESSAGE);
			String lastSchemaUpdate = cube.getStringValue("LastSchemaUpdate"); //$NON-NLS-1$
			String lastDataUpdate = cube.getStringValue("LastDataUpdate"); //$NON-NLS-1$
			// Both timestamps are parsed from the entity's string fields, so a missing field is
			// passed on to the date parser as returned.
			result = new TM1CubeTimestamps(TM1Utils.getDateValue(lastSchemaUpdate), TM1Utils.getDateValue(lastDataUpdate));
		} catch (TM1RESTODPException e) {
			// cube could not be found
			throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, cubeName);
		}
		return result;
	}
	
	public ExecutionEnvironment getExecutionEnvironment() {
		return mExecEnv;
	}
}

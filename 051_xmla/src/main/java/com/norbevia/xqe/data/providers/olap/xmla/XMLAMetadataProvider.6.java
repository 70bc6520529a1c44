package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.olap.common.MSASCommonAggregators;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.PPDSCodeTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * XMLA Metadata Provider
 * 
 */
final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements
		IOLAPMetadataProvider {
	
	/**
	 * Lists measures through an MDSCHEMA_MEASURES discover request. A TREEOP restriction without
	 * SELF or SIBLINGS returns an empty list. With SIBLINGS, the unique-name restriction is
	 * dropped so that the whole cube is fetched. Results come from the cache when it can answer,
	 * and FROM/SIZE paging is applied last.
	 */
	@Override
	protected List<MeasureRecord> getMeasures(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions) {
		//
		// Verify the existence of all Required Restrictions
		//
		validateMeasureRestrictions(restrictions);
		// Work on a copy so that removing MEASURE_UNIQUE_NAME for siblings leaves the caller's
		// restrictions unchanged. The cache lookups below still use the caller's restrictions.
		IRestrictions originalRestrictions = restrictions.duplicate();
		boolean skipSelf = false;
		boolean includeSiblings = false;
		//
		// See if there is a tree operator
		//
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) originalRestrictions.getValueOf(RestrictionType.TREEOP);
		// Read the unique name before the SIBLINGS branch removes it, because the filter step
		// needs it to locate self among the siblings.
		String selfUniqueName = (String) originalRestrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
		if (treeOps != null) {
			if (!(treeOps.contains(TreeOperatorEnum.SELF) || treeOps
					.contains(TreeOperatorEnum.SIBLINGS))) {
				return Collections.emptyList();
			}
			if (treeOps.contains(TreeOperatorEnum.SIBLINGS)) {
				originalRestrictions.remove(RestrictionType.MEASURE_UNIQUE_NAME);
				includeSiblings = true;
				// SIBLINGS alone returns the siblings without the named measure itself. SIBLINGS
				// together with SELF keeps it.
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
		String catalogName = (String) originalRestrictions.getTypedValueOf(RestrictionType.CATALOG,
				String.class);
		IRestrictions newRestrictions = originalRestrictions;
		if (useCache) {
			// The lookup uses the caller's unmodified restrictions, so a hit is returned as-is. On
			// that path no tree-operator filtering and no FROM/SIZE paging are applied.
			measureRecords = getCachedMetadata(MetadataOperation.MEASURES, restrictions);
			if (null != measureRecords) {
				return measureRecords;
			}
			if (canPrefetchModelMetadata()) {
				// When model metadata can be prefetched, only catalog, schema and cube are kept,
				// so one server call fetches every measure of the cube and fills the cache for
				// later narrower requests.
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
		String schemaName = (String) newRestrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = (String) newRestrictions.getValueOf(RestrictionType.CUBE);
		String measureName = (String) newRestrictions.getValueOf(RestrictionType.MEASURE);
		String measureGroupName = (String) newRestrictions
				.getValueOf(RestrictionType.MEASUREGROUP_NAME);
		measureRecords = new ArrayList<MeasureRecord>();
		String measureUniqueNameRes = (String) newRestrictions
				.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
		// CATALOG_NAME and CUBE_NAME are always sent, even when null. The other restrictions are
		// sent only when present.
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
				// A null MEASURE_UNIQUE_NAME, MEASURE_NAME, MEASURE_CAPTION, CUBE_NAME, DATA_TYPE
				// or MEASURE_AGGREGATOR aborts the whole request rather than skipping the row.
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
				
				value = currentRow.getValue(levelUniqueNameOrd);
				if (!value.isNull()) {
					measRec.setLevelUniqueName(value.getString());
				} else {
					// Default to the measures level when LEVEL_UNIQUE_NAME is missing
					measRec.setLevelUniqueName("[Measures].[MeasuresLevel]");
				}
				
				// A missing scale or precision defaults to 0 before the datatype info is derived
				// from it.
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
				value = currentRow.getValue(measureAggregatorOrd);
				if (!value.isNull()) {
					measRec.setRegularAggregate(MSASCommonAggregators
							.convertOLEDBAggregateTypeToEnum(value.getInteger()));
				} else {
					throwMissingColumnException("MEASURE_AGGREGATOR");				
				}
				// The semi-additive aggregate is set to the same value as the regular aggregate.
				measRec.setSemiAggregate(measRec.getRegularAggregate());
				
				value = currentRow.getValue(measureDisplayFolderOrd);
				if (!value.isNull()) {
					measRec.setDisplayPath(value.getString());
				}
				measRec.setUniqueId(RecordType.MEASURE, measRec.getUniqueName());
				measureRecords.add(measRec);
			}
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
			// Paging applies only when FROM is non-zero. SIZE 0 means no limit. For example, FROM
			// 2 and SIZE 3 over 10 records returns the records at index 2 to 4. A FROM beyond the
			// list size makes subList throw.
			int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
			int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE,
					Integer.valueOf(Integer.MAX_VALUE));
			if (from == 0)
				return measureRecords;
			int toIndex = measureRecords.size();
			if (size != 0) {
				toIndex = Math.min(from + size, measureRecords.size());
			}
			// This is a view backed by measureRecords, not a copy.
			return measureRecords.subList(from, toIndex);
		} finally {
			logCtx.exit();
		}		
	}
	
	
	/**
	 * Uses PPDS codes when they are present and non-empty. Otherwise it falls back to the ordinary
	 * member lookup. It always works on a copy whose catalog name case has been fixed.
	 */
	@Override
	protected List<MemberRecord> getMembers(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions) {
		IRestrictions newRestrictions = restrictions.duplicate();
		fixCatalogNameCase(newRestrictions);
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.MEMBERS);
		try {
			@SuppressWarnings("unchecked")
			Collection<String> resPPDSCodes = (Collection<String>) restrictions.getValueOf(RestrictionType.PPDS_CODES);
			if (resPPDSCodes == null || resPPDSCodes.isEmpty()) {
				return getMembersInternal(executionEnvironment, connection, newRestrictions);
			}
			return getMembersFromPPDSCodes(executionEnvironment, connection, newRestrictions, resPPDSCodes);
		} finally {
			logCtx.exit();
		}
	}
	
	
	/**
	 * Resolves each PPDS code to one member. The first character of the code is its type and the
	 * rest is a unique name. A dimension code resolves to the default member of its default
	 * hierarchy (or of the hierarchy itself when hierarchies act as dimensions). Paging is done by
	 * hand: the first FROM resolved members are skipped, and the loop stops once SIZE members have
	 * been collected.
	 */
	private List<MemberRecord> getMembersFromPPDSCodes(ExecutionEnvironment executionEnvironment,
			XMLAConnection connection, IRestrictions restrictions, Collection<String> resPPDSCodes) {
		validateMemberRestrictions(restrictions);
		XMLACapabilities capabilities = connection.getCapabilities();
		
		String resMUN = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
		
		int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
		int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));
		
		int numberSkipped = 0;
		ArrayList<MemberRecord> memberRecords = new ArrayList<MemberRecord>();
		for (String ppdsCode : resPPDSCodes) {
			// Null codes are logged and skipped. Codes shorter than two characters are rejected.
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
			String mun = ppdsCode.substring(1);
			if (XMLALog.isOn("Metadata", LogLevel.TRACE)) {
				XMLALog.getLogger("Metadata").log(LogLevel.TRACE, "Getting Members for PPDS_CODE:" + ppdsCode);
			}
			if (ppdsCodeType.equals(PPDSCodeTypeEnum.DIMENSION.getPPDSCodePrefix())) {
				if (capabilities.canReturnHierarchiesAsDimensions()) {
					HierarchyRecord hierRecord = getHierarchyRecord(executionEnvironment, connection, restrictions, mun);
					if (hierRecord == null) {
						// A dimension or hierarchy that cannot be found fails the whole request,
						// whereas a missing member is only skipped.
						throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, mun, restrictions.getTypedValueOf(RestrictionType.CUBE, String.class), restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
					}
					MemberRecord memRec = getMemberRecord(executionEnvironment,connection, restrictions, hierRecord.getDefaultMemberUniqueName());
					if (null == memRec ) {
						// nothing to do
						continue;
					} else if ((from != 0) && (numberSkipped != from)) {
						numberSkipped++;
						continue;
					}
					// Once SIZE records are held, control falls through to the break and ends the
					// loop.
					if (size > memberRecords.size()) {
						// Dimension results are tagged with the PPDS code as their unique ID.
						// Member results keep the ID that getMembers gave them.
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
				break;
			} else if (ppdsCodeType.equals(PPDSCodeTypeEnum.MEMBER.getPPDSCodePrefix())) {
				// A member code whose unique name differs from an explicit MEMBER_UNIQUE_NAME
				// restriction is logged and skipped.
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
	 * Looks up a single member by catalog, cube and unique name through getMembers. Because no
	 * PPDS codes are set, this does not recurse into the code path. Returns the first match, or
	 * null when none is found.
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

}

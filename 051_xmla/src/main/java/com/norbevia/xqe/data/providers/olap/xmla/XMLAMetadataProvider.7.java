package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.olap.common.MSASCommonMemberTypes;
import com.norbevia.xqe.data.olap.common.MSASCommonTreeOp;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

final class XMLAMetadataProvider
	extends MetadataProviderEnvironmentHelper<XMLAConnection>
	implements IOLAPMetadataProvider {

	private boolean forceRollupToComputed = false;

	/**
	 * Builds an MDSCHEMA_MEMBERS discover request from the restrictions, then maps the rows in the
	 * window [from, from + size) to member records. Required columns that are null raise a
	 * missing-column exception; optional ones (description, schema, parent level, parent name) are
	 * left unset.
	 */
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
		// -1 is the "not given" marker; it is checked below so that no LEVEL_NUMBER restriction is
		// sent.
		int levelNumber = (Integer)restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));
		String memberUniqueName = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
		EnumSet<TreeOperatorEnum> treeOps = (EnumSet)restrictions.getValueOf(RestrictionType.TREEOP);
		int from = (Integer)restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
		int size = (Integer)restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName) {
			xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		}

		xmlaRestrictions.add("CUBE_NAME", cubeName);

		// When hierarchies are returned as dimensions, the dimension unique name is sent as a
		// hierarchy restriction, and an explicit hierarchy name takes precedence over it.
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
		if (-1 != levelNumber) {
			xmlaRestrictions.add("LEVEL_NUMBER", Integer.toString(levelNumber));
		}
		if (null != memberUniqueName) {
			xmlaRestrictions.add("MEMBER_UNIQUE_NAME", memberUniqueName);
		}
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

		// Clamps the page to the rows actually returned: with 10 rows, from=8 and size=5 give
		// size=2; with from=12 the difference is -2 and the next line raises it to 0, so the loop
		// runs zero times instead of reading past the end.
		size = Math.min(size, rowset.numRows() - from);
		size = Math.max(size, 0);
		
		List<MemberRecord> result = new ArrayList<MemberRecord>(size);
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
				// With hierarchies-as-dimensions, the dimension unique name from the row is kept
				// only in dun for the rollup lookup; the record's dimension name is set from the
				// hierarchy name below instead.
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

			// Members read from this rowset never carry a data member unique name.
			memRec.setDataMemberUniqueName(null);

			// When this flag is set, every member is marked COMPUTED and no dimension record is
			// looked up at all.
			if (forceRollupToComputed) {
				memRec.setRollupType(RollupTypeEnum.COMPUTED);
			}
			else {
				// Dimension records are fetched again only when the dimension unique name changes
				// from the previous row, so rows grouped by dimension cost one lookup per group
				// rather than one per member.
				if (null == currDim || !(currDim.getUniqueName().equals(dun))) {
					currDim = getDimensionRecord(executionEnvironment, connection, restrictions, dun);
				}
				calculateMemberRollup(currDim, memRec);
			}

			// The unique id is derived from the member unique name, so two rows with the same name
			// get the same id.
			memRec.setUniqueId(RecordType.MEMBER, memRec.getUniqueName());
			result.add(memRec);
		}
		return result;
	}

	/**
	 * Account and scenario dimensions yield COMPUTED members; every other dimension type,
	 * including any unlisted one, yields ROLLUP.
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
	 * Looks up a level by catalog, cube and level unique name only; the other restrictions are not
	 * carried over. Returns the first match, or null if there is none.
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
		// The catalog case is adjusted before the catalog value is read, so the request uses the
		// adjusted name.
		fixCatalogNameCase(restrictions);
		String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
		String schemaName = (String)restrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
		String setName = (String)restrictions.getValueOf(RestrictionType.SET);
		int from = (Integer)restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
		int size = (Integer)restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

		validateNamedSetRestrictions(restrictions);

		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName) {
			xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		}
		xmlaRestrictions.add("CUBE_NAME", cubeName);
		if (null != setName) {
			xmlaRestrictions.add("SET_NAME", setName);
		}

		// The log context is always left in the finally block, including when the discover request
		// or a missing-column check throws.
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

			// Same window clamp as for members: a start past the last row gives an empty list.
			size = Math.min(size, rowset.numRows() - from);
			size = Math.max(size, 0);

			List<NamedSetRecord> result = new ArrayList<NamedSetRecord>(size);
			String hierarchyList = null;
			// originalName holds the raw set name for the caption fallback below; it is assigned
			// on each row before it is read, because a null SET_NAME throws first.
			String originalName = null;
			for (int i = from; i < from + size; i++) {
				XMLARow currentRow = rowset.getRow(i);
				XMLAValue value = null;

				value = currentRow.getValue(dimensionsOrd);
				if (!value.isNull()) {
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
					// The unique name is set equal to the modified name, not to the raw server
					// name.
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
					// Without a caption, the unmodified server set name is localized and used
					// instead of the modified name.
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
}

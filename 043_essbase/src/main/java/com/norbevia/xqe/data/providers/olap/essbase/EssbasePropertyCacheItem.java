/*
 * Keeps one cached PropertyRecord built from an Essbase attribute description and hands out new
 * PropertyRecord copies of it. setCacheProperty must run first. It fills the cached record's
 * names, identifier, cube references, data type and description from the attribute info and from
 * the owning and attribute dimensions. The two createPropertyRecord methods then copy selected
 * fields into fresh records: one with a caller-supplied level unique name and captions, the other
 * with only a name and type. The static factories build standalone records for the PPDS code,
 * business key and rollup-type properties.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Map;

/**
 * This class is the cached property record item for an Essbase attribute.
 * 
 */
public class EssbasePropertyCacheItem {
	private static final String STR_PPDS_CODE = "PPDS_CODE"; //$NON-NLS-1$
	private static final String STR_MEMBER_NAME = "MEMBER_NAME"; //$NON-NLS-1$
	PropertyRecord cachedPropertyRecord = new PropertyRecord();
	
	/**
	 * Set when the attribute's value type is "boolean". The cached record then holds the integer
	 * type, and only the no-argument createPropertyRecord swaps in the boolean type.
	 */
	boolean isBooleanType = false;

	public String getName() {
		if (cachedPropertyRecord == null) {
			return null;
		}
		return cachedPropertyRecord.getName();
	}

	public void setCacheProperty(String[] attributeInfo,
			EssbaseDimensionCacheItem dimension,
			EssbaseDimensionCacheItem attrDimension,
			LevelRecord levelRec) {
		String currentDimName = dimension.getName();
		// attributeInfo needs at least three elements: index 0 is the attribute name and index 2
		// its value type, while index 1 is not read here.
		String attrName = attributeInfo[0];
		cachedPropertyRecord.setName(attrName);
		String propertyUN = UniqueNameGenerator.createUniqueName(currentDimName,
				attrName);
		cachedPropertyRecord.setUniqueName(propertyUN);
		cachedPropertyRecord.setUniqueId(RecordType.PROPERTY, cachedPropertyRecord.getUniqueName());
		
		// With no level record, the level unique name stays unset; otherwise, for example,
		// dimension "Product" and level "Gen2" give "[Product].[Gen2]".
		if (levelRec != null){
			String currentLevelName = levelRec.getName();
			String lun = EssbaseMetadataNames.createLevelUniqueName(currentDimName,
					currentLevelName);
			cachedPropertyRecord.setLevelUniqueName(lun);
		}
		
		
		cachedPropertyRecord.setCatalogName(dimension.getCatalogName());
		cachedPropertyRecord.setCubeName(dimension.getCubeName());
		cachedPropertyRecord.setDimensionUniqueName(dimension.getUniqueName());
		cachedPropertyRecord.setHierarchyUniqueName(dimension.getDefaultHierarchyUniqueName());
		
		// The matches are case-sensitive, and a null or unlisted value type matches none of the
		// branches, leaving the cached data type as it was.
		String attrValueType = attributeInfo[2];
		if ("string".equals(attrValueType)) {
			cachedPropertyRecord.setDataType(DataTypeFactory.getStringType());
		} else if ("double".equals(attrValueType)) {
			cachedPropertyRecord.setDataType(DataTypeFactory.getDoubleType());
		}
		else if ("datetime".equals(attrValueType)){
			cachedPropertyRecord.setDataType(DataTypeFactory.getTimestampType());
		} 
		else if ("boolean".equals(attrValueType)) {
			// A boolean attribute is cached with the integer type; isBooleanType records the
			// difference for the no-argument createPropertyRecord.
			cachedPropertyRecord.setDataType(DataTypeFactory.getIntegerType());
			isBooleanType = true;
		}
		
		// The description comes from the attribute dimension, not from the dimension that owns the
		// property.
		cachedPropertyRecord.setDescription(attrDimension.getDescription());
	}

	/**
	 * Copies the cached fields except the role type, taking the level unique name from the
	 * argument rather than the cache. A boolean attribute keeps the cached integer type here. The
	 * caption is built from the attribute dimension's captions, using the given alias tables and
	 * helper.
	 */
	public PropertyRecord createPropertyRecord(EssbaseDimensionCacheItem attrDimension,
												String levelUniqueName, Map<String,String> aliasTableNames,
												EssbaseLocalizedString localizedStringHelper) {
		PropertyRecord propertyRec = new PropertyRecord();
		propertyRec.setName(cachedPropertyRecord.getName());
		propertyRec.setUniqueName(cachedPropertyRecord.getUniqueName());
		propertyRec.setUniqueId(cachedPropertyRecord.getUniqueId());
		propertyRec.setLevelUniqueName(levelUniqueName);
		propertyRec.setCatalogName(cachedPropertyRecord.getCatalogName());
		propertyRec.setCubeName(cachedPropertyRecord.getCubeName());
		
		propertyRec.setDimensionUniqueName(cachedPropertyRecord.getDimensionUniqueName());
		propertyRec.setHierarchyUniqueName(cachedPropertyRecord.getHierarchyUniqueName());
		propertyRec.setDataType(cachedPropertyRecord.getDataType());
		propertyRec.setDescription(cachedPropertyRecord.getDescription());

		LocalizedString caption = attrDimension.getCaptions(null, aliasTableNames, localizedStringHelper);
		propertyRec.setCaption(caption);
		return propertyRec;
	}

	/**
	 * Produces a minimal record holding only the name and the data type, with boolean attributes
	 * reported as the boolean type.
	 */
	public PropertyRecord createPropertyRecord() {
		PropertyRecord propertyRec = new PropertyRecord();
		propertyRec.setName(cachedPropertyRecord.getName());
		if (isBooleanType) {
			propertyRec.setDataType(DataTypeFactory.getBooleanType());
		}
		else {
			propertyRec.setDataType(cachedPropertyRecord.getDataType());
		}
		return propertyRec;
	}
	
	/**
	 * The same constant serves as name, caption and unique name, and the unique id is derived from
	 * that unique name.
	 */
	public static PropertyRecord getPropertyPPDSCode(String catalogName,
			String cubeName){
		PropertyRecord propertyRec = new PropertyRecord();
		propertyRec.setCatalogName(catalogName);
		propertyRec.setCubeName(cubeName);
		propertyRec.setName(STR_PPDS_CODE);
		propertyRec.setCaption(STR_PPDS_CODE);
		propertyRec.setUniqueName(STR_PPDS_CODE);
		propertyRec.setDataType(DataTypeFactory.getPPDSCodeType());
		propertyRec.setUniqueId(RecordType.PROPERTY, propertyRec.getUniqueName());
		propertyRec.setRoleType(RoleTypeEnum.PPDS_CODE);
		return propertyRec;
	}
	
	
	/**
	 * The name "_businessKey" differs from the caption and unique name "MEMBER_NAME", so the
	 * unique id is built from "MEMBER_NAME".
	 */
	public static PropertyRecord getPropertyBusinessKey(String catalogName,
			String cubeName){
		PropertyRecord propertyRec = new PropertyRecord();
		propertyRec.setCatalogName(catalogName);
		propertyRec.setCubeName(cubeName);
		propertyRec.setName("_businessKey"); //$NON-NLS-1$
		propertyRec.setCaption(STR_MEMBER_NAME);
		propertyRec.setUniqueName(STR_MEMBER_NAME);
		propertyRec.setDataType(DataTypeFactory.getBusinessKeyType());
		propertyRec.setUniqueId(RecordType.PROPERTY, propertyRec.getUniqueName());
		propertyRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);
		return propertyRec;
	}
	
	
	public static PropertyRecord getPropertyRollup(String catalogName,
			String cubeName){
		PropertyRecord propertyRec = new PropertyRecord();
		propertyRec.setCatalogName(catalogName);
		propertyRec.setCubeName(cubeName);
		propertyRec.setName("_rollupType"); //$NON-NLS-1$
		propertyRec.setCaption("_rollupType"); //$NON-NLS-1$
		propertyRec.setUniqueName("_rollupType"); //$NON-NLS-1$
		propertyRec.setDataType(DataTypeFactory.getMemberRollupType());
		propertyRec.setUniqueId(RecordType.PROPERTY, propertyRec.getUniqueName());
		propertyRec.setRoleType(RoleTypeEnum.MEMBER_ROLLUP);
		return propertyRec;
	}
}

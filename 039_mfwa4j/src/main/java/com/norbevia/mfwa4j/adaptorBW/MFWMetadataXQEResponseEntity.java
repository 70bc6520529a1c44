/*
 * Wraps one XQE metadata record with a class-type code and answers string property lookups against
 * it. getPropertyValue switches on the class type to a per-kind getter. That getter switches on
 * the property ID, casts the shared record to the matching record subtype and turns the field into
 * text. Each lookup is then logged as a metadata-request trace, and null becomes an empty string.
 * Both fields are set once in the constructor and only read afterwards.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
* MFWMetadataXQEResponseEntity
*
* This class is the entity for a row in the response from XQE
**/

public class MFWMetadataXQEResponseEntity {

	/**
	 * Every getter reads this record and casts it to the subtype that mClassType implies, so a
	 * record whose subtype does not match the code fails with ClassCastException on the first
	 * lookup that casts.
	 */
	private MetadataRecord mRecord = null;
	/**
	 * Chooses the per-kind getter; a code matched by neither switch makes every lookup return "".
	 */
	private short mClassType;
	
	//**************************************************************
	// INITIALIZATION
	//**************************************************************
		MFWMetadataXQEResponseEntity(MetadataRecord metadata , short classType) {
		// Neither value is checked here, so a record and class type that disagree are only caught
		// when a property is read.
		mRecord = metadata;
		mClassType = classType;
	}

	/**
	 * Passes a null locale to each getter, so captions come out in the caption's own default
	 * locale. Only this form has a cube branch.
	 */
	String getPropertyValue(int propID)
	{
		String value = null;

		// class type codes as named by MFWOLAPSchema.getClassStr
		switch ( mClassType ) {

			case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE:
				value = getAttributePropertyValue( propID, null );
				break;
				 
			case MFWOLAPSchema.OLAP_TYPE_CUBE:
				value = getCubePropertyValue( propID );
				break;

			case MFWOLAPSchema.OLAP_TYPE_DIMENSION:
				value = getDimensionPropertyValue( propID, null );
				break;

			case MFWOLAPSchema.OLAP_TYPE_HIERARCHY:
				value = getHierarchyPropertyValue( propID, null );
				break;

			case MFWOLAPSchema.OLAP_TYPE_LEVEL:
				value = getLevelPropertyValue( propID, null );
				break;
	
			case MFWOLAPSchema.OLAP_TYPE_MEASURE:
				value = getMeasurePropertyValue( propID, null );
				break;
	
			case MFWOLAPSchema.OLAP_TYPE_MEMBER:
				value = getMemberPropertyValue( propID, null );
				break;
	
			case MFWOLAPSchema.OLAP_TYPE_VARIABLES:
				value = getVariablePropertyValue( propID, null );
				break;

			default:
				value = null;
				break;	
				
		}

		MFWLogDimAdaptorTraceEvent log = new MFWLogDimAdaptorTraceEvent();
		// The trace line is the property name, two tabs, then the raw value, logged before null is
		// mapped to "", so an absent value appears as "null" in the log.
		log.logMDRequest(MFWOLAPSchema.getClassStr(mClassType), MFWOLAPSchema.OLAPProperty.getString(propID) + "		" + value);
		
		// An unknown class type, an unhandled property ID and an unset field all return "", so
		// callers cannot tell these cases apart.
		return value != null ? value : "";
	}

	/**
	 * Same dispatch, but the caller's locale is forwarded for captions. There is no cube case
	 * here, so a cube entity falls to the default branch and every property reads as "".
	 */
	String getPropertyValue(int propID, String propLocale)
	{
		String value = null;

		// class type codes as named by MFWOLAPSchema.getClassStr
		switch ( mClassType ) {

			case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE:
				value = getAttributePropertyValue( propID, propLocale );
				break;
				 
			case MFWOLAPSchema.OLAP_TYPE_DIMENSION:
				value = getDimensionPropertyValue( propID, propLocale );
				break;

			case MFWOLAPSchema.OLAP_TYPE_HIERARCHY:
				value = getHierarchyPropertyValue( propID, propLocale );
				break;

			case MFWOLAPSchema.OLAP_TYPE_LEVEL:
				value = getLevelPropertyValue( propID, propLocale );
				break;
	
			case MFWOLAPSchema.OLAP_TYPE_MEASURE:
				value = getMeasurePropertyValue( propID, propLocale );
				break;
	
			case MFWOLAPSchema.OLAP_TYPE_MEMBER:
				value = getMemberPropertyValue( propID, propLocale );
				break;
	
			case MFWOLAPSchema.OLAP_TYPE_VARIABLES:
				value = getVariablePropertyValue( propID, propLocale );
				break;

			default:
				value = null;
				break;	
				
		}

		MFWLogDimAdaptorTraceEvent log = new MFWLogDimAdaptorTraceEvent();
		log.logMDRequest(MFWOLAPSchema.getClassStr(mClassType), MFWOLAPSchema.OLAPProperty.getString(propID) + "		" + value);
		
		return value != null ? value : "";
	}

	// property IDs below are those named by MFWOLAPSchema.OLAPProperty.getString
	private String getCubePropertyValue( int propID )
	{
		// Cube lookups take no locale because no cube property here is localized. Dates go through
		// toModelString, and booleans become the literals "true" or "false".
		switch (propID) {

			case MFWOLAPSchema.OLAPProperty.Created_On:
					// An unset creation date gives null from toModelString, which the caller turns
					// into "".
					return toModelString(((CubeRecord)mRecord).getCreatedDate());
	
			case MFWOLAPSchema.OLAPProperty.Cube_Name:
					return mRecord.getName();

			case MFWOLAPSchema.OLAPProperty.Current_Period:
					return ((CubeRecord)mRecord).getCurrentPeriod();

			case MFWOLAPSchema.OLAPProperty.Description:
					return mRecord.getDescription();
	
			case MFWOLAPSchema.OLAPProperty.Is_Optimized:
					return ((CubeRecord)mRecord).getIsOptimized() ? "true" : "false" ;
	
			case MFWOLAPSchema.OLAPProperty.Last_Data_Update:
					return toModelString(((CubeRecord)mRecord).getDataUpdateDate());
	
			case MFWOLAPSchema.OLAPProperty.Last_Schema_Update:
					return toModelString(((CubeRecord)mRecord).getSchemaUpdateDate());

			case MFWOLAPSchema.OLAPProperty.Suppression:
					// The suppression type is checked for null before toString, so a cube without
					// one yields null rather than throwing.
					return ((CubeRecord)mRecord).getSuppressionType() != null ? 
							((CubeRecord)mRecord).getSuppressionType().toString() : null;
	
			case MFWOLAPSchema.OLAPProperty.Catalog_Name:
					return ((CubeRecord)mRecord).getCatalogName();
	
			case MFWOLAPSchema.OLAPProperty.Schema_Name:
					return ((CubeRecord)mRecord).getSchemaName();

			default:
				return null;
		}
	}

	/**
	 * Dimension records carry the shared name and description fields plus dimension-specific ones
	 * reached by casting to DimensionRecord.
	 */
	private String getDimensionPropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				// A null propLocale renders the caption in its default locale, otherwise in the
				// requested one. The caption object is dereferenced with no null check.
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Cube_Name:
					return ((DimensionRecord)mRecord).getCubeName();
	
			case MFWOLAPSchema.OLAPProperty.Default_Hierarchy:
					return ((DimensionRecord)mRecord).getDefaultHierarchyUniqueName();
	
			case MFWOLAPSchema.OLAPProperty.Description:
					return mRecord.getDescription();
	
			case MFWOLAPSchema.OLAPProperty.Dimension_Group_Name:
					return ((DimensionRecord)mRecord).getDimensionGroupName();
	
			case MFWOLAPSchema.OLAPProperty.Dimension_Group_Desc:
					return ((DimensionRecord)mRecord).getDimensionGroupDescription();
	
			case MFWOLAPSchema.OLAPProperty.Dimension_Unique_Name:
					return mRecord.getUniqueName();
	
			case MFWOLAPSchema.OLAPProperty.Is_Hidden:
					return ((DimensionRecord)mRecord).isHidden() ? "true" : "false";
	
			case MFWOLAPSchema.OLAPProperty.PPDS_CODE:
					return ((DimensionRecord)mRecord).getUniqueId();
	
			case MFWOLAPSchema.OLAPProperty.Type:
					// The dimension type may be absent; only a present type is converted with
					// toFMType.
					return ((DimensionRecord)mRecord).getType() == null ?
						null : ((DimensionRecord)mRecord).getType().toFMType();
	
			case MFWOLAPSchema.OLAPProperty.Only_Structures:
					// getIsStructure returns an object that may be null, so it is only stringified
					// when set.
					return ((DimensionRecord)mRecord).getIsStructure() == null ?
						null : ((DimensionRecord)mRecord).getIsStructure().toString();

			case MFWOLAPSchema.OLAPProperty.Cardinality:
					// The cardinality int is boxed and stringified, so 42 becomes "42". This case
					// never returns null.
					return new Integer(((DimensionRecord)mRecord).getCardinality()).toString();

			default:
				return null;
		}
	}
	
	/**
	 * Hierarchy flags are reported as "true"/"false" strings, and numeric fields as decimal text.
	 */
	private String getHierarchyPropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty.Balanced_Hierarchy:
					return ((HierarchyRecord)mRecord).isBalanced() ? "true" : "false";
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Default_Member:
					return ((HierarchyRecord)mRecord).getDefaultMemberUniqueName();
	
			case MFWOLAPSchema.OLAPProperty.Description:
					return mRecord.getDescription();
	
			case MFWOLAPSchema.OLAPProperty.Hierarchy_Unique_Name:
					return mRecord.getUniqueName();
	
			case MFWOLAPSchema.OLAPProperty.Is_Hidden:
					return ((HierarchyRecord)mRecord).isHidden() ? "true" : "false";
	
			case MFWOLAPSchema.OLAPProperty.Parent_Child_Hierarchy:
					return ((HierarchyRecord)mRecord).isParentChild() ? "true" : "false";
	
			case MFWOLAPSchema.OLAPProperty.PPDS_CODE:
					return ((HierarchyRecord)mRecord).getUniqueId();
	
			case MFWOLAPSchema.OLAPProperty.Ragged_Hierarchy:
					return ((HierarchyRecord)mRecord).isRagged() ? "true" : "false";

			case MFWOLAPSchema.OLAPProperty.Cardinality:
					return new Integer(((HierarchyRecord)mRecord).getCardinality()).toString();

			case MFWOLAPSchema.OLAPProperty.Valid_From:
					// The validity bounds are already strings and are returned as stored, null
					// when unset.
					return ((HierarchyRecord)mRecord).getValidFrom() == null ?
						null : ((HierarchyRecord)mRecord).getValidFrom();
	
			case MFWOLAPSchema.OLAPProperty.Valid_To:
					return ((HierarchyRecord)mRecord).getValidTo() == null ?
						null : ((HierarchyRecord)mRecord).getValidTo();
	

			default:
				return null;
		}
	}

	/**
	 * Level lookups cast to LevelRecord except for the fields every MetadataRecord provides.
	 */
	private String getLevelPropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Description:
					return mRecord.getDescription();
	
			case MFWOLAPSchema.OLAPProperty.Hierarchy_Unique_Name:
					return ((LevelRecord)mRecord).getHierarchyUniqueName();

			case MFWOLAPSchema.OLAPProperty.Is_Hidden:
					return ((LevelRecord)mRecord).isHidden() ? "true" : "false";
			
			case MFWOLAPSchema.OLAPProperty.Is_Unique:
					return ((LevelRecord)mRecord).hasUniqueMemberNames() ? "true" : "false";
			
			case MFWOLAPSchema.OLAPProperty.Level_Number:
					// The level number is printed in decimal, e.g. 3 gives "3"; it cannot be null.
					return Integer.toString(((LevelRecord)mRecord).getLevelNumber());
	
			case MFWOLAPSchema.OLAPProperty.Level_Unique_Name:
					return mRecord.getUniqueName();
	
			case MFWOLAPSchema.OLAPProperty.PPDS_CODE:
					return ((LevelRecord)mRecord).getUniqueId();
	
			case MFWOLAPSchema.OLAPProperty.Cardinality:
					return new Integer(((LevelRecord)mRecord).getCardinality()).toString();
	
			default:
				return null;
		}
	}


	/**
	 * Measure properties come mostly from the measure's data type and its two aggregates.
	 */
	private String getMeasurePropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty.Aggregator:
					// The regular aggregate is the "Aggregator" property; it is dereferenced
					// without a null check.
					return ((MeasureRecord)mRecord).getRegularAggregate().getModelName();
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Data_Type:
					return ((MeasureRecord)mRecord).getDataType().toModelType();

			case MFWOLAPSchema.OLAPProperty.Format:
					// Format is recognized but always reads as null, which callers receive as "".
					return null;
					
			case MFWOLAPSchema.OLAPProperty.Description:
					return mRecord.getDescription();

			case MFWOLAPSchema.OLAPProperty.Measure_Unique_Name:
					return mRecord.getUniqueName();

			case MFWOLAPSchema.OLAPProperty.Precision:
					// Precision and scale both come from the same data type object, e.g. precision
					// 10 and scale 2 give "10" and "2".
					return Integer.toString(((MeasureRecord)mRecord).getDataType().getPrecision());

			case MFWOLAPSchema.OLAPProperty.Scale:
					return Integer.toString(((MeasureRecord)mRecord).getDataType().getScale());

			case MFWOLAPSchema.OLAPProperty.Timestate_Aggregator:
					// Timestate_Aggregator maps to the semi aggregate, not the regular one.
					return ((MeasureRecord)mRecord).getSemiAggregate().getModelName();

			case MFWOLAPSchema.OLAPProperty.Units:
					return ((MeasureRecord)mRecord).getUnits();

			case MFWOLAPSchema.OLAPProperty.Timestate_Aggregator_Dim:
				return ((MeasureRecord)mRecord).getTimestateAggregatorDimension();

			default:
				return null;
		}
	}

	/**
	 * Attribute entities hold a PropertyRecord, which is the target of the casts below.
	 */
	private String getAttributePropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty.Attribute_Unique_Name:
					return mRecord.getUniqueName();
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Data_Type:
					return ((PropertyRecord)mRecord).getDataType().toModelType();
	
			case MFWOLAPSchema.OLAPProperty.Description:
					return mRecord.getDescription();
	
			case MFWOLAPSchema.OLAPProperty.Role:
					// The role type is optional; when present it is converted with toRoleValue,
					// otherwise null is returned.
					return ((PropertyRecord)mRecord).getRoleType() != null ?
											((PropertyRecord)mRecord).getRoleType().toRoleValue() : null;
												
			case MFWOLAPSchema.OLAPProperty.Dimension:
				return ((PropertyRecord)mRecord).getDimensionUniqueName();

			default:
				return null;
		}
	}

	/**
	 * Only rollup type, caption and unique name are handled for members; any other ID yields null.
	 */
	private String getMemberPropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty._rollupType:
					// The rollup type is converted with toMDDSType, with no null guard on the
					// rollup type itself.
					return ((MemberRecord)mRecord).getRollupType().toMDDSType();
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Member_Unique_Name:
					return mRecord.getUniqueName();
	
			default:
				return null;
		}
	}

	/**
	 * Variable lookups cast to VariableRecord and convert each enum-like field with its own
	 * conversion method.
	 */
	private String getVariablePropertyValue( int propID, String propLocale )
	{
		switch (propID) {
	
			case MFWOLAPSchema.OLAPProperty.Caption:
				return propLocale == null ? 
								mRecord.getCaption().toString(mRecord.getCaption().getDefaultLocale()) 
								: mRecord.getCaption().toString(propLocale);
					
			case MFWOLAPSchema.OLAPProperty.Data_Type:
					// Data type here uses getTypeName, unlike measures and attributes, which use
					// toModelType.
					return ((VariableRecord)mRecord).getDataType().getTypeName();
	
			case MFWOLAPSchema.OLAPProperty.Description:
					return ((VariableRecord)mRecord).getDescription();
	
			case MFWOLAPSchema.OLAPProperty.Type:
					return ((VariableRecord)mRecord).getType().toMDDSType();
	
			case MFWOLAPSchema.OLAPProperty.Variable_Unique_Name:
					return mRecord.getUniqueName();

			case MFWOLAPSchema.OLAPProperty.Dimension:
				return ((VariableRecord)mRecord).getDimensionUniqueName();
		
			case MFWOLAPSchema.OLAPProperty.Hierarchy:
				return ((VariableRecord)mRecord).getHierarchyUniqueName();
		
			case MFWOLAPSchema.OLAPProperty.Selection_Type:
				// Selection type uses toFMType and entry type uses toFMEntryType; neither is
				// null-guarded.
				return ((VariableRecord)mRecord).getSelectionType().toFMType();
			
			case MFWOLAPSchema.OLAPProperty.Entry_Type:
				return ((VariableRecord)mRecord).getEntryType().toFMEntryType();
	
			case MFWOLAPSchema.OLAPProperty.Default_Low:
				// The default bounds are value objects read through getString, so a variable with
				// no default low or high is dereferenced directly.
				return ((VariableRecord)mRecord).getDefaultLow().getString();
	
			case MFWOLAPSchema.OLAPProperty.Default_High:
				return ((VariableRecord)mRecord).getDefaultHigh().getString();

			default:
				return null;
		}
	}

	// formats the date as a GMT timestamp; null if no date is set
	private static String toModelString(DateTimeValue dateTimeValue) {
		// Stays null when either the value or its inner date is missing, and getPropertyValue then
		// turns that into "".
		String dateTimeString = null;
		if (dateTimeValue != null && dateTimeValue.getDate() != null) {
			// SSS writes milliseconds as three digits, so 45 ms prints as "045" and 123 ms as
			// "123". The trailing 'Z' is literal text, not a zone offset.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// A fresh SimpleDateFormat is built on each call, so no formatter, which isn't
			// thread-safe, is shared. Fixing the zone to GMT makes 1,500 ms after the epoch print
			// "1970-01-01T00:00:01.500Z" on any host.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateTimeString = formatter.format(dateTimeValue.getDate());
		}
		return dateTimeString;
	}
}

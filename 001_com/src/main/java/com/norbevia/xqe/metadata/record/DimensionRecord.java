/*
 * Holds the metadata describing one cube dimension. Fixed fields cover the catalog, schema and
 * cube names, the type, cardinality, default hierarchy and rollup flag. Optional attributes are
 * kept as named dynamic fields in the base record. The unique key combines the record type with
 * the catalog, schema, cube and unique names, and is built once. externalize and deexternalize
 * handle the fixed fields in one set order after the base record's data, and copy builds a new
 * record and fills it through copyTo.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@XMLElement
public class DimensionRecord extends MetadataRecord
{
   
  /*-- names of the dynamic fields --*/
  private static final String DIMENSION_GROUP_NAME = "Dimension_Group_Name";
  /**
   * Each constant is the key under which one optional attribute is stored among the dynamic
   * fields; changing a key string makes values stored under the old key unreachable through these
   * accessors.
   */
  private static final String DIMENSION_GROUP_DESCRIPTION = "Dimension_Group_Description";
  private static final String DIMENSION_TEXT_TABLE_NAME = "Text_Table_Name"; 
  private static final String DIMENSION_HAS_TD_TEXT = "Has_Time_Dependent_Text";
  private static final String IS_STRUCTURE = "is_Structure";
  private static final String IS_HIDDEN = "Is_Hidden";
  private static final String IS_NOT_ACCESSIBLE = "Is_Not_Accessible";
  private static final String IS_ATTRIBUTE_DIMENSION = "Is_Attribute_Dimension";


   /* The catalog name for this dimension */
   @XMLElement private String catalogName = "" ;
   
   /* The schema name for this dimension */
   @XMLElement private String schemaName = "" ;
   
   /* The cube name for this dimension */
   @XMLElement private String cubeName = "" ;
   
   /* The Type for this dimension (measure/regular dimension) */
   @XMLElement private DimensionTypeEnum type = DimensionTypeEnum.REGULAR ;
   
   /* The cardinality of the dimension */
   @XMLElement private int cardinality = 0 ;
   
   /* The default hierarchy for the dimension */
   @XMLElement private String defaultHierarchyUniqueName = null ;
   
   /* The Membersrollup for this dimension */
   @XMLElement private boolean membersRollup = true;
   
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.MetadataRecord#getRecordType()
    */
   public RecordType getRecordType()
   {
      return RecordType.DIMENSION;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.MetadataRecord#uniqueKey()
    */
   public MetadataKey uniqueKey()
   {
      // The key is built on the first call and then reused; the setters in this class do not clear
      // it, so the catalog, schema, cube and unique names need to be set before the first call.
      if (null == cachedUniqueKey)
      {
         // The record type comes first, so a dimension and another record kind with the same names
         // still yield different component arrays.
         Object[] components = new Object[] {
            getRecordType(),
            getCatalogName(),
            getSchemaName(),
            getCubeName(),
            getUniqueName()
         } ;
         
         cachedUniqueKey = new MetadataKey(components) ;
      }
      return cachedUniqueKey ;
   }
   
   
   public String getCatalogName() { return catalogName; }
   
   public String getSchemaName() { return schemaName; }
   
   public String getCubeName() { return cubeName; }
   
   public DimensionTypeEnum getType() { return type; }
   
   public int getCardinality() { return cardinality; }

   public String getDefaultHierarchyUniqueName() 
   { 
       return defaultHierarchyUniqueName ; 
   }
   
  public boolean getMembersRollup() 
  { 
      return membersRollup ; 
  }
    
   public boolean isHidden()
   {
      // An absent dynamic field comes back as null and is reported as false; isNotAccessible below
      // works the same way.
      Boolean hidden = getDynamicFieldAsBoolean(IS_HIDDEN);
      if(null != hidden) return hidden.booleanValue();
      return false;
   }
   
   public boolean isNotAccessible()
   {
      Boolean notAccessible = getDynamicFieldAsBoolean(IS_NOT_ACCESSIBLE);
      if(null != notAccessible) return notAccessible.booleanValue();
      return false;
   }
   
   
   public void setCatalogName(String theCatalogName) 
   { 
       // assertNotNull rejects null names; the default hierarchy setter has no such check, so that
       // field may hold null.
       assertNotNull(theCatalogName) ;
       catalogName = internalizeString(theCatalogName);
   }
   
   public void setSchemaName(String theSchemaName) 
   {
       assertNotNull(theSchemaName) ;
       schemaName = internalizeString(theSchemaName);
   }
   
   public void setCubeName(String theCubeName) 
   {
       assertNotNull(theCubeName) ;
       cubeName = internalizeString(theCubeName);
   }
   
   public void setType(DimensionTypeEnum theType) 
   { 
       type = theType; 
   }
   
   public void setCardinality(int theCardinality) 
   { 
       cardinality = theCardinality; 
   }
   
   
   public void setDefaultHierarchyUniqueName(String theDefaultHierarchyUniqueName) 
   {
      // No null check here; null is this field's default value.
      defaultHierarchyUniqueName = internalizeString(theDefaultHierarchyUniqueName);
   } 
   
   public void setHidden(Boolean theIsHidden)
   {
      setDynamicFieldAsBoolean(IS_HIDDEN,theIsHidden) ;
   }
   
   public void setNotAccessible(Boolean theIsNotAccessible)
   {
      setDynamicFieldAsBoolean(IS_NOT_ACCESSIBLE,theIsNotAccessible) ;
   }
   
   public void setMembersRollup(boolean theMembersRollup) 
   {
      membersRollup = theMembersRollup ;
   }

   public String getDimensionGroupName()
   {
      // An absent group name reads as an empty string rather than null, unlike
      // getDimensionTextTableName, which passes null through.
      String dimGroupName = getDynamicFieldAsString(DIMENSION_GROUP_NAME);
      if(null != dimGroupName) return dimGroupName;
      return "";
   }
   
   public void setDimensionGroupName(String theDimGroupName)
   {
      setDynamicFieldAsString(DIMENSION_GROUP_NAME, theDimGroupName);
   }

   public String getDimensionGroupDescription()
   {
      String dimGroupDesc = getDynamicFieldAsString(DIMENSION_GROUP_DESCRIPTION);
      if(null != dimGroupDesc) return dimGroupDesc;
      return "";
   }
   
   public void setDimensionGroupDescription(String theDimGroupDesc)
   {
      setDynamicFieldAsString(DIMENSION_GROUP_DESCRIPTION, theDimGroupDesc);
   }

   public Boolean getDimensionHasTDText()
   {
      // Returns null when the attribute was never set, so callers must tell null apart from false.
      return getDynamicFieldAsBoolean(DIMENSION_HAS_TD_TEXT);
   }
   
   public void setDimensionHasTDText(Boolean hasTDText)
   {
      setDynamicFieldAsBoolean(DIMENSION_HAS_TD_TEXT, hasTDText) ;
   }
   
   public String getDimensionTextTableName()
   {
      return getDynamicFieldAsString(DIMENSION_TEXT_TABLE_NAME);
   }
   
   public void setDimensionTextTableName(String theDimTextTableName)
   {
      setDynamicFieldAsString(DIMENSION_TEXT_TABLE_NAME, theDimTextTableName);
   }
   
   public Boolean getIsStructure()
   {
      return getDynamicFieldAsBoolean(IS_STRUCTURE);
   }
   
   public void setIsStructure(Boolean isStructure)
   {
      setDynamicFieldAsBoolean(IS_STRUCTURE, isStructure) ;
   }
      
   public Boolean getIsAttributeDimension()
   {
      return getDynamicFieldAsBoolean(IS_ATTRIBUTE_DIMENSION);
   }
   
   public void setIsAttributeDimension(Boolean isAttributeDimension)
   {
      setDynamicFieldAsBoolean(IS_ATTRIBUTE_DIMENSION, isAttributeDimension);
   }
   
   public Boolean getIsMeasureDimension()
   {
      // Derived from the fixed type rather than stored as a dynamic field; the result is TRUE or
      // FALSE, autoboxed.
      return getType().equals(DimensionTypeEnum.MEASURE);
   }



   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.MetadataRecord#externalize(java.io.DataOutput)
    */
   public void externalize(DataOutput output) throws IOException
   {
      // The base class writes the common fields and the dynamic fields; membersRollup is written
      // last.
      super.externalize(output) ;
      ExternalizeUtil.externalizeString(output, getCatalogName()) ;
      ExternalizeUtil.externalizeString(output, getSchemaName()) ;
      ExternalizeUtil.externalizeString(output, getCubeName()) ;
      // The type is written as its ordinal and converted back by DimensionTypeEnum.valueOf(int) on
      // read, so both sides depend on the same constant order.
      output.writeInt(getType().ordinal()) ;
      output.writeInt(getCardinality()) ;
      ExternalizeUtil.externalizeString(output, getDefaultHierarchyUniqueName());
      output.writeBoolean(getMembersRollup());
   }
   
   public void deexternalize(DataInput input) throws IOException
   {      
      // Fields are read in exactly the order externalize wrote them; a new field must be appended
      // at the same position in both methods.
      super.deexternalize(input) ;
      
      // Reading goes through the setters, so the null checks and string internalizing also apply
      // to restored values.
      setCatalogName(ExternalizeUtil.deexternalizeString(input)) ;
      setSchemaName(ExternalizeUtil.deexternalizeString(input)) ;
      setCubeName(ExternalizeUtil.deexternalizeString(input)) ;
      int typeOrdinal = input.readInt() ;
      setType(DimensionTypeEnum.valueOf(typeOrdinal)) ;
      setCardinality(input.readInt()) ;
      setDefaultHierarchyUniqueName(ExternalizeUtil.deexternalizeString(input));
      setMembersRollup(input.readBoolean());
   }
   


   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.MetadataRecord#copyTo(com.norbevia.xqe.metadata.record.MetadataRecord)
    */
   public void copyTo(DimensionRecord theCopy)
   {
      // Copies every fixed field, including membersRollup.
      super.copyTo(theCopy);
      
      // Values pass through the copy's setters, so the same null checks apply to the copy.
      theCopy.setCatalogName(getCatalogName());
      theCopy.setSchemaName(getSchemaName());
      theCopy.setCubeName(getCubeName());
      theCopy.setType(getType());
      theCopy.setCardinality(getCardinality());
      theCopy.setDefaultHierarchyUniqueName(getDefaultHierarchyUniqueName());
      theCopy.setMembersRollup(getMembersRollup());
   }


   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.MetadataRecord#copy()
    */
   public Object copy()
   {
      // A fresh record starts with the field defaults, which copyTo then overwrites field by
      // field.
      DimensionRecord clonedRecord = new DimensionRecord();
      copyTo((clonedRecord));
      return clonedRecord;
   }

}

/*
 * Defines the numeric codes for OLAP object types and OLAP properties, converts them to and from
 * strings, and builds the lookup tables that describe the objects and type names the adaptor
 * handles. The constructor reads resource IDs from the MFWModelRes instance and fills public
 * static arrays: specs for dimensional objects, specs for data-source objects, string-to-string
 * mapping tables and predefined member attributes. getChildTypes, getObjectSpecs,
 * getDatasourceObjectSpecs and mapType only read those arrays, so at least one MFWOLAPSchema must
 * be constructed before they are called, and each new instance replaces the tables it builds for
 * every reader. OLAPProperty keeps its IDs and its name list in parallel, so an ID converts to a
 * name and back.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.ArrayList;
import java.util.Arrays;

/**
The constants defined in this file define the OLAP types and OLAP properties supported by this adapter.
*/

public final class MFWOLAPSchema {
    //OLAP object types
    public static final short OLAP_TYPE_UNKNOWN          = -1,
                        	  OLAP_TYPE_ATTRIBUTE        = 10,
                        	  OLAP_TYPE_CUBE             = 20,
                        	  OLAP_TYPE_DIMENSION        = 30,
                        	  OLAP_TYPE_HIERARCHY        = 40,
                        	  OLAP_TYPE_LEVEL            = 50,
                        	  OLAP_TYPE_MACRO            = 60,
                        	  OLAP_TYPE_MEASURE          = 70,
                        	  OLAP_TYPE_MEMBER           = 80,
                        	  OLAP_TYPE_NAMED_SET        = 90, 
                        	  OLAP_TYPE_VARIABLES        = 100,
                        	  OLAP_TYPE_CUBE_DEFAULT_MEASURE = 110;

    /**
     * Strings returned by getClassStr, one per type code above; each also appears as the
     * metadata-class string of the DimObjectSpec with the same type in the constructor, for
     * example OLAP_TYPE_LEVEL with "Levels", so renaming one here leaves the spec strings as they
     * were unless they are edited too.
     */
    private final static String    OLAP_TYPE_STR_UNKNOWN			 	= "Unknown",
		                           OLAP_TYPE_STR_ATTRIBUTE		 	= "Attributes",
		                           OLAP_TYPE_STR_CUBE				= "Cube",
		                           OLAP_TYPE_STR_DIMENSION		 	= "Dimensions",
		                           OLAP_TYPE_STR_HIERARCHY		 	= "Hierarchies",
		                           OLAP_TYPE_STR_LEVEL				= "Levels",
		                           OLAP_TYPE_STR_MACRO				= "Macro",
		                           OLAP_TYPE_STR_MEASURE			= "Measures",
		                           OLAP_TYPE_STR_MEMBER				= "Members",
		                           OLAP_TYPE_STR_NAMED_SET			= "Named_Sets",
		                           OLAP_TYPE_STR_VARIABLES			= "Variables",
		                           OLAP_TYPE_STR_CUBE_DEFAULT_MEASURE  = "CubeDefaultMeasure";

    /**
     * IDs run without gaps from 0 to 67, and each is the index of its own name in propertyString,
     * which is how getString and getPropertyID convert both ways; adding a property takes a new
     * ID, its name at that same position in the list, and EndOfPropertyList raised by one.
     */
    public static final class OLAPProperty
                                {public static final int
                                 	 _rollupType					= 0,
		                             Aggregator						= 1,
		                             Attribute_Unique_Name  		= 2,
		                             Balanced_Hierarchy				= 3,
		                             Base_Attribute_Hierarchy		= 4,
		                             Caption						= 5,
		                             Created_On						= 6,
		                             Cube_Name						= 7,
		                             Current_Period					= 8,
		                             Data_Type						= 9,
		                             Default_Hierarchy				= 10,
		                             Default_Measure				= 11,
		                             Default_Member					= 12,
		                             Description					= 13,
		                             Dimension_Group_Name			= 14,
		                             Dimension_Group_Desc			= 15,
		                             Dimension_Unique_Name			= 16,
		                             Dimensions						= 17,
		                             Display_Path					= 18,
		                             Expression						= 19,
		                             Format							= 20,
		                             Hierarchies					= 21,
		                             Hierarchy_Unique_Name			= 22,
		                             Is_Hidden						= 23,
		                             Is_Optimized					= 24,
		                             Is_Unique						= 25,
		                             Last_Data_Update				= 26,
		                             Last_Schema_Update				= 27,
		                             Level_Number					= 28,
		                             Level_Unique_Name				= 29,
		                             Macro_Name						= 30,
		                             Macro_Type						= 31,
		                             Measure_Dimension				= 32,
		                             Measure_Folder					= 33,
		                             Measure_Unique_Name			= 34,
		                             Member_Unique_Name				= 35,
		                             Named_Set_Name					= 36,
		                             Parent_Child_Hierarchy			= 37,
		                             PPDS_CODE						= 38,
		                             Precision						= 39,
		                             Ragged_Hierarchy				= 40,
		                             Regular_Dimension				= 41,
		                             Role							= 42,
		                             Scale							= 43,
		                             SSAS_Attribute_Hierarchy		= 44,
		                             Suppression					= 45,
		                             Time_Dimension					= 46,
		                             Timestate_Aggregator			= 47,
		                             Type							= 48,
		                             Units							= 49,
		                             Catalog_Name					= 50,
		                             Tree_Operator					= 51,
		                             Schema_Name					= 52,
		                             Only_Structures				= 53,
		                             Cardinality					= 54,
		                             Valid_From						= 55,
		                             Valid_To						= 56,
		                             Key_Date						= 57,
		                             Timestate_Aggregator_Dim		= 58,
		                             From							= 59,
		                             Size							= 60,
		                             Variable_Unique_Name			= 61,
		                             Dimension						= 62,
		                             Hierarchy						= 63,
		                             Selection_Type					= 64,
		                             Entry_Type						= 65,
		                             Default_Low					= 66,
		                             Default_High					= 67;
                                 /**
                                  * getString checks IDs against this bound rather than against the
                                  * list size, so with 68 names the accepted IDs are 0 to 67, while
                                  * 68 or -1 give null.
                                  */
                                 private static final int
                                     EndOfPropertyList				= 68; //must be just beyond the end of the list

                                 /**
                                  * Names in ID order, so the position in the list is the ID: entry
                                  * 5 is "Caption", matching Caption = 5. Lookups by name use
                                  * equals, so case matters and "caption" is not found. The array
                                  * from Arrays.asList is copied into a growable ArrayList that
                                  * only getString and getPropertyID read.
                                  */
                                 private static ArrayList propertyString = new ArrayList(
                                                                           Arrays.asList(new String[] {
                                                                                     "_rollupType",
		                                                                             "Aggregator",
		                                                                             "Attribute_Unique_Name", 
		                                                                             "Balanced_Hierarchy",
		                                                                             "Base_Attribute_Hierarchy",
		                                                                             "Caption",
		                                                                             "Created_On",
		                                                                             "Cube_Name",
		                                                                             "Current_Period",
		                                                                             "Data_Type",
		                                                                             "Default_Hierarchy",
		                                                                             "Default_Measure",
		                                                                             "Default_Member",
		                                                                             "Description",
		                                                                             "Dimension_Group_Name",
		                                                                             "Dimension_Group_Desc",
		                                                                             "Dimension_Unique_Name",
		                                                                             "Dimensions",
		                                                                             "Display_Path",
		                                                                             "Expression",
		                                                                             "Format",
		                                                                             "Hierarchies",
		                                                                             "Hierarchy_Unique_Name",
		                                                                             "Is_Hidden",
		                                                                             "Is_Optimized",
		                                                                             "Is_Unique",
		                                                                             "Last_Data_Update",
		                                                                             "Last_Schema_Update",
		                                                                             "Level_Number",
		                                                                             "Level_Unique_Name",
		                                                                             "Macro_Name",
		                                                                             "Macro_Type",
		                                                                             "Measure_Dimension",
		                                                                             "Measure_Folder",
		                                                                             "Measure_Unique_Name",
		                                                                             "Member_Unique_Name",
		                                                                             "Named_Set_Name",
		                                                                             "Parent_Child_Hierarchy",
		                                                                             "PPDS_CODE",
		                                                                             "Precision",
		                                                                             "Ragged_Hierarchy",
		                                                                             "Regular_Dimension",
		                                                                             "Role",
		                                                                             "Scale",
		                                                                             "SSAS_Attribute_Hierarchy",
		                                                                             "Suppression",
		                                                                             "Time_Dimension",
		                                                                             "Timestate_Aggregator",
		                                                                             "Type",
		                                                                             "Units",
		                                                                             "Catalog_Name",
		                                                                             "Tree_Operator",
		                                                                             "Schema_Name",
		                                                                             "Only_Structures",
		                                                                             "Cardinality",
		                                                                             "Valid_From",
		                                                                             "Valid_To",
		                                                                             "Key_Date",
		                                                                             "Timestate_Aggregator_Dim",
		                                                                             "From",
		                                                                             "Size",
		                                                                             "Variable_Unique_Name",
		                                                                             "Dimension",
		                                                                             "Hierarchy",
		                                                                             "Selection_Type",
		                                                                             "Entry_Type",
		                                                                             "Default_Low",
		                                                                             "Default_High"}));

        /**
         * Returns the name at the ID's position, for example getString(OLAPProperty.Type), which
         * is 48, gives "Type". For any ID below 0 or at or above EndOfPropertyList it returns null
         * instead of throwing, so callers must handle null.
         */
        public static String getString(int propID)
            {return ((propID >= 0) && (propID < EndOfPropertyList)) ?
                    (String) propertyString.get(propID) : null;
            }

        /**
         * Reverses getString with a linear indexOf that compares by equals:
         * getPropertyID("Macro_Name") returns 30, while an unknown name, a name in different case
         * or null returns -1. With duplicates the first index would win, but the names listed here
         * are all distinct.
         */
        public static int getPropertyID(String propertyName)
            {return propertyString.indexOf(propertyName) ;
            }
        }

    // Mapping the OLAP server type into MFW logical types.
    private final static class TypeMapping
        {private String mOLAPType;
         /**
          * Value mapType returns when mOLAPType equals the requested string; several server
          * strings can share one value, as "Float" and "float64" both give "float64".
          */
         private String mMFWType; 
                           
         /**
          * Entries can only be built inside this package, and mapType reads their private fields
          * directly because TypeMapping is nested in this class.
          */
         TypeMapping(String olapType, String mfwType)
             {mOLAPType=olapType; 
              mMFWType=mfwType;
             }
        }

    /**
     * The PredefinedAttribute class defines predefined member attributes.
     */
    public final class PredefinedAttribute
        {public String mName;
         /**
          * Readable text for the attribute, for example "Member unique name" for the "Member
          * Unique Name" entry.
          */
         public String mDescription;
         /**
          * Camel-case identifier such as "memberUniqueName"; the "Member Description" entry uses
          * "description" here rather than a name built from its own.
          */
         public String mExternalName;
         /**
          * Spelled like the MFW-side values of mDataTypes, such as "character" or "int32".
          */
         public String mDatatype;
         /**
          * In every entry built here this is the name prefixed with an underscore, such as
          * "_levelNumber"; for "_rollupType" the name, external name and role are all the same
          * string.
          */
         public String mRole;

         /**
          * PredefinedAttribute is an inner, non-static class, so every instance holds a reference
          * to an enclosing MFWOLAPSchema and can only be created where such an instance is
          * available, as in the constructor.
          */
         PredefinedAttribute(String aName, String aDescription, String aExternalName, String aDatatype, String aRole)
             {mName = aName;
              mDescription = aDescription;
              mExternalName = aExternalName;
              mDatatype = aDatatype;
              mRole = aRole;
             }
        }

    /**
     * The DimObjectSpec class defines the schema of dimension object in the framework.
     */
    public final static class DimObjectSpec
        {private short mObjRID = MFWOLAPSchema.OLAP_TYPE_UNKNOWN;  //framework object ID for dimension.
         /**
          * getObjectSpecs and getDatasourceObjectSpecs skip specs left at OLAP_TYPE_UNKNOWN, so
          * those specs serve only getChildTypes. This value also tells apart specs that share a
          * RID, such as named sets and macros under RID_calculation.
          */
         private short mObjOLAPType = MFWOLAPSchema.OLAP_TYPE_UNKNOWN; //for further classification
         /**
          * In every spec built by the constructor this equals what getClassStr returns for
          * mObjOLAPType, except the namespace spec, where it is null; only this package can read
          * it, through getOLAPMetadataClass.
          */
         private String mMetadataClass = null;
         /**
          * RIDs of child object types, returned by getChildTypes; null means the spec lists no
          * children. A spec may list its own RID, as the measure spec does.
          */
         private short[] mContains = null;
         /**
          * Names come from OLAPProperty.getString; the array is null for the namespace spec and
          * empty for the cube default measure spec, and callers must handle both cases.
          */
         private int[] mProperties = null;  // OLAP property IDs of this object

         /**
          * Stores the given arrays by reference without copying them.
          */
         DimObjectSpec(short rid, short olapType, String mdClass, short[] contains, int[] props)
             {mObjRID = rid;
              mObjOLAPType = olapType;
              mMetadataClass = mdClass;
              mContains = contains;
              mProperties = props;
             }

         public short getObjRID()
             {return mObjRID;
             }
         public short getOLAPType()
             {return mObjOLAPType;
             }
         String getOLAPMetadataClass()
             {return mMetadataClass;
             }
         /**
          * Returns the stored array itself, so a caller that writes into it changes the shared
          * spec for every later reader.
          */
         public int[] getOLAPProperties()
             {return mProperties;
             }
        }

    /**
     * Searched by getChildTypes and getObjectSpecs. Like the other tables here it is public and
     * static, is null until an MFWOLAPSchema is constructed, and is replaced with a new array on
     * each construction.
     */
    public static DimObjectSpec[] mObjInfo = null;
    /**
     * Read only by getDatasourceObjectSpecs; it holds the variables spec and the cube default
     * measure spec.
     */
    public static DimObjectSpec[] mDatasourceObjInfo = null;
    /**
     * Dimension-type table for mapType: "Measure", "Time" and "Regular" map to lowercase names,
     * and the closing "" entry makes any other string map to "regular".
     */
    public static TypeMapping[] mDimensionTypes = null;
    /**
     * Data-type table where lowercase names map to themselves and capitalized server names are
     * translated, for example "Long" to "int32" and "Bigint" to "int64"; an unmatched string gets
     * "unsupported" from the last entry.
     */
    public static TypeMapping[] mDataTypes = null;
    /**
     * Aggregation table: lowercase names map to themselves, and uppercase codes map onto them, as
     * "STDDEV" to "standardDeviation". Codes with no match among those names, such as "FIRST" or
     * "CALC", give "unknown", "NONE" gives "unsupported", and any unmatched string gets
     * "unsupported" from the last entry.
     */
    public static TypeMapping[] mAggregateTypes =  null;
    /**
     * Ten member attributes in the table the constructor builds; the last one describes
     * _rollupType, which the Members spec also lists as a property.
     */
    public static PredefinedAttribute[] mPredefinedAttributes = null;
    public static PredefinedAttribute mAttributeRollupType = null;
    /**
     * OLAP_TYPE_UNKNOWN gives "Unknown", while a code not listed in the switch, such as 0 or 15,
     * gives an empty string, so callers can tell an explicit unknown type from an invalid code.
     */
    public static String getClassStr(short classType)
        {switch (classType)
             {case OLAP_TYPE_ATTRIBUTE: 			return OLAP_TYPE_STR_ATTRIBUTE;
		      case OLAP_TYPE_CUBE: 					return OLAP_TYPE_STR_CUBE;
		      case OLAP_TYPE_DIMENSION: 			return OLAP_TYPE_STR_DIMENSION;
		      case OLAP_TYPE_HIERARCHY: 			return OLAP_TYPE_STR_HIERARCHY;
		      case OLAP_TYPE_LEVEL: 				return OLAP_TYPE_STR_LEVEL;
		      case OLAP_TYPE_MACRO: 				return OLAP_TYPE_STR_MACRO;
		      case OLAP_TYPE_MEASURE: 				return OLAP_TYPE_STR_MEASURE;
		      case OLAP_TYPE_MEMBER: 				return OLAP_TYPE_STR_MEMBER;
		      case OLAP_TYPE_NAMED_SET: 			return OLAP_TYPE_STR_NAMED_SET;       	 
		      case OLAP_TYPE_VARIABLES:				return OLAP_TYPE_STR_VARIABLES;
		      case OLAP_TYPE_CUBE_DEFAULT_MEASURE:	return OLAP_TYPE_STR_CUBE_DEFAULT_MEASURE;
		      case OLAP_TYPE_UNKNOWN: 	 			return OLAP_TYPE_STR_UNKNOWN; 
		      default:				 				return "";
		     }
        }

    /**
     * Returns the mContains array of the first spec in mObjInfo that has this RID and a non-null
     * mContains, so RID_hierarchy gives {RID_level, RID_queryItem}. It returns null when no spec
     * matches or no matching spec lists children, as for RID_queryItem. If no instance has been
     * built yet, mObjInfo is null and reading its length throws NullPointerException.
     */
    public short[] getChildTypes (short ridParent)
        {short []outChildTypes=null;
         int idx=0;
 
         // Only a non-null result stops the scan, so a matching spec with null mContains lets a
         // later spec with the same RID still supply children.
         while ((outChildTypes == null) && (idx < mObjInfo.length)) 
             {if (mObjInfo[idx].mObjRID == ridParent)
                  outChildTypes=mObjInfo[idx].mContains;
              // The index advances even after a match; the null test in the loop condition is what
              // ends the scan.
              idx++;
             }
         // This is the spec's own array, not a copy, so writing into it changes the shared table.
         return outChildTypes;
        }

    /**
     * Collects every spec with the RID in array order, leaving out specs typed OLAP_TYPE_UNKNOWN:
     * RID_calculation gives the named-set spec and then the macro spec, and RID_namespace gives an
     * empty list, never null. The capacity of 2 is only a starting size.
     */
    public ArrayList getObjectSpecs (short ridType)
        {ArrayList outChildTypes=new ArrayList(2);

         for (int idx=0; idx < mObjInfo.length; idx++) 
             if ((mObjInfo[idx].mObjRID == ridType) &&
                 (mObjInfo[idx].mObjOLAPType != OLAP_TYPE_UNKNOWN))
                 outChildTypes.add(mObjInfo[idx]);

         return outChildTypes;
        }
    
    //Variable
    public ArrayList getDatasourceObjectSpecs (short ridType)
    {ArrayList outChildTypes=new ArrayList(1);

     // Applies the same filter as getObjectSpecs to mDatasourceObjInfo: RID_property gives a
     // one-element list holding the variables spec, and a RID with no entry gives an empty list.
     for (int idx=0; idx < mDatasourceObjInfo.length; idx++) 
         if ((mDatasourceObjInfo[idx].mObjRID == ridType) &&
             (mDatasourceObjInfo[idx].mObjOLAPType != OLAP_TYPE_UNKNOWN))
             outChildTypes.add(mDatasourceObjInfo[idx]);

     return outChildTypes;
    }

    /**
     * Scans in order and compares with equals, which is case sensitive, so the first matching
     * entry wins: mapType("Long", mDataTypes) gives "int32", and "Sum" matches nothing in
     * mAggregateTypes. A null olapType matches nothing and falls through to the last entry. The
     * array must not be empty, because with no entries idx - 1 is -1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    public String mapType (String olapType, TypeMapping[] mappingArray)
        {int idx=0; 

         for (idx=0; idx < mappingArray.length; idx++) 
             if (mappingArray[idx].mOLAPType.equals(olapType))
                 return mappingArray[idx].mMFWType;

         // After the loop, idx equals mappingArray.length, so idx - 1 is the last index. Every
         // table built here ends with a "" entry, so the defaults are "regular", "unsupported" and
         // "unsupported".
         return mappingArray[idx-1].mMFWType;  //fall back to the last entry when nothing matches.
        }

    /**
     * Builds the lookup tables from the RIDs in the MFWModelRes instance and assigns them to the
     * static fields. Each construction overwrites those tables for all instances, and the query
     * methods depend on this having run at least once.
     */
    public MFWOLAPSchema ()
        {MFWModelRes gRes = MFWModelRes.getInstance();
         // Order matters where RIDs repeat: getChildTypes takes the first non-null child list, and
         // getObjectSpecs returns matches in this order. The namespace entry has no OLAP type and
         // no properties, so it only supplies the child types dimension and calculation. The
         // measure spec names itself as a child, so measures may contain measures.
         mObjInfo = new DimObjectSpec[]
                        {new DimObjectSpec(gRes.RID_dataSource, OLAP_TYPE_CUBE, "Cube",
                                           null,
                                           new int[] {OLAPProperty.Created_On, OLAPProperty.Cube_Name, OLAPProperty.Current_Period,
                                                      OLAPProperty.Default_Measure, OLAPProperty.Description,
                                                      OLAPProperty.Is_Optimized, OLAPProperty.Last_Data_Update,
                                                      OLAPProperty.Last_Schema_Update, OLAPProperty.Suppression}),
                         new DimObjectSpec(gRes.RID_namespace, MFWOLAPSchema.OLAP_TYPE_UNKNOWN, null,
                                           new short[] {gRes.RID_dimension, gRes.RID_calculation},
                                           null),
                         new DimObjectSpec(gRes.RID_dimension, OLAP_TYPE_DIMENSION, "Dimensions",
                                           new short[] {gRes.RID_hierarchy, gRes.RID_measure},
                                           new int[] {OLAPProperty.Caption, OLAPProperty.Description, 
                                                      OLAPProperty.Default_Hierarchy, OLAPProperty.Dimension_Group_Name,
                                                      OLAPProperty.Dimension_Unique_Name, OLAPProperty.Is_Hidden,
                                                      OLAPProperty.Measure_Dimension, OLAPProperty.PPDS_CODE,
                                                      OLAPProperty.Regular_Dimension, OLAPProperty.Time_Dimension, 
                                                      OLAPProperty.Type}),
                         new DimObjectSpec(gRes.RID_hierarchy, OLAP_TYPE_HIERARCHY, "Hierarchies",
                                           new short[] {gRes.RID_level, gRes.RID_queryItem},
                                           new int[] {OLAPProperty.Balanced_Hierarchy, OLAPProperty.Caption, 
                                                      OLAPProperty.Default_Member, OLAPProperty.Description,
                                                      OLAPProperty.Display_Path, OLAPProperty.Hierarchy_Unique_Name,
                                                      OLAPProperty.Is_Hidden, OLAPProperty.Parent_Child_Hierarchy, 
                                                      OLAPProperty.PPDS_CODE, OLAPProperty.Ragged_Hierarchy,
                                                      OLAPProperty.SSAS_Attribute_Hierarchy}),
                        new DimObjectSpec(gRes.RID_level, OLAP_TYPE_LEVEL, "Levels",
                                          new short[] {gRes.RID_queryItem},
                                          new int[] {OLAPProperty.Base_Attribute_Hierarchy, OLAPProperty.Caption, 
                                                     OLAPProperty.Description, OLAPProperty.Is_Hidden,
                                                     OLAPProperty.Is_Unique, OLAPProperty.Level_Unique_Name,
                                                     OLAPProperty.Level_Number, OLAPProperty.PPDS_CODE}),
                        new DimObjectSpec(gRes.RID_measure, OLAP_TYPE_MEASURE, "Measures",
                                          new short[] {gRes.RID_measure},
                                          new int[] {OLAPProperty.Aggregator, OLAPProperty.Caption, 
                                                     OLAPProperty.Data_Type, OLAPProperty.Description,
                                                     OLAPProperty.Display_Path, OLAPProperty.Format,
                                                     OLAPProperty.Measure_Folder, OLAPProperty.Measure_Unique_Name,
                                                     OLAPProperty.Precision, OLAPProperty.Scale,
                                                     OLAPProperty.Timestate_Aggregator, OLAPProperty.Units}),
                        new DimObjectSpec(gRes.RID_queryItem, OLAP_TYPE_ATTRIBUTE, "Attributes",
                                          null,
                                          new int[] {OLAPProperty.Attribute_Unique_Name, OLAPProperty.Caption, 
                                                     OLAPProperty.Data_Type, OLAPProperty.Description, 
                                                     OLAPProperty.Role}),
                        new DimObjectSpec(gRes.RID_rootMember, OLAP_TYPE_MEMBER, "Members",
                                          null,
                                          new int[] {OLAPProperty.Caption, OLAPProperty.Member_Unique_Name, 
                                                     OLAPProperty._rollupType}),
                        new DimObjectSpec(gRes.RID_calculation, OLAP_TYPE_NAMED_SET, "Named_Sets",
                                          null,
                                          new int[] {OLAPProperty.Caption, OLAPProperty.Dimensions, 
                                                     OLAPProperty.Display_Path, OLAPProperty.Expression,
                                                     OLAPProperty.Hierarchies, OLAPProperty.Named_Set_Name}),
                        new DimObjectSpec(gRes.RID_calculation, OLAP_TYPE_MACRO, "Macro",
                                          null,
                                          new int[] {OLAPProperty.Macro_Name, OLAPProperty.Macro_Type})
                       };
         //Variable
         mDatasourceObjInfo = new DimObjectSpec[]
         				{new DimObjectSpec(gRes.RID_property, OLAP_TYPE_VARIABLES, "Variables",
         								  null,
         								  new int[]{OLAPProperty.Variable_Unique_Name, OLAPProperty.Caption, 
         										    OLAPProperty.Hierarchy, OLAPProperty.Dimension, 
         										    OLAPProperty.Selection_Type, OLAPProperty.Entry_Type,
         										    OLAPProperty.Data_Type, OLAPProperty.Type,
         										    OLAPProperty.Default_Low, OLAPProperty.Default_High,
         										    OLAPProperty.Description}),
         				 new DimObjectSpec(gRes.RID_cubeDefaultMeasure, OLAP_TYPE_CUBE_DEFAULT_MEASURE, "CubeDefaultMeasure",
         										null,
         										new int[]{})			//No Properties...								    
         							   
         				};        
         // The "" entry is both an exact match for an empty string and mapType's fallback, and it
         // works as the fallback only while it stays last.
         mDimensionTypes = new TypeMapping[]
         				   {new TypeMapping("Measure",			"measure"),
         				    new TypeMapping("Time",				"time"),
         				    new TypeMapping("Regular",			"regular"),
         				    new TypeMapping("",					"regular")};				    
         
         // Both "time" and "Time", and "date" and "Date", are listed because equals is case
         // sensitive; an entry added after the "" entry would take over the fallback.
         mDataTypes = new TypeMapping[]
                          {new TypeMapping("int8",				"int8"),
                           new TypeMapping("int16",				"int16"),
                           new TypeMapping("int32",				"int32"),
                           new TypeMapping("int64",				"int64"),
                           new TypeMapping("float32",			"float32"),
                           new TypeMapping("float64",			"float64"),
                           new TypeMapping("character",			"character"),
                           new TypeMapping("time",				"time"),
                           new TypeMapping("date",				"date"),
                           new TypeMapping("dateTime",			"dateTime"),
                           new TypeMapping("unsupported",		"unsupported"),
                           new TypeMapping("unknown",			"unknown"),
                           new TypeMapping("Boolean",			"boolean"),
                           new TypeMapping("Float",				"float64"),
                           new TypeMapping("Long",				"int32"),
                           new TypeMapping("Bigint",			"int64"),
                           new TypeMapping("String",			"character"),
                           new TypeMapping("Time",				"time"),
                           new TypeMapping("Date",				"date"),
                           new TypeMapping("Datetime",			"dateTime"),
                           new TypeMapping("",					"unsupported")};

         // For example, mapType("MAX", mAggregateTypes) gives "maximum", "sum" stays "sum", and
         // "Sum" matches nothing, so it gets "unsupported".
         mAggregateTypes = new TypeMapping[]
                            {new TypeMapping("average",			"average"),
                             new TypeMapping("count",			"count"),
                             new TypeMapping("countDistinct",	"countDistinct"),
                             new TypeMapping("countNonZero",	"countNonZero"),
                             new TypeMapping("maximum",			"maximum"),
                             new TypeMapping("median", 			"median"),
                             new TypeMapping("minimum", 		"minimum"),
                             new TypeMapping("unsupported",		"unsupported"),
                             new TypeMapping("standardDeviation",	"standardDeviation"),
                             new TypeMapping("sum", 			"sum"),
                             new TypeMapping("variance", 		"variance"),
                             new TypeMapping("unknown", 		"unknown"),
                             new TypeMapping("AVG",				"average"),
                             new TypeMapping("COUNT",			"count"),
                             new TypeMapping("COUNT_DISTINCT",  "countDistinct"),
                             new TypeMapping("COUNT_NON_ZERO",	"countNonZero"),
                             new TypeMapping("MAX",				"maximum"),
                             new TypeMapping("MEDIAN",			"median"),
                             new TypeMapping("MIN",				"minimum"),
                             new TypeMapping("NONE",			"unsupported"),
                             new TypeMapping("STDDEV",			"standardDeviation"),
                             new TypeMapping("SUM",				"sum"),
                             new TypeMapping("VAR",				"variance"),
                             new TypeMapping("ANY",				"unknown"),
                             new TypeMapping("AVG_CALENDAR_DAYS","unknown"),
                             new TypeMapping("AVG_NON_ZERO",	"unknown"),
                             new TypeMapping("AVG_PERIOD",		"unknown"),
                             new TypeMapping("CALC",			"unknown"),
                             new TypeMapping("EXTERNAL",		"unknown"),
                             new TypeMapping("FIRST",			"unknown"),
                             new TypeMapping("LAST",			"unknown"),
                             new TypeMapping("UNKNOWN",			"unknown"),
                             new TypeMapping("",				"unsupported")};


         // Building these inside the constructor provides the enclosing instance that the inner
         // PredefinedAttribute class needs; the trailing comma is allowed in Java array
         // initializers and adds no element.
         mPredefinedAttributes = new PredefinedAttribute[]
                                 {
                                  new PredefinedAttribute("Dimension Unique Name", "Dimension unique name", "dimensionUniqueName", "character", "_dimensionUniqueName"),
                                  new PredefinedAttribute("Hierarchy Unique Name", "Hierarchy unique name", "hierarchyUniqueName", "character", "_hierarchyUniqueName"),
                                  new PredefinedAttribute("Level Label", "Level label", "levelLabel", "character", "_levelLabel"),
                                  new PredefinedAttribute("Level Number", "Level number", "levelNumber", "int32", "_levelNumber"),
                                  new PredefinedAttribute("Level Unique Name", "Level unique name", "levelUniqueName", "character", "_levelUniqueName"),
                                  new PredefinedAttribute("Caption", "Member caption", "memberCaption", "character", "_memberCaption"),
                                  new PredefinedAttribute("Member Description", "Member description", "description", "character", "_memberDescription"),
                                  new PredefinedAttribute("Member Unique Name", "Member unique name", "memberUniqueName", "character", "_memberUniqueName"),
                                  new PredefinedAttribute("Parent Unique Name", "Parent unique name", "parentUniqueName", "character", "_parentUniqueName"),
                                  new PredefinedAttribute("_rollupType", "_rollupType", "_rollupType", "character", "_rollupType"),
                                 };
        }
    }

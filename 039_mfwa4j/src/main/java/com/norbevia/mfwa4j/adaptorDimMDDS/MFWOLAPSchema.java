package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.ArrayList;

/**
 * an 'MFWOLAPSchema' is essentially a report specification for dimensional
 *  metadata; that is, it defines the types, contents and datatypes of dimensional
 *  metadata containers for all component adaptors so that the adaptor can
 *  populate containers in a generic manner.
 * <br><br>
 * This class just provides enough info about each object to build
 *  metadata queries.
 */
public final class MFWOLAPSchema
{	
	/**
	 * Unknown olap object type
	 */
	static final public	short OLAP_TYPE_UNKNOWN		= -1;
	/**
	 * non-hierarchical dimension attribute from a dimension table or view
	 */
	static final public	short OLAP_TYPE_ATTRIBUTE	= 10;
	/**
	 * a Data Manager Package
	 */
	static final public short OLAP_TYPE_CUBE			= 20;
	/**
	 * dimension container
	 */
	static final public short OLAP_TYPE_DIMENSION		= 30;
	/**
	 * hierarchy container
	 */
	static final public short OLAP_TYPE_HIERARCHY		= 40;
	/**
	 * hierarchy level container
	 */
	static final public short OLAP_TYPE_LEVEL			= 50;
	/**
	 * macro defn for display
	 */
	static final public short OLAP_TYPE_MACRO			= 60;
	/**
	 * measure container
	 */
	static final public short OLAP_TYPE_MEASURE		= 70;
	/**
	 * member container
	 */
	static final public short OLAP_TYPE_MEMBER			= 80;
	/**
	 * a calculated member or set definition
	 */
	static final public short OLAP_TYPE_NAMED_SET		= 90;
	/**
	 * a dynamic parameter
	 */
	static final public short OLAP_TYPE_VARIABLES		= 100;
	
	
	/** the specification for an individual 'object', which is essentially a block
	 * of metadata with a particular role.
	 */
	public static DimObjectSpec[]		mObjInfo = null;
		
	/**
	 * These are static, yet the constructor assigns them, so every new MFWOLAPSchema replaces the
	 * arrays all instances share.
	 */
	public static DimObjectSpec[]		mDatasourceObjInfo = null;
	public static TypeMapping[]			mDimensionTypes = null;
	public static TypeMapping[]			mDataTypes = null;
	public static TypeMapping[]			mAggregateTypes = null;
	public static PredefinedAttribute[]	mPredefinedAttributes = null;
	public static PredefinedAttribute	mAttributeRollupType = null;
	
	
	/**
	 * Construct a new instance of an MFWOLAPSchema object
	 */
	MFWOLAPSchema()
	{
		// Each table below is rebuilt on every construction from the current MFWModelRes resource
		// ids.
		super();
		
		//just a temporary cache so that the declarations below look nicer)
		MFWModelRes	gRes = MFWModelRes.getInstance();


	
		// Order matters here. getChildTypes returns the first spec with a matching rid, and
		// getObjectSpecs returns matches in array order. RID_calculation appears twice, so a
		// calculation lookup yields the named-set spec and then the macro spec. The namespace spec
		// is typed OLAP_TYPE_UNKNOWN, so getObjectSpecs never returns it, but getChildTypes still
		// finds its children.
		mObjInfo = new DimObjectSpec[]
			{
			
				//* olap class ........requestName............olap_type....property-list.......... ........container props
				new DimObjectSpec(gRes.RID_dataSource, OLAP_TYPE_CUBE, "Cube", 
					null,
					new String[] {
						"Created_On",
						"Cube_Name",
						"Current_Period",
						"Default_Measure",
						"Description",
						"Is_Optimized",
						"Last_Data_Update",
						"Last_Schema_Update",
						"Suppression"
					}),
				
				//* always in a datasource container
				new DimObjectSpec(gRes.RID_namespace, OLAP_TYPE_UNKNOWN, null, 
					new short[] {gRes.RID_dimension, gRes.RID_calculation}, 
					null),
				
				
				//* olap class ........requestName............olap_type....property-list.......... ........container props
				new DimObjectSpec(gRes.RID_dimension, OLAP_TYPE_DIMENSION, "Dimensions", 
					new short[] {gRes.RID_hierarchy, gRes.RID_measure},
					new String[] {
						"Caption",
						"Description",
						"Default_Hierarchy", 
						"Dimension_Group_Name",
						"Dimension_Unique_Name",
						"Is_Hidden",
						"Measure_Dimension",
						"PPDS_CODE",
						"Regular_Dimension",
						"Time_Dimension",
						"Type"
					}),
				
				//* olap class ........requestName............olap_type....property-list.......... ........container props
				new DimObjectSpec(gRes.RID_hierarchy, OLAP_TYPE_HIERARCHY, "Hierarchies", 
					new short[] {gRes.RID_level, gRes.RID_queryItem},
					new String[] {
						"Balanced_Hierarchy", 
						"Caption",
						"Default_Member",
						"Description",
						"Display_Path",
						"Hierarchy_Unique_Name",
						"Is_Hidden",
						"Parent_Child_Hierarchy",
						"PPDS_CODE",
						"Ragged_Hierarchy",
						"SSAS_Attribute_Hierarchy"
					}),
					
				//* olap class ........requestName............olap_type....property-list.......... ........container props
				new DimObjectSpec(gRes.RID_level, OLAP_TYPE_LEVEL, "Levels", 
					new short[] {gRes.RID_queryItem},
					new String[] {
						"Base_Attribute_Hierarchy",
						"Caption",
						"Description",
						"Is_Hidden",
						"Is_Unique",
						"Level_Unique_Name",
						"Level_Number",
						"PPDS_CODE"
					}),
					
				//* olap class ........requestName............olap_type....property-list.......... ........container props
				new DimObjectSpec(gRes.RID_measure, OLAP_TYPE_MEASURE, "Measures", 
					new short[] {gRes.RID_measure},
					new String[] {
						"Aggregator",
						"Caption",
						"Data_Type",
						"Description",
						"Display_Path",
						"Format",
						"Measure_Folder",
						"Measure_Unique_Name",
						"Precision",
						"Scale",
						"Timestate_Aggregator",
						"Units"
					}),
					
				//* olap class ........requestName............olap_type....property-list.......... ........container props
				new DimObjectSpec(gRes.RID_queryItem, OLAP_TYPE_ATTRIBUTE, "Attributes", 
					null,
					new String[] {
						"Attribute_Unique_Name",
						"Caption",
						"Data_Type",
						"Description",
						"Role"
					}),
					
				//* olap class ........requestName............olap_type....property-list.......... .........container props
				new DimObjectSpec(gRes.RID_rootMember, OLAP_TYPE_MEMBER, "Members", 
					null,
					new String[] {
						"Caption",						
						"Member_Unique_Name",
						"_rollupType"
					}),
								
				//* olap class ........requestName............olap_type............property-list.......... ........container props
				// ...this is in the namespace; but is retrieved differently than namespace stuff
				new DimObjectSpec(gRes.RID_calculation, OLAP_TYPE_NAMED_SET, "Named_Sets", 
					null,
					new String[] {
						"Caption",						
						"Dimensions",
						"Display_Path",
						"Expression",
						"Hierarchies",
						"Named_Set_Name",
					}),
					
				//* olap class ........requestName............olap_type....property-list.......... .........container props
				// ...this is in the namespace; but is retrieved differently than namespace stuff
				new DimObjectSpec(gRes.RID_calculation, OLAP_TYPE_MACRO, "Macro", 
					null,
					new String[] {
						"Macro_Name",						
						"Macro_Type"
					})					
			};
		
		
	
		// mapType treats the last entry as the fallback for any unmatched value, so the "" entry
		// must stay last. For example, "Custom" maps to "regular".
		mDimensionTypes = new TypeMapping[]{
			new TypeMapping("Measure", "measure"),
			new TypeMapping("Time", "time"),
			new TypeMapping("Regular", "regular"),
			//*...fall-thru case for null or unmapped type
			new TypeMapping("", "regular")
		};
	
	
		//*...maps D-M input column 'Data_Type' property values, e.g.
		//*  <property name="Data_Type" value="Boolean"/>
		mDataTypes = new TypeMapping[]{
			//* BIT datatypes
			new TypeMapping("int8", "int8"),
			new TypeMapping("int16", "int16"),
			new TypeMapping("int32", "int32"),
			new TypeMapping("int64", "int64"),
			new TypeMapping("float32", "float32"),
			new TypeMapping("float64", "float64"),
			new TypeMapping("character", "character"),
			new TypeMapping("time", "time"),
			new TypeMapping("date", "date"),
			new TypeMapping("dateTime", "dateTime"),
			new TypeMapping("unsupported", "unsupported"),
			new TypeMapping("unknown", "unknown"),
			//* D-M column datatypes
			new TypeMapping("Boolean", "boolean"),	
			new TypeMapping("Float", "float64"),
			new TypeMapping("Long", "int32"),				//* 32-bit; not 16-bit
			new TypeMapping("Bigint", "int64"),
			new TypeMapping("String", "character"),
			new TypeMapping("Time", "time"),
			new TypeMapping("Date", "date"),
			new TypeMapping("Datetime", "dateTime"),
			//* fall-thru case for null or unmapped type
			new TypeMapping("", "unsupported")
		};	
	
	
		// As in the other tables, the "" entry must remain last because unmatched aggregators such
		// as "PRODUCT" fall through to it and map to "unsupported". D-M names with no counterpart
		// map to "unknown", not to the fallback.
		mAggregateTypes = new TypeMapping[] {
			//* bit aggregate types
			new TypeMapping("average", "average"),
			new TypeMapping("count", "count"),
			new TypeMapping("countDistinct", "countDistinct"),
			new TypeMapping("countNonZero", "countNonZero"),
			new TypeMapping("maximum", "maximum"),
			new TypeMapping("median", "median"),
			new TypeMapping("minimum", "minimum"),
			new TypeMapping("unsupported", "unsupported"),
			new TypeMapping("standardDeviation", "standardDeviation"),
			new TypeMapping("sum", "sum"),
			new TypeMapping("variance", "variance"),
			new TypeMapping("unknown", "unknown"),
			
			//* D-M column aggregate types
			new TypeMapping("AVG", "average"),
			new TypeMapping("COUNT", "count"),
			new TypeMapping("COUNT_DISTINCT", "countDistinct"),
			new TypeMapping("COUNT_NON_ZERO", "countNonZero"),
			new TypeMapping("MAX", "maximum"),
			new TypeMapping("MEDIAN", "median"),
			new TypeMapping("MIN", "minimum"),
			new TypeMapping("NONE", "unsupported"),
			new TypeMapping("STDDEV", "standardDeviation"),
			new TypeMapping("SUM", "sum"),
			new TypeMapping("VAR", "variance"),
			//* D-M aggregate types without a direct equivalent
			new TypeMapping("ANY", "unknown"),
			new TypeMapping("AVG_CALENDAR_DAYS", "unknown"),
			new TypeMapping("AVG_NON_ZERO", "unknown"),
			new TypeMapping("AVG_PERIOD", "unknown"),
			new TypeMapping("CALC", "unknown"),
			new TypeMapping("EXTERNAL", "unknown"),
			new TypeMapping("FIRST", "unknown"),
			new TypeMapping("LAST", "unknown"),
			new TypeMapping("UNKNOWN", "unknown"),
						
			//* FALL-THRU case for null or unmapped type
			new TypeMapping("", "unsupported")
		};
		
	
		// Each entry pairs a display name with a portable property name and the query item role.
		// The role is the underscore-prefixed form, for example "levelNumber" becomes
		// "_levelNumber" with datatype int32.
		mPredefinedAttributes = new PredefinedAttribute[] 
		{
				new PredefinedAttribute(	"Dimension Unique Name", 		//* name 
											"Dimension Unique Name", 		//* description
											"dimensionUniqueName",			//* portable ppty name
											"character",					//* datatype
											"_dimensionUniqueName"),		//* for query item
				
				new PredefinedAttribute(	"Hierarchy Unique Name", 		//* name 
											"Hierarchy Unique Name", 		//* description
											"hierarchyUniqueName",			//* portable ppty name
											"character",					//* datatype
											"_hierarchyUniqueName"),		//* for query item
				
				new PredefinedAttribute(	"Level Label", 					//* name 
											"Level Label", 					//* description
											"levelLabel",					//* portable ppty name
											"character",					//* datatype
											"_levelLabel"),					//* for query item
				
				new PredefinedAttribute(	"Level Number", 				//* name 
											"Level Number", 				//* description
											"levelNumber",					//* portable ppty name
											"int32",						//* datatype
											"_levelNumber"),				//* for query item
				
				new PredefinedAttribute(	"Level Unique Name", 			//* name 
											"Level Unique Name", 			//* description
											"levelUniqueName",				//* portable ppty name
											"character",					//* datatype
											"_levelUniqueName"),			//* for query item
				
				new PredefinedAttribute(	"Caption", 						//* name 
											"Caption", 						//* description
											"memberCaption",				//* portable ppty name
											"character",					//* datatype
											"_memberCaption"),				//* for query item
				
				new PredefinedAttribute(	"Member Description", 			//* name 
											"Member Description", 			//* description
											"description",					//* portable ppty name
											"character",					//* datatype
											"_memberDescription"),			//* for query item
				
				new PredefinedAttribute(	"Member Unique Name", 			//* name 
											"Member Unique Name", 			//* description
											"memberUniqueName",				//* portable ppty name
											"character",					//* datatype
											"_memberUniqueName"),			//* for query item
				
				new PredefinedAttribute(	"Parent Unique Name", 			//* name 
											"Parent Unique Name", 			//* description
											"parentUniqueName",				//* portable ppty name
											"character",					//* datatype
											"_parentUniqueName")			//* for query item
		
		};
		
		// This is kept outside the predefined list; its name matches the "_rollupType" property
		// requested in the member spec.
		mAttributeRollupType = new PredefinedAttribute(	"_rollupType", 			//* name 
														"_rollupType", 			//* description
														"_rollupType",			//* portable ppty name
														"character",				//* datatype
														"_rollupType");			//* for query item
		
	}
	
	
	/**
	 * This is a non-static inner class, so it can only be created through an MFWOLAPSchema
	 * instance, as the constructor does.
	 */
	final class PredefinedAttribute
	{
		public String		mName;
		public String		mDescription;
		public String		mExternalName;
		public String		mDatatype;
		public String		mRole;
		
		PredefinedAttribute(String aName, String aDescription, String aExternalName, String aDatatype, String aRole)
		{
			mName = aName;
			mDescription = aDescription;
			mExternalName = aExternalName;
			mDatatype = aDatatype;
			mRole = aRole;
		}
	}
	
	
	
	private static final class TypeMapping
	{
		private String	mOLAPType;
		private String	mMFWType;
		
		TypeMapping(String olapType, String mfwType)
		{
			mOLAPType = olapType;
			mMFWType = mfwType;
		}
	};
	
	
	/**
	 * Return the child object types of the first object spec with the
	 *  specified type
	 *      
	 * @param ridParent					the rid (imagine an object-tag in a SQL table) for 
	 *                                   the object type whose children to return
	 *                                   
	 * @return the child object rids, or null if none
	 */
	short[] getChildTypes(short ridParent)
	{
		short[] outChildTypes = null;
		// The loop stops at the first matching rid. The result is null both when no spec matches
		// and when the matching spec contains nothing.
		for (int idx = 0; ((outChildTypes == null) && (idx < mObjInfo.length)); idx++)
		{
			if (mObjInfo[idx].mObjRID == ridParent)
			{
				outChildTypes = mObjInfo[idx].mContains;
			}
		}
		
		return outChildTypes;
	}


	ArrayList<DimObjectSpec> getObjectSpecs(short ridType)
	{	
		// A capacity of 2 covers the largest number of specs sharing one rid in the table, namely
		// the two calculation specs.
		ArrayList<DimObjectSpec> outChildTypes = new ArrayList<DimObjectSpec>(2);
		
		//* small fixed-size array
		for (int idx = 0; (idx < mObjInfo.length); idx++)
		{
			//* don't return any REALLY_REALLY_REALLY_BAD type objects
			if ((mObjInfo[idx].mObjRID == ridType)
	            && (mObjInfo[idx].mObjOLAPType != MFWOLAPSchema.OLAP_TYPE_UNKNOWN))
			{
				outChildTypes.add(mObjInfo[idx]);
			}
		}
		
		return outChildTypes;
	}


	
	/**
	 * mappingArray must be non-empty, because the fallback reads its last entry. A null olapType
	 * matches nothing and therefore also gets the fallback.
	 */
	String mapType(String olapType, TypeMapping[] mappingArray)
	{
		int idx;
		
		for (idx = 0; (idx < mappingArray.length); idx++)
		{
			// Every table entry must have a non-null mOLAPType, since equals is called on it.
			if ((mappingArray[idx].mOLAPType).equals(olapType))
			{
				return (mappingArray[idx].mMFWType);
			}
		}		
		//* unmapped types fall through to the last entry
		return (mappingArray[idx-1].mMFWType);
	}

	
	/**
	 * Describes one kind of OLAP object: its rid, OLAP type, metadata class,
	 *  contained object types and the properties to request for it.
	 */
	static final class DimObjectSpec
	{
		/**
		 * The arrays are stored as given, not copied. A null contains means the object type has no
		 * child types.
		 */
		DimObjectSpec(short rid,
						short olapType,
						String metadataClass,
						short[] contains,
						String[] properties)
		{
			mObjRID				= rid;
			mObjOLAPType		= olapType;
			mMetadataClass		= metadataClass;
			mContains			= contains;
			mProperties			= properties;
			}

		/**
		 * return the object RID
		 * 
		 * @return		object rid
		 * 
		 */
		public short getObjRID()
		{
			return mObjRID;
		}


		/**
		 * return the OLAP object type
		 * <br><br>
		 * 
		 * @return		olap type, e.g. 
		 *				{@link MFWOLAPSchema#OLAP_TYPE_DIMENSION}
		 *              etc  
		 */
		public short getOLAPType()
		{
			return mObjOLAPType;
		}

		
		/**
		 * return the metadata class name used in requests
		 * 
		 * @return		metadata class, or null if none
		 */
		String getOLAPMetadataClass() 
		{
			return mMetadataClass;
		}
		

		/**
		 * return the property values associated with a given object
		 *  and known by this OLAP schema
		 * <br><br>
		 * 
		 * @return		properties
		 */
		public String[] getOLAPProperties()
		{
			return mProperties;
		}
		
		
		
		//* #############################################
		//* ##    attributes                           ##
		//* #############################################
		
		/**
		 * The RID of the object type
		 */
		private short			mObjRID				= -1;
		
		//* short key for an OLAP object type
		private short			mObjOLAPType		= -1;
		
		//* string name for metadata class
		private String			mMetadataClass		= null;
		
		//* rids of the contained object types
		private short[]			mContains			= null;
	
		//* ppty names to request
		private String[]		mProperties			= null;
		
	}

}

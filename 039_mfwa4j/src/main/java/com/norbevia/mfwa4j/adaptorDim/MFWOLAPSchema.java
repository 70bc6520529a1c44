package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.utilities.MFWMessage;

import java.util.ArrayList;

/**
 * generic MFWDim schema between norbevia objects and OLAP
 */
public final class MFWOLAPSchema {

	// Norbevia object OLAP types
	final static short OLAP_TYPE_UNKNOWN = 0;
	final static short OLAP_TYPE_ATTRIBUTE = 1;
	final static short OLAP_TYPE_CUBE = 2;
	final static short OLAP_TYPE_DIMENSION = 3;
	final static short OLAP_TYPE_HIERARCHY = 4;
	final static short OLAP_TYPE_LEVEL = 5;
	final static short OLAP_TYPE_MACRO = 6;
	final static short OLAP_TYPE_MEASURE = 7;
	final static short OLAP_TYPE_HIERARCHY_ROOT_MEMBER = 8;
	final static short OLAP_TYPE_HIERARCHY_CALCULATED_MEMBER = 9;
	final static short OLAP_TYPE_NAMED_SET = 10;
	final static short OLAP_TYPE_NAMED_SET_MEMBER = 11;
	final static short OLAP_TYPE_CUBE_DEFAULT_MEASURE = 12;
	final static short OLAP_TYPE_NAMED_SET_LEVEL_UNIQUE_NAMES = 13;
	final static short OLAP_TYPE_MEASURE_FOLDER = 14;
	final static short OLAP_TYPE_HIERARCHY_NAMED_SET = 15;


	/**
	 * Entries must stay in step with the OLAP_TYPE_ constants, since an OLAP type is used as the
	 * index; adding a type means adding its name at the matching position.
	 */
	final static String[] gOLAPTypeNames =	// OLAP tag names, indexed by OLAP type
		{
			"unknown"
			, "attribute"
			, "cube"
			, "dimension"
			, "hierarchy"
			, "level"
			, "macro"
			, "measure"
			, "hierarchyRootMember"
			, "HierarchyCalculatedMember"
			, "namedSet"
			, "namedSetMember"
			, "cubeDefaultMeasure"
			, "namedSetLevelsUniqueName"
			, "measureFolder"
			, "hierarchyNamedSet"
		};

	/**
	 * Pairs a Norbevia object resource ID with the OLAP type it maps to and the resource IDs it may
	 * contain. A null child array means the object has no children.
	 */
	public static final class DimObjectSpec
	{
		DimObjectSpec(short rid, short olapType, short[] contains) {
			mObjRID = rid;
			mObjOLAPType = olapType;
			mContains = contains;
		}
		short mObjRID = -1;
		short mObjOLAPType = OLAP_TYPE_UNKNOWN;
		/**
		 * Measure and measure folder list themselves here, so callers walking children must allow
		 * nesting of the same type.
		 */
		short[] mContains = null;	// Norbevia object Resource ID's this wrapper object contains
	}

	final static String CUBE_TYPE_ROLAP = "RO";
	final static String CUBE_TYPE_TMR = "TMR";

	static DimObjectSpec[] gObjInfo = null;

	static {
		MFWModelRes gRes = MFWModelRes.getInstance();

		// Order matters: getChildTypes uses the first entry per RID and getObjectSpecs returns
		// matches in this order. RID_calculation appears twice so that it maps to both named set
		// and macro.
		gObjInfo = new DimObjectSpec[] {
				// rid,											OLAP Type				Children Resource IDs
				new DimObjectSpec(gRes.RID_namespace,			OLAP_TYPE_UNKNOWN,		new short[] { gRes.RID_dimension, gRes.RID_calculation } ),
				new DimObjectSpec(gRes.RID_dimension,			OLAP_TYPE_DIMENSION,	new short[] { gRes.RID_hierarchy, gRes.RID_measure } ),
				new DimObjectSpec(gRes.RID_hierarchy,			OLAP_TYPE_HIERARCHY,	new short[] { gRes.RID_level, gRes.RID_queryItem, gRes.RID_hierarchyNamedSet} ),
				new DimObjectSpec(gRes.RID_level,				OLAP_TYPE_LEVEL,		new short[] { gRes.RID_queryItem } ),
				new DimObjectSpec(gRes.RID_measure,				OLAP_TYPE_MEASURE,		new short[] { gRes.RID_measure } ),
				new DimObjectSpec(gRes.RID_queryItem,			OLAP_TYPE_ATTRIBUTE,	null ),
				new DimObjectSpec(gRes.RID_rootMember,			OLAP_TYPE_HIERARCHY_ROOT_MEMBER, null ),
				new DimObjectSpec(gRes.RID_calculatedMember,	OLAP_TYPE_HIERARCHY_CALCULATED_MEMBER, null ),
				new DimObjectSpec(gRes.RID_hierarchyNamedSet,	OLAP_TYPE_HIERARCHY_NAMED_SET, null ),
				new DimObjectSpec(gRes.RID_calculation,			OLAP_TYPE_NAMED_SET,	null ),
				new DimObjectSpec(gRes.RID_calculation,			OLAP_TYPE_MACRO,		null ),
				new DimObjectSpec(gRes.RID_cubeDefaultMeasure,	OLAP_TYPE_CUBE_DEFAULT_MEASURE,	null ),
				new DimObjectSpec(gRes.RID_measureFolder,		OLAP_TYPE_MEASURE_FOLDER,	new short[] { gRes.RID_measure, gRes.RID_measureFolder } ),
		};
	}


	public final static class PredefinedAttribute {
		PredefinedAttribute(MFWMessage aNameMsg, MFWMessage aDescriptionMsg, String aExternalName,
				String aDatatype, String aPrecision, String aRole)
		{
			mNameMsg 			= aNameMsg;
			mDescriptionMsg 	= aDescriptionMsg;
			mExternalName 		= aExternalName;
			mDatatype 			= aDatatype;
			mPrecision 			= aPrecision;
			mRole 				= aRole;
		}

		public MFWMessage mNameMsg = null;			// 	 User Interface name
		public MFWMessage mDescriptionMsg = null;	//	 User Interface description
		public String mExternalName = null;		// 	 External name as used by Norbevia
		public String mDatatype = null;			//	 Datatype name
		public String mPrecision = null;			//	 Precision
		public String mRole = null;				//	 Role name
	}
	/**
	 * Fixed attributes every member exposes. Precision "0" goes with character types and "10" with
	 * the int32 level number.
	 */
	static PredefinedAttribute[] gPredefinedAttributes = null;
	static {
		gPredefinedAttributes = new PredefinedAttribute[] {
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_DIMENSION_UNIQUE_NAME_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_DIMENSION_UNIQUE_NAME_DESCRIPTION", null),	 				// 	 User Interface description
						"dimensionUniqueName",																// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_dimensionUniqueName"																//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_HIERARCHY_UNIQUE_NAME_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_HIERARCHY_UNIQUE_NAME_DESCRIPTION", null),	 				// 	 User Interface description
						"hierarchyUniqueName",																// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_hierarchyUniqueName"																//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_LEVEL_LABEL_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_LEVEL_LABEL_DESCRIPTION", null),	 						// 	 User Interface description
						"levelLabel",																		// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_levelLabel"																		//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_LEVEL_NUMBER_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_LEVEL_NUMBER_DESCRIPTION", null),						// 	 User Interface description
						"levelNumber",																		// 	 External name
						"int32",																			//	 Datatype name
						"10",																				//	 Precision
						"_levelNumber"																		//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_LEVEL_UNIQUE_NAME_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_LEVEL_UNIQUE_NAME_DESCRIPTION", null),						// 	 User Interface description
						"levelUniqueName",																	// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_levelUniqueName"																	//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_CAPTION_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_CAPTION_DESCRIPTION", null),							// 	 User Interface description
						"memberCaption",																	// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_memberCaption"																	//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_MEMBER_DESCRIPTION_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_MEMBER_DESCRIPTION_DESCRIPTION", null),				// 	 User Interface description
						"description",																		// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_memberDescription"																//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_MEMBER_UNIQUE_NAME_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_MEMBER_UNIQUE_NAME_DESCRIPTION", null),				// 	 User Interface description
						"memberUniqueName",																	// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_memberUniqueName"																	//	 Role name
				),
				new PredefinedAttribute(new MFWMessage("mfwa4j", "DIM_UI_PARENT_UNIQUE_NAME_NAME", null),	// 	 User Interface name
						new MFWMessage("mfwa4j", "DIM_UI_PARENT_UNIQUE_NAME_DESCRIPTION", null),				// 	 User Interface description
						"parentUniqueName",																	// 	 External name
						"character",																		//	 Datatype name
						"0",																				//	 Precision
						"_parentUniqueName"																	//	 Role name
				)
		};
	}

	short[] getChildTypes(short ridParent) {
		short[] outChildTypes = null;
		// The loop stops at the first entry whose RID matches, so for a RID listed twice, such as
		// RID_calculation, only the earlier entry's children are returned. A RID with no entry, or
		// whose entry lists no children, yields null rather than an empty array.
		for (int idx = 0 ; outChildTypes == null && idx < gObjInfo.length ; idx++) {
			if (gObjInfo[idx].mObjRID == ridParent) {
				outChildTypes = gObjInfo[idx].mContains;
			}
		}
		return outChildTypes;
	}

	ArrayList<DimObjectSpec> getObjectSpecs(short ridType) {
		MFWModelRes gRes = MFWModelRes.getInstance();

		// The initial capacity of 2 fits the largest match count the table gives, RID_calculation
		// having two entries. A RID with no entry returns an empty list, never null.
		ArrayList<DimObjectSpec>outChildTypes = new ArrayList<DimObjectSpec>(2);
		// all root member variants map to the root member specs
		if (ridType == gRes.RID_rootCaption
				|| ridType == gRes.RID_rootMUN
				|| ridType == gRes.RID_rootMemberRollup
				|| ridType == gRes.RID_multiRoot)
		{
			// Root caption, root MUN, root rollup and multi-root RIDs have no table entries of
			// their own, so they are folded into RID_rootMember before the lookup.
			ridType = gRes.RID_rootMember;
		}
		for (int idx = 0 ; idx < gObjInfo.length ; idx++) {
			// Every matching entry is collected, so RID_calculation yields two specs, named set
			// then macro, in table order. The namespace entry is skipped because its OLAP type is
			// unknown; it serves only as a parent in getChildTypes.
			if (gObjInfo[idx].mObjRID == ridType && gObjInfo[idx].mObjOLAPType != OLAP_TYPE_UNKNOWN) {
				outChildTypes.add(gObjInfo[idx]);
			}
		}
		return outChildTypes;
	}
}

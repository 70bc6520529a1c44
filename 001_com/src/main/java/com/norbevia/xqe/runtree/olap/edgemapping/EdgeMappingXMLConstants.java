/*
 * Holds the fixed strings the edge mapping shares: punctuation used to build and parse textual ids
 * and tuple dumps, a marker searched for in member unique names, and the names of XML attributes
 * and elements read from input nodes or written to traces. The class is final and holds only
 * static String constants, so the values themselves are the contract. Changing a value changes
 * which attribute captureHierarchy reads, what OLAPContextColumn writes for its lock state, and
 * what text stringToIntegerList can parse back.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

/**
 * String constants and XML element and attribute names used by the edge mapping.
 */
public final class EdgeMappingXMLConstants {

	/* ==============================
	 * Attribute values and constants
	 * =============================*/
	public static final String OPEN_CURLY_BRACKET =
		"{";
	/**
	 * The curly brackets wrap tupleCollectionToString output, and each tuple inside is wrapped in
	 * parentheses with its members joined by a bare COMMA, e.g. two tuples with members a,b and c
	 * give "{(a,b),(c)}".
	 */
	public static final String CLOSE_CURLY_BRACKET =
		"}";
	/**
	 * createNodeIdString places this after the node name, so name X with id 7 gives "X(Id=7)".
	 * stringToIntegerList treats text holding neither parenthesis as a single value, e.g. "4"
	 * gives [4], and otherwise parses only what lies between them.
	 */
	public static final String OPEN_PARENTHESYS =
		"(";
	public static final String CLOSE_PARENTHESYS =
		")";
	public static final String EQUALS =
		"=";
	/**
	 * COMMA alone separates members inside a tuple dump. Joined with SPACE it forms the
	 * two-character separator of id lists, and stringToIntegerList steps exactly two characters
	 * past each match, so the pair must stay two characters long. Example: the list [3, 5, 8] is
	 * written in reverse as "(8, 5, 3)", and parsing that text gives [8, 5, 3].
	 */
	public static final String COMMA =
		",";
	public static final String SPACE =
		" ";
	/**
	 * Sits between the parentheses of a node id string, directly before the id digits.
	 */
	public static final String ID_EQUALS =
		"Id=";
	/**
	 * tupleToString and tupleCollectionToString write a literal with this same text for null
	 * members and null tuples.
	 */
	public static final String NULL =
		"null";

	/**
	 * isNoMemberUniqueName looks for this text anywhere in a unique name with indexOf, not only at
	 * its end, so "[H].[NOMEMBER]" and "[H].[NOMEMBER].[x]" both count as no-member names.
	 */
	public static final String NOMEMBER_MUN_LASTPART =
		".[NOMEMBER]";
	
	
	/*********************** BEGIN xml element/attributes **************************************************************/	
	public static final String ACTION_NAME = 
		"actionName";


	/* =====================================================
	 * Edge map attributes and element's node names
	 * =====================================================*/	
	public static final String EDGE_ELEMENT =
		"element";	
	public static final String COLUMNS =
		"columns";
	public static final String ROWS =
		"rows";
	/**
	 * Atributes
	 */
	
	/** CELL INFORMATION **/
	public static final String A_EDGE_ELEMENT_ID=
		"elementId";
	public static final String A_OF=
		"of";
	public static final String A_TO =
		"to";
	public static final String A_TUPLE_POSITION =
		"tuplePosition";
	/** CELL INFORMATION **/
	/** COLUMN INFORMATION **/
	public static final String A_OWNER=
		"owner";
	/** COLUMN INFORMATION **/

	public static final String A_NEW_UNIQUE_NAME =
		"newUniqueName";
	public static final String A_NEW_V5_NAME =
		"newV5Name";
	public static final String A_NEW_V5_CAPTION =
		"newV5Caption";

	/**
	 * ROWSETs
	 */
	public static final String A_SOURCE =
		"source";
	/** ROWSET INFORMATION attributes **/
	public static final String A_ROWSET_EDGE_ORDINAL=
		"rowsetEdgeOrdinal";
	public static final String A_ROWSET_ID=
		"rowsetId";
	public static final String A_ROWSET_NAME=
		"rowsetName";
	/** ROWSET INFORMATION **/	
	/** DATAITEM INFORMATION attributes **/
	public static final String A_DATAITEM_INDEX =
		"dataItemIndex";
	public static final String A_DATA_ITEM_INDEXES_PROJECTING_SAME_SET =
		"dataitemIndixesProjectingSameSet";
	public static final String A_DATAITEM_NAME =
		"dataItemName";								
	/**
	 * captureHierarchy reads this attribute from the input element: when it is missing or empty,
	 * no hierarchy is captured and null is returned, otherwise its value is passed to
	 * AbstractOLAPColumn.bindHierarchy. E_HIERARCHY holds the same text, but XML keeps element
	 * names and attribute names apart.
	 */
	public static final String A_HIERARCHY =
		"hierarchy";
	public static final String A_IS_HIERARCHY_NORMALIZATION =
		"isHierarchyNormalization";
	public static final String A_IS_QUERY_CALCULATION =
		"isQueryCalculation";
	public static final String A_IS_CALCULATION_CM =
		"isCalculationCM";
	public static final String A_IS_V5_CALCULATED_MEMBER =
		"isV5CalculatedMember";
	public static final String A_IS_REPORT_SUMMARY  =
		"isReportSummary";
	public static final String A_IS_CONTEXT_MEMBER =
		"isContextMember";
	public static final String A_IS_RAGGED_COMPENSATION =
		"isRaggedCompensation";
	public static final String A_IS_UNBALANCED_COMPENSATION =
		"isUnbalancedCompensation";
	public static final String A_RAGGED =
		"ragged";
	public static final String A_UMBALANCED =
		"unbalanced";
	/** DATAITEM INFORMATION **/
	public static final String A_VALUE =
		"value";
	public static final String A_EDGE_ORDINAL =
		"edgeOrdinal";
	public static final String A_EDGE_NAME =
		"edgeName";
	
	public static final String A_CUBE =
		"cube";
	
	public static final String A_IS_DONE =
		"isDone";

	public static final String A_PREVIOUS_MEMBER =
		"prevMember";
	public static final String A_CURRENT_MEMBER =
		"currMember";
	
	public static final String A_RENDERED =
		"rendered";
	public static final String A_COULD_RESOLVE_TO_EMPTY_SET =
		"couldResolveToEmptySet";
	public static final String A_SUPPRESSED =
		"suppressed";
	public static final String A_REMOVED =
		"removed";	
	public static final String A_CURRENT_TUPLE =
		"tuple";
	public static final String A_UNBALANCED_TUPLE =
		"unbalancedTuple";	
	public static final String A_POSTPONED_FOR_UNBLANCED_HANDLING =
		"postponedForUnbalancedHandling";
	public static final String A_LAST_ACCEPTED_TUPLE =
		"lastAcceptedTuple";
	public static final String A_NEXT_ROW_INDEX  =
		"nextRowIdex";
	public static final String A_IS_NESTING_SAME_HIERARCHY =
		"isNestingSameHierarchy";
	public static final String A_IS_USING_HIERARCHIZE =
		"isUsingHierarchize";

	public static final String A_ROWS_ADDED_BASE_ON_EDGE_POSITION =
		"rowsAddedBaseOnEdgePosition";

	public static final java.lang.String A_FROM =
		"from";
	
	public static final java.lang.String A_ANCESTOR_DEPTH =
		"ancestorDepth";
	
	public static final java.lang.String A_RESET_CYCLE =
		"resetCycle";
	
	public static final String A_COGMDXGROUP =
		"CogMDXGroup";
	public static final String A_COGMDXGROUP_ID =
		"CogMDXGroupId";

	public static final String A_IS_TAG =
		"isTag";
	
	/**
	 * OLAPRowCycle specifics
	 */
	public static final String A_IS_FILLER_TAG_ROW =
		"isFillerTagRow";
	public static final String A_IS_MULTI_HIERARCHY =
		"isMultiHierarchy";
	/** 
	 * Context column specifics 
	 */
	public static final String A_IS_LOCKED = 
		"isLocked";
	public static final String A_IS_MUN_DESCRIPTOR_FIXED =
		"isMunDescriptorFixed";
	/**
	 * MUNDescriptor specifics
	 */
	public static final String A_V5_HIERARCHIES = 
		"v5Hierarchies";
	
	public static final String A_EDGE_HAS_MDX_NON_EMPTY  =
		"edgeHasMDXNonEmpty";

	public static final String A_IGNORE_MEMBER_LIST_INDEX =
		"ignoreMemberListIndex";
	
	public static final String AV_EACH_TIME =
		"eachTime";
	
	public static final String AV_ON_NEW =
		"onNew";
	
	/** 
	 * RenameV5 specifics
	 */
	public static final String A_V5_MEMBER_NAME  =
		"v5MemberName";
	public static final String A_V5_MEMBER_CAPTION =
		"v5MemberCaption";
	/** 
	 * EdgeElement target specifics
	 */
	public static final String A_TARGET_UNIQUE_NAME  =
		"targetUniqueName";
	/** 
	 * MUNDescriptor specifics
	 */
	public static final String A_UNIQUE_NAME   =
		"uniqueName";
	public static final String A_TYPE  =
		"type";
	public static final String A_CM  =
		"CM";
	public static final String A_HUN =
		"HUN";
	public static final String A_LUN =
		"LUN";
	public static final String A_MUN =
		"MUN";
	public static final String A_DM  =
		"DM";
	public static final String A_MUN_AND_HUN =
		"MUN_AND_HUN";
	public static final String A_MUN_AND_LUN =
		"MUN_AND_LUN";
	public static final String A_NLC_REPLACEMENT =
		"NLC_REPLACEMENT";
		
	
	
	public static final String  A_IS_CALCULATION =
		"isCalculation";
	public static final String A_IS_NOMEMBER =
		"isNoMember";
	public static final String A_IS_REPORT_HIERARCHY =
		"isReportHierarchy";

	public static final String A_GENERATED_CONTEXT_PROVIDES_SPACER_MEMBER =
		"generatedContextProvidesSpacerMember";
	public static final String A_MATCHED_BY_A_GENERATED_CONTEXT_MEMBER =
		"matchedByAGeneratedContextMember";
	public static final String A_SPACER_MEMBER =
		"spacerMember"; 
	public static final String A_ROWS_LINKED_TO_THIS =
		"rowsLinkedToThis";
	public static final String A_LINKED_ROW_WAS_RENDERED =
		"linkedRowWasRendered";
	
	
	/*********************** END Attributes **************************************************************/
	
	/*********************** BEGIN xml element **************************************************************/
	public static final String E_ACTIONS =
		"actions";
	public static final String E_RULES =
		"rules";
	public static final String E_CALCULATED_MUNS =
		"calculatedMUNs";
	public static final String E_CALCULATED_MEMBER =
		"calculatedMember";
	public static final String E_ANCESTOR_QUERY =
		"ancestorQuery";
	public static final String E_MISSING_MEMBER_QUERY =
		"missingMemberQuery";
	public static final String E_HIERARCHY =
		"hierarchy";
	public static final String E_LEVEL =
		"level";
	public static final String E_MEMBER =
		"member";
	
	public static final String E_MEMBER_DESCRIPTOR =
		"memberDescriptor";
	public static final String E_MEMBER_DESCRIPTORS =	
		"memberDescriptors";

}

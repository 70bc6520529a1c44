/*
 * Holds the attribute and element names shared by the decoration rule classes. Capture reads these
 * names from the rule XML, dump writes them to the trace, and the checksum maps use them as keys.
 * A name must stay the same in all three places for a captured rule to round-trip. Most constants
 * are protected and so are visible only to this package and subclasses. The rule id and the two
 * associated-rule names are public.
 */
package com.norbevia.xqe.runtree.olap.decoration;

/**
 * XQE OLAP Decoration Rules constant strings
 * 
 */
public class OLAPDecorationRulesStrings {

	public static final String STRING_RULE_ID = "ruleId";
	
	protected static final String STRING_ROWSET_EDGE_ORDINAL = "rowsetEdgeOrdinal";

	protected static final String STRING_ROWSET_ID = "rowsetId";

	protected static final String STRING_OLAP_ASSOCIATED_DATAITEM = "OLAPAssociatedDataItem";

	protected static final String STRING_ROWSET_NAME = "rowsetName";

	protected static final String STRING_DATAITEM_INDEX = "dataItemIndex";

	protected static final String STRING_DATAITEM_NAME = "dataItemName";

	protected static final String LAST_DECORATION_FOR_TUPLE = "lastDecorationForTuple";

	protected static final String STRING_V5_NAME = "v5MemberName";

	protected static final String STRING_V5_CAPTION = "v5MemberCaption";

	protected static final String ZERO = "0";

	protected static final String IS_V5_QUERY_CALCULATION = "isV5QueryCalculation";

	/**
	 * OLAPMemberDecorationRules uses this as the attribute read in capture, the attribute written
	 * in dump and the checksum key, so renaming it changes all three at once.
	 */
	protected static final String MEMBER_NAME = "memberName";

	protected static final String TUPLE_POSITION = "tuplePosition";

	protected static final String IS_SUMMARY = "isSummary";

	protected static final String PRECEDING_MEMBER_NAME = "precedingMemberName";

	protected static final String TAG_TYPE = "tagType";

	protected static final String HIERARCHY = "hierarchy";

	protected static final String MEMBER_UNIQUE_NAME = "memberUniqueName";

	protected static final String LEVEL_NUMBER = "levelNumber";

	protected static final String LEVEL_LABEL = "levelLabel";

	protected static final String PARENT_LEVEL_NUMBER = "parentLevelNumber";

	protected static final String HIERARCHY_UNIQUE_NAME = "hierarchyUniqueName";
	
	protected static final String ASSOCIATED_NESTED_ROWSET_ELEMENT_NAME = "OLAPAssociatedNestedRowset";

	/**
	 * Public, unlike most constants here, so code outside the package can refer to it.
	 */
	public static final String ASSOCIATED_RULE_DIFF_HIER = "associatedRuleDiffHier";

	public static final String ASSOCIATED_RULE_SAME_HIER = "associatedRuleSameHier";

}

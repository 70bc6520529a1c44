/*
 * Keeps the registry of expression node types: a contiguous run of integer codes, one name string
 * per code, and a factory that builds a node object for a code. Lookups go from name to code
 * through NAME_TO_TYPE_MAP, from code to name through the getNodeTypeName switch, and from code to
 * a new node through the getNodeByType switch. getV5ExpElementByName chains the map and the
 * factory. The map is filled once in the static initializer and is only read afterward. The three
 * tables cover the same 137 codes with the same names, so a new node type needs a constant, a map
 * entry and a case in both switches.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;

import java.util.HashMap;

/**
 * Holds only static members. Because the class is abstract and its only constructor is private, it
 * cannot be instantiated and cannot be subclassed outside its own body. All use goes through the
 * constants and static methods below.
 */
abstract public class V5ExpNodeTypeEnum {
	
	//V5 Expression node type range
	public static final int V5EXP_NODE_START = 201002;
	/**
	 * Upper end of the range. The chain below stops at 201149, which leaves 301002 - 201149 =
	 * 99853 values up to and including this bound.
	 */
	public static final int V5EXP_NODE_END = 301002;
	
	/**
	 * Each code after this one is defined as the previous code plus one, so all the codes are
	 * distinct and contiguous. They are compile-time constants with distinct values, which is what
	 * lets them serve as case labels in the switches below. Inserting a constant in the middle of
	 * the chain renumbers every later code. For example, a new line placed after this one would
	 * move V5_EXP_LIKE_EXP from 201004 to 201005. Appending after the last constant leaves
	 * existing numbers unchanged.
	 */
	public static final int V5_EXP_LOGICAL_EXP = V5EXP_NODE_START + 1;
	public static final int V5_EXP_LIKE_EXP = V5_EXP_LOGICAL_EXP + 1;
	public static final int V5_EXP_CONTAINS_EXP = V5_EXP_LIKE_EXP + 1;
	public static final int V5_EXP_STARTSWITH_EXP = V5_EXP_CONTAINS_EXP + 1;
	public static final int V5_EXP_ENDSWITH_EXP = V5_EXP_STARTSWITH_EXP + 1;
	public static final int V5_EXP_BETWEEN_EXP = V5_EXP_ENDSWITH_EXP + 1;
	public static final int V5_EXP_ISMISSING_EXP = V5_EXP_BETWEEN_EXP + 1;
	public static final int V5_EXP_ISNULL_EXP = V5_EXP_ISMISSING_EXP + 1;
	public static final int V5_EXP_IN_EXP = V5_EXP_ISNULL_EXP + 1;
	public static final int V5_EXP_INRANGE_EXP = V5_EXP_IN_EXP + 1;
	public static final int V5_EXP_COMPARISON_EXP = V5_EXP_INRANGE_EXP + 1;
	public static final int V5_EXP_VALUEEXP_EXP = V5_EXP_COMPARISON_EXP + 1;
	public static final int V5_EXP_PASSTHROUGH = V5_EXP_VALUEEXP_EXP + 1;
	public static final int V5_EXP_MACRO = V5_EXP_PASSTHROUGH + 1;
	public static final int V5_EXP_IF_EXP = V5_EXP_MACRO + 1;
	public static final int V5_EXP_CASE_EXP = V5_EXP_IF_EXP + 1;
	public static final int V5_EXP_CASEWHEN_CLAUSE = V5_EXP_CASE_EXP + 1;
	public static final int V5_EXP_LOOKUP_EXP = V5_EXP_CASEWHEN_CLAUSE + 1;
	public static final int V5_EXP_LOOKUPMAP = V5_EXP_LOOKUP_EXP + 1;
	public static final int V5_EXP_LITERAL_RANGE = V5_EXP_LOOKUPMAP + 1;
	public static final int V5_EXP_LITERAL_NULL = V5_EXP_LITERAL_RANGE + 1;
	public static final int V5_EXP_PARAMETER = V5_EXP_LITERAL_NULL + 1;
	public static final int V5_EXP_LITERAL_SPECIAL = V5_EXP_PARAMETER + 1;
	public static final int V5_EXP_LITERAL_VALUE = V5_EXP_LITERAL_SPECIAL + 1;
	public static final int V5_EXP_MEMBER_PARAMETER = V5_EXP_LITERAL_VALUE + 1;
	public static final int V5_EXP_MEMBER_UNIQUE_NAME = V5_EXP_MEMBER_PARAMETER + 1;
	/**
	 * Value 201003 + 26 = 201029. This constant has no entry in NAME_TO_TYPE_MAP and no case in
	 * either switch. As a result, getNodeTypeName returns "Unknown" for it, getNodeByType returns
	 * null, and no name string resolves to it.
	 */
	public static final int V5_EXP_BOUND_TO_METADATA = V5_EXP_MEMBER_UNIQUE_NAME + 1;
	public static final int V5_EXP_MULTIPART_IDENTIFIER = V5_EXP_BOUND_TO_METADATA + 1;
	public static final int V5_EXP_VALUE_SUMMARY_FCN = V5_EXP_MULTIPART_IDENTIFIER + 1;
	public static final int V5_EXP_MEMBER_SUMMARY_FCN = V5_EXP_VALUE_SUMMARY_FCN + 1;
	public static final int V5_EXP_VALUE_ANALYTIC_FCN = V5_EXP_MEMBER_SUMMARY_FCN + 1;
	public static final int V5_EXP_MEMBER_ANALYTIC_FCN = V5_EXP_VALUE_ANALYTIC_FCN + 1;
	public static final int V5_EXP_MOVING_RUNNING_FCN = V5_EXP_MEMBER_ANALYTIC_FCN + 1;
	public static final int V5_EXP_AGGREGATE_AT_CLAUSE = V5_EXP_MOVING_RUNNING_FCN + 1;
	public static final int V5_EXP_AGGREGATE_BREAK_CLAUSE = V5_EXP_AGGREGATE_AT_CLAUSE + 1;
	public static final int V5_EXP_AGGREGATE_TUPLE_CLAUSE = V5_EXP_AGGREGATE_BREAK_CLAUSE + 1;
	public static final int V5_EXP_AGGREGATE_WITHIN_CLAUSE = V5_EXP_AGGREGATE_TUPLE_CLAUSE + 1;
	public static final int V5_EXP_SCALAR_FCN = V5_EXP_AGGREGATE_WITHIN_CLAUSE + 1;
	public static final int V5_EXP_STRING_FCN = V5_EXP_SCALAR_FCN + 1;
	public static final int V5_EXP_GENERIC_FCN = V5_EXP_STRING_FCN + 1;
	public static final int V5_EXP_FIRSTFROMSET_FCN = V5_EXP_GENERIC_FCN + 1;
	public static final int V5_EXP_REMAINDERSET_FCN= V5_EXP_FIRSTFROMSET_FCN + 1;
	public static final int V5_EXP_ANCESTOR_FCN = V5_EXP_REMAINDERSET_FCN + 1;										
	public static final int V5_EXP_ANCESTORS_FCN = V5_EXP_ANCESTOR_FCN + 1;
	public static final int V5_EXP_BOTTOMCOUNT_FCN = V5_EXP_ANCESTORS_FCN + 1;
	public static final int V5_EXP_BOTTOMPERCENT_FCN = V5_EXP_BOTTOMCOUNT_FCN + 1;
	public static final int V5_EXP_BOTTOMSUM_FCN = V5_EXP_BOTTOMPERCENT_FCN + 1;										
	public static final int V5_EXP_CAPTION_FCN = V5_EXP_BOTTOMSUM_FCN + 1;
	public static final int V5_EXP_CAST_FCN = V5_EXP_CAPTION_FCN + 1;
	public static final int V5_EXP_CASTTARGET = V5_EXP_CAST_FCN + 1;										
	public static final int V5_EXP_CHILDREN_FCN = V5_EXP_CASTTARGET + 1;
	public static final int V5_EXP_CLOSINGPERIOD_FCN = V5_EXP_CHILDREN_FCN + 1;
	public static final int V5_EXP_COALESCE_FCN = V5_EXP_CLOSINGPERIOD_FCN+ 1;									
	public static final int V5_EXP_COMPLETETUPLE_FCN = V5_EXP_COALESCE_FCN + 1;
	public static final int V5_EXP_COUSIN_FCN = V5_EXP_COMPLETETUPLE_FCN + 1;
	public static final int V5_EXP_CURRENTMEASURE_FCN = V5_EXP_COUSIN_FCN + 1;									
	public static final int V5_EXP_CURRENTMEMBER_FCN = V5_EXP_CURRENTMEASURE_FCN + 1;
	/**
	 * Value 201003 + 57 = 201060, placed between two function codes. References, literals and
	 * functions are interleaved in the chain, so a code's number does not tell its kind.
	 */
	public static final int V5_EXP_BOUND_DATAITEM_REFERENCE = V5_EXP_CURRENTMEMBER_FCN + 1;
	public static final int V5_EXP_DEFAULTMEMBER_FCN = V5_EXP_BOUND_DATAITEM_REFERENCE + 1;
	public static final int V5_EXP_DESCENDANTS_FCN = V5_EXP_DEFAULTMEMBER_FCN + 1;									
	public static final int V5_EXP_EMPTYSET_FCN = V5_EXP_DESCENDANTS_FCN + 1;
	public static final int V5_EXP_EXCEPT_FCN = V5_EXP_EMPTYSET_FCN + 1;
	public static final int V5_EXP_EXTRACT_FCN = V5_EXP_EXCEPT_FCN + 1;									
	public static final int V5_EXP_FILTER_FCN = V5_EXP_EXTRACT_FCN + 1;
	public static final int V5_EXP_FIRSTCHILD_FCN = V5_EXP_FILTER_FCN + 1;	
	public static final int V5_EXP_FIRSTSIBLING_FCN = V5_EXP_FIRSTCHILD_FCN + 1;									
	public static final int V5_EXP_FORMAT_FCN = V5_EXP_FIRSTSIBLING_FCN + 1;
	public static final int V5_EXP_GENERATE_FCN = V5_EXP_FORMAT_FCN + 1;
	public static final int V5_EXP_HEAD_FCN = V5_EXP_GENERATE_FCN + 1;										
	public static final int V5_EXP_HIERARCHIZE_FCN = V5_EXP_HEAD_FCN + 1;
	public static final int V5_EXP_HIERARCHY_FCN = V5_EXP_HIERARCHIZE_FCN + 1;
	public static final int V5_EXP_INTERSECT_FCN = V5_EXP_HIERARCHY_FCN + 1;										
	public static final int V5_EXP_ISEMPTY_FCN = V5_EXP_INTERSECT_FCN + 1;
	public static final int V5_EXP_ITEM_FCN = V5_EXP_ISEMPTY_FCN + 1;
	public static final int V5_EXP_LAG_FCN = V5_EXP_ITEM_FCN + 1;											
	public static final int V5_EXP_LASTCHILD_FCN = V5_EXP_LAG_FCN + 1;
	public static final int V5_EXP_LASTPERIODS_FCN = V5_EXP_LASTCHILD_FCN + 1;
	public static final int V5_EXP_LASTSIBLING_FCN = V5_EXP_LASTPERIODS_FCN + 1;											
	public static final int V5_EXP_LEAD_FCN = V5_EXP_LASTSIBLING_FCN + 1;
	public static final int V5_EXP_LEVEL_FCN = V5_EXP_LEAD_FCN + 1;
	public static final int V5_EXP_LEVELS_FCN= V5_EXP_LEVEL_FCN + 1;											
	/**
	 * Value 201084. Like V5_EXP_BOUND_TO_METADATA, this constant has no map entry and no switch
	 * case, so it can neither be named nor built through this class.
	 */
	public static final int V5_EXP_LITERAL_PROMPT = V5_EXP_LEVELS_FCN + 1;
	public static final int V5_EXP_MEMBER_FCN = V5_EXP_LITERAL_PROMPT + 1;
	public static final int V5_EXP_MEMBERS_FCN = V5_EXP_MEMBER_FCN + 1;										
	public static final int V5_EXP_NESTEDSET_FCN = V5_EXP_MEMBERS_FCN + 1;
	public static final int V5_EXP_NEXTMEMBER_FCN= V5_EXP_NESTEDSET_FCN + 1;									
	public static final int V5_EXP_NULLIF_FCN = V5_EXP_NEXTMEMBER_FCN + 1;
	public static final int V5_EXP_OPENINGPERIOD_FCN = V5_EXP_NULLIF_FCN + 1;
	public static final int V5_EXP_ORDER_FCN = V5_EXP_OPENINGPERIOD_FCN + 1;											
	public static final int V5_EXP_ORDINAL_FCN = V5_EXP_ORDER_FCN + 1;
	public static final int V5_EXP_PARALLELPERIOD_FCN = V5_EXP_ORDINAL_FCN + 1;	
	public static final int V5_EXP_PARENT_FCN= V5_EXP_PARALLELPERIOD_FCN + 1;											
	public static final int V5_EXP_PERIODSTODATE_FCN = V5_EXP_PARENT_FCN + 1;
	public static final int V5_EXP_PREVMEMBER_FCN = V5_EXP_PERIODSTODATE_FCN + 1;
	public static final int V5_EXP_BOUND_QUERYITEM_REFERENCE = V5_EXP_PREVMEMBER_FCN + 1;										
	public static final int V5_EXP_ROLEVALUE_FCN = V5_EXP_BOUND_QUERYITEM_REFERENCE + 1;
	public static final int V5_EXP_ROOTMEMBER_FCN = V5_EXP_ROLEVALUE_FCN + 1;
	public static final int V5_EXP_ROOTMEMBERS_FCN = V5_EXP_ROOTMEMBER_FCN + 1;										
	public static final int V5_EXP_SET_FCN = V5_EXP_ROOTMEMBERS_FCN + 1;
	public static final int V5_EXP_SIBLINGS_FCN = V5_EXP_SET_FCN + 1;
	public static final int V5_EXP_BOUND_SQLQUERYITEM_REFERENCE = V5_EXP_SIBLINGS_FCN + 1;										
	public static final int V5_EXP_SUBSET_FCN = V5_EXP_BOUND_SQLQUERYITEM_REFERENCE + 1;
	public static final int V5_EXP_TAIL_FCN = V5_EXP_SUBSET_FCN + 1;
	public static final int V5_EXP_TOPCOUNT_FCN= V5_EXP_TAIL_FCN + 1;										
	public static final int V5_EXP_TOPPERCENT_FCN = V5_EXP_TOPCOUNT_FCN + 1;
	public static final int V5_EXP_TOPSUM_FCN = V5_EXP_TOPPERCENT_FCN + 1;
	public static final int V5_EXP_TRIM_FCN = V5_EXP_TOPSUM_FCN + 1;											
	public static final int V5_EXP_TUPLE_FCN = V5_EXP_TRIM_FCN + 1;
	public static final int V5_EXP_UNION_FCN= V5_EXP_TUPLE_FCN + 1;
	public static final int V5_EXP_UNIQUE_FCN = V5_EXP_UNION_FCN + 1;										
	public static final int V5_EXP_VALUE_FCN = V5_EXP_UNIQUE_FCN + 1;
	public static final int V5_EXP_ORDERED_VALUE_EXP = V5_EXP_VALUE_FCN + 1;
	/**
	 * Value 201115. It has no map entry and no case in either switch. The neighbouring
	 * V5_EXP_BOUND_MODEL_IDENTIFIER, at 201116, does have both.
	 */
	public static final int V5_EXP_BOUND_MULTIPART_IDENTIFIER = V5_EXP_ORDERED_VALUE_EXP + 1;
	public static final int V5_EXP_BOUND_MODEL_IDENTIFIER = V5_EXP_BOUND_MULTIPART_IDENTIFIER + 1;
	public static final int V5_EXP_BOUND_MEMBER_UNIQUE_NAME = V5_EXP_BOUND_MODEL_IDENTIFIER + 1;
	public static final int V5_EXP_BOUND_VALUE_UNIQUE_NAME = V5_EXP_BOUND_MEMBER_UNIQUE_NAME + 1;
	public static final int V5_EXP_ADDMEMBERTOSET_FCN = V5_EXP_BOUND_VALUE_UNIQUE_NAME + 1;
	/**
	 * This constant and the six after it, 201120 through 201126, also have no map entry and no
	 * switch case. They still take numbers in the chain, so the codes that follow count on from
	 * here; for example, V5_EXP_BOUND_PARAMETER is 201127.
	 */
	public static final int V5_SIMPLE_NODE = V5_EXP_ADDMEMBERTOSET_FCN + 1;
	public static final int V5_ABSTRACT_MEMBER = V5_SIMPLE_NODE + 1;
	public static final int V5_ABSTRACT_SET = V5_ABSTRACT_MEMBER + 1;
	public static final int V5_ABSTRACT_TUPLE = V5_ABSTRACT_SET + 1;
	public static final int V5_EXP_AGGREGATE_FUNCTION = V5_ABSTRACT_TUPLE + 1;
	public static final int V5_ABSTRACT_CALCULATION = V5_EXP_AGGREGATE_FUNCTION + 1;										
	public static final int V5_ABSTRACT_BINARY_OPERATOR = V5_ABSTRACT_CALCULATION + 1;
	public static final int V5_EXP_BOUND_PARAMETER = V5_ABSTRACT_BINARY_OPERATOR+ 1;
	public static final int V5_EXP_YTD_FCN = V5_EXP_BOUND_PARAMETER + 1;
	public static final int V5_EXP_WTD_FCN = V5_EXP_YTD_FCN + 1;
	public static final int V5_EXP_QTD_FCN = V5_EXP_WTD_FCN + 1;
	public static final int V5_EXP_MTD_FCN = V5_EXP_QTD_FCN + 1;
	public static final int V5_EXP_LINKMEMBER_FCN = V5_EXP_MTD_FCN + 1;
	public static final int V5_EXP_XML_FCN = V5_EXP_LINKMEMBER_FCN + 1;
	public static final int V5_EXP_RANGE_SET = V5_EXP_XML_FCN + 1;
	public static final int V5_EXP_VALUE_LIST = V5_EXP_RANGE_SET + 1;
	public static final int V5_EXP_ALIAS = V5_EXP_VALUE_LIST + 1;
	/**
	 * Value 201137. The two constants declared next continue the chain from this one.
	 */
	public static final int V5_EXP_OPTION = V5_EXP_ALIAS + 1;
	
	
	/**
	 * Chains from V5_EXP_OPTION, giving 201138. The blank lines above change nothing, because each
	 * link is made by naming the previous constant, not by position in the file.
	 */
	public static final int V5_EXP_BOUND_MEMBERSET_REFERENCE = V5_EXP_OPTION+ 1;
	public static final int V5_EXP_INACCESSIBLE_MEMBER = V5_EXP_BOUND_MEMBERSET_REFERENCE + 1;
	public static final int V5_EXP_GENERIC_SET_FCN = V5_EXP_INACCESSIBLE_MEMBER + 1;
	public static final int V5_EXP_ROW_VALUE_CONSTRUCTOR = V5_EXP_GENERIC_SET_FCN + 1;
	public static final int V5_EXP_JSON_FCN = V5_EXP_ROW_VALUE_CONSTRUCTOR + 1;
	public static final int V5_EXP_PERIOD_VALUE_CONSTRUCTOR = V5_EXP_JSON_FCN + 1;
	public static final int V5_EXP_PERIOD_PREDICATE = V5_EXP_PERIOD_VALUE_CONSTRUCTOR + 1;
	public static final int V5_EXP_IS_EXP = V5_EXP_PERIOD_PREDICATE + 1;
	public static final int V5_EXP_NULL_MEMBER = V5_EXP_IS_EXP + 1;
	public static final int V5_EXP_NAMEDSET_FCN = V5_EXP_NULL_MEMBER + 1;
	public static final int V5_EXP_ASCENDANTS_FCN = V5_EXP_NAMEDSET_FCN + 1;
	/**
	 * Last code in the chain: 201003 + 146 = 201149. A type appended after it would take 201150 by
	 * adding one to this constant.
	 */
	public static final int V5_EXP_DRILLDOWNMEMBER_FCN = V5_EXP_ASCENDANTS_FCN + 1;
	
	/**
	 * Name-to-code index read by getTypeByName. It is private and is written only by the static
	 * block below, which runs once when the class is initialized. The block has to stay below this
	 * declaration, because a static initializer may not read a static field by its simple name
	 * before the field is declared.
	 */
	private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();
	static {
		// Keys are exactly the strings that getNodeTypeName returns for the same codes, and
		// HashMap compares them case-sensitively, so "v5logicalexpression" finds nothing. A
		// repeated key would silently replace the earlier entry, since put overwrites; the keys
		// listed here are all different.
		NAME_TO_TYPE_MAP.put("V5LogicalExpression", V5_EXP_LOGICAL_EXP);
		NAME_TO_TYPE_MAP.put("V5LikeExpression", V5_EXP_LIKE_EXP);
		NAME_TO_TYPE_MAP.put("V5ContainsExpression", V5_EXP_CONTAINS_EXP);
		NAME_TO_TYPE_MAP.put("V5StartsWithExpression", V5_EXP_STARTSWITH_EXP);
		NAME_TO_TYPE_MAP.put("V5EndsWithExpression", V5_EXP_ENDSWITH_EXP);
		NAME_TO_TYPE_MAP.put("V5BetweenExpression", V5_EXP_BETWEEN_EXP);
		NAME_TO_TYPE_MAP.put("V5IsMissingExpression", V5_EXP_ISMISSING_EXP);
		NAME_TO_TYPE_MAP.put("V5IsNullExpression", V5_EXP_ISNULL_EXP);
		NAME_TO_TYPE_MAP.put("V5InExpression", V5_EXP_IN_EXP);
		NAME_TO_TYPE_MAP.put("V5InRangeExpression", V5_EXP_INRANGE_EXP);
		NAME_TO_TYPE_MAP.put("V5ComparisonExpression", V5_EXP_COMPARISON_EXP);
		NAME_TO_TYPE_MAP.put("V5ValueExpression", V5_EXP_VALUEEXP_EXP);
		NAME_TO_TYPE_MAP.put("V5PassThrough", V5_EXP_PASSTHROUGH);
		NAME_TO_TYPE_MAP.put("V5MacroString", V5_EXP_MACRO);
		NAME_TO_TYPE_MAP.put("V5IfExpression", V5_EXP_IF_EXP);
		NAME_TO_TYPE_MAP.put("V5CaseExpression", V5_EXP_CASE_EXP);
		NAME_TO_TYPE_MAP.put("V5CaseWhenClause", V5_EXP_CASEWHEN_CLAUSE);
		NAME_TO_TYPE_MAP.put("V5LookupExpression", V5_EXP_LOOKUP_EXP);
		NAME_TO_TYPE_MAP.put("V5LookupMapElement", V5_EXP_LOOKUPMAP);
		NAME_TO_TYPE_MAP.put("V5LiteralRange", V5_EXP_LITERAL_RANGE);
		NAME_TO_TYPE_MAP.put("V5LiteralNull", V5_EXP_LITERAL_NULL);
		NAME_TO_TYPE_MAP.put("V5Parameter", V5_EXP_PARAMETER);
		NAME_TO_TYPE_MAP.put("V5LiteralSpecial", V5_EXP_LITERAL_SPECIAL);
		NAME_TO_TYPE_MAP.put("V5LiteralValue", V5_EXP_LITERAL_VALUE);
		NAME_TO_TYPE_MAP.put("V5MemberParameter", V5_EXP_MEMBER_PARAMETER);
		NAME_TO_TYPE_MAP.put("V5MemberUniqueName", V5_EXP_MEMBER_UNIQUE_NAME);
		NAME_TO_TYPE_MAP.put("V5MultiPartIdentifier", V5_EXP_MULTIPART_IDENTIFIER);
		NAME_TO_TYPE_MAP.put("V5ValueSummaryFunction", V5_EXP_VALUE_SUMMARY_FCN);
		NAME_TO_TYPE_MAP.put("V5MemberSummaryFunction", V5_EXP_MEMBER_SUMMARY_FCN);
		NAME_TO_TYPE_MAP.put("V5ValueAnalyticFunction", V5_EXP_VALUE_ANALYTIC_FCN);
		NAME_TO_TYPE_MAP.put("V5MemberAnalyticFunction", V5_EXP_MEMBER_ANALYTIC_FCN);
		NAME_TO_TYPE_MAP.put("V5MovingAndRunningSummaryFunction", V5_EXP_MOVING_RUNNING_FCN);
		NAME_TO_TYPE_MAP.put("V5AggregateAtClause", V5_EXP_AGGREGATE_AT_CLAUSE);
		NAME_TO_TYPE_MAP.put("V5AggregateBreakClause", V5_EXP_AGGREGATE_BREAK_CLAUSE);
		NAME_TO_TYPE_MAP.put("V5AggregateTupleClause", V5_EXP_AGGREGATE_TUPLE_CLAUSE);
		NAME_TO_TYPE_MAP.put("V5AggregateWithinClause", V5_EXP_AGGREGATE_WITHIN_CLAUSE);
		NAME_TO_TYPE_MAP.put("V5ScalarFunction", V5_EXP_SCALAR_FCN);
		NAME_TO_TYPE_MAP.put("V5StringFunction", V5_EXP_STRING_FCN);
		NAME_TO_TYPE_MAP.put("V5GenericFunction", V5_EXP_GENERIC_FCN);
		// Listed out of code order, since its code 201140 comes after V5_EXP_INACCESSIBLE_MEMBER.
		// Insertion order has no effect on a HashMap.
		NAME_TO_TYPE_MAP.put("V5GenericSetFunction", V5_EXP_GENERIC_SET_FCN);
		NAME_TO_TYPE_MAP.put("V5FirstFromSetFunction", V5_EXP_FIRSTFROMSET_FCN);
		NAME_TO_TYPE_MAP.put("V5RemainderSetFunction", V5_EXP_REMAINDERSET_FCN);
		NAME_TO_TYPE_MAP.put("V5AncestorFunction", V5_EXP_ANCESTOR_FCN);
		NAME_TO_TYPE_MAP.put("V5AncestorsFunction", V5_EXP_ANCESTORS_FCN);
		NAME_TO_TYPE_MAP.put("V5BottomCountFunction", V5_EXP_BOTTOMCOUNT_FCN);
		NAME_TO_TYPE_MAP.put("V5BottomPercentFunction", V5_EXP_BOTTOMPERCENT_FCN);
		NAME_TO_TYPE_MAP.put("V5BottomSumFunction", V5_EXP_BOTTOMSUM_FCN);
		NAME_TO_TYPE_MAP.put("V5CaptionFunction", V5_EXP_CAPTION_FCN);
		NAME_TO_TYPE_MAP.put("V5CastFunction", V5_EXP_CAST_FCN);
		NAME_TO_TYPE_MAP.put("V5CastTarget", V5_EXP_CASTTARGET);
		NAME_TO_TYPE_MAP.put("V5ChildrenFunction", V5_EXP_CHILDREN_FCN);
		NAME_TO_TYPE_MAP.put("V5ClosingPeriodFunction", V5_EXP_CLOSINGPERIOD_FCN);
		NAME_TO_TYPE_MAP.put("V5CoalesceFunction", V5_EXP_COALESCE_FCN);
		NAME_TO_TYPE_MAP.put("V5CompleteTupleFunction", V5_EXP_COMPLETETUPLE_FCN);
		NAME_TO_TYPE_MAP.put("V5CousinFunction", V5_EXP_COUSIN_FCN);
		NAME_TO_TYPE_MAP.put("V5CurrentMemberFunction", V5_EXP_CURRENTMEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5DefaultMemberFunction", V5_EXP_DEFAULTMEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5DescendantsFunction", V5_EXP_DESCENDANTS_FCN);
		NAME_TO_TYPE_MAP.put("V5EmptySetFunction", V5_EXP_EMPTYSET_FCN);
		NAME_TO_TYPE_MAP.put("V5ExceptFunction", V5_EXP_EXCEPT_FCN);
		NAME_TO_TYPE_MAP.put("V5ExtractFunction", V5_EXP_EXTRACT_FCN);
		NAME_TO_TYPE_MAP.put("V5FilterFunction", V5_EXP_FILTER_FCN);
		NAME_TO_TYPE_MAP.put("V5FirstChildFunction", V5_EXP_FIRSTCHILD_FCN);
		NAME_TO_TYPE_MAP.put("V5FirstSiblingFunction", V5_EXP_FIRSTSIBLING_FCN);
		NAME_TO_TYPE_MAP.put("V5FormatFunction", V5_EXP_FORMAT_FCN);
		NAME_TO_TYPE_MAP.put("V5GenerateFunction", V5_EXP_GENERATE_FCN);
		NAME_TO_TYPE_MAP.put("V5HeadFunction", V5_EXP_HEAD_FCN);
		NAME_TO_TYPE_MAP.put("V5HierarchizeFunction", V5_EXP_HIERARCHIZE_FCN);
		NAME_TO_TYPE_MAP.put("V5HierarchyFunction", V5_EXP_HIERARCHY_FCN);
		NAME_TO_TYPE_MAP.put("V5IntersectFunction", V5_EXP_INTERSECT_FCN);
		NAME_TO_TYPE_MAP.put("V5IsEmptyFunction", V5_EXP_ISEMPTY_FCN);
		NAME_TO_TYPE_MAP.put("V5ItemFunction", V5_EXP_ITEM_FCN);
		NAME_TO_TYPE_MAP.put("V5LagFunction", V5_EXP_LAG_FCN);
		NAME_TO_TYPE_MAP.put("V5LastChildFunction", V5_EXP_LASTCHILD_FCN);
		NAME_TO_TYPE_MAP.put("V5LastPeriodsFunction", V5_EXP_LASTPERIODS_FCN);
		NAME_TO_TYPE_MAP.put("V5LastSiblingFunction", V5_EXP_LASTSIBLING_FCN);
		NAME_TO_TYPE_MAP.put("V5LeadFunction", V5_EXP_LEAD_FCN);
		NAME_TO_TYPE_MAP.put("V5LevelFunction", V5_EXP_LEVEL_FCN);
		NAME_TO_TYPE_MAP.put("V5LevelsFunction", V5_EXP_LEVELS_FCN);
		NAME_TO_TYPE_MAP.put("V5MemberFunction", V5_EXP_MEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5MembersFunction", V5_EXP_MEMBERS_FCN);
		NAME_TO_TYPE_MAP.put("V5NestedSetFunction", V5_EXP_NESTEDSET_FCN);
		NAME_TO_TYPE_MAP.put("V5NextMemberFunction", V5_EXP_NEXTMEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5NullIfFunction", V5_EXP_NULLIF_FCN);
		// The key says "Open", while the constant says OPENING and getNodeByType builds a
		// V5OpeningPeriodFunction. Lookups must use this exact key, not the class name.
		NAME_TO_TYPE_MAP.put("V5OpenPeriodFunction", V5_EXP_OPENINGPERIOD_FCN);
		NAME_TO_TYPE_MAP.put("V5OrderFunction", V5_EXP_ORDER_FCN);
		NAME_TO_TYPE_MAP.put("V5OrdinalFunction", V5_EXP_ORDINAL_FCN);
		NAME_TO_TYPE_MAP.put("V5ParallelPeriodFunction", V5_EXP_PARALLELPERIOD_FCN);
		NAME_TO_TYPE_MAP.put("V5ParentFunction", V5_EXP_PARENT_FCN);
		// The key is singular, "PeriodToDate", while the class built for this code is
		// V5PeriodsToDateFunction.
		NAME_TO_TYPE_MAP.put("V5PeriodToDateFunction", V5_EXP_PERIODSTODATE_FCN);
		NAME_TO_TYPE_MAP.put("V5PrevMemberFunction", V5_EXP_PREVMEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5RoleValueFunction", V5_EXP_ROLEVALUE_FCN);
		NAME_TO_TYPE_MAP.put("V5RootMemberFunction", V5_EXP_ROOTMEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5RootMembersFunction", V5_EXP_ROOTMEMBERS_FCN);
		NAME_TO_TYPE_MAP.put("V5SetFunction", V5_EXP_SET_FCN);
		NAME_TO_TYPE_MAP.put("V5SiblingsFunction", V5_EXP_SIBLINGS_FCN);
		NAME_TO_TYPE_MAP.put("V5SubsetFunction", V5_EXP_SUBSET_FCN);
		NAME_TO_TYPE_MAP.put("V5TailFunction", V5_EXP_TAIL_FCN);
		NAME_TO_TYPE_MAP.put("V5TopCountFunction", V5_EXP_TOPCOUNT_FCN);
		NAME_TO_TYPE_MAP.put("V5TopPercentFunction", V5_EXP_TOPPERCENT_FCN);
		NAME_TO_TYPE_MAP.put("V5TopSumFunction", V5_EXP_TOPSUM_FCN);
		NAME_TO_TYPE_MAP.put("V5TrimFunction", V5_EXP_TRIM_FCN);
		NAME_TO_TYPE_MAP.put("V5TupleFunction", V5_EXP_TUPLE_FCN);
		NAME_TO_TYPE_MAP.put("V5UnionFunction", V5_EXP_UNION_FCN);
		NAME_TO_TYPE_MAP.put("V5UniqueFunction", V5_EXP_UNIQUE_FCN);
		NAME_TO_TYPE_MAP.put("V5ValueFunction", V5_EXP_VALUE_FCN);
		NAME_TO_TYPE_MAP.put("V5OrderedValueExpression", V5_EXP_ORDERED_VALUE_EXP);
		NAME_TO_TYPE_MAP.put("V5BoundModelIdentifier", V5_EXP_BOUND_MODEL_IDENTIFIER);
		NAME_TO_TYPE_MAP.put("V5BoundMemberUniqueName", V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
		NAME_TO_TYPE_MAP.put("V5AddMemberToSetFunction", V5_EXP_ADDMEMBERTOSET_FCN);
		NAME_TO_TYPE_MAP.put("V5BoundParameter", V5_EXP_BOUND_PARAMETER);
		NAME_TO_TYPE_MAP.put("V5CurrentMeasureFunction", V5_EXP_CURRENTMEASURE_FCN);
		NAME_TO_TYPE_MAP.put("V5YTDFunction", V5_EXP_YTD_FCN);
		NAME_TO_TYPE_MAP.put("V5WTDFunction", V5_EXP_WTD_FCN);
		NAME_TO_TYPE_MAP.put("V5QTDFunction", V5_EXP_QTD_FCN);
		NAME_TO_TYPE_MAP.put("V5MTDFunction", V5_EXP_MTD_FCN);
		NAME_TO_TYPE_MAP.put("V5LinkMemberFunction", V5_EXP_LINKMEMBER_FCN);
		NAME_TO_TYPE_MAP.put("V5XmlFunction", V5_EXP_XML_FCN);
		NAME_TO_TYPE_MAP.put("V5RangeSet", V5_EXP_RANGE_SET);
		// The key "V5ValueList" leads to a V5VariableArgumentList being built. A node's class name
		// therefore cannot always serve as its lookup key.
		NAME_TO_TYPE_MAP.put("V5ValueList", V5_EXP_VALUE_LIST);
		NAME_TO_TYPE_MAP.put("V5Alias", V5_EXP_ALIAS);
		NAME_TO_TYPE_MAP.put("V5Option", V5_EXP_OPTION);
		// Not every reference key carries "Bound". This key and "V5MemberSetReference" leave it
		// out, while the query item keys keep it. For this code, getNodeByType builds
		// V5BoundDataItemReference.
		NAME_TO_TYPE_MAP.put("V5DataItemReference", V5_EXP_BOUND_DATAITEM_REFERENCE);
		NAME_TO_TYPE_MAP.put("V5BoundQueryItemReference", V5_EXP_BOUND_QUERYITEM_REFERENCE);
		NAME_TO_TYPE_MAP.put("V5BoundSQLQueryItemReference", V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
		NAME_TO_TYPE_MAP.put("V5MemberSetReference", V5_EXP_BOUND_MEMBERSET_REFERENCE);
		NAME_TO_TYPE_MAP.put("V5InaccessibleMember", V5_EXP_INACCESSIBLE_MEMBER);
		NAME_TO_TYPE_MAP.put("V5RowValueConstructor", V5_EXP_ROW_VALUE_CONSTRUCTOR);
		NAME_TO_TYPE_MAP.put("V5JsonFunction", V5_EXP_JSON_FCN);
		NAME_TO_TYPE_MAP.put("V5PeriodValueConstructor", V5_EXP_PERIOD_VALUE_CONSTRUCTOR);
		NAME_TO_TYPE_MAP.put("V5PeriodPredicate", V5_EXP_PERIOD_PREDICATE);
		NAME_TO_TYPE_MAP.put("V5IsExpression", V5_EXP_IS_EXP);
		NAME_TO_TYPE_MAP.put("V5BoundValueUniqueName", V5_EXP_BOUND_VALUE_UNIQUE_NAME);
		NAME_TO_TYPE_MAP.put("V5NullMember", V5_EXP_NULL_MEMBER);
		// The constant is named as a function (NAMEDSET_FCN), but both the key and the class built
		// for it are V5NamedSet.
		NAME_TO_TYPE_MAP.put("V5NamedSet", V5_EXP_NAMEDSET_FCN);
		NAME_TO_TYPE_MAP.put("V5AscendantsFunction", V5_EXP_ASCENDANTS_FCN);
		// With this last entry the map holds 137 keys, ten fewer than the 147 codes. The ten codes
		// left out are V5_EXP_BOUND_TO_METADATA, V5_EXP_LITERAL_PROMPT,
		// V5_EXP_BOUND_MULTIPART_IDENTIFIER, and the seven from V5_SIMPLE_NODE to
		// V5_ABSTRACT_BINARY_OPERATOR.
		NAME_TO_TYPE_MAP.put("V5DrilldownMemberFunction", V5_EXP_DRILLDOWNMEMBER_FCN);
	}
	
	/**
	 * Returns the name of a code and works as the inverse of getTypeByName for the mapped codes.
	 * For example, 201004 (V5_EXP_LIKE_EXP) gives "V5LikeExpression", and passing that string to
	 * getTypeByName gives 201004 back. Any int without a case falls to the default and yields
	 * "Unknown" rather than null or an exception. That includes V5EXP_NODE_START, negative
	 * numbers, and the ten unmapped chain constants.
	 */
	public static String getNodeTypeName(int iNodeType) {
		// Case order does not matter, because each case returns immediately and the labels are
		// distinct constants. Two equal labels would be a compile error, which the plus-one chain
		// rules out.
		switch(iNodeType)
		{
		case V5_EXP_LOGICAL_EXP:
			return "V5LogicalExpression";
		case V5_EXP_LIKE_EXP:
			return "V5LikeExpression";
		case V5_EXP_CONTAINS_EXP:
			return "V5ContainsExpression";
		case V5_EXP_STARTSWITH_EXP:
			return "V5StartsWithExpression";
		case V5_EXP_ENDSWITH_EXP:
			return "V5EndsWithExpression";
		case V5_EXP_BETWEEN_EXP:
			return "V5BetweenExpression";
		case V5_EXP_ISMISSING_EXP:
			return "V5IsMissingExpression";
		case V5_EXP_ISNULL_EXP:
			return "V5IsNullExpression";
		case V5_EXP_IN_EXP:
			return "V5InExpression";
		case V5_EXP_INRANGE_EXP:
			return "V5InRangeExpression";
		case V5_EXP_COMPARISON_EXP:
			return "V5ComparisonExpression";
		case V5_EXP_VALUEEXP_EXP:
			return "V5ValueExpression";
		case V5_EXP_PASSTHROUGH:
			return "V5PassThrough";
		case V5_EXP_MACRO:
			return "V5MacroString";
		case V5_EXP_IF_EXP:
			return "V5IfExpression";
		case V5_EXP_CASE_EXP:
			return "V5CaseExpression";
		case V5_EXP_CASEWHEN_CLAUSE:
			return "V5CaseWhenClause";
		case V5_EXP_LOOKUP_EXP:
			return "V5LookupExpression";
		case V5_EXP_LOOKUPMAP:
			return "V5LookupMapElement";
		case V5_EXP_LITERAL_RANGE:
			return "V5LiteralRange";
		case V5_EXP_LITERAL_NULL:
			return "V5LiteralNull";
		case V5_EXP_PARAMETER:
			return "V5Parameter";
		case V5_EXP_LITERAL_SPECIAL:
			return "V5LiteralSpecial";
		case V5_EXP_LITERAL_VALUE:
			return "V5LiteralValue";
		case V5_EXP_MEMBER_PARAMETER:
			return "V5MemberParameter";
		case V5_EXP_MEMBER_UNIQUE_NAME:
			return "V5MemberUniqueName";
		case V5_EXP_MULTIPART_IDENTIFIER:
			return "V5MultiPartIdentifier";
		case V5_EXP_VALUE_SUMMARY_FCN:
			return "V5ValueSummaryFunction";
		case V5_EXP_MEMBER_SUMMARY_FCN:
			return "V5MemberSummaryFunction";
		case V5_EXP_VALUE_ANALYTIC_FCN:
			return "V5ValueAnalyticFunction";
		case V5_EXP_MEMBER_ANALYTIC_FCN:
			return "V5MemberAnalyticFunction";
		case V5_EXP_MOVING_RUNNING_FCN:
			return "V5MovingAndRunningSummaryFunction";
		case V5_EXP_AGGREGATE_AT_CLAUSE:
			return "V5AggregateAtClause";
		case V5_EXP_AGGREGATE_BREAK_CLAUSE:
			return "V5AggregateBreakClause";
		case V5_EXP_AGGREGATE_TUPLE_CLAUSE:
			return "V5AggregateTupleClause";
		case V5_EXP_AGGREGATE_WITHIN_CLAUSE:
			return "V5AggregateWithinClause";
		case V5_EXP_SCALAR_FCN:
			return "V5ScalarFunction";
		case V5_EXP_STRING_FCN:
			return "V5StringFunction";
		// Listed before V5_EXP_GENERIC_FCN even though its code is higher. No case falls through
		// to the next, so this ordering has no effect on the result.
		case V5_EXP_GENERIC_SET_FCN:
			return "V5GenericSetFunction";
		case V5_EXP_GENERIC_FCN:
			return "V5GenericFunction";
		case V5_EXP_FIRSTFROMSET_FCN:
			return "V5FirstFromSetFunction";
		case V5_EXP_REMAINDERSET_FCN:
			return "V5RemainderSetFunction";
		case V5_EXP_ANCESTOR_FCN:
			return "V5AncestorFunction";
		case V5_EXP_ANCESTORS_FCN:
			return "V5AncestorsFunction";
		case V5_EXP_BOTTOMCOUNT_FCN:
			return "V5BottomCountFunction";
		case V5_EXP_BOTTOMPERCENT_FCN:
			return "V5BottomPercentFunction";
		case V5_EXP_BOTTOMSUM_FCN:
			return "V5BottomSumFunction";
		case V5_EXP_CAPTION_FCN:
			return "V5CaptionFunction";
		case V5_EXP_CAST_FCN:
			return "V5CastFunction";
		case V5_EXP_CASTTARGET:
			return "V5CastTarget";
		case V5_EXP_CHILDREN_FCN:
			return "V5ChildrenFunction";
		case V5_EXP_CLOSINGPERIOD_FCN:
			return "V5ClosingPeriodFunction";
		case V5_EXP_COALESCE_FCN:
			return "V5CoalesceFunction";
		case V5_EXP_COMPLETETUPLE_FCN:
			return "V5CompleteTupleFunction";
		case V5_EXP_COUSIN_FCN:
			return "V5CousinFunction";
		case V5_EXP_CURRENTMEASURE_FCN:
			return "V5CurrentMeasureFunction";
		case V5_EXP_CURRENTMEMBER_FCN:
			return "V5CurrentMemberFunction";
		// The name returned here leaves out "Bound", matching the map key, while the node class
		// built for this code is V5BoundDataItemReference.
		case V5_EXP_BOUND_DATAITEM_REFERENCE:
			return "V5DataItemReference";
		case V5_EXP_DEFAULTMEMBER_FCN:
			return "V5DefaultMemberFunction";
		case V5_EXP_DESCENDANTS_FCN:
			return "V5DescendantsFunction";
		case V5_EXP_EMPTYSET_FCN:
			return "V5EmptySetFunction";
		case V5_EXP_EXCEPT_FCN:
			return "V5ExceptFunction";
		case V5_EXP_EXTRACT_FCN:
			return "V5ExtractFunction";
		case V5_EXP_FILTER_FCN:
			return "V5FilterFunction";
		case V5_EXP_FIRSTCHILD_FCN:
			return "V5FirstChildFunction";
		case V5_EXP_FIRSTSIBLING_FCN:
			return "V5FirstSiblingFunction";
		case V5_EXP_FORMAT_FCN:
			return "V5FormatFunction";
		case V5_EXP_GENERATE_FCN:
			return "V5GenerateFunction";
		case V5_EXP_HEAD_FCN:
			return "V5HeadFunction";
		case V5_EXP_HIERARCHIZE_FCN:
			return "V5HierarchizeFunction";
		case V5_EXP_HIERARCHY_FCN:
			return "V5HierarchyFunction";
		case V5_EXP_INTERSECT_FCN:
			return "V5IntersectFunction";
		case V5_EXP_ISEMPTY_FCN:
			return "V5IsEmptyFunction";
		case V5_EXP_ITEM_FCN:
			return "V5ItemFunction";
		case V5_EXP_LAG_FCN:
			return "V5LagFunction";
		case V5_EXP_LASTCHILD_FCN:
			return "V5LastChildFunction";
		case V5_EXP_LASTPERIODS_FCN:
			return "V5LastPeriodsFunction";
		case V5_EXP_LASTSIBLING_FCN:
			return "V5LastSiblingFunction";
		case V5_EXP_LEAD_FCN:
			return "V5LeadFunction";
		case V5_EXP_LEVEL_FCN:
			return "V5LevelFunction";
		case V5_EXP_LEVELS_FCN:
			return "V5LevelsFunction";
		case V5_EXP_MEMBER_FCN:
			return "V5MemberFunction";
		case V5_EXP_MEMBERS_FCN:
			return "V5MembersFunction";
		case V5_EXP_NESTEDSET_FCN:
			return "V5NestedSetFunction";
		case V5_EXP_NEXTMEMBER_FCN:
			return "V5NextMemberFunction";
		case V5_EXP_NULLIF_FCN:
			return "V5NullIfFunction";
		case V5_EXP_OPENINGPERIOD_FCN:
			return "V5OpenPeriodFunction";
		case V5_EXP_ORDER_FCN:
			return "V5OrderFunction";
		case V5_EXP_ORDINAL_FCN:
			return "V5OrdinalFunction";
		case V5_EXP_PARALLELPERIOD_FCN:
			return "V5ParallelPeriodFunction";
		case V5_EXP_PARENT_FCN:
			return "V5ParentFunction";
		case V5_EXP_PERIODSTODATE_FCN:
			return "V5PeriodToDateFunction";
		case V5_EXP_PREVMEMBER_FCN:
			return "V5PrevMemberFunction";
		case V5_EXP_BOUND_QUERYITEM_REFERENCE:
			return "V5BoundQueryItemReference";
		case V5_EXP_ROLEVALUE_FCN:
			return "V5RoleValueFunction";
		case V5_EXP_ROOTMEMBER_FCN:
			return "V5RootMemberFunction";
		case V5_EXP_ROOTMEMBERS_FCN:
			return "V5RootMembersFunction";
		case V5_EXP_SET_FCN:
			return "V5SetFunction";
		case V5_EXP_SIBLINGS_FCN:
			return "V5SiblingsFunction";
		case V5_EXP_BOUND_SQLQUERYITEM_REFERENCE:
			return "V5BoundSQLQueryItemReference";
		case V5_EXP_SUBSET_FCN:
			return "V5SubsetFunction";
		case V5_EXP_TAIL_FCN:
			return "V5TailFunction";
		case V5_EXP_TOPCOUNT_FCN:
			return "V5TopCountFunction";
		case V5_EXP_TOPPERCENT_FCN:
			return "V5TopPercentFunction";
		case V5_EXP_TOPSUM_FCN:
			return "V5TopSumFunction";
		case V5_EXP_TRIM_FCN:
			return "V5TrimFunction";
		case V5_EXP_TUPLE_FCN:
			return "V5TupleFunction";
		case V5_EXP_UNION_FCN:
			return "V5UnionFunction";
		case V5_EXP_UNIQUE_FCN:
			return "V5UniqueFunction";
		case V5_EXP_VALUE_FCN:
			return "V5ValueFunction";
		case V5_EXP_ORDERED_VALUE_EXP:
			return "V5OrderedValueExpression";
		case V5_EXP_BOUND_MODEL_IDENTIFIER:
			return "V5BoundModelIdentifier";
		case V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
			return "V5BoundMemberUniqueName";
		case V5_EXP_BOUND_VALUE_UNIQUE_NAME:
			return "V5BoundValueUniqueName";
		case V5_EXP_ADDMEMBERTOSET_FCN:
			return "V5AddMemberToSetFunction";
		case V5_EXP_BOUND_PARAMETER:
			return "V5BoundParameter";
		case V5_EXP_YTD_FCN:
			return "V5YTDFunction";
		case V5_EXP_WTD_FCN:
			return "V5WTDFunction";
		case V5_EXP_QTD_FCN:
			return "V5QTDFunction";
		case V5_EXP_MTD_FCN:
			return "V5MTDFunction";
		case V5_EXP_LINKMEMBER_FCN:
			return "V5LinkMemberFunction";
		case V5_EXP_XML_FCN:
			return "V5XmlFunction";
		case V5_EXP_RANGE_SET:
			return "V5RangeSet";
		case V5_EXP_VALUE_LIST:
			return "V5ValueList";
		case V5_EXP_ALIAS:
			return "V5Alias";
		case V5_EXP_OPTION:
			return "V5Option";
		// Returns "V5MemberSetReference" for the code named BOUND_MEMBERSET_REFERENCE. The factory
		// builds a V5BoundMemberSetReference for the same code.
		case V5_EXP_BOUND_MEMBERSET_REFERENCE:
			return "V5MemberSetReference";
		case V5_EXP_INACCESSIBLE_MEMBER:
			return "V5InaccessibleMember";
		case V5_EXP_ROW_VALUE_CONSTRUCTOR:
			return "V5RowValueConstructor";	
		case V5_EXP_JSON_FCN:
			return "V5JsonFunction";		
		case V5_EXP_PERIOD_VALUE_CONSTRUCTOR:
			return "V5PeriodValueConstructor";	
		case V5_EXP_PERIOD_PREDICATE:
			return "V5PeriodPredicate";	
		case V5_EXP_IS_EXP:
			return "V5IsExpression";
		case V5_EXP_NULL_MEMBER:
			return "V5NullMember";
		case V5_EXP_NAMEDSET_FCN:
			return "V5NamedSet";
		case V5_EXP_ASCENDANTS_FCN:
			return "V5AscendantsFunction";
		case V5_EXP_DRILLDOWNMEMBER_FCN:
			return "V5DrilldownMemberFunction";
		// Reached for any code without a case. A caller that checks for "Unknown" cannot tell an
		// unmapped chain constant such as V5_SIMPLE_NODE (201120) from a number outside the chain
		// such as 0.
		default:
			return "Unknown";
		}
	}

	/**
	 * Get the iNodeType number for a given node type name.
	 * 
	 * @param nodeTypeName
	 *            The iNodeType name
	 * 
	 * @return The node type associated with the given node type name.
	 */
	public static Integer getTypeByName(String nodeTypeName) {
		// Looks the name up in the HashMap by exact, case-sensitive match. An unknown name and a
		// null name both give null, because HashMap accepts a null key and none was stored. The
		// result is a boxed Integer, so callers must check it for null before unboxing it, as
		// getV5ExpElementByName does.
		return NAME_TO_TYPE_MAP.get(nodeTypeName);
	}
	
	/**
	 * Factory that returns a new node for a code, created with each class's no-argument
	 * constructor. Each call creates a separate instance, so two calls with the same code never
	 * share a node. Every class named in the cases must be assignable to IXQEQueryNode for this
	 * method to compile. The classes are referenced without imports, and their names do not always
	 * match the strings from getNodeTypeName.
	 */
	public static IXQEQueryNode getNodeByType (int iNodeType) {
		// Codes are matched exactly. Unlike getNodeTypeName, an unmatched code gives null, so
		// callers must null-check the result before using the node.
		switch(iNodeType)
		{
		case V5_EXP_LOGICAL_EXP:
			return new V5LogicalExpression();
		case V5_EXP_LIKE_EXP:
			return new V5LikeExpression();
		case V5_EXP_CONTAINS_EXP:
			return new V5ContainsExpression();
		case V5_EXP_STARTSWITH_EXP:
			return new V5StartsWithExpression();
		case V5_EXP_ENDSWITH_EXP:
			return new V5EndsWithExpression();
		case V5_EXP_BETWEEN_EXP:
			return new V5BetweenExpression();
		case V5_EXP_ISMISSING_EXP:
			return new V5IsMissingExpression();
		case V5_EXP_ISNULL_EXP:
			return new V5IsNullExpression();
		case V5_EXP_IN_EXP:
			return new V5InExpression();
		case V5_EXP_INRANGE_EXP:
			return new V5InRangeExpression();
		case V5_EXP_COMPARISON_EXP:
			return new V5ComparisonExpression();
		case V5_EXP_VALUEEXP_EXP:
			return new V5ValueExpression();
		case V5_EXP_PASSTHROUGH:
			return new V5PassThrough();
		case V5_EXP_MACRO:
			return new V5MacroString();
		case V5_EXP_IF_EXP:
			return new V5IfExpression();
		case V5_EXP_CASE_EXP:
			return new V5CaseExpression();
		case V5_EXP_CASEWHEN_CLAUSE:
			return new V5CaseWhenClause();
		case V5_EXP_LOOKUP_EXP:
			return new V5LookupExpression();
		case V5_EXP_LOOKUPMAP:
			return new V5LookupMapElement();
		case V5_EXP_LITERAL_RANGE:
			return new V5LiteralRange();
		case V5_EXP_LITERAL_NULL:
			return new V5LiteralNull();
		case V5_EXP_PARAMETER:
			return new V5Parameter();
		case V5_EXP_LITERAL_SPECIAL:
			return new V5LiteralSpecial();
		case V5_EXP_LITERAL_VALUE:
			return new V5LiteralValue();
		case V5_EXP_MEMBER_PARAMETER:
			return new V5MemberParameter();
		case V5_EXP_MEMBER_UNIQUE_NAME:
			return new V5MemberUniqueName();
		case V5_EXP_MULTIPART_IDENTIFIER:
			return new V5MultiPartIdentifier();
		case V5_EXP_VALUE_SUMMARY_FCN:
			return new V5ValueSummaryFunction();
		case V5_EXP_MEMBER_SUMMARY_FCN:
			return new V5MemberSummaryFunction();
		case V5_EXP_VALUE_ANALYTIC_FCN:
			return new V5ValueAnalyticFunction();
		case V5_EXP_MEMBER_ANALYTIC_FCN:
			return new V5MemberAnalyticFunction();
		case V5_EXP_MOVING_RUNNING_FCN:
			return new V5MovingAndRunningSummaryFunction();
		case V5_EXP_AGGREGATE_AT_CLAUSE:
			return new V5AggregateAtClause();
		case V5_EXP_AGGREGATE_BREAK_CLAUSE:
			return new V5AggregateBreakClause();
		case V5_EXP_AGGREGATE_TUPLE_CLAUSE:
			return new V5AggregateTupleClause();
		case V5_EXP_AGGREGATE_WITHIN_CLAUSE:
			return new V5AggregateWithinClause();
		case V5_EXP_SCALAR_FCN:
			return new V5ScalarFunction();
		case V5_EXP_STRING_FCN:
			return new V5StringFunction();
		case V5_EXP_GENERIC_FCN:
			return new V5GenericFunction();
		case V5_EXP_FIRSTFROMSET_FCN:
			return new V5FirstFromSetFunction();
		case V5_EXP_REMAINDERSET_FCN:
			return new V5RemainderSetFunction();
		case V5_EXP_ANCESTOR_FCN:
			return new V5AncestorFunction();
		case V5_EXP_ANCESTORS_FCN:
			return new V5AncestorsFunction();
		case V5_EXP_BOTTOMCOUNT_FCN:
			return new V5BottomCountFunction();
		case V5_EXP_BOTTOMPERCENT_FCN:
			return new V5BottomPercentFunction();
		case V5_EXP_BOTTOMSUM_FCN:
			return new V5BottomSumFunction();
		case V5_EXP_CAPTION_FCN:
			return new V5CaptionFunction();
		case V5_EXP_CAST_FCN:
			return new V5CastFunction();
		case V5_EXP_CASTTARGET:
			return new V5CastTarget();
		case V5_EXP_CHILDREN_FCN:
			return new V5ChildrenFunction();
		case V5_EXP_CLOSINGPERIOD_FCN:
			return new V5ClosingPeriodFunction();
		case V5_EXP_COALESCE_FCN:
			return new V5CoalesceFunction();
		case V5_EXP_COMPLETETUPLE_FCN:
			return new V5CompleteTupleFunction();
		case V5_EXP_COUSIN_FCN:
			return new V5CousinFunction();
		case V5_EXP_CURRENTMEASURE_FCN:
			return new V5CurrentMeasureFunction();
		case V5_EXP_CURRENTMEMBER_FCN:
			return new V5CurrentMemberFunction();
		case V5_EXP_BOUND_DATAITEM_REFERENCE:
			return new V5BoundDataItemReference();
		case V5_EXP_DEFAULTMEMBER_FCN:
			return new V5DefaultMemberFunction();
		case V5_EXP_DESCENDANTS_FCN:
			return new V5DescendantsFunction();
		case V5_EXP_EMPTYSET_FCN:
			return new V5EmptySetFunction();
		case V5_EXP_EXCEPT_FCN:
			return new V5ExceptFunction();
		case V5_EXP_EXTRACT_FCN:
			return new V5ExtractFunction();
		case V5_EXP_FILTER_FCN:
			return new V5FilterFunction();
		case V5_EXP_FIRSTCHILD_FCN:
			return new V5FirstChildFunction();
		case V5_EXP_FIRSTSIBLING_FCN:
			return new V5FirstSiblingFunction();
		case V5_EXP_FORMAT_FCN:
			return new V5FormatFunction();
		case V5_EXP_GENERATE_FCN:
			return new V5GenerateFunction();
		case V5_EXP_HEAD_FCN:
			return new V5HeadFunction();
		case V5_EXP_HIERARCHIZE_FCN:
			return new V5HierarchizeFunction();
		case V5_EXP_HIERARCHY_FCN:
			return new V5HierarchyFunction();
		case V5_EXP_INTERSECT_FCN:
			return new V5IntersectFunction();
		case V5_EXP_ISEMPTY_FCN:
			return new V5IsEmptyFunction();
		case V5_EXP_ITEM_FCN:
			return new V5ItemFunction();
		case V5_EXP_LAG_FCN:
			return new V5LagFunction();
		case V5_EXP_LASTCHILD_FCN:
			return new V5LastChildFunction();
		case V5_EXP_LASTPERIODS_FCN:
			return new V5LastPeriodsFunction();
		case V5_EXP_LASTSIBLING_FCN:
			return new V5LastSiblingFunction();
		case V5_EXP_LEAD_FCN:
			return new V5LeadFunction();
		case V5_EXP_LEVEL_FCN:
			return new V5LevelFunction();
		case V5_EXP_LEVELS_FCN:
			return new V5LevelsFunction();
		case V5_EXP_MEMBER_FCN:
			return new V5MemberFunction();
		case V5_EXP_MEMBERS_FCN:
			return new V5MembersFunction();
		case V5_EXP_NESTEDSET_FCN:
			return new V5NestedSetFunction();
		case V5_EXP_NEXTMEMBER_FCN:
			return new V5NextMemberFunction();
		case V5_EXP_NULLIF_FCN:
			return new V5NullIfFunction();
		case V5_EXP_OPENINGPERIOD_FCN:
			// The class built here is V5OpeningPeriodFunction, while the name for this code is
			// "V5OpenPeriodFunction". The name is the lookup key; the class is only what gets
			// built.
			return new V5OpeningPeriodFunction();
		case V5_EXP_ORDER_FCN:
			return new V5OrderFunction();
		case V5_EXP_ORDINAL_FCN:
			return new V5OrdinalFunction();
		case V5_EXP_PARALLELPERIOD_FCN:
			return new V5ParallelPeriodFunction();
		case V5_EXP_PARENT_FCN:
			return new V5ParentFunction();
		case V5_EXP_PERIODSTODATE_FCN:
			return new V5PeriodsToDateFunction();
		case V5_EXP_PREVMEMBER_FCN:
			return new V5PrevMemberFunction();
		case V5_EXP_BOUND_QUERYITEM_REFERENCE:
			return new V5BoundQueryItemReference();
		case V5_EXP_ROLEVALUE_FCN:
			return new V5RoleValueFunction();
		case V5_EXP_ROOTMEMBER_FCN:
			return new V5RootMemberFunction();
		case V5_EXP_ROOTMEMBERS_FCN:
			return new V5RootMembersFunction();
		case V5_EXP_SET_FCN:
			return new V5SetFunction();
		case V5_EXP_SIBLINGS_FCN:
			return new V5SiblingsFunction();
		case V5_EXP_BOUND_SQLQUERYITEM_REFERENCE:
			return new V5BoundSQLQueryItemReference();
		case V5_EXP_SUBSET_FCN:
			return new V5SubsetFunction();
		case V5_EXP_TAIL_FCN:
			return new V5TailFunction();
		case V5_EXP_TOPCOUNT_FCN:
			return new V5TopCountFunction();
		case V5_EXP_TOPPERCENT_FCN:
			return new V5TopPercentFunction();
		case V5_EXP_TOPSUM_FCN:
			return new V5TopSumFunction();
		case V5_EXP_TRIM_FCN:
			return new V5TrimFunction();
		case V5_EXP_TUPLE_FCN:
			return new V5TupleFunction();
		case V5_EXP_UNION_FCN:
			return new V5UnionFunction();
		case V5_EXP_UNIQUE_FCN:
			return new V5UniqueFunction();
		case V5_EXP_VALUE_FCN:
			return new V5ValueFunction();
		case V5_EXP_ORDERED_VALUE_EXP:
			return new V5OrderedValueExpression();
		case V5_EXP_BOUND_MODEL_IDENTIFIER:
			return new V5BoundModelIdentifier();
		case V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
			return new V5BoundMemberUniqueName();
		case V5_EXP_BOUND_VALUE_UNIQUE_NAME:
			return new V5BoundValueUniqueName();
		case V5_EXP_ADDMEMBERTOSET_FCN:
			return new V5AddMemberToSetFunction();
		case V5_EXP_BOUND_PARAMETER:
			return new V5BoundParameter();
		case V5_EXP_YTD_FCN:
			return new V5YTDFunction();
		case V5_EXP_WTD_FCN:
			return new V5WTDFunction();
		case V5_EXP_QTD_FCN:
			return new V5QTDFunction();
		case V5_EXP_MTD_FCN:
			return new V5MTDFunction();
		case V5_EXP_LINKMEMBER_FCN:
			return new V5LinkMemberFunction();
		case V5_EXP_XML_FCN:
			return new V5XmlFunction();
		case V5_EXP_RANGE_SET:
			return new V5RangeSet();
		case V5_EXP_VALUE_LIST:
			// The value-list code builds a V5VariableArgumentList, not a class named after
			// "V5ValueList".
			return new V5VariableArgumentList();
		case V5_EXP_ALIAS:
			return new V5Alias();
		case V5_EXP_OPTION:
			return new V5Option();
		case V5_EXP_BOUND_MEMBERSET_REFERENCE:
			return new V5BoundMemberSetReference();
		case V5_EXP_INACCESSIBLE_MEMBER:
			return new V5InaccessibleMember();
		case V5_EXP_GENERIC_SET_FCN:
			return new V5GenericSetFunction();
		case V5_EXP_ROW_VALUE_CONSTRUCTOR:
			return new V5RowValueConstructor();
		case V5_EXP_JSON_FCN:
			return new V5JsonFunction();	
		case V5_EXP_PERIOD_VALUE_CONSTRUCTOR:
			return new V5PeriodValueConstructor();	
		case V5_EXP_PERIOD_PREDICATE:
			return new V5PeriodPredicate();	
		case V5_EXP_IS_EXP:
			return new V5IsExpression();
		case V5_EXP_NULL_MEMBER:
			return new V5NullMember();
		case V5_EXP_NAMEDSET_FCN:
			return new V5NamedSet();
		case V5_EXP_ASCENDANTS_FCN:
			return new V5AscendantsFunction();
		case V5_EXP_DRILLDOWNMEMBER_FCN:
			return new V5DrilldownMemberFunction();	
		// Returned for V5EXP_NODE_START, for the ten chain constants without a case, and for any
		// number outside the chain. For example, 201120 (V5_SIMPLE_NODE) gives null here even
		// though it is a declared code.
		default:
			return null;
		}
	}

	/**
	 * Private and empty. Together with the abstract modifier, it means no instance of this holder
	 * can be created, so all use goes through the static members.
	 */
	private V5ExpNodeTypeEnum(){
		//static enum not supposed to be instantiated
	}
	
	/**
	 * Method to return a node in the V5Expression node hierarchy given its canonical name
	 * @param elementName the node type name
	 * @return An IXQEQueryNode
	 */
	public static IXQEQueryNode getV5ExpElementByName(final String elementName) {
		// A null name would also miss in the map, but this check returns before the lookup is
		// made.
		if (elementName==null) return null;
		// Resolves the name to its code; for example, "V5LikeExpression" gives 201004. A name that
		// differs in case or has a stray character, such as "V5LikeExpression " with a trailing
		// space, is not found and leads to null.
		Integer iNodeType = V5ExpNodeTypeEnum.getTypeByName(elementName);
		// This check is required before the call below. getNodeByType takes an int, so a null
		// Integer would be auto-unboxed and throw NullPointerException. The map and the factory
		// switch cover the same 137 codes, so a name that does resolve leads to a new node rather
		// than null.
		if (iNodeType == null) return null;
		else return V5ExpNodeTypeEnum.getNodeByType(iNodeType);
	}
}

/*
 * Defines the integer type code for each planner tree node and sorts a code into a family by its
 * numeric range. Query-specification codes sit below 2000, MDX codes from 2000 and SQL codes from
 * 3000. The three static predicates compare against MDX_QUERY, SQLAGGREGATE and 4000 instead of
 * consulting any table, so a code's family follows purely from its number. QueryNodeFactory
 * switches on these same constants to build nodes, and several constants here, including every
 * abstract one, have no case there.
 */
package com.ibm.norbevia.aurora.qls.query.planner;

public class QueryNodeTypeEnum {

	/**
	 * Query-specification codes run from 0 to 32 without gaps. isQuerySpec treats everything below
	 * MDX_QUERY, negatives included, as this family.
	 */
	public static final int QUERYSPEC = 0 ;
	public static final int VIEWSPEC = 1 ;
	public static final int AXISSPEC = 2 ;
	public static final int SETSPEC = 3 ;
	public static final int SELECTIONSPEC = 4 ;
	public static final int SELECTION_ACTION_METRIC = 5;
	public static final int SELECTION_ACTION_CATEGORY = 6 ;	
	public static final int SELECTION_ACTION_ATTRIBUTE = 7 ;	
	public static final int CATEGORY_METRIC = 8 ;	
	public static final int QUERYSPEC_ATTRIBUTE_VALUE = 9 ;	
	public static final int FILTER = 10 ;
	public static final int LITERAL = 11 ;
	public static final int OPERATOR = 12 ;
	public static final int SCALAR_FUNCTION = 13 ;
	public static final int SET_FUNCTION = 14 ;
	public static final int SORT = 15 ;
	public static final int SORTKEY = 16 ;
	public static final int VALUELIST = 17 ;
	public static final int SELECTION_ACTION_ALL = 18 ;
	public static final int SELECTION_ACTION_DEFAULT = 19;
	public static final int SELECTION_ACTION_VALUES = 20;
	public static final int SORT_BY_DATA = 21;
	public static final int SELECTION_ACTION_NODES = 22;
	public static final int SORT_BY_ATTRIBUTE = 23;
	public static final int BOUND_PHYSICAL_MODEL = 24;
	public static final int FILTER_ON_RANGE = 25;
	public static final int SORT_BY_HIERARCHY_ORDER = 26;
	public static final int EXPAND_TO_DEPTH = 27;
	public static final int EXPAND_MEMBERS = 28;
	public static final int MEMBERS_BY_DEPTH = 29;
	public static final int FILTER_BY_DATA = 30;
	/**
	 * QueryNodeFactory has no case for this code, so asking it for a node of this type throws.
	 */
	public static final int CATEGORY_CONTEXT = 31;
	public static final int EXPAND_MEMBERS_TO_DEPTH = 32;

	// MDX
	public static final int MDX_QUERY = 2000;
	/**
	 * isMDX treats every value from 2000 to 2999 as MDX, so any constant added in that span is
	 * classed as MDX whatever class it builds.
	 */
	public static final int MDX_FROM_CUBE = 2001;
	public static final int MDX_EDGE = 2002 ;
	/**
	 * The codes marked abstract have no case in QueryNodeFactory, so they can name a node family
	 * but can never be instantiated through it.
	 */
	public static final int ABSTRACT_MDX_SET = 2003 ; // abstract type
	public static final int MDX_SET = 2004;
	public static final int ABSTRACT_MDX_SET_OPERATOR = 2005; // abstract type
	public static final int MDX_MEMBERS = 2006 ;
	public static final int ABSTRACT_MDX_LEVEL = 2007; // abstract type
	public static final int MDX_BASE_LEVEL = 2008;
	public static final int MDX_LEVELS = 2009;
	public static final int MDX_BASE_MEMBER = 2010 ;
	public static final int ABSTRACT_MDX_HIERARCHY = 2011 ;  // abstract type
	public static final int MDX_BASE_HIERARCHY = 2012; 
	public static final int ABSTRACT_MDX_VALUE_EXPRESSION = 2013;  // abstract type
	public static final int ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION = 2014;  // abstract type
	public static final int MDX_NUMERIC_CONSTANT = 2015;
	public static final int MDX_CROSSJOIN = 2016;
	public static final int MDX_HIERARCHIZE = 2017;
	public static final int MDX_CHILDREN = 2018;
	public static final int MDX_PARENT = 2019;
	public static final int MDX_SIBLINGS = 2020;
	public static final int MDX_DEFAULT_MEMBER = 2021;
	public static final int MDX_ORDER = 2022;
	public static final int MDX_TUPLE = 2023;
	public static final int MDX_CURRENTMEMBER = 2024;
	public static final int MDX_PROPERTIES = 2025;
	public static final int MDX_BASE_PROPERTY = 2026;
	public static final int MDX_CALC_MEMBER_DEFINITION = 2027 ;
	public static final int MDX_CALC_MEMBER_REFERENCE = 2028;
	public static final int MDX_COUNT = 2029;
	public static final int MDX_TOPBOTTOM_FUNCTION = 2030 ;
	public static final int MDX_HEADTAIL_FUNCTION = 2031 ;
	public static final int MDX_LASTPERIODS = 2032 ;
	public static final int MDX_PERIODSTODATE = 2033 ;
	public static final int MDX_FILTER = 2034	;	 // filter in mdx is not a set function, its a set	
	public static final int MDX_AND = 2035;
	public static final int MDX_OR = 2036;
	public static final int MDX_NUMERIC_OPERATOR = 2037;
	public static final int MDX_COMPARISONOPERATOR = 2038;
	public static final int MDX_DIMENSIONLINE = 2039;
	public static final int MDX_DIMENSIONPROPERTIES = 2040;
	/**
	 * This code and AGGREGATE_SPECIFICATION, CALCULATION and COUNT fall in the MDX span, so isMDX
	 * returns true for them. The factory builds query-specification classes for this code and for
	 * COUNT.
	 */
	public static final int	SELECTION_ACTION_MEMBERS = 2041;
	public static final int AGGREGATE_SPECIFICATION = 2042;
	public static final int CALCULATION = 2043;
	public static final int COUNT = 2044;
	public static final int MDX_GENERATE = 2045;
	public static final int MDX_UNIONSET = 2046;
	public static final int MDX_EXCEPT = 2047;
	public static final int MDX_INTERSECT = 2048;
	public static final int MDX_DISTINCT = 2049;
	public static final int MDX_DESCENDANTS = 2050;
	public static final int MDX_LEVEL = 2051;
	public static final int MDX_ORDINAL = 2052;
	public static final int MDX_SUMMARY_FUNCTION = 2053;
		
	public static final int	ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION = 2054;

	
	/**
	 * SQL codes run from 3000 to 3033. isSQL bounds this family at 4000.
	 */
	public static final int SQLAGGREGATE = 3000;
	public static final int SQLALIAS = 3001;
	public static final int SQLBETWEEN = 3002;
	public static final int SQLCAST = 3003;
	public static final int SQLCOLUMN = 3004;
	public static final int SQLCOMPARISON = 3005;
	public static final int SQLDATATYPE = 3006;
	public static final int SQLDISTINCT = 3007;
	/**
	 * SQLEXTRACT, SQLISNULL, SQLJOIN, SQLLIKE and SQLTOP have no case in QueryNodeFactory.
	 */
	public static final int SQLEXTRACT = 3008;
	public static final int SQLFILTER = 3009;
	public static final int SQLFUNCTION = 3010;
	public static final int SQLGROUPBY = 3011;
	public static final int SQLGROUPBYLIST = 3012;
	public static final int SQLHAVING = 3013;
	public static final int SQLIN = 3014;
	public static final int SQLISNULL = 3015;
	public static final int SQLJOIN = 3016;
	public static final int SQLLIKE = 3017;
	public static final int SQLLITERAL = 3018;
	public static final int SQLLOGICAL= 3019;
	public static final int SQLPARTITION = 3020;
	public static final int SQLPRODUCT = 3021;
	public static final int SQLPROJECT = 3022;
	public static final int SQLRANGEVAR = 3023;
	public static final int SQLRELATION = 3024;
	public static final int SQLROWLIMIT = 3025;
	public static final int SQLSELECT = 3026;
	public static final int SQLSORT = 3027;
	public static final int SQLSORTKEY = 3028;
	public static final int SQLSORTKEYLIST = 3029;
	public static final int SQLVALUEEXPRESSION = 3030;
	public static final int SQLVALUELIST = 3031;
	public static final int SQLWINDOW = 3032;
	public static final int SQLTOP = 3033;
	
	/**
	 * Returns true for any code below 2000. For example, isQuerySpec(32) is true, but
	 * isQuerySpec(2041) is false even though SELECTION_ACTION_MEMBERS builds a query-specification
	 * class.
	 */
	public static boolean isQuerySpec(int nodeType)
	{
		return (nodeType < MDX_QUERY);
	}

	/**
	 * Returns true for the half-open range [2000, 3000). For example, isMDX(2044) is true for
	 * COUNT, while isMDX(3000) is false.
	 */
	public static boolean isMDX(int nodeType)
	{
		return (nodeType >= MDX_QUERY) && (nodeType < SQLAGGREGATE);
	}
	
	/**
	 * Returns true for the half-open range [3000, 4000). For example, isSQL(3033) is true, while
	 * isSQL(4000) and any lower-family code are false.
	 */
	public static boolean isSQL(int nodeType)
	{
		return (nodeType >= SQLAGGREGATE) && (nodeType < 4000) ;
	}

}

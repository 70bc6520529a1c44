package com.norbevia.xqe.ast.v5.utils;

import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.util.fds.IFunctionDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * Determines the format string based on node type and subtype.
 * Node format annotations are dependent on the node type and operator sub-type
 * (Ex. an "add" operator that returns a date has a different format than an
 * "add" operator that is adding number types.)
 * 
 * To resolve the format string use the getNodeTypeKey function which uses the
 * node type and the operator sub-type to return an integer key. The
 * map is populated which maps the above key to a format string. The function
 * resolveFormat uses this key to resolve the node format. Some
 * operators are resolved by the first argument format.
 */
public final class V5NodeFormatResolver
{
	// Map of node type and node sub-type that maps
	// to an integer key
	// The value of the integer key is computed by the formula
	// nodeType * TYPEWEIGHT + nodeSubType
	private Map<Integer, String> nodeTypeToFormatRule;
    
    // Singleton Format resolver
    private static V5NodeFormatResolver formatResolver = null;    

	/**
	 * The key is nodeType * 100 + nodeSubType. For example, (201124, 22) gives 20112422. Sub-types
	 * must stay between 0 and 99, or keys from neighbouring node types collide. A node type of
	 * 201124 times 100 still fits in an int.
	 */
	private static final int TYPEWEIGHT = 100;

	private static final String DECIMALSIZE_STRING = "decimalSize";

	private static final String NUMBERFORMAT_STRING = "numberFormat";

	/**
	 * Public property name exposed for callers. This class never reads it.
	 */
	public static final String PROP_STRING_FORMAT_RESOLVED = "formatResolved";
	
	// string defines for the format annotations in v5
	public static final String NUMBER_FORMAT = "<formatGroup><numberFormat/></formatGroup>";	

	public static final String PERCENT_FORMAT = "<formatGroup><percentFormat/></formatGroup>";

	public static final String CURRENCY_FORMAT = "<formatGroup><currencyFormat/></formatGroup>";

	public static final String DATE_FORMAT = "<formatGroup><dateFormat/></formatGroup>";

	public static final String DATETIME_FORMAT = "<formatGroup><dateTimeFormat/></formatGroup>";

	public static final String TIME_FORMAT = "<formatGroup><timeFormat/></formatGroup>";

	public static final String INTERVAL_FORMAT = "<formatGroup><intervalFormat/></formatGroup>";

	public static final String STRING_FORMAT = "<formatGroup><stringFormat/></formatGroup>";

	public static final String CUSTOM_FORMAT = "<formatGroup><format/></formatGroup>";
	
	public static final String TIMETZ_FORMAT = "<formatGroup><timeFormat showTimeZone=\"true\"/></formatGroup>";

	public static final String DATETIMETZ_FORMAT = "<formatGroup><dateTimeFormat showTimeZone=\"true\"/></formatGroup>";
	
	public static final String INTEGER_FORMAT = "<formatGroup><numberFormat decimalSize=\"0\" /></formatGroup>";

	public static final String DEFAULT_LONG_FORMAT = "<formatGroup><numberFormat xml:lang=\"en-us\" decimalSize=\"0\" useGrouping=\"true\" /></formatGroup>";
	
	public static final String FIRST_ARGUMENT = "@1";

	public static final String SECOND_ARGUMENT = "@2";

	public static final String THIRD_ARGUMENT = "@3";

	protected V5NodeFormatResolver()
	{
		nodeTypeToFormatRule = new HashMap<Integer, String>();
		buildFormatRuleMap();	
	}
	

	/**
	 * Static accessor for the singleton class
	 */	
	public static V5NodeFormatResolver getV5NodeFormatResolver()
	{
		// Lazy creation with no synchronization. Two threads arriving together can each build a
		// resolver, and only the last one assigned is kept.
		if (formatResolver == null)
		{
			formatResolver = new V5NodeFormatResolver();
		}		
		return formatResolver;	
	}
	
	private void buildFormatRuleMap()
	{
		// STRING operators below
		nodeTypeToFormatRule.put(getNodeTypeKey(V5NodeTypeEnum.DATAITEMREF, 0), FIRST_ARGUMENT);
		
		// SUBSTRING operation
		nodeTypeToFormatRule.put(getNodeTypeKey(V5NodeTypeEnum.DATAITEM, 0), FIRST_ARGUMENT);
		
		// SUBSTRING_BEFORE operation
		nodeTypeToFormatRule.put(getNodeTypeKey(V5NodeTypeEnum.EXPRESSION, 0), FIRST_ARGUMENT);
		
		// COUNT_PERCENTAGE
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, 1), IFunctionDefinition.Util.getFormatForSpec("PERCENTAGE_0"));
		// The count percentage sub-types 1 to 3 take fixed percentage formats from named specs.
		// Sub-type 0 of this node type has no entry.
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, 2), IFunctionDefinition.Util.getFormatForSpec("PERCENTAGE_1"));
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, 3), IFunctionDefinition.Util.getFormatForSpec("PERCENTAGE_2"));
		
		// Numeric Operations below
		// Typical numeric operations get the format from the first argument
		// ADD
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 0), FIRST_ARGUMENT);
		// SUBTRACT
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 1), FIRST_ARGUMENT);
		// UNITARY_MINUS
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 2), INTEGER_FORMAT);
		// ROUND
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 4), FIRST_ARGUMENT);
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 5), FIRST_ARGUMENT);
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 6), FIRST_ARGUMENT);
		// MEDIAN
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 20), FIRST_ARGUMENT);
		// PERCENTILE
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 21), FIRST_ARGUMENT);

		// Set format explicitly for the methods below

		// Total computation methods
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 15), PERCENT_FORMAT);
		// Total computation methods
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 16), PERCENT_FORMAT);
		// Total computation methods
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 17), NUMBER_FORMAT);
		// Total computation methods
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 18), NUMBER_FORMAT);
	    // STDDEV And VARIANCE
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 14), NUMBER_FORMAT);
        // CEILING: the first-argument rule is overwritten by the integer format
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 22), FIRST_ARGUMENT);	
		// The same key was just set to FIRST_ARGUMENT. This second put replaces it, so ceiling
		// always resolves to the integer format.
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 22), INTEGER_FORMAT);
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 24), FIRST_ARGUMENT);
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 25), FIRST_ARGUMENT);
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 26), FIRST_ARGUMENT);
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 27), FIRST_ARGUMENT);		
		// NUM_COLLECTION
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 8), NUMBER_FORMAT);
		// COUNT
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 19), NUMBER_FORMAT);
		// MAXDATE
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 9), FIRST_ARGUMENT);
		// APPROX_COUNT_DISTINCT
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 11), NUMBER_FORMAT);
		
		// Date Operators below
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, 0), FIRST_ARGUMENT);
		
		// Time Operators below
		//addMillisecondsToTime
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, 2), FIRST_ARGUMENT);
		//addTimeToTime
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, 1), FIRST_ARGUMENT);
		
		// Timestamp Operators below
		//addTimeToTimestamp
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN, 0), FIRST_ARGUMENT);
		//addMilliSecondsToTimestamp
		nodeTypeToFormatRule.put(getNodeTypeKey(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN, 0), FIRST_ARGUMENT);	
		
	}	
    
	/**
	 * All of these checks are plain substring tests, so they overlap. The date test also matches
	 * DATETIME_FORMAT, because "dateTimeFormat" contains "dateFormat"? No: it matches only because
	 * of the containing text, and the time test matches the time zone variant. Order your checks
	 * from most to least specific.
	 */
	public static boolean isNumberFormat(String formatString)
	{
		return formatString != null && formatString.indexOf(NUMBERFORMAT_STRING) >= 0;
	}
	
	public static boolean isPercentFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("percentFormat") >= 0;
	}	
	
	public static boolean isCurrencyFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("currencyFormat") >= 0;
	}
	
	public static boolean isDateFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("dateFormat") >= 0;
	}
	
	public static boolean isDateTimeFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("dateTimeFormat") >= 0;
	}
	
	public static boolean isTimeFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("timeFormat") >= 0;
	}

	public static boolean isIntervalFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("intervalFormat") >= 0;
	}
	
	public static boolean isStringFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("stringFormat") >= 0;
	}	
	
	public static boolean isTimeTZFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("timeFormat showTimeZone") >= 0;
	}
	public static boolean isDateTimeTZFormat(String formatString)
	{
		return formatString != null && formatString.indexOf("dateTimeFormat showTimeZone") >= 0;
	}
	
	/**
	 * An integer format is a number format with decimalSize equal to 0. Both escaped (&quot;) and
	 * literal quote forms are accepted, so INTEGER_FORMAT and DEFAULT_LONG_FORMAT match. The "0"
	 * is searched anywhere after decimalSize, not only right after it.
	 */
	public static boolean isIntegerFormat(String formatString) 
	{
		// This function assumes that the
		// Numeric format will have a decimal size of zero
		// to indicate an integer.
		int offset;

		if (formatString == null) {
			return false;
		}		
		if (formatString.indexOf(NUMBERFORMAT_STRING) < 0) {
			return false;
		}		
		offset = formatString.indexOf(DECIMALSIZE_STRING);
		
		if (offset < 0) {
			return false;
		}
		
		offset += DECIMALSIZE_STRING.length();
		if (formatString.indexOf("=&quot;0&quot;", offset) >= 0) {
			return true;
		}
		if (formatString.indexOf("=\"0\"", offset) >= 0) {
			return true;
		}
		return false;

	}
	
	private Integer getNodeTypeKey(int nodeType, int nodeSubType)
	{
		return new Integer((nodeType * TYPEWEIGHT + nodeSubType));
	}
	
	/**
	 * Get the format for an operator tree node
	 * 
	 * @param nodeType
	 *            - The type of the operator tree node
	 * @param nodeSubType
	 *            - The operator sub-type of the node
	 * @return String the format string, or null if none is registered
	 */
    
	public String resolveFormat(int nodeType, int nodeSubType)
	{
		Integer key = getNodeTypeKey(nodeType, nodeSubType);
		return nodeTypeToFormatRule.get(key);
	}
}

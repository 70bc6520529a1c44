/*
 * Shared attribute names, property keys and operator names for the modQuery nodes, plus two
 * lookups that turn operator names into expression text. The filter node classes compare attribute
 * names against these constants during capture. MOD_FILTER_TYPES lists the five filter node types
 * so callers can match any of them at once.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;

/**
 * This class contains some static constants and utility methods 
 * for query nodes in modQuery nodes. 
 */
public class ModQueryUtil
{
    public static final String MOD_TYPE_PROP = "modType";
    public static final String DATA_ITEM_TYPE_MEASURE = "measure";
    public static final String DATA_ITEM_TYPE_SUMMARY = "summary";
    public static final String DATA_ITEM_TYPE_ATTRIBUTE = "attribute";
    
    public static final String REF_MODEL_ITEM = "refModelItem";
    public static final String REF_DATA_ITEM = "refDataItem";
    public static final String GROUP_ROLLUP = "groupRollup";

    public static final String OPERATOR = "operator";
    public static final String OPERATOR_EQUAL = "equal";
    public static final String OPERATOR_NOT_EQUAL = "notEqual";
    public static final String OPERATOR_GREATER_THAN = "greaterThan";
    public static final String OPERATOR_GREATER_THAN_EQUAL = "greaterThanEqual";
    public static final String OPERATOR_LESS_THAN = "lessThan";
    public static final String OPERATOR_LESS_THAN_EQUAL = "lessThanEqual";
    public static final String INCLUDE_NULLS = "includeNulls";
    public static final String OUT = "out";
    public static final String PARAMETERIZED = "parameterized";
    public static final String PARAMETER_NAME = "parameterName";
    public static final String CASE_INSENSITIVE = "caseInsensitive";
    public static final String ESCAPE_CHARACTER = "escapeCharacter";
    /**
     * These four are declared as Object, yet each holds a String, so String.equals in
     * getStringOperator still matches them by text.
     */
    public static final Object OPERATOR_STARTS_WITH = "beginsWith";
    public static final Object OPERATOR_ENDS_WITH = "endsWith";
    public static final Object OPERATOR_MATCHES = "matches";
    public static final Object OPERATOR_CONTAINS = "contains";
    
    public static final String ATTR_VALUE = "value";
    public static final String STR_REF_ATTRIBUTE = "refAttribute";
    public static final String MODFILTERVALUE = "modFilterValue";
    
    /**
     * Node types of ModFilterCompare, ModFilterFacets, ModFilterNulls,
     * ModFilterRange and ModFilterStringCompare.
     */
	public static final int[] MOD_FILTER_TYPES = new int[] {
		V5NodeTypeEnum.MODFILTERCOMPARE,
		V5NodeTypeEnum.MODFILTERFACETS,
		V5NodeTypeEnum.MODFILTERNULLS,
		V5NodeTypeEnum.MODFILTERRANGE,
		V5NodeTypeEnum.MODFILTERSTRINGCOMPARE
	};
	
    /**
     * Returns the operator string for the corresponding operator.
     * @param operator The operator
     * @return The operator string
     */
    public static String getOperator(String operator) {
    	// Maps each comparison operator name to its symbol, padded with one space on each side so
    	// it can be placed between two operands as is. For example, "greaterThanEqual" gives " >=
    	// " and "notEqual" gives " <> ". Any other name, including a string operator such as
    	// "beginsWith", yields an empty string, and a null operator throws NullPointerException.
    	if (operator.equals(ModQueryUtil.OPERATOR_EQUAL)) {
    		return " = ";
    	} 
    	if (operator.equals(ModQueryUtil.OPERATOR_NOT_EQUAL)) {
    		return " <> ";
    	} 
    	if (operator.equals(ModQueryUtil.OPERATOR_GREATER_THAN)) {
    		return " > ";
    	} 
    	if (operator.equals(ModQueryUtil.OPERATOR_GREATER_THAN_EQUAL)) {
    		return " >= ";
    	}
    	if (operator.equals(ModQueryUtil.OPERATOR_LESS_THAN)) {
    		return " < ";
    	} 
    	if (operator.equals(ModQueryUtil.OPERATOR_LESS_THAN_EQUAL)) {
    		return " <= ";
    	}

    	return "";
    }

    /**
     * Returns the string operator string for the corresponding operator.
     * @param operator The operator
     * @return The string operator string
     */
    public static String getStringOperator(String operator) {
    	// Uses the same padded form for the string operators: "matches" becomes " like " and
    	// "beginsWith" becomes " starts with ". Any other name, including the comparison
    	// operators, gives an empty string, and null throws NullPointerException.
    	if (operator.equals(ModQueryUtil.OPERATOR_STARTS_WITH)) {
    		return " starts with ";
    	}
    	if (operator.equals(ModQueryUtil.OPERATOR_ENDS_WITH)) {
    		return " ends with ";
    	}
    	if (operator.equals(ModQueryUtil.OPERATOR_MATCHES)) {
    		return " like ";
    	}
    	if (operator.equals(ModQueryUtil.OPERATOR_CONTAINS)) {
    		return " contains ";
    	}
   	
    	return "";
    }
}

/*
 * Holds the three parts used when joining fragments: a delimiter between items and leading and
 * trailing pieces around them. It also holds the literal strings behind the toolkit's constant
 * fragments.
 */
package com.ibm.cognos.relmd.vendor.access.rules.sql;

public interface SqlFragmentConcatenationRules
{
	/**
	 * Operator and comma strings carry their own spaces, so "a" + AND + "b" gives "a AND b" with
	 * no extra padding.
	 */
	public final static String SQLFRAGMENT_OR_OPERATOR_STR = " OR ";
	public final static String SQLFRAGMENT_AND_OPERATOR_STR = " AND ";
	public final static String SQLFRAGMENT_SPACE_STR = " ";
	public final static String SQLFRAGMENT_OPERATOR_IN_STR = " IN ";
	public final static String SQLFRAGMENT_OPERATOR_EQUALS_STR = " = ";
	public final static String SQLFRAGMENT_RIGHTPARENTHESIS_STR = ")";
	public final static String SQLFRAGMENT_LEFTPARENTHESIS_STR = "(";
	public final static String SQLFRAGMENT_COMMA_DELIMITER_STR = ", ";
	public final static String SQLFRAGMENT_APOS = "'";

	// Form: stringlist sqlFragmentSurroundingRules
	public SqlFragment delimiter();
	// Form: sqlFragmentSurroundingRules leading
	public SqlFragment leading();
	// Form: trailing sqlFragmentSurroundingRules
	public SqlFragment trailing();
}

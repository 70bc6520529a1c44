/*
 * Describes text to insert into a WHERE clause, placed before or after, and prefixed by WHERE or
 * AND; the constants name the matching attributes.
 */
package com.ibm.cognos.relmd.vendor.access.rules.sql;

public interface WhereClauseInsertionRule
{
	public final static String ATTRIBUTE_SQLFRAGMENT = "sqlFragment";
	public final static String ATTRIBUTE_INSERTLOCATION = "insertLocation";
	public final static String ATTRIBUTE_INSERTPREFIX = "insertPrefix";

	public String getSqlFragment();

	public enum EInsertLocation {before, after};
	public enum EInsertPrefix {WHERE, AND};

	public EInsertPrefix getInsertPrefix();
	
	public EInsertLocation getInsertLocation();
}

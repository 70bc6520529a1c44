/*
 * A SqlFragment tagged sql, with a fixed text constant TBD.
 */
package com.ibm.cognos.relmd.vendor.access.rules.sql;

public interface Sql extends SqlFragment
{
	public static final String TAGNAME = "sql";
	public static final String SQLTEXTVALUE_TBD = "TBD";
}

/*
 * Runs a SQL string and hands back its rows as a VendorAccessResultSet.
 */
package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;

public interface SqlExecution
{
	public VendorAccessResultSet run(String sql);
}

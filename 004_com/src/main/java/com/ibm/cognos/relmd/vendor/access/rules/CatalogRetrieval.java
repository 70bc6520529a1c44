/*
 * Marked deprecated; supplies the SQL used to retrieve catalogs.
 */
package com.ibm.cognos.relmd.vendor.access.rules;

import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

@Deprecated
public interface CatalogRetrieval
{
	public Sql sql();
}

/*
 * Marked deprecated; supplies the catalog-grain SQL used for a catalog set.
 */
package com.ibm.cognos.relmd.vendor.access.rules;

import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;

@Deprecated
public interface CatalogSet
{
	public CatalogGrainSql catalogGrainSql();
}

/*
 * Rule supplying the catalog-grain SQL used to set the current catalog.
 */
package com.ibm.norbevia.relmd.session.query.rules;

import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;

public interface CurrentCatalogSetRules {
	public CatalogGrainSql catalogGrainSql();
}

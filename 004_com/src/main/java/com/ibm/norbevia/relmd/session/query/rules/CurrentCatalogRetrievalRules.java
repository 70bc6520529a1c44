/*
 * Rule supplying the SQL used to read back the current catalog.
 */
package com.ibm.norbevia.relmd.session.query.rules;

import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

public interface CurrentCatalogRetrievalRules {
	public Sql sql();
}

package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.cognos.relmd.metadata.browse.rules.query.SystemableObjectBrowseRule;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

/**
 * Use this interface to locate Catalogs that are real sources of browsable metadata.
 */
public interface CatalogsBrowseRules extends BrowseRule, SystemableObjectBrowseRule {
	//XML element tag for this element.
	public static final String TAGNAME = "catalogsBrowseRules";

	//The mandatory SQL Rules used to construct the
	//Db calls.
	Sql getSql();
}

package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.cognos.relmd.metadata.browse.rules.query.SystemableObjectBrowseRule;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

/**
 * Use this "Rules" interface to list the actual database schemas that can be
 * found within a certain Catalog.
 * 
 */
public interface SchemasBrowseRules extends BrowseRule, SystemableObjectBrowseRule {
	//XML element tag for this element.
	public static final String TAGNAME = "schemasBrowseRules";

	//The Mandatory SQL Rules used to construct the Db Calls for
	//the Schemas Browse.
	Sql getSql();

	//Mandatory SQL Rules used to construct the Database calls
	//to list schemas in particular catalog(s).
	CatalogGrainSql getCatalogGrainSql();
	
}

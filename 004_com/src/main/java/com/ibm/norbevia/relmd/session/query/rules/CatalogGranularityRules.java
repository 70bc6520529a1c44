package com.ibm.norbevia.relmd.session.query.rules;

/**
 * The CatalogGranularityRules define how the catalog set up and retrieval 
 * functions work and specifying which if any to use when retrieving
 * metadata for a particular object grain.
 */

public interface CatalogGranularityRules extends CurrentCatalogSetupRules {
	// for a 2 level vendors that do not support catalogs, this rule describes how to 
	// get the full list of catalogs available to use for the case where all databases
	// are included
	public AccessibleCatalogsQueryRules accessibleCatalogsQueryRules();
}

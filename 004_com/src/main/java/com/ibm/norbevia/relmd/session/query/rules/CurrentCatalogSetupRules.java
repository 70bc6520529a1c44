package com.ibm.norbevia.relmd.session.query.rules;

/**
 * For sessions which support catalog, this rule defines how to set up the current 
 * catalog and how to check that this has been set up correctly (this is not
 * assigned to any specific metadata object).
 */

public interface CurrentCatalogSetupRules {
	// how to set the current catalog to the configured catalog name
	public CurrentCatalogSetRules catalogSetRules();
		
	// how to check what the current catalog is - NB this same rules is used to check that 
	// the catalog is set up 
	public CurrentCatalogRetrievalRules catalogRetrievalRules();
}

package com.ibm.cognos.relmd.vendor.access.rules;

/**
 * The old way to configure catalogs.
 */
@Deprecated
public interface CatalogSetupRules
{
	/**
	 * Requires catalogRetrieval to be present when set.
	 */
	public CatalogSet catalogSet();
	// Needed by catalogSet when it is specified.
	public CatalogRetrieval catalogRetrieval();
}

/*
 * A vendor access function that sets up the current catalog according to the catalog granularity
 * rules it exposes.
 */
package com.ibm.cognos.relmd.session.query.functions;

import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessFunction;

public interface CurrentCatalogSetup
	extends
		VendorAccessFunction
{
	public CatalogGranularityRules catalogGranularityRules();
}

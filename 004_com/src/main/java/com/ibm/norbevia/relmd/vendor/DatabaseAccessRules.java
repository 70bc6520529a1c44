/*
 * Deprecated pairing of case-sensitivity rules and catalog setup rules, reached through
 * VendorRules and VendorAccessConnection.
 */
package com.ibm.norbevia.relmd.vendor;

import com.ibm.cognos.relmd.vendor.access.rules.CaseSensitivity;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;

@Deprecated
public interface DatabaseAccessRules {
	public CaseSensitivity caseSensitivity();

	public CatalogSetupRules catalogSetupRules();
}

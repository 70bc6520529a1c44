/*
 * Groups the rule sets for one vendor: session query, metadata import, metadata browse, SQL column
 * conversion and object listing rules, plus the deprecated database access rules. VendorToolkit
 * returns one of these for each vendor type, and configuredRules returns them as a map keyed by
 * vendor type.
 */
package com.ibm.norbevia.relmd.vendor;

import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ObjectListingsRules;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;

public interface VendorRules {
	final public static String TAGNAME = "vendorRules";

	public SessionQueryRules sessionQueryRules();

	public MetadataImportRules metadataImportRules();

	public MetadataBrowseRules metadataBrowseRules();

	public SqlColumnConversionRules sqlColumnConversionRules();

	public ObjectListingsRules objectsListingRules();
	
	/**
	 * @deprecated 
	 * Used for IBMBench tool
	 */
	@Deprecated
	public DatabaseAccessRules databaseAccessRules();

}

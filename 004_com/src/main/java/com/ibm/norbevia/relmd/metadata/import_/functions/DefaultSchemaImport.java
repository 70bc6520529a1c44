/*
 * Declares a default-schema import whose run takes a database name and a default schema handler
 * instead of object selections.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.DefaultSchemaHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.DefaultSchemaImportRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

/**
 * A local function to import the default schema in the database.
 */
@Deprecated
public interface DefaultSchemaImport extends ImportMetadataFunction {

	/**
	 * Unlike the other typed run overloads here, this one declares throws Exception, so callers
	 * must handle checked failures.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, DefaultSchemaImportRules importRules, String databaseName, DefaultSchemaHandler defaultSchemaHand) throws Exception;

}

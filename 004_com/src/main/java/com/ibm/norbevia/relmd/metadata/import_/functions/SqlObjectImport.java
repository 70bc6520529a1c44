/*
 * Declares a session function that imports an object named by a SqlObjectQueryPath, under
 * SqlObjectImportRules, and exposes SqlObjectResults. Unlike the run-based imports, it does not
 * extend ImportMetadataFunction.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.session.access.SessionAccessFunction;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SqlObjectImport extends SessionAccessFunction, SqlObjectResults, ApiElement {
	
	public SqlObjectQueryPath sqlObjectQueryPath();
	
	public SqlObjectImportRules sqlObjectImportRules();

	public void setVendorType(Database.EVendorType vendorType);

    public SchemaPath getMatchingSchemaPathFromQualifierList();
}

/*
 * Declares a session function that imports columns for an object named by a SqlObjectQueryPath,
 * under SqlObjectColumnsImportRules, and exposes its output through SqlObjectColumnsResults.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectColumnsResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.session.access.SessionAccessFunction;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SqlObjectColumnsImport extends SessionAccessFunction, SqlObjectColumnsResults, ApiElement {

	
	public SqlObjectQueryPath sqlObjectQueryPath();
	
	public SqlObjectColumnsImportRules sqlObjectColumnsImportRules();

	public void setVendorType(Database.EVendorType vendorType);
	
	/**
	 * Besides the query path it was given, it exposes an updated path and the schema path matched
	 * from the qualifier list.
	 */
	public SqlObjectQueryPath getUpdatedSqlObjectQueryPath();

    public SchemaPath getMatchingSchemaPathFromQualifierList();
}

/*
 * Declares procedure import: run takes the connection, procedure rules, selections, a procedure
 * handler and a parent catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ProcedureHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface ProceduresImport extends ImportMetadataFunction {

	/**
	 * Matches FunctionsImport.run in shape and differs only in the rules and element handler
	 * types.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, ProceduresImportRules procImportRules, MetadataObjectSelections selections, ProcedureHandler procedureHandler,
                             ParentCatalogSchemaHandler parentCatalogSchemaHandler);
	
}

/*
 * Declares function import: run takes the connection, function rules, selections, a function
 * handler and a parent catalog/schema handler.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.FunctionHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface FunctionsImport extends ImportMetadataFunction {

	
	
	
	
	/**
	 * Only a catalog/schema parent handler is passed, whereas the column and argument imports also
	 * take a table/view or routine parent handler.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, FunctionsImportRules funcImportRules, MetadataObjectSelections selections, FunctionHandler functionHandler,
                             ParentCatalogSchemaHandler parentCatalogSchemaHandler);
	
}

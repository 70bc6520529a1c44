/*
 * Declares routine import: run takes the connection, routine rules, selections, a routine handler
 * and a parent catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutinesImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface RoutinesImport extends ImportMetadataFunction {

	
	
	
	
	/**
	 * Has the same parameter shape as FunctionsImport.run and ProceduresImport.run, with
	 * RoutineHandler in place of their element handlers.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, RoutinesImportRules importRules, MetadataObjectSelections selections, RoutineHandler routineHandler,
                             ParentCatalogSchemaHandler parentCatalogSchemaHandler);
	
}

/*
 * Declares argument import for functions: run takes function-specific argument rules and
 * selections, plus a routine argument handler, a parent routine handler and a parent
 * catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentRoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineArgumentHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionRoutineArgumentsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface FunctionRoutineArgumentsImport extends ImportMetadataFunction {

	
	
	/**
	 * Shares its handler parameter types with ProcedureRoutineArgumentsImport and
	 * RoutineArgumentsImport; only the rules type differs.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, FunctionRoutineArgumentsImportRules funcImportRules, MetadataObjectSelections selections, RoutineArgumentHandler routineArgumentHandler, ParentRoutineHandler parentRoutineHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler );
	
}

/*
 * Declares argument import for procedures: run takes procedure-specific argument rules and
 * selections, plus a routine argument handler, a parent routine handler and a parent
 * catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentRoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineArgumentHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProcedureRoutineArgumentsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface ProcedureRoutineArgumentsImport extends ImportMetadataFunction {

	
	
	/**
	 * Has the same shape as FunctionRoutineArgumentsImport.run except for the rules type.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, ProcedureRoutineArgumentsImportRules procImportRules, MetadataObjectSelections selections, RoutineArgumentHandler routineArgumentHandler, ParentRoutineHandler parentRoutineHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler );
	
}

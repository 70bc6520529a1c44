/*
 * Declares argument import for routines in general: run takes RoutineArgumentsImportRules and
 * selections, plus a routine argument handler, a parent routine handler and a parent
 * catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentRoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineArgumentHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutineArgumentsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface RoutineArgumentsImport extends ImportMetadataFunction {

	
	
	/**
	 * The same three handler types appear in the function and procedure argument imports.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, RoutineArgumentsImportRules routineArgsImportRules, MetadataObjectSelections selections, RoutineArgumentHandler routineArgumentHandler, ParentRoutineHandler parentRoutineHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler );
	
}

/*
 * Declares the foreign key import: a typed run overload that receives the connection, foreign key
 * rules, selections, a foreign key handler, and parent table and catalog/schema handlers, and
 * returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ForeignKeyHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

/**
 * Extends only ImportMetadataFunction, so it keeps the generic run alongside this typed overload.
 */
public interface ForeignKeysImport extends ImportMetadataFunction {
	
	public ImportSummary run(VendorAccessConnection dbAccessCon, ForeignKeysImportRules importRules, MetadataObjectSelections selections, ForeignKeyHandler foreignKeyHand, ParentTableHandler parentTableHand, ParentCatalogSchemaHandler parentCatalogSchHand);
	
}

/*
 * Declares index import: run takes the connection, index rules, selections, an index handler, and
 * parent table and catalog/schema handlers, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.IndexHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface IndexesImport extends ImportMetadataFunction {
	
	/**
	 * Takes ParentTableHandler rather than the ParentTableViewHandler that column import uses, so
	 * the parent is supplied through a table handler.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, IndexesImportRules importRules, MetadataObjectSelections selections, IndexHandler uniqueKeyHand, ParentTableHandler parentTableHand, ParentCatalogSchemaHandler parentCatalogSchHand);
	
}

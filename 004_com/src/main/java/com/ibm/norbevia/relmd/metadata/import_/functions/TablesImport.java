/*
 * Declares table import: run takes the connection, table rules, selections, a table handler and a
 * parent catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

/**
 * As a schema-level function, its results are Table values keyed by SchemaPath, so one import
 * covers a whole catalog.schema.
 */
public interface TablesImport extends ImportMetadataFunction, SchemaLevelImportFunction<Table> {
	
	public ImportSummary run(VendorAccessConnection dbAccessCon, TablesImportRules importRules, MetadataObjectSelections selections, TableHandler tableHandler,
                             ParentCatalogSchemaHandler parentCatalogSchemaHandler);
	
}

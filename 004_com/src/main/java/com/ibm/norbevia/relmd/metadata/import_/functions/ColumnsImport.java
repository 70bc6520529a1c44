/*
 * Declares the column import entry point: a typed run overload that takes a vendor connection,
 * column rules, object selections, a column handler, and parent table/view and catalog/schema
 * handlers, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableViewHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ColumnHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

/**
 * Results are Column values keyed by SchemaObjectPath, which is an object-level path rather than
 * the schema-level SchemaPath.
 */
public interface ColumnsImport extends ImportMetadataFunction, ImportFunction<Column, SchemaObjectPath> {

	public ImportSummary run(VendorAccessConnection dbAccessCon, ColumnsImportRules importRules, MetadataObjectSelections selections, ColumnHandler columnHandler,
                             ParentTableViewHandler parentTableViewHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler);

}

/*
 * Declares synonym import: run takes the connection, synonym rules, selections, a synonym handler
 * and a parent catalog/schema handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.SynonymHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

/**
 * As a SchemaLevelImportFunction, its results are Synonym values keyed by SchemaPath, not by an
 * object-level path.
 */
public interface SynonymsImport extends ImportMetadataFunction, SchemaLevelImportFunction<Synonym> {
	
	public ImportSummary run(VendorAccessConnection dbAccessCon, SynonymsImportRules importRules, MetadataObjectSelections selections, SynonymHandler synonymHandler,
                             ParentCatalogSchemaHandler parentCatalogSchemaHandler);
	
}

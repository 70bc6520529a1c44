/*
 * Declares table parameter import: run takes the connection, table parameter rules, selections, a
 * table parameter handler, and parent table/view and catalog/schema handlers, and returns an
 * ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableViewHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableParameterHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

/**
 * Like ColumnsImport, it types its results as TableParameter values keyed by SchemaObjectPath, so
 * each result is tied to the object path of a table or view.
 */
public interface TableParametersImport extends ImportMetadataFunction, ImportFunction<TableParameter, SchemaObjectPath> {

	public ImportSummary run(VendorAccessConnection dbAccessCon, TableParametersImportRules importRules, MetadataObjectSelections selections, TableParameterHandler tableParamHand,
                             ParentTableViewHandler parentTableViewHand, ParentCatalogSchemaHandler parentCatalogSchHand);

}

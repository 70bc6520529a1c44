/*
 * Declares a function that is both an ImportMetadataFunction and a SchemaLevelImportFunction typed
 * on View, with a single run entry point that returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ViewHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface ViewsImport extends ImportMetadataFunction, SchemaLevelImportFunction<View>
{
    /**
     * This method takes no table handler: besides the connection, the ViewsImportRules and the
     * selections, it receives only a ViewHandler and a ParentCatalogSchemaHandler.
     */
    public ImportSummary run(VendorAccessConnection vendorAccessConnection, ViewsImportRules rules, 
            MetadataObjectSelections metadataObjectSelections, ViewHandler viewHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler);
}

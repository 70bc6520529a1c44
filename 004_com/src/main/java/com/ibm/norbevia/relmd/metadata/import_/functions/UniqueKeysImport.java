/*
 * Declares the entry point of an ImportMetadataFunction. It takes a vendor connection,
 * UniqueKeysImportRules, object selections and three handlers, and it returns an ImportSummary.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.UniqueKeyHandler;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface UniqueKeysImport extends ImportMetadataFunction
{
    /**
     * Unlike the views variant, this method also takes a ParentTableHandler, passed as
     * requestedTables, next to the UniqueKeyHandler and the ParentCatalogSchemaHandler.
     */
    public ImportSummary run(VendorAccessConnection vendorAccessConnection, UniqueKeysImportRules rules, MetadataObjectSelections metadataObjectSelections,
            UniqueKeyHandler uniqueKeyHandler, ParentTableHandler requestedTables, ParentCatalogSchemaHandler parentCatalogSchemaHandler);
}

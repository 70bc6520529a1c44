/*
 * Declares the database import function, which keeps the generic run signature of
 * ImportMetadataFunction instead of adding a typed overload.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

public interface DatabaseImport extends ImportMetadataFunction {
	
	/**
	 * Redeclares the inherited run with identical parameters, so implementers write one method.
	 */
	@Override
	public ImportSummary run(VendorAccessConnection dbAccessCon, MetadataImportRules importRules, MetadataObjectSelections selections, MetadataElementHandler metadataElementHandler);
	

}

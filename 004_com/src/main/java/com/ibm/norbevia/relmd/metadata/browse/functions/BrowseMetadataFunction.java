/*
 * A browse function runs on a vendor connection under the given rules and delivers each object it
 * finds to a BrowsedObjectHandler.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface BrowseMetadataFunction extends ApiElement {
	
	void setVendorType (Database.EVendorType vendorType);
	
	void run (VendorAccessConnection connection, MetadataBrowseRules browseRules, BrowsedObjectHandler browsedObjectHandler);
	

	/**
	 * Each constant's name is the XML tag of the matching browse interface, so renaming a constant
	 * changes that tag.
	 */
	public enum EBrowseFunctionType {
		catalogsBrowse,
		schemasBrowse, 
		tablesBrowse,
		viewsBrowse,
		columnsBrowse,
		synonymsBrowse, 
		synonymColumnsBrowse,
		proceduresBrowse,
		functionsBrowse
	}
}

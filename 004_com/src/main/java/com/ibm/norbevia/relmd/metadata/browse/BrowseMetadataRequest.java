/*
 * Describes an API request that browses database metadata; it carries one browse function and a
 * vendor type, and run executes it.
 */
package com.ibm.norbevia.relmd.metadata.browse;

import com.ibm.norbevia.internal.relmd.bibus.I_ServiceCallback;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.cognos.relmd.metadata.source._schema.DatabaseAccessRequest;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

public interface BrowseMetadataRequest extends DatabaseAccessRequest, ApiSpecification {
	public static final String TAGNAME = "browseMetadataRequest";
	
	BrowseMetadataFunction metadataBrowseFunction();
	
	void setVendorType (Database.EVendorType vendorType);
	
	/**
	 * Needs a service callback and the browse rules; any failure surfaces as a plain checked
	 * Exception, so callers must catch or declare it.
	 */
	BrowseMetadataResult run(I_ServiceCallback serviceCallBack, MetadataBrowseRules metadataBrowseRules) throws Exception;
}

package com.ibm.cognos.relmd.metadata.import_;

import com.ibm.norbevia.internal.relmd.bibus.I_ServiceCallback;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.cognos.relmd.metadata.source._schema.DatabaseAccessRequest;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

/**
 * A request for a metadata import. It carries the selections
 * information and is run with the accompanying
 * {@link MetadataImportRules metadata rules}.
 */
public interface ImportMetadataRequest
extends 
MetadataSourceSelections,
DatabaseAccessRequest, 
ApiSpecification {

	/**
	 * XML element tag for this request.
	 */
	public static final String TAGNAME = "importMetadataRequest";

	/**
	 * The chain of import functions this request drives.
	 */
	MetadataImportFunctionChain metadataImportFunctionChain();
	
	/**
	 * Runs the import with the given rules and reports progress through the callback; any failure
	 * is passed to the caller as an exception.
	 */
	ImportMetadataResult run(I_ServiceCallback callback, MetadataImportRules importRules) 
	throws
	Exception;
}

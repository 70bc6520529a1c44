package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.norbevia.relmd.metadata.import_.results.ImportResults;
import com.ibm.cognos.relmd.session.access.SessionAccessFunction;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

/**
 * T is the imported element type and Y the path type it is keyed by, either SchemaPath or
 * SchemaObjectPath.
 */
public interface ImportFunction<T,Y> extends SessionAccessFunction, ImportResults<T,Y>, ApiElement {
	/**
	 * Identifies the type of metadata object selection the user has provided:
	 * either metadataObjectSelections or sqlObjectQueryPath.
	 */
	public MetadataImportSelectionsChoice metadataImportSelectionsChoice();
	
	/**
	 * Rules typed to the same element type T as the results.
	 */
	public ImportRules<T> importRules();

}

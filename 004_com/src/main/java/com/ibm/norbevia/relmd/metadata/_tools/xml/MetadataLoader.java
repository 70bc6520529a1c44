package com.ibm.norbevia.relmd.metadata._tools.xml;

import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;

/*
 * Binds together the 2 functions -> 
 *     The Loader needs to implement the MetadataElementHandler so it can interact with XML nodes and elements
 *     And we need to be able to return the associated Metadata instance
 */
public interface MetadataLoader extends MetadataElementHandler, ImportMetadataResultHandler {
	/**
	 * Returns the Metadata instance that this loader fills.
	 */
	Metadata metadata();
}

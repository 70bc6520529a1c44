/*
 * Adds to a MetadataObjectHandler access to its OutputStream, the stream given when the toolkit's
 * metadataWriter creates it.
 */
package com.ibm.norbevia.relmd.metadata._tools.xml;

import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;

import java.io.OutputStream;

public interface MetadataWriter extends MetadataObjectHandler {
	OutputStream getOutputStream();
}

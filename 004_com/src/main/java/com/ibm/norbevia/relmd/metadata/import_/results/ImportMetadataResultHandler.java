/*
 * Extends MetadataObjectHandler with one more callback, handleSummary, which receives an
 * ImportSummary and returns nothing.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;

public interface ImportMetadataResultHandler extends MetadataObjectHandler
{
	public void handleSummary(ImportSummary summary);
}

/*
 * Declares read access to two children: a metadata source and the object selections that go with
 * it.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema;

import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;

public interface MetadataSourceSelections {
	
	// --------------------------------------------------------------------------------------
	// Children
	// --------------------------------------------------------------------------------------
	public MetadataSource metadataSource();
	/**
	 * Returns the selections child; no setter is declared here, so this type only exposes the pair
	 * for reading.
	 */
	public MetadataObjectSelections metadataSelections();
	
}

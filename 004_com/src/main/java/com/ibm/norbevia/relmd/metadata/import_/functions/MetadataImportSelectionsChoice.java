/*
 * Records which of two selection forms a request used, and gives an accessor for each form.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;

public interface MetadataImportSelectionsChoice {
	
	public enum EChoice {
		metadataObjectSelections,
		sqlObjectQueryPath
	}

	/**
	 * Tells the caller which of the two accessors holds the request's selections.
	 */
	public EChoice choice();

	public MetadataObjectSelections metadataObjectSelections();

	public SqlObjectQueryPath sqlObjectQueryPath();

}

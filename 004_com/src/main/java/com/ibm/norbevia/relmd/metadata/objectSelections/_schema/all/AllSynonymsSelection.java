/*
 * Element type with TAGNAME allSynonymsSelection, used as the all branch of synonymSelections();
 * unlike the catalog and schema variants it has no includeSystemObjects flag.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.all;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface AllSynonymsSelection
	extends
		SelectedAllObjects,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "allSynonymsSelection";
}

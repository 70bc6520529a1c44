/*
 * Element type with TAGNAME allCatalogsSelection. Through SelectedSystemLevelAllObjects it carries
 * an includeSystemObjects flag whose declared default is false.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.all;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface AllCatalogsSelection
	extends
		SelectedSystemLevelAllObjects,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "allCatalogsSelection";
}

/*
 * Element type with TAGNAME allSchemasSelection, used as the all branch of schemaSelections(); it
 * inherits includeSystemObjects, whose declared default is false.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.all;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface AllSchemasSelection
	extends
		SelectedSystemLevelAllObjects,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "allSchemasSelection";
}

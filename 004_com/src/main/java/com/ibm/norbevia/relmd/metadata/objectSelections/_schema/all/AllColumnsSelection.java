/*
 * Element type with TAGNAME allColumnsSelection, used as the all branch of the column choices on
 * both TableSelection and ViewSelection.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.all;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface AllColumnsSelection
	extends
		SelectedAllObjects,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "allColumnsSelection";
}

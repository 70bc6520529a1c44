/*
 * Leaf entry type with TAGNAME columnSelection. It is the T1 of the column choices on
 * TableSelection and ViewSelection and declares no children of its own.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.Selection;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface ColumnSelection
	extends
		SelectedObject,
		Selection,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "columnSelection";
}

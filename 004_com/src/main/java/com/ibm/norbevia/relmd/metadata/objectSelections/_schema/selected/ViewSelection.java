/*
 * Entry type with TAGNAME viewSelection, the T1 of viewSelections() in ObjectSelectionsContainer.
 * Besides being Referenceable, it nests its own all-or-selected choice of columns: ColumnSelection
 * entries in a ReferenceableSet, or one AllColumnsSelection. TableSelection declares the same
 * columnSelections() signature, but no shared interface holds it.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.Selection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllColumnsSelection;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface ViewSelection
	extends
		SelectedObject,
		Selection,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "viewSelection";
	
	// --------------------------------------------------------------------------------------
	// Children
	// --------------------------------------------------------------------------------------
	public SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections();
}

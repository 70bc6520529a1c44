/*
 * Entry type with TAGNAME synonymSelection, the selected branch of synonymSelections(). Being a
 * SelectedObject, it is Referenceable and fits in a ReferenceableSet; it declares no nested
 * choices.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.Selection;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SynonymSelection
	extends
		SelectedObject,
		Selection,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "synonymSelection";
}

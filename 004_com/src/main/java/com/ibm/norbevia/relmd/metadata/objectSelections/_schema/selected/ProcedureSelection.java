/*
 * Entry type with TAGNAME procedureSelection, the selected branch of procedureSelections(). Being
 * a SelectedObject, it is Referenceable and fits in a ReferenceableSet.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface ProcedureSelection
	extends
		SelectedObject,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "procedureSelection";
}

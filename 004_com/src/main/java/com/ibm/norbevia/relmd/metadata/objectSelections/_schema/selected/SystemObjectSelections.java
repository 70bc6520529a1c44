/*
 * Child of SchemaSelection with TAGNAME systemObjectsSelections that holds a second set of the
 * five object-kind choices. It is not a SelectedObject, so it cannot sit in a ReferenceableSet.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.Selection;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SystemObjectSelections 
	extends
		ObjectSelectionsContainer,
		Selection,
		ApiElement
{
	//--------------------------------------------------------------------------------------
    //  Fields
    //--------------------------------------------------------------------------------------
	public static final String TAGNAME = "systemObjectsSelections";
}

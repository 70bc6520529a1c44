/*
 * Base for explicit entries: Referenceable, so they fit the ReferenceableSet that SelectionChoice
 * uses for its T1 branch.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.Selection;

public interface SelectedObject 
	extends 
		Referenceable,
		Selection
{
}

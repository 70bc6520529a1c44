/*
 * Common base of the all-branch types, since SelectionChoice bounds its T2 parameter by this
 * interface.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.all;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.Selection;

public interface SelectedAllObjects
	extends
		Selection
{
}

/*
 * Models a choice between taking every object of one kind, held as a single T2 element, and taking
 * an explicit ReferenceableSet of T1 entries. choice() names which of the two EChoice branches is
 * in use.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema;

import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;

public interface SelectionChoice<T1 extends SelectedObject, T2 extends SelectedAllObjects> {
	
	// --------------------------------------------------------------------------------------
	// Types
	// --------------------------------------------------------------------------------------
	static public enum EChoice { all, selected }
	
	// --------------------------------------------------------------------------------------
	// Other
	// --------------------------------------------------------------------------------------
	public EChoice choice();
	
	// --------------------------------------------------------------------------------------
	// Children
	// --------------------------------------------------------------------------------------
	public ReferenceableSet<T1> selectedObjects();
	/**
	 * Read this together with choice(), which tells whether this element or selectedObjects()
	 * carries the branch in use.
	 */
	public T2 allObjectsSelection();
	
	/**
	 * Each setter supplies the content of one branch: a T2 element for the all branch, or a
	 * ReferenceableSet of T1 entries for the selected branch.
	 */
	public void setAll(T2 value);
	public void setSelected(ReferenceableSet<T1> value);
	
}

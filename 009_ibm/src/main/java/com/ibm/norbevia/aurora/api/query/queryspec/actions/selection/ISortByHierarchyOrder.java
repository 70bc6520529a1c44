package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.EHierarchySortOrder;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Sorts the selected members in the order of the hierarchy (or its reverse).
 */
public interface ISortByHierarchyOrder extends ISelectionAction {

	/**
	 * Uses the hierarchy's own order or its reverse, not any member values.
	 */
	public EHierarchySortOrder getHierarchySortOrder();
}

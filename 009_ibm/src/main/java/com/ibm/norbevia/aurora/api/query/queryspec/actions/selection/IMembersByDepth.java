package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Selects the members of the hierarchy at a depth.
 */
public interface IMembersByDepth extends ISelectionAction {

	/**
	 * Selects only the members at exactly this depth; IExpandToDepth also takes those above it.
	 */
	public int getDepth();
}

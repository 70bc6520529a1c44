package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Selects the members of the hierarchy down to a depth.
 */
public interface IExpandToDepth extends ISelectionAction {

	/**
	 * Unlike IMembersByDepth, this also selects the members above the depth.
	 */
	public int getDepth();
}

package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;

/**
 * An action of a selection specification: it selects members (or other items) and says how its
 * result combines with what the actions before it selected.
 */
public interface ISelectionAction extends IQueryNode {

	/**
	 * Says how this action's result combines with the selection made by the actions before it.
	 */
	public ESelectionActionOperationType getOperationType();

	public void setOperationType(ESelectionActionOperationType type);
}

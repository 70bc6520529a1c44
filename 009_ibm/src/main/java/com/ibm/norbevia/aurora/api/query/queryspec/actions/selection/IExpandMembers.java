package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Expands (adds the children of) or collapses (removes the descendants of) the given members.
 */
public interface IExpandMembers extends ISelectionAction {

	/**
	 * False means collapse, which removes the descendants of the members.
	 */
	public boolean isExpandOperation();

	public IMember[] getMembers();
}

/*
 * A selection action that holds an explicit member array; setMembers replaces the array, so the
 * selection can change after it is built.
 */
package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Selects the given members.
 */
public interface IMembersSelection extends ISelectionAction {

	public IMember[] getMembers();

	public void setMembers(IMember[] members);
}

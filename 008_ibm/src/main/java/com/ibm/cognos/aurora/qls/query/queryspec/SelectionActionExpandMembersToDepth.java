package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembersToDepth;

/**
 * Same depth handling as its parent; only the type code differs, so the two are told apart by that
 * code.
 */
public class SelectionActionExpandMembersToDepth extends SelectionActionExpandToDepth implements IExpandMembersToDepth {

	@Override
	public int getType() {
		return 32;
	}

}

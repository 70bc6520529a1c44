/*
 * A selection action that expands or collapses a set of members. The direction is a boolean
 * property that reads as expand (true) when it was never set, and the members are kept as an
 * array.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembers;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionExpandMembers extends SelectionActionNode implements IExpandMembers {
	private static final String EXPAND_PROPERTY_NAME = "expand";
	private static final String MEMBERS_PROPERTY_NAME = "members";
	
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.EXPAND_MEMBERS;
	}

	public void setExpandOperation(boolean expand) {
		setPropertyValue(EXPAND_PROPERTY_NAME, expand);	
	}

	@Override
	public boolean isExpandOperation() {
		Boolean expand = (Boolean)getPropertyValue(EXPAND_PROPERTY_NAME);
		// An unset value means expand, so a new node expands until setExpandOperation(false) is
		// called.
		if (expand == null){
			return true;
		}
		return expand;
	}

	public void setMembers(IMember[] members) {
		setPropertyValue(MEMBERS_PROPERTY_NAME, members);
	}

	@Override
	public IMember[] getMembers() {
		// Returns null until setMembers has been called.
		return (IMember[])getPropertyValue(MEMBERS_PROPERTY_NAME);
	}
}

/*
 * A selection action for an explicit array of members; its physical model is taken from the first
 * member's referenced model.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionMembers extends SelectionActionNode implements IMembersSelection {

	private static final String MEMBERS_PROPERTY = "members";
	public void setMembers(IMember[] members) {
		setPropertyValue(MEMBERS_PROPERTY, members);
	}

	public IMember[] getMembers() {
		return (IMember[])getPropertyValue(MEMBERS_PROPERTY);
	}

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	public int getType() {
		return QueryNodeTypeEnum.SELECTION_ACTION_MEMBERS;
	}
	@Override
	public IPhysicalModel findPhysicalModel(){
		IMember[] members = getMembers();
	    // Takes the first physical model from the iterator of the first member's referenced model;
	    // a null or empty members array falls back to the inherited lookup.
	    if (members != null && members.length > 0) {
	        IMember member = members[0];
	        return member.getReferencedModel().getPhysicalModels().iterator().next();
	    }	
		return super.findPhysicalModel();	
	}
}

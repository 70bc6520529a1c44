/*
 * A selection action that holds a member depth under the "memberDepth" property.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersByDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionMembersByDepth extends SelectionActionNode implements IMembersByDepth {

	private static final String DEPTH_PROPERTY_NAME = "memberDepth";

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	public void setDepth(int memberDepth) {
		setPropertyValue(DEPTH_PROPERTY_NAME, memberDepth);
	}

	@Override
	public int getDepth() {
		// Calling this before setDepth unboxes null and throws NullPointerException.
		return ((Integer) getPropertyValue(DEPTH_PROPERTY_NAME)).intValue();
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.MEMBERS_BY_DEPTH;
	}

}

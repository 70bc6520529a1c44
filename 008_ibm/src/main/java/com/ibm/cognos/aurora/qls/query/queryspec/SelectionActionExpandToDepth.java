/*
 * A selection action that holds a single depth value under the "depth" property.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandToDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionExpandToDepth extends SelectionActionNode implements IExpandToDepth {
	private static final String DEPTH_PROPERTY = "depth";

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}


	public void setDepth(int depth) {
		setPropertyValue(DEPTH_PROPERTY, depth);
	}

	@Override
	public int getDepth() {
		// setDepth must run first: an unset property is null, and unboxing it throws
		// NullPointerException.
		return (Integer)getPropertyValue(DEPTH_PROPERTY);		
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.EXPAND_TO_DEPTH;
	}

}

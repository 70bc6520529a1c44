/*
 * A selection action with no data of its own; it only reports its type code and sends visitors to
 * the IAllSelection overload.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAllSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionAll extends SelectionActionNode implements IAllSelection {

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SELECTION_ACTION_ALL;
	}

}

/*
 * A selection action with no data; it supplies its type code and sends visitors to the
 * IDefaultValueSelection overload.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IDefaultValueSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionDefaultValue extends SelectionActionNode implements IDefaultValueSelection {

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SELECTION_ACTION_DEFAULT;
	}

}

/*
 * A variant of expand-to-depth that only changes the type code. Depth storage and accept come from
 * the superclass, so visitors receive it through the IExpandToDepth overload.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembersToDepth;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionExpandMembersToDepth extends SelectionActionExpandToDepth implements IExpandMembersToDepth {

	@Override
	public int getType() {
		return QueryNodeTypeEnum.EXPAND_MEMBERS_TO_DEPTH;
	}

}

package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A sort by attribute action is redundant when it is immediately followed by another
 * sort by attribute action or by a TopCount or BottomCount set function.  This
 * transformation removes such sort by attribute actions from a selection specification.
 */
@SuppressWarnings({"boxing" })
public class RemoveRedundantSortByAttribute extends OLAPQueryRule {
	
	// Any non-null value for this property marks the node as already handled.
	private static final String SORTS_OPTIMIZED = "sortsOptimized";

	public RemoveRedundantSortByAttribute() {
        mName = "Optimize SortByAttribute selection actions to remove redundant ones."; 
        mPassNumbers = new int[]{OLAPRuleLibrary.OPTIMIZE_AND_PREP};
        // selection specification nodes
        mTypes = new int[] {QueryNodeTypeEnum.SELECTIONSPEC};
     }

	/**
	 * Check for selection specifications whose sort actions haven't been optimized yet
	 */
	@Override	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {	
		XQETrace trace = environment.getTrace();
		
  		if (!hasOLAPDataSource(node)) {
 			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
 			return false;
 		}

  		// Check whether the sort actions have already been optimized
     	Object sortsOptimizedValue = node.getPropertyValue(SORTS_OPTIMIZED);
    	// Without this flag the rule would match the same node again after apply, on every pass.
    	if (null == sortsOptimizedValue) {
    		traceNodeCondition(true, "Sort by attribute actions need to be optimized.", trace);
    		return true;
    	}        	
    	traceNodeCondition(false, "Sort by attribute actions have already been optimized.", trace);
    	return false;
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Scan the actions list from the front to the back.  If there are two operations in a row
		// where the first is a sort by attribute, remove the sort by attribute action if the
		// second one makes it redundant.
		IXQEQueryNode[] selectionActions = node.getChildren();
		// The children are captured up front, so a detach inside the loop does not shift the
		// indexes. Example: for a sort, then a sort, then TopCount, both sorts are removed.
		int numActions = selectionActions.length;
		for( int i = 0; i < numActions; i++) {
			IXQEQueryNode action = selectionActions[i];
			// sort by attribute action
			if (action.getType() == QueryNodeTypeEnum.SORT_BY_ATTRIBUTE) {
				int next = i+1;
				if (next < numActions) {
					// we have two nodes in a row, if the second one makes the first redundant,
					// we can remove the first one, the sort by attribute one.
					if (isCurrentNodeRedunant(selectionActions[next])) {
						action.detach();
					}
				}
			}
		}	
		// Set even when nothing was removed, so each node is optimized only once.
		node.setPropertyValue(SORTS_OPTIMIZED, Boolean.TRUE);
	}
	
	/**
	 * Check whether a sort by attribute action followed by the given node is redundant.
	 * 
	 * @param nextNode
	 * @return true if the current node is redundant and can be removed, false otherwise.
	 */
	private boolean isCurrentNodeRedunant(IXQEQueryNode nextNode) {
		boolean redundant = false;
		// Node types: 23 is a sort by attribute action and 14 is a set function.
		switch (nextNode.getType()) {
			// sort by attribute action
			case QueryNodeTypeEnum.SORT_BY_ATTRIBUTE:
				redundant = true;
				break;
			// set function
			case QueryNodeTypeEnum.SET_FUNCTION:
				// This assumes every node of type 14 implements ISetFunction; any other node type
				// would fail the cast.
				ISetFunction setFunction = (ISetFunction)nextNode;
				ESetFunction functionType = setFunction.getFunctionType();
				if (ESetFunction.TOPCOUNT == functionType || ESetFunction.BOTTOMCOUNT == functionType) {
					redundant = true;
				}
				break;
			default:
				break;
		}
		return redundant;
	}
}

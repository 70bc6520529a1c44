package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISetAction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorder set actions so that set actions appear at the end of the list.
 */
@SuppressWarnings({"boxing" })
public class ReorderSetActions extends OLAPQueryRule {

	// This key is separate from the one in ReorderAxisActions, so each rule tracks its own
	// reordering independently.
	private static final String ACTIONS_REORDERED = "setActionsReordered"; 
	
	public ReorderSetActions() {
        mName = "Reorder set actions so they're at the back of the children list"; 
        mPassNumbers = new int[]{OLAPRuleLibrary.OPTIMIZE_AND_PREP};
        // set specification nodes
        mTypes = new int[] {QueryNodeTypeEnum.SETSPEC};
     }

	/**
	 * Check for a node that hasn't had its actions reordered yet.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
  		if (!hasOLAPDataSource(node)) {
 			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
 			return false;
 		}
  		
 		// Check for a node that hasn't had its actions reordered yet.
     	Object actionsReorderedValue = node.getPropertyValue(ACTIONS_REORDERED);
    	if (null == actionsReorderedValue) {
    		traceNodeCondition(true, "Set actions need to be reordered.", trace);
    		return true;
    	}        	
    	traceNodeCondition(false, "Set actions are in the right order.", trace);
    	return false;
	}
	
	/**
	 * Move the set actions to the bottom of the children list.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Find out which actions should be moved to the end
		IXQEQueryNode[] children = node.getChildren();
		// The set actions are collected first so the loop does not change the children while
		// scanning them. Other children keep their order at the front of the list.
		List<IXQEQueryNode> setActions = new ArrayList<IXQEQueryNode>(children.length);
		for (IXQEQueryNode childNode : children) {
			if (childNode instanceof ISetAction) {
				// This action should be added to the action list
				setActions.add(childNode);
			}
		}
		
		// Remove the actions to be moved
		for (IXQEQueryNode actionNode : setActions) {
			actionNode.detach();
		}
		// Put back the actions
		for (IXQEQueryNode actionNode : setActions) {
			// The set actions are appended in their original relative order, after every child
			// that is not a set action.
			node.addChild(actionNode);
		}
		
		// mark the set actions as having been reordered
		node.setPropertyValue(ACTIONS_REORDERED, Boolean.TRUE);
	}		
}

package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.IAxisAction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorder axis actions so that they appear at the end of the list.
 */
@SuppressWarnings({"boxing" })
public class ReorderAxisActions extends OLAPQueryRule {
	// This key is separate from the one in ReorderSetActions, so the two rules keep independent
	// markers.
	private static final String ACTIONS_REORDERED = "axisActionsReordered";

	public ReorderAxisActions() {
        mName = "Reorder axis actions so they're at the back of the children list"; 
        mPassNumbers = new int[]{OLAPRuleLibrary.OPTIMIZE_AND_PREP};
        // axis specification nodes
        mTypes = new int[] {QueryNodeTypeEnum.AXISSPEC};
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
    		traceNodeCondition(true, "Axis actions need to be reordered.", trace);
    		return true;
    	}        	
    	traceNodeCondition(false, "Axis actions are in the right order.", trace);
    	return false;
	}
	
	/**
	 * Move the axis actions to the bottom of the children list.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Find out which actions should be moved to the end
		IXQEQueryNode[] children = node.getChildren();
		// The matching actions are collected before anything is detached, so the child array is
		// not changed while it is being scanned.
		List<IXQEQueryNode> actionsToMove = new ArrayList<IXQEQueryNode>(children.length);
		for (IXQEQueryNode childNode : children) {
			if (childNode instanceof IAxisAction) {
				// This action should be added to the action list
				actionsToMove.add(childNode);
			}
		}
		
		// Remove the actions to be moved.
		for (IXQEQueryNode actionNode : actionsToMove) {
			// The actions are detached and re-added in their original relative order, so only
			// their position moves to the end.
			actionNode.detach();
		}
		// Put back the actions at the end of the list.
		for (IXQEQueryNode actionNode : actionsToMove) {
			node.addChild(actionNode);
		}
		
		// mark the axis actions as having been reordered
		node.setPropertyValue(ACTIONS_REORDERED, Boolean.TRUE);
	}		
}

package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This rule handles the case of an empty selection specification node.
 * The correct action is to insert a SelectAllAction inside the node's
 * children.
 */
@SuppressWarnings("boxing")
public class InsertSelectAllSelectionAction extends OLAPQueryRule {

		public InsertSelectAllSelectionAction() {
                mName = "Insert SelectAll action to empty selection specification.";
                // Pass 0 is OPTIMIZE_AND_PREP, so the default action exists before later passes
                // convert selections to MDX.
                mPassNumbers = new int[] {0};
                // selection specification nodes
                mTypes = new int[] {QueryNodeTypeEnum.SELECTIONSPEC};
                // Indexed mode restricts matching to the node types listed in mTypes.
                mMode = AbstractRule.Mode.INDEXED;
         }


		/**
		* Check for a selection specification node with no children
		*/
		@Override
       	public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment) {
       		XQETrace trace = environment.getTrace();
			
       		
       		// hasOLAPDataSource throws rather than returning false when no bound physical model
       		// can be found above the node.
       		if (!hasOLAPDataSource(node)) {
       			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
       			return false;
       		}
       		
			// Check for an empty selection specification
			IXQEQueryNode[] selectionActions = node.getChildren();
			// A null child array counts as empty, the same as a zero-length array.
			if (selectionActions != null && selectionActions.length >= 1) {
				// has at least one child, rule does not apply
        		traceNodeCondition(false, "Selection actions exist.", trace);
        		return false;
        	}
       		
           	// All conditions passed, transition rule will apply to this node.
       		traceNodeCondition(true, "No selection action exists.  Need to insert a default action.", trace);
           	// Once a child is added this check fails, so the rule cannot fire twice on the same
           	// node.
           	return true;
        }
		
		/**
		* This inserts a SelectAllAction into an empty selection specification
		*/
       	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
       		XQENodeFactory nodeFactory = environment.getNodeFactory();
       		
       		// select all action
       		IXQEQueryNode selectAllAction = nodeFactory.createNode(QueryNodeTypeEnum.SELECTION_ACTION_ALL);
       		// Appended as the only child, since the node was empty when the condition held.
       		node.addChild(selectAllAction);
       	}

}

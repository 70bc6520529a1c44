package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This rule checks that only supported selection actions are present in the XQuery tree.  If an unsupported
 * action is found, then an UnsupportedOperationException is thrown.
 *
 */
public class CheckForUnsupportedSelectionActions extends SQLQueryRule {
	
	/**
	 * Pass 0 rule that rejects node types 18, 19 and 20 for relational sources before any
	 * conversion.
	 */
	public CheckForUnsupportedSelectionActions() {
		mName = "Check for unsupported selection actions.";
	    mPassNumbers = new int[] {0};
	    mTypes = new int[] {QueryNodeTypeEnum.SELECTION_ACTION_ALL, QueryNodeTypeEnum.SELECTION_ACTION_DEFAULT, QueryNodeTypeEnum.SELECTION_ACTION_VALUES};
	}
	
	@Override
	public boolean passesNodeCondition (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQETrace tracer = environment.getTrace();

		if (!hasRelationalDataSource(xQueryNode)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", tracer);
			return false;
		}
		
		// If we got here, we have a selection action, and they are not currently supported
        traceNodeCondition(true, "Unsupported selections were found.", tracer);
		
		// Every matching node with a relational source fails planning; there is no supported case.
		return true;
	}
	
	@Override
    public void apply(IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		// Throw exception
		String actionName = xQueryNode.getClass().getName();
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("The selection action \"");
		strBldr.append(actionName);
		strBldr.append("\" is not currently supported by this implementation.");
		throw new UnsupportedOperationException(strBldr.toString());
	}
}

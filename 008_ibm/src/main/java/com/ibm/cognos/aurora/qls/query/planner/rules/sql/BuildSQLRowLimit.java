/*
 * Adds a SQLRowLimit above the enclosing SQL select's first child for head, topCount and
 * bottomCount set functions on relational sources, in planning pass 4. passesNodeCondition decides
 * whether a limit is still due. apply takes the row count from the set function's first child,
 * which must be a SQLLiteral.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRowLimit;

public class BuildSQLRowLimit extends SQLQueryRule {

	public BuildSQLRowLimit() {
		mName = "Construct a SQLRowLimit node.";
	    mPassNumbers = new int[] {4};
	    mTypes = new int[] {QueryNodeTypeEnum.SET_FUNCTION};
	}
	
	@Override
	public boolean passesNodeCondition (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQETrace tracer = environment.getTrace();
		
		if (!hasRelationalDataSource(xQueryNode)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", tracer);
			return false;
		}
		
		// Check that the SetFunction is supported
		ESetFunction fType = ((ISetFunction)xQueryNode).getFunctionType();
		
		// The set function is expected to sit under a SQLSELECT ancestor, whose first child shows
		// whether a row limit or a sort already exists.
		IXQEQueryNode selectNode = xQueryNode.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);
		boolean status = false;

		// topCount, bottomCount and head are handled in this rule
		if (selectNode.getChild(0).getType() != QueryNodeTypeEnum.SQLROWLIMIT &&
				(fType == ESetFunction.HEAD
				|| ((fType == ESetFunction.TOPCOUNT || fType == ESetFunction.BOTTOMCOUNT)
						&& selectNode.getChild(0).getType() == QueryNodeTypeEnum.SQLSORT))) {
			// HEAD qualifies as long as no row limit is present. TOPCOUNT and BOTTOMCOUNT also
			// wait until a SQLSort is the select's first child, so the limit sits on top of the
			// sort. Once the row limit wraps that child, the first-child check fails and the rule
			// stops firing.
			status = true;
		}
		
        // Trace the node's status.
        if (status) {
            traceNodeCondition(true, "SQLRowLimit node needs to be constructed.", tracer);
        } else {
            traceNodeCondition(false, "SQLRowLimit node does not need to constructed.", tracer);
        }
		
		return status;
	}
	
	@Override
    public void apply(IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode selectNode = xQueryNode.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);

	    SQLRowLimit rowLimit = (SQLRowLimit)nodeFactory.createNode(QueryNodeTypeEnum.SQLROWLIMIT);
	    // extract removes the literal from the set function and returns it; its value becomes the
	    // row limit.
	    rowLimit.setRowLimit(((SQLLiteral)xQueryNode.getChild(0).extract()).getValue());
	    // insertParent places the row limit between the select and its former first child, e.g.
	    // select > sort becomes select > rowLimit > sort.
	    selectNode.getChild(0).insertParent(rowLimit);
	}
}

package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;

/**
 * Converts an attribute value in a list of attribute values to a
 * SQLLiteral node.
 */
public class ConvertAttributeValueToSQLLiteral extends SQLQueryRule {
	
	/**
	 * Replaces attribute values that sit directly in a value list (3031) with SQLLiteral nodes.
	 */
	public ConvertAttributeValueToSQLLiteral() {
		mName = "Convert an attribute value in a value list to an SQLLiteral node.";
	    mPassNumbers = new int[] {1};
	    mTypes = new int[] {QueryNodeTypeEnum.QUERYSPEC_ATTRIBUTE_VALUE};
	}
	
	@Override
	public boolean passesNodeCondition (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQETrace tracer = environment.getTrace();

		if (!hasRelationalDataSource(xQueryNode)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", tracer);
			return false;
		}
		
		boolean status = false;
		
		// This attribute value is only part of a list if its parent is a value list node
		if (xQueryNode.getParent().getType() == QueryNodeTypeEnum.SQLVALUELIST) {
			status = true;
		}
		
        // Trace the node's status.
        if (status) {
        	traceNodeCondition(true, "The attribute value needs to be converted to SQLLiteral.", tracer);
            
        } else {
            traceNodeCondition(false, "The attribute value is not part of a value list.", tracer);
        }
		
		return status;
	}
	
	@Override
    public void apply(IXQEQueryNode xQueryNode, PlanningEnvironment environment) {

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// Create the SQLLiteral node
		SQLLiteral literal = (SQLLiteral)nodeFactory.createNode(QueryNodeTypeEnum.SQLLITERAL);
		// The value is passed on unchanged; no conversion or quoting is done here.
		literal.setValue(((IQuerySpecAttributeValue) xQueryNode).getValue());

		// Exchange the attribute value with the new literal
		xQueryNode.exchange(literal, true);
	}

}

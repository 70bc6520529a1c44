/*
 * Converts a V5 arithmetic or concatenation value expression node into an SQL value expression
 * node. apply maps the V5 subtype to an SQL subtype and exchanges the nodes. passesNodeCondition
 * adds nothing to the inherited check except a trace entry. The class runs in pass 44, only on V5
 * value expression nodes.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replace {@link com.norbevia.xqe.ast.v5Exp.V5ValueExpression V5ValueExpression} node with
 * {@link com.norbevia.xqe.ast.sql.SQLValueExpression SQLValueExpression} node.
 */

public final class ReplaceV5ValueExpression extends RQPTransformation{

	public ReplaceV5ValueExpression() {
        mName = "Replace V5ValueExpression node with SQLValueExpression node.";
		mPassNumbers = new int[]{44};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP};
	}

    /** apply SQLValueExpression */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	IXQENodeFactory nodeFactory = environment.getNodeFactory();

    	// The cast assumes the visited node has the registered type, a V5 value expression.
    	V5ValueExpression expr = (V5ValueExpression)node;

    	SQLValueExpression sqlNode = (SQLValueExpression) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);

        // Most subtypes map by name, but V5 minus becomes SUBTRACT, plus becomes ADD and unary
        // minus becomes NEGATE. A subtype not listed leaves the SQL subtype unset, and the node is
        // still exchanged.
        switch (expr.getSubType()) 
        {
            case V5ValueExpression.SUBTYPE_CONCATENATE:
            	sqlNode.setSubType(SQLValueExpression.SubType.CONCATENATE);
                break;
            case V5ValueExpression.SUBTYPE_MINUS:
            	sqlNode.setSubType(SQLValueExpression.SubType.SUBTRACT);
                break;
            case V5ValueExpression.SUBTYPE_PLUS:
            	sqlNode.setSubType(SQLValueExpression.SubType.ADD);
                break;
            case V5ValueExpression.SUBTYPE_DIVIDE:
            	sqlNode.setSubType(SQLValueExpression.SubType.DIVIDE);
                break;
            case V5ValueExpression.SUBTYPE_MULTIPLY:
            	sqlNode.setSubType(SQLValueExpression.SubType.MULTIPLY);
                break;
            case V5ValueExpression.SUBTYPE_UNARYPLUS:
            	sqlNode.setSubType(SQLValueExpression.SubType.UNARYPLUS);
            	break;
            case V5ValueExpression.SUBTYPE_UNARYMINUS:
            	sqlNode.setSubType(SQLValueExpression.SubType.NEGATE);
                break;
            default:
                break;
        }

        node.exchange(sqlNode, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        
        // Any node the inherited check rejects is rejected here too, and no trace is written for
        // it.
        if(!super.passesNodeCondition(node, environment)) {
            return false;
        }
        XQETrace xqeTrace = environment.getTrace();
        // Every node that passes the inherited check is accepted; the trace records that
        // acceptance before true is returned.
        traceNodeCondition(true, "The V5 value expression node can be replaced.", xqeTrace); //$NON-NLS-1$
        return true;
    }
}

/*
 * Rewrites a chain of IF expressions into one SQL searched CASE node. The node condition skips an
 * IF that sits as the last child of another IF. The outermost IF therefore flattens the chain
 * itself and pairs its condition and result children into WHEN nodes.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5IfExpression extends RQPTransformation
{
	public ReplaceV5IfExpression()
	{
		mName = "Replace V5IfExpression node with SQLCaseExpression node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_IF_EXP });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Each pass re-reads whatever is now the last child, so every IF nested in that position
		// is extracted before the CASE is built.
		while(node.getChild(node.getNumberChildren() - 1).getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
                {
                        IXQEQueryNode child = node.getChild(node.getNumberChildren() - 1);
                        child.extract();
                }
		IXQEQueryNode caseExpr = nodeFactory.createNode(SQLNodeTypeEnum.SQLSEARCHEDCASE);
		node.exchange(caseExpr, true);
		IXQEQueryNode vList = nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
		caseExpr.addChild(vList, 0);
		IXQEQueryNode[] children = caseExpr.getChildren();
		// Index 0 holds the value list and is skipped. With [list, c1, v1, c2, v2, e], i=1 and i=3
		// make two WHENs, the loop stops at i=5, and e stays as the final child of the CASE.
		for(int i=1; i < children.length - 1; i+=2)
		{
			SQLWhen whenExpr = (SQLWhen)nodeFactory.createNode(SQLNodeTypeEnum.SQLWHEN);
			vList.addChild(whenExpr);
			children[i].move(whenExpr);
			children[i+1].move(whenExpr);
		}
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		IXQEQueryNode parent = node.getParent();

		// True unless the node is the last child of an IF, which is the position the enclosing
		// IF's apply flattens.
		boolean status = 
				super.passesNodeCondition(node, environment) && 
				(parent.getType() != V5ExpNodeTypeEnum.V5_EXP_IF_EXP || parent.getPositionOfChild(node) != parent.getNumberChildren() - 1);

		if (status) {
			traceQueryCondition(status, "IF expression is nested and should not be replaced.", trace);
		} else {
			traceQueryCondition(status, "IF expression is not nested and needs to be replaced.", trace);
		}

		return status;
	}
}

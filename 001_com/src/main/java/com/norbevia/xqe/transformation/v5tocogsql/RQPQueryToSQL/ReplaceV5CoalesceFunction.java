/*
 * Rewrites a coalesce function node into a SQL COALESCE node whose only child is a value list
 * holding the original arguments.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5CoalesceFunction extends RQPTransformation
{
	public ReplaceV5CoalesceFunction()
	{
		mName = "Replace V5CoalesceFunction node with SQLFunction node.";
		// Runs in pass 44 alongside the other expression replacements, and fires only on coalesce
		// nodes.
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();	
                IXQEQueryNode vList = nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
                // The list has to be in the tree before insertParent can wrap it, giving
                // COALESCE(VALUELIST(a, b, ...)) at the old node's position.
                node.exchange(vList, true);
                IXQEQueryNode caseExpr = nodeFactory.createNode(SQLNodeTypeEnum.SQLCOALESCE);
                vList.insertParent(caseExpr);
	}
}

/*
 * Replaces a NULLIF function node with a dedicated SQL NULLIF node in pass 44. No subtype or
 * property needs translating, so the rewrite is a straight node-type swap.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNullIf;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5NullIf extends RQPTransformation
{
	public ReplaceV5NullIf()
	{
		mName = "Replace V5NullIf node with SQLCaseExpression node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
                SQLNullIf sqlNullif = (SQLNullIf) nodeFactory.createNode(SQLNodeTypeEnum.SQLNULLIF);
		// Uses the true flag, as the other rewrites here do for nodes that carry arguments.
		node.exchange(sqlNullif, true);
	}
}

/*
 * Turns a V5 pass-through expression into a native SQL value expression in pass 44. The
 * pass-through's value becomes the SQL string of the new node, which then takes the original
 * node's place in the tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNativeSQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5PassThrough;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5Passthrough extends RQPTransformation
{
	
	public ReplaceV5Passthrough()
	{
		mName = "Replace V5Passthrough node with SQLNativeSQLValueExpression node.";
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		
		V5PassThrough v5PassThrough = (V5PassThrough)node;
		
		SQLNativeSQLValueExpression sqlExpression = (SQLNativeSQLValueExpression) nodeFactory.createNode(SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION);
		// The value is passed along as the SQL text without any parsing or change here.
		sqlExpression.setSqlString(v5PassThrough.getValue());
		
		// The second argument is false here, whereas the other replacements in this package pass
		// true to exchange.
		node.exchange(sqlExpression, false);
	}

}

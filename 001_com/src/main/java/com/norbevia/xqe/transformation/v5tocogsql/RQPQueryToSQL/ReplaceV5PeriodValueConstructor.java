/*
 * Replaces a V5 period value constructor with an SQL period value constructor in pass 44. The new
 * node is created bare, with no attributes copied, so only the node's type changes when exchange
 * puts it in the original's position.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5PeriodValueConstructor extends RQPTransformation
{

	public ReplaceV5PeriodValueConstructor()
	{
		mName = "Replace V5PeriodValueConstructor node with SQLPeriodValueConstructor node.";
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_PERIOD_VALUE_CONSTRUCTOR };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();

		// No cast is needed since nothing is set on the new node beyond its type.
		IXQEQueryNode sqlPeriodValueConstructor = nodeFactory.createNode(SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR);
		node.exchange(sqlPeriodValueConstructor, true);
	}

}

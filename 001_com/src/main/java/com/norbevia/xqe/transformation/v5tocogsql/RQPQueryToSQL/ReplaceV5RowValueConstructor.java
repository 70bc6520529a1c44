/*
 * Replaces a V5 row value constructor with an SQL row value constructor during pass 44. Nothing is
 * copied from the original: the factory builds an empty node of the SQL type and exchange swaps it
 * in.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5RowValueConstructor extends RQPTransformation
{

	public ReplaceV5RowValueConstructor()
	{
		mName = "Replace V5RowValueConstructor node with SQLRowValueConstructor node.";
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory		= env.getNodeFactory();

		// Same pattern as the period value constructor replacement; only the node type differs.
		IXQEQueryNode sqlRowValueConstructor = nodeFactory.createNode(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
		node.exchange(sqlRowValueConstructor, true);
	}

}

/*
 * Handles both the null-test and missing-test expression nodes in pass 44 by replacing either one
 * with the same SQL IS NULL node. The two predicates therefore yield identical SQL.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5IsNullAndIsMissingPredicates extends RQPTransformation
{
	public ReplaceV5IsNullAndIsMissingPredicates()
	{
		mName = "Replace V5IsNullExpression and V5IsMissingExpression.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, 
				V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLIsNull sqlNode = (SQLIsNull)nodeFactory.createNode(SQLNodeTypeEnum.SQLISNULL);
		// No subtype or property is copied; only the node type changes.
		node.exchange(sqlNode, true);
	}
}

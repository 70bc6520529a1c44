/*
 * Replaces an AND, OR or NOT expression node with a SQL logical node of the same subtype, then
 * swaps it into the tree with the true flag.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5LogicalExpression extends RQPTransformation
{
	public ReplaceV5LogicalExpression()
	{
		mName = "Replace V5LogicalOperator node with a SQLLogical node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		V5LogicalExpression logicalOp = (V5LogicalExpression) node;
		SQLLogical sqlNode = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);

		// The three subtypes map directly; NOT uses the same node type as the two binary
		// operators, and only the subtype tells them apart.
		switch(logicalOp.getSubType()) {
			case V5LogicalExpression.SUBTYPE_AND : sqlNode.setSubType(SQLLogical.SubType.AND);
				break;
			case V5LogicalExpression.SUBTYPE_OR : sqlNode.setSubType(SQLLogical.SubType.OR);
				break;
			case V5LogicalExpression.SUBTYPE_NOT : sqlNode.setSubType(SQLLogical.SubType.NOT);
				break;
		}
		
		node.exchange(sqlNode, true); 
	}
}

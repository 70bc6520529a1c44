/*
 * Replaces a literal value node with a SQL literal carrying the same data type and value. Both are
 * set on the new node before it takes the literal's place.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5Literal extends RQPTransformation
{
	public ReplaceV5Literal()
	{
		mName = "Replace V5LiteralValue node with SQLLiteral node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
	
                V5LiteralValue literalValue = (V5LiteralValue)node;
                SQLLiteral sqlLiteral = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
                sqlLiteral.setDataType(literalValue.getDataType());
                sqlLiteral.setValue(literalValue.getValue());
		// Passes false here, rather than the true used by the function and operator rewrites.
		node.exchange(sqlLiteral, false);
	}
}

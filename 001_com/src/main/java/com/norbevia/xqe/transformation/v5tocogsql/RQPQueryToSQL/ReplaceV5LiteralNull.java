/*
 * Replaces a null literal node with a bare SQL NULL node; nothing is copied from the source.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5LiteralNull extends RQPTransformation
{
	public ReplaceV5LiteralNull()
	{
		mName = "Replace V5NullLiteralValue node with SQLNull node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
                IXQEQueryNode sqlNull = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLNULL);
		// Uses the same false flag as the other literal rewrite.
		node.exchange(sqlNull, false);
	}
}

package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5InExpression extends RQPTransformation
{
	public ReplaceV5InExpression()
	{
		mName = "Replace V5InExpression node with SQLInExpression node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_IN_EXP });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		SQLIn sqlInNode = (SQLIn) nodeFactory.createNode(SQLNodeTypeEnum.SQLIN);
		node.exchange(sqlInNode, true);	// substitute the SQLIn node for the V5InExpression node in the query model

		SQLValueList sqlValueList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
		// The first child is the tested operand and stays in place. Every later child moves, in
		// order, into the value list.
		while (sqlInNode.getNumberChildren() > 1)	// keep the first child in place
			sqlInNode.getChild(1).move(sqlValueList);
		sqlInNode.addChild(sqlValueList);		// put the SQLValueList node as the second child of SQLIn
	}
}

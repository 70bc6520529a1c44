package com.norbevia.xqe.ast.rqp;

/*
 * A list of subqueries
 */
public class RQPSubqueryList extends RQPNode
{
	RQPSubqueryList()
	{
	}

	@Override
	public int getType()
	{
		// This type code identifies subquery list nodes.
		return RQPNodeTypeEnum.RQPSUBQUERYLIST;
	}
}

package com.norbevia.xqe.ast.rqp;

/**
 * Every child is an RQPDataItemSelfRef.
 */
public class RQPGroupByList extends RQPNode 
{
	RQPGroupByList() 
	{
			/*
			 * A list of RQPDataItemSelfRefs, each naming a projection
			 * that the query should group by.
			 */
	}
	
	@Override
	public int getType() 
	{
		return RQPNodeTypeEnum.RQPGROUPBYLIST;
	}
}

package com.norbevia.xqe.ast.rqp;

/**
 * Contains the complete join paths for a query
 */
public class RQPJoinList extends RQPNode {
	//
	// Constructors
	//

	RQPJoinList() {
		// nothing to do
	}

	//
	// Methods
	//

	// from IXQEQueryNode
	@Override
	public int getType() { return RQPNodeTypeEnum.RQPJOINLIST; }
}

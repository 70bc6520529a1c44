package com.norbevia.xqe.ast.rqp;

/**
 * A Query used for Union, Intersect, and Except RQP nodes
 */
public class RQPQueryOperation extends RQPQuery {
	//
	// Constructors
	//

	RQPQueryOperation() {
		// nothing to do
	}

	//
	// Methods
	//

	// from IXQEQueryNode
	@Override
	public int getType() { return RQPNodeTypeEnum.RQPQUERYOPERATION; }
}

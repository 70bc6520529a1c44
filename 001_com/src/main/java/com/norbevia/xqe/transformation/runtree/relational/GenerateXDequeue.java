/*
 * Replaces a recursive SQL relation with an XDequeue run-tree node that reads from the relation's
 * queue. Non-recursive relations are left unchanged, and only the queue name is carried over to
 * the new node.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XDequeue;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXDequeue extends RQETransformation {
	public GenerateXDequeue() {
		mName = "Generate XDequeue node.";
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {

		IXQENodeFactory nodeFactory = env.getNodeFactory();

		XDequeue xNode = (XDequeue) nodeFactory
				.createXNode(XNodeTypeEnum.XDEQUEUE);

		// The queue name is the only state copied; the relation's other properties are not kept on
		// XDequeue.
		xNode.setQueueName(((SQLRelation) node).getQueueName());

		node.exchange(xNode, false);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
		// Only recursive relations qualify. The result depends solely on isRecursive, so the
		// node's position in the tree plays no part.
		boolean status = ((SQLRelation)node).isRecursive();
		
        if (status)
            traceQueryCondition(status, "Relation node references a common table expression.", trace);
        else
            traceQueryCondition(status, "Relation node is inside a foreign query block.", trace);

		return status;
	}
}

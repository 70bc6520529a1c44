/*
 * Replaces a QEPCollect plan node with an XCollect run-tree node made by the environment's node
 * factory. The Dop value is copied across before the new node takes the old node's place through
 * exchange.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPCollect;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XCollect;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXCollect extends RQETransformation {
	public GenerateXCollect() {
		mName = "Generate XCollect node.";
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { QEPNodeTypeEnum.QEPCOLLECT };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
		IXQENodeFactory nodeFactory = env.getNodeFactory();

		XCollect xNode = (XCollect) nodeFactory
				.createXNode(XNodeTypeEnum.XCOLLECT);
		// Dop is the only value taken from the QEPCollect, so the XCollect is otherwise left as
		// the factory builds it.
		xNode.setDop(((QEPCollect) node).getDop());
		
		node.exchange(xNode, true);
	}
}

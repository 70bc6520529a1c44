/*
 * Replaces a QEP cross join with an XVectorCrossJoin. The new node keeps the join's lateral flag
 * and gets a new vectorization context sized to the join's own column count. None of the join's
 * children are read here.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorCrossJoin;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Transform QEPJoin node to XVectorCrossJoin.
 */

public final class GenerateXVectorCrossJoin extends RQEVectorTransformation {
	/**
	 * Constructor:
	 * <ul>
	 * <li>mName: Defaults to - "Generate XVectorCrossJoin node."</li>
	 * <li>mTypes: Defaults to - the QEP join node type</li>
	 * </ul>
	 */
    public GenerateXVectorCrossJoin() {
        mName = "Generate XVectorCrossJoin node.";
        mTypes = new int[] {
                QEPNodeTypeEnum.QEPCROSSJOIN, };
    }

	/*
	 * @see
	 * com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply
	 * (com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
		IXQENodeFactory nodeFactory = env.getNodeFactory();

		QEPJoin join = (QEPJoin) node;
		XVectorCrossJoin xJoin = (XVectorCrossJoin) nodeFactory
				.createXNode(XNodeTypeEnum.XVECTORCROSSJOIN);
		xJoin.setLateral(((QEPJoin) node).isLateralJoin());

		// The context width comes from the join node itself, not from either input, so it covers
		// every column the join reports as its output.
		xJoin.setVectorizationContext(new XVectorContext(join
				.getNumberColumns()));

		node.exchange(xJoin, true); 
	}
}

/*
 * Converts a QEP stitch join node into a vectorized stitch join runtime node. The constructor
 * registers the node type it matches, and apply copies the join type and join list over, gives the
 * new node a fresh vectorization context sized by the stitch join's column count, then exchanges
 * it for the source node.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPStitchJoin;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorStitchJoin;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorStitchJoin extends RQEVectorTransformation
{
	public GenerateXVectorStitchJoin()
	{
		mName = "Generate XVectorStitchJoin node.";
		mTypes = new int[] { QEPNodeTypeEnum.QEPSTITCHJOIN };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
		QEPStitchJoin qepStitchJoin = (QEPStitchJoin) treeToTransform;
		XVectorStitchJoin xvectorStitchJoin = (XVectorStitchJoin) factory.createXNode(XNodeTypeEnum.XVECTORSTITCHJOIN);
		xvectorStitchJoin.setJoinType(qepStitchJoin.getJoinType());
		xvectorStitchJoin.setJoins(qepStitchJoin.getJoins());
		// The context width comes from the source node, so a stitch join reporting 4 columns gets
		// a 4-column context.
		xvectorStitchJoin.setVectorizationContext(new XVectorContext(qepStitchJoin.getNumberColumns()));
		treeToTransform.exchange(xvectorStitchJoin, true);
	}
}

/*
 * Converts a QEP store node into a vectorized store runtime node. Unlike transformations that
 * build a new context from a column count, apply hands over the vectorization context the store
 * node already holds, then exchanges the new node for the source.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPStore;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorStore;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorStore extends RQEVectorTransformation
{
	public GenerateXVectorStore()
	{
		mName = "Generate XVectorStore node.";
		mTypes = new int[] { QEPNodeTypeEnum.QEPSTORE };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
		XVectorStore xvectorStore = (XVectorStore) factory.createXNode(XNodeTypeEnum.XVECTORSTORE);
		// The cast to QEPStore relies on the matched node being of the type registered in the
		// constructor.
		xvectorStore.setVectorizationContext(((QEPStore) treeToTransform).getVectorizationContext());
		treeToTransform.exchange(xvectorStore, true);
	}

}

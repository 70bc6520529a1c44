/*
 * Replaces a QEPStore plan node in pass 9 with a freshly created XStore. This happens only when
 * the node is not under a vectorized XValueDecoration.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XStore;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation rule replaces a given store plan node with an
 * XStore node. 
 */
public final class GenerateXStore extends RQETransformation 
{
	public GenerateXStore() 
	{
		mName = "Generate XStore node."; 
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { QEPNodeTypeEnum.QEPSTORE };
	}
		
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		final IXQENodeFactory nodeFactory = environment.getNodeFactory();

		// No attributes are read from the store plan node; the new XStore is created empty and
		// exchanged in.
		XStore xStore = (XStore)nodeFactory.createXNode(XNodeTypeEnum.XSTORE);
		node.exchange(xStore, true);
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);

		// True when no XValueDecoration ancestor exists or it is not vectorized; a vectorized
		// ancestor blocks the rule.
		boolean status = (null == valueDecorationNode || !valueDecorationNode.isVectorized());
		
		if (status) 
		{
			traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
		} 
		else 
		{
			traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
		}

		return status;
	}//passesQueryCondition

}

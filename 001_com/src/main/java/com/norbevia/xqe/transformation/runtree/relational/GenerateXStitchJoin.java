/*
 * Converts a QEPStitchJoin plan node in pass 9 into an XStitchJoin with the same join type and
 * joins. It does so only when the node has no vectorized XValueDecoration ancestor.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPStitchJoin;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XStitchJoin;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation rule takes a given QEPStitchJoin and creates a functionally
 * equivalent XStitchJoin node.
 */

public final class GenerateXStitchJoin extends RQETransformation
{
	public GenerateXStitchJoin() 
	{
		mName = "Generate XStitchJoin node.";
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { QEPNodeTypeEnum.QEPSTITCHJOIN };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		final IXQENodeFactory nodeFactory = environment.getNodeFactory();
		QEPStitchJoin plan = (QEPStitchJoin)node;

		// Only the join type and join list are carried over from the plan node; the exchange then
		// puts the new node in its place.
		XStitchJoin xJoin = (XStitchJoin)nodeFactory.createXNode(XNodeTypeEnum.XSTITCHJOIN);
		xJoin.setJoinType(plan.getJoinType());
		xJoin.setJoins(plan.getJoins());
	
		node.exchange(xJoin, true);	
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);

		// Status is true when there is no XValueDecoration ancestor or that ancestor is not
		// vectorized, so vectorized queries never take this rule.
		boolean status = (null == valueDecorationNode || !valueDecorationNode.isVectorized());
		
		// Both outcomes are traced, with a message saying whether vectorized execution applies.
		if (status) 
		{
			traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
		} 
		else 
		{
			traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
		}//if

		return status;
	}//passesQueryCondition

}

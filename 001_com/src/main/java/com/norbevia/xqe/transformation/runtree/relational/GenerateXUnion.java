/*
 * Replaces UNION set operators with XUnion runtime nodes in pass 9. Two conditions must both hold:
 * passesNodeCondition accepts only SQLSetOperator nodes whose subtype is UNION, and
 * passesQueryCondition rejects nodes under a vectorized XValueDecoration. apply copies nothing
 * from the original node; it creates an XUnion and exchanges it in.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XUnion;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation rule takes a given UNION SQLSetOperator node and creates a functionally
 * equivalent XUnion node, exchanging the original node with the new node.
 */
public final class GenerateXUnion extends RQETransformation
{

	public GenerateXUnion() 
	{
		// The rule is registered for every SQLSETOPERATOR node, and passesNodeCondition then
		// narrows it to UNION.
		mName = "Generate XUnion node."; 
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLSETOPERATOR };
	}
		
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		final IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// No attributes of the set operator are copied onto the XUnion; the exchange alone moves
		// it into the tree.
		XUnion xNode = (XUnion)nodeFactory.createXNode(XNodeTypeEnum.XUNION);
		
		node.exchange(xNode, true);
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();

		XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);

		// True when no XValueDecoration ancestor exists or it is not vectorized, so vectorized
		// queries skip this rule.
		boolean status = (valueDecorationNode == null || !valueDecorationNode.isVectorized());
		
		if (status) 
		{
			traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
		} 
		else 
		{
			traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
		}

		return status;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		// Any subtype other than UNION fails here, leaving those set operators to other rules.
		boolean status = (((SQLSetOperator)node).getSubType() == SQLSetOperator.SubType.UNION);
		
		// Both outcomes are traced so the reason for accepting or skipping the node is visible.
		if (status) 
		{
			traceQueryCondition(status, "Node is a UNION set operator.", trace);
		} 
		else 
		{
			traceQueryCondition(status, "Node is not a UNION set operator.", trace);
		}

		return status;
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the logic required to convert a V5IsEmpty tree node into a MDXIsEmpty node in the query tree.
 *
 */
public final class ConvertV5IsEmptyToMDXIsEmpty extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5IsEmptyToMDXIsEmpty()
	{		
		// Registered for pass 3 on one node type only.
		mName = "Converts V5IsEmpty node into MDXisEmpty node.";
		
		mPassNumbers = new int[] {3};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN};
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new node
    	IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Passing true in the exchange below moves the single operand under the new IsEmpty node.
		IXQEQueryNode newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_IS_EMPTY);
		
		// replace old node with the new one
		boolean transferDescendants = true;
		node.getParent().exchangeChildNode(node, newNode, transferDescendants);
	}	

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		
		// check the function contains only 1 argument
		status = (node.getNumberChildren() == 1);
		if (status)
		{
			IXQEQueryNode child = node.getChild(0);
			status = child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
		}
		else
		{
			// Already false from the count test; kept so both branches set status explicitly.
			status = false;
		}

		if (status)
		{	// single value expression child
			traceNodeCondition(status, "The V5IsEmptyFunction operator is applied to a single value expression operand.", trace);
		}
		else
		{	// not a single child, or the child is not a single value expression
			traceNodeCondition(status, "The V5IsEmptyFunction operator is not applied to a single value expression operand.", trace);
		}
		return status; 
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the logic required to convert a V5IsNull tree node into
 * a MDXIsEmpty node in the query tree.
 * 
 */
public final class ConvertV5IsNullToMDXIsEmpty extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5IsNullToMDXIsEmpty()
	{
		// Two node types map to the same IsEmpty node, so both are checked by the same rule.
		mName = "Converts V5 Is Null operator into MDX IsEmpty operator.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new node
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// The new node takes over the single operand through the descendant transfer below.
		IXQEQueryNode newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_IS_EMPTY);

		// replace old node with the new one
		boolean transferDescendants = true;
		node.getParent().exchangeChildNode(node, newNode, transferDescendants);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// check the operator contains only 1 argument
		status = (node.getNumberChildren() == 1);
		if (status)
		{
			IXQEQueryNode child = node.getChild(0);
			// Besides single value expressions, members and one further category are accepted
			// here, unlike the IsEmpty conversion.
			status = child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)
				|| child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)
				|| child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER);
		}
		else
		{
			// Already false from the count test; any child count other than one declines the node.
			status = false;
		}

		if (status)
		{ // single value expression or member
			traceNodeCondition(status, "The V5IsNullExpression operator is applied to a single value expression operand.",
					trace);
		}
		else
		{
			traceNodeCondition(status,
					"The V5IsNullExpression operator is not applied to a single value expression operand.", trace);
		}
		return status;
	}
}

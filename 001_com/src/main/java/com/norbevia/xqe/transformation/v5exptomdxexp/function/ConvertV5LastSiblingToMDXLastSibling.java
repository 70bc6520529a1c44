package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXRelativeMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the logic required to convert a V5LastSibling Function into a
 * MDXRelativeMember node with a LastSibling property in the query tree.
 * 
 */
public final class ConvertV5LastSiblingToMDXLastSibling extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5LastSiblingToMDXLastSibling()
	{
		// Registered for pass 3 on one node type only.
		mName = "Convert the V5 LastSibling function by the MDX LastSibling function.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LASTSIBLING_FCN };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new MDXRelativeMember with the LastSibling property
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Shares the relative member node type with Lag and Lead; the property value 3 selects
		// last sibling.
		IXQEQueryNode mdxRelativeMemberNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RELATIVEMEMBER);
		((MDXRelativeMember) mdxRelativeMemberNode)
				.setRelativeMemberFunctionProperty(3);

		// replace the V5 node with the new node
		boolean transferDescendants = true;
		// The single member argument moves under the new node.
		node.getParent().exchangeChildNode(node, mdxRelativeMemberNode, transferDescendants);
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

		// Exactly one member argument is required; otherwise the node is left unconverted.
		if (node.getNumberChildren() == 1 // check arguments count
				&& node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) // check the argument type
		)
		{
			status = true;
			traceNodeCondition(status, "The V5 LastSibling expression has a single member expression as argument.",
					trace);
		}
		else
		{ // count of arguments or single argument type not valid
			traceNodeCondition(
					status,
					"The V5 LastSibling expression doesn't have a single argument, or the argument is not a member expression.",
					trace);
		}
		return status;
	}
}

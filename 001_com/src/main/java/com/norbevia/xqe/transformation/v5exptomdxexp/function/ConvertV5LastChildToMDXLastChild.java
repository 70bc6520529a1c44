package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFirstLastChild;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the logic required to convert a V5LastChild Function into a
 * MDXFirstLastChild node with a LastChild property in the query tree.
 * 
 */
public final class ConvertV5LastChildToMDXLastChild extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5LastChildToMDXLastChild()
	{
		// Registered for pass 3 on one node type only.
		mName = "Convert the V5 LastChild function by the MDX LastChild function.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new MDXFirstLastChild with the LastChild property
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// LastChild shares its node type with a first child variant; the property value 1 selects
		// the last child.
		IXQEQueryNode mdxLastChildNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD);
		((MDXFirstLastChild) mdxLastChildNode)
				.setRelativeMemberFunctionProperty(1);

		// replace the V5 node with the new node
		boolean transferDescendants = true;
		// The single member argument moves under the new node.
		node.getParent().exchangeChildNode(node, mdxLastChildNode, transferDescendants);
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

		// Any argument count other than one, or a non-member argument, leaves the node
		// unconverted.
		if (node.getNumberChildren() == 1 // check arguments count
				&& node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) // check the argument type
		)
		{
			status = true;
			traceNodeCondition(status, "The V5 LastChild expression has a single member expression as argument.",
					trace);
		}
		else
		{ // count of arguments or single argument type not valid
			traceNodeCondition(
					status,
					"The V5 LastChild expression doesn't have a single argument, or the argument is not a member expression.",
					trace);
		}
		return status;
	}
}

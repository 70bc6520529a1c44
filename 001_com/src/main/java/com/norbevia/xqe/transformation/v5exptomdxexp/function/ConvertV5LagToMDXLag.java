package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXRelativeMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * This class contains the logic required to convert a V5Lag Function into a
 * MDXRelativeMember node with a Lag property in the query tree.
 * 
 */
public final class ConvertV5LagToMDXLag extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5LagToMDXLag()
	{
		// Registered for pass 3 on one node type only.
		mName = "Convert the V5 Lag function by the MDX Lag function.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LAG_FCN };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new MDXRelativeMember with the lag property
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Lag becomes a relative member node; the property value 5 selects lag and must differ
		// from the lead and last sibling values used elsewhere.
		IXQEQueryNode mdxLagNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RELATIVEMEMBER);
		((MDXRelativeMember) mdxLagNode).setRelativeMemberFunctionProperty(5);

		// replace the V5 node with the new node
		boolean transferDescendants = true;
		// The member and offset children move to the new node in their original order, which the
		// argument check below relies on.
		node.getParent().exchangeChildNode(node, mdxLagNode, transferDescendants);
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

		// The first argument must be a member and the second only needs to be coercible to a
		// number, so the offset need not already be numeric.
		if ((node.getNumberChildren() == 2)
 && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
  && (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1)))) // check arguments count and type
		{
			status = true;
			traceNodeCondition(status, "The V5 Lag expression has member and numeric value expression.", trace);
		}
		else
		{ // count of arguments or types not valid
			traceNodeCondition(status,
					"The V5 Lag expression doesn't have rigth number of arguments or one or both arguments are not of the rigth expression types.",
					trace);
		}
		return status;
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * This class contains the logic required to convert a V5LastPeriods Function into a
 * MDXLastPeriods node in the query tree.
 * 
 */
public final class ConvertV5LastPeriodsToMDXLastPeriods extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5LastPeriodsToMDXLastPeriods()
	{
		// Registered for pass 3 on one node type only.
		mName = "Convert the V5 LastPeriods function by the MDX LastPeriods function.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new MDXLastPeriods node
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// No property is set; the node type alone identifies LastPeriods, and the count and member
		// children keep their order.
		IXQEQueryNode mdxLastPeriodsNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LASTPERIODS);

		// replace the V5 node with the new node
		boolean transferDescendants = true;
		node.getParent().exchangeChildNode(node, mdxLastPeriodsNode, transferDescendants);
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

		// Argument order is the reverse of Lag and Lead: the count comes first, then the member.
		if ((node.getNumberChildren() == 2) // check arguments count
				&& (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(0))) // check arguments type
				&& node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
		{
			status = true;
			traceNodeCondition(status, "The V5 LastPeriods expression has numeric and member expressions.", trace);
		}
		else
		{ // count of arguments or types not valid
			// The rejection message names Cousin, so traces for this rule show that name.
			traceNodeCondition(
					status,
					"The V5 Cousin expression doesn't have rigth number of arguments or one or both arguments are not of the rigth expression type (member expression).",
					trace);
		}
		return status;
	}
}

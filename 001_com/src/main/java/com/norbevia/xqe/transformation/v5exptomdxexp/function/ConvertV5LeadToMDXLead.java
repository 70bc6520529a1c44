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
 * This class contains the logic required to convert a V5Lead Function into a
 * MDXRelativeMember node with a Lead property in the query tree.
 * 
 */
public final class ConvertV5LeadToMDXLead extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5LeadToMDXLead()
	{
		// Registered for pass 3 on one node type only.
		mName = "Convert the V5 Lead function by the MDX Lead function.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new MDXRelativeMember with the lead property
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// The property value 4 selects lead; Lag uses 5 on the same node type, so swapping them
		// reverses the direction.
		IXQEQueryNode mdxLeadNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RELATIVEMEMBER);
		((MDXRelativeMember) mdxLeadNode).setRelativeMemberFunctionProperty(4);

		// replace the V5 node with the new node
		boolean transferDescendants = true;
		// The member and offset children keep their order under the new node.
		node.getParent().exchangeChildNode(node, mdxLeadNode, transferDescendants);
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
		
		// The member comes first and the offset second; the offset only needs to be coercible to a
		// number.
		if ((node.getNumberChildren() == 2)
				&& node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
				&& (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1)))
		) 
		{
			status = true;
			traceNodeCondition(status, "The V5 Lead expression has member and numeric value expression.", trace);
		}
		else
		{ // count of arguments or type not valid
			traceNodeCondition(
					status,
					"The V5 Lead expression doesn't have rigth number of arguments or one or both arguments are not of the rigth expression types.",
					trace);
		}
		return status;
	}
}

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
 * This class contains the implementation of the V5 NextMember function to the MDX NextMember function
 * 
 */
public final class ConvertV5NextMemberToMDXNextMember extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructor.
	 */
	public ConvertV5NextMemberToMDXNextMember() {
		mName = "Convert the V5 NextMember function by the MDX NextMember function.";

		mPassNumbers = new int[] { 3 };
		// Handles only nodes of type 201088 during pass 3.
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN };
	}

	/**
	 * Convert the V5 NextMember function by the MDX NextMember function.
	 *
	 * @param node
	 *            the V5 NextMember node.
	 * @param environment
	 *            the environment containing important information regarding
	 *            the current transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		IXQEQueryNode mdxRelativeMemberNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RELATIVEMEMBER);
		((MDXRelativeMember) mdxRelativeMemberNode).setRelativeMemberFunctionProperty(1);
		node.getParent().exchangeChildNode(node, mdxRelativeMemberNode, true);
	}

	/**
	 * Verifies whether the V5 NextMember function is valid. The validity of the
	 * V5 NextMember expression comes from the fact the V5 is a valid query. It
	 * is verifies to protect the query parser and the query optimizer.
	 *
	 * @param node
	 *            the V5 NextMember expression.
	 * @param environment
	 *            the environment containing important information regarding
	 *            the current transformation.
	 *
	 * @return true if the V5 NextMember function is valid.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// Exactly one child, and it must be a member expression; anything else leaves the node
		// unconverted.
		if (node.getNumberChildren() == 1 && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
			status = true;
			traceNodeCondition(status, "The V5 NextMember expression has a single member expression as argument.", trace);
		} else {
			traceNodeCondition(status,
					"The V5 NextMember expression doesn't have a single argument, or the argument is not a member expression.",
					trace);
		}

		return status;
	}
}

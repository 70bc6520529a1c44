package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * ReplaceTupleWithSingleMemberByMember
 * 
 * Replaces a tuple inside a set that contains a single member or member
 * expression by that member or member expression.
 * 
 * parent - MDXSet
 * children[0] - member or member expression
 * 
 */
public final class ReplaceTupleWithSingleMemberByMember extends Transformation {
	/**
	 * Constructor
	 */
	public ReplaceTupleWithSingleMemberByMember(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);

		mName = "Replace MDX Tuple when on a single member by this member.";
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_TUPLE };
	}

	/**
	 * Apply the transformation
	 * 
	 * @param node
	 *            The IXQEQueryNode to be transformed
	 * @param environment
	 *            The PlanningEnvironment (Query).
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// extract replaces the tuple with its single child inside the parent set.
		node.extract();
	}

	/**
	 * Is transformation relevant for given query
	 * 
	 * The parent of the tuple must be a set.
	 * 
	 * @param node
	 *            The IXQEQueryNode to be transformed.
	 * @param environment
	 *            The PlanningEnvironment (Query).
	 * 
	 * @return boolean - Passes the query condition.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = false;

		int parentNodeType = node.getParent().getType();

		/* Make sure we are in a set context. */
		if (parentNodeType == OLAPNodeTypeEnum.MDX_SET) {
			status = true;
			traceQueryCondition(status, "The tuple within a valid expression to apply this transformation.", trace);

		}

		if (!status) {
			traceQueryCondition(status, "The tuple not within a valid expression to apply this transformation.", trace);
		}
		return status;

	}

	/**
	 * Can transformation be applied for given node
	 * 
	 * The tuple must have a single child that is a member or member
	 * expression.
	 * 
	 * @param node
	 *            The IXQEQueryNode to be transformed
	 * @param environment
	 *            The PlanningEnvironment (Query)
	 * 
	 * @return boolean - Passes the node condition.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();
		boolean status = false;

		// Tuples with more than one member must stay tuples; only a one-member tuple can be
		// unwrapped.
		if (node.getNumberChildren() == 1) {

			IXQEQueryNode child = node.getChild(0);

			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {

				status = true;
				traceNodeCondition(status, "Tuple containing a single member or member expression.", trace);

			}
		}

		if (!status) {

			traceNodeCondition(status, "Tuple do not contain a single member.", trace);

		}

		return status;

	}

}

package com.norbevia.xqe.transformation.v5tocogmdx.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Wrap member in a V5ValueFunction if it is the direct child of V5DataItem. Do
 * not do this if the V5DataItem is the child of a V5 expression node.
 * 
 */
public final class CoerceValueExpressionOnEdge extends
		AbstractV5ToCogMDXTransformation
{
	/**
	 * constructor
	 */
	public CoerceValueExpressionOnEdge()
	{
		mName = "Coerce Value Expressions On Edge";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN, V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN };
	}

	/**
	 * applies the change to the node
	 * 
	 * @param node
	 *            the node to apply the transformation to
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment planEnv)
	{
		IXQENodeFactory nodeFactory = planEnv.getNodeFactory();

		// create new V5ValueFunction as parent
		V5ValueFunction parent = (V5ValueFunction) nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
		// Marks the inserted 101003-wrapping node as a coercion, so it can be told apart from a
		// value function written by the user.
		parent.setIsCoercion(true);
		// The new node takes this node's place under its parent and holds this node as its child.
		node.insertParent(parent);
	}

	/**
	 * tests the query condition
	 * 
	 * @param query
	 *            the query
	 */
	public boolean passesQueryCondition(IXQEQueryNode query,
			PlanningEnvironment planEnv)
	{
		// if the superclass says we fail
		// return.
		if(!super.passesQueryCondition(query, planEnv))
		{
			return false;
		}
		XQETrace trace = planEnv.getTrace();
		boolean status = false;
		int[] types = { OLAPNodeTypeEnum.MDX_EDGE, V5NodeTypeEnum.EDGE };
		// The query passes only when the lookup returns a non-null result for category 1006 or
		// 101049.
		boolean isWithinEdge = (null != query.getAncestorsOfCategories(types));

		if(isWithinEdge)
		{
			status = true;
			traceQueryCondition(status,
					"The V5 expression function is within an edge.", trace);
		}
		else
		{
			traceQueryCondition(status,
					"The V5 expression function is not within an edge.", trace);
		}
		return status;
	}

	/**
	 * test the node condition
	 * 
	 * @param node
	 *            the node
	 */
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment planEnv)
	{
		XQETrace trace = planEnv.getTrace();
		boolean status = true;

		// the parent must be a data item
		if(node.getParent().getType() != V5NodeTypeEnum.DATAITEM)
		{
			status = false;
			traceNodeCondition(status,
					"The node not a child of a V5DataItem.", trace);
		}
		// parent is a data item and grandparent is a V5 expression node, then
		// no need to coerce.
		else if(node.getParent().getParent().isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
		{
			status = false;
			traceNodeCondition(status,
					"The node is a grandchild of a V5 expression node.", trace);
		}

		if(status)
		{
			traceNodeCondition(
					status,
					"The node is a tuple "
							+ "which is direct child of a V5DataItem which is within a V5Edge.",
					trace);
		}
		return status;
	}

}

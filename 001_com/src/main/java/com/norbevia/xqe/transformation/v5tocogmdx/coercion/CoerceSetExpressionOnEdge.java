/*
 * Defines a pass-3 transformation that coerces a projected member, level, hierarchy, tuple or
 * bound-value expression under a data item on an edge into a set expression. The query check first
 * defers to the superclass and then requires an MDX or V5 edge ancestor. The node check needs a
 * data-item parent, finds the outermost of any nested data items and reads its rollup aggregate to
 * pick the projection rule. It then requires the node to be both projected and coercible to a set.
 * apply hands the node and the planning environment's node factory to the shared set coercion.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.coercion;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.coercion.AbstractCoerceSetExpression;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * Coerces a projected expression that is the child of a V5DataItem within an
 * edge to a set expression.
 */
public final class CoerceSetExpressionOnEdge extends
		AbstractV5ToCogMDXTransformation
{
	/**
	 * constructor
	 */
	public CoerceSetExpressionOnEdge()
	{
		mName = "Coerce Set Expressions On Edge";
		// The rule is registered only for planning pass 3.
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN, V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN, V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN, V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN, V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN, V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN,
				V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN, V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN, V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN, V5ExpNodeTypeEnum.V5_EXP_LAG_FCN, V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN, V5ExpNodeTypeEnum.V5_EXP_LASTSIBLING_FCN, V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN, V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN,
				V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN, V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN, V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN, V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN, V5ExpNodeTypeEnum.V5_EXP_PREVMEMBER_FCN, V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN, V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN,
				V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN, V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN, V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN, V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	/**
	 * applies the change to the node
	 * 
	 * @param node
	 *            the node to apply the transformation to
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment planEnv)
	{
		AbstractCoerceSetExpression
				.coerceToSetExpression(node, planEnv.getNodeFactory());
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
		// Any non-null ancestor result counts as being within an edge.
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
		if(node.getParent().getType() != V5NodeTypeEnum.DATAITEM)
		{
			// This early rejection returns without writing a trace entry.
			return false;
		}
		// walk up to the outermost of the nested data items
		IXQEQueryNode ancestorNot = node;
		// Walks upward until the next parent is no longer a data item. For expression -> DataItem
		// A -> DataItem B -> Edge, the first step lands on A, and A's parent B is a data item, so
		// it steps to B. B's parent is the edge, so B is used.
		do
		{
			ancestorNot = ancestorNot.getParent();
		}
		while(ancestorNot.getParent().getType() == V5NodeTypeEnum.DATAITEM);
		// The cast holds because the check above makes the first step land on a data item.
		String aggregateProperty = ((V5DataItem) ancestorNot)
				.getRollupAggregateProperty();
		// The null test comes first, so a missing aggregate property yields false.
		boolean bFooterHeader = (aggregateProperty != null && (aggregateProperty
				.equals("countDistinct") || aggregateProperty.equals("count")));
		status = V5ToCogMDXUtilities.isProjectedNode(node, bFooterHeader);
		if(status)
		{
			traceNodeCondition(status, "The node is projected.", trace);
		}
		else
		{
			traceNodeCondition(status, "The node is not projected", trace);
		}

		if(status)
		{
			// Coercibility is checked only for projected nodes. If it fails, false is returned
			// without an extra trace entry.
			status = V5ExpressionCheck.canBeCoercedToSet(node);
		}
		if(status)
		{
			traceNodeCondition(
					status,
					"The node is a member/level/hierarchy which is child of a V5DataItem which is within a V5Edge.",
					trace);
		}
		return status;
	}
}

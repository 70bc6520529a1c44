package com.norbevia.xqe.transformation.v5tocogmdx.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.coercion.AbstractCoerceValueExpression;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Coerces the expression under a sort item to a value expression.
 * 
 */
public final class CoerceValueExpressionSortItem extends
		AbstractV5ToCogMDXTransformation
{
	/**
	 * constructor
	 */
	public CoerceValueExpressionSortItem()
	{
		mName = "Coerce Value Expressions for v5sortItem";
		// Only slot 0 of the inherited array is written, so that array must already hold at least
		// one element.
		mPassNumbers[0] = 3;
		mTypes = new int[1];
		// This replaces the array created on the line above, leaving 101056 as the single node
		// type.
		mTypes = new int[] { V5NodeTypeEnum.SORTITEM };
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
		// The sort item is expected to have at least one child; only the first one is coerced.
		IXQEQueryNode sortExpNode = node.getChild(0);
		AbstractCoerceValueExpression.coerceToValueExpression(sortExpNode,
				nodeFactory);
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
		boolean status = false;
		IXQEQueryNode sortExpNode = node.getChild(0);

		// coerce only a non-value expression that should and can be coerced
		if(!V5ExpressionCheck.isValueExpression(sortExpNode))
		{
			if(V5ExpressionCheck.shouldBeCoercedToValue(sortExpNode))
			{
				if(V5ExpressionCheck.canBeCoercedToValueExpression(sortExpNode))
				{
					status = true;
				}
			}
		}
		if(!status)
		{
			traceNodeCondition(status,
					"The child of sort item doesn't need to be coerced.", trace);
		}
		else
		{
			traceNodeCondition(status,
					"The child node of sort item can be coerced to value",
					trace);
		}

		return status;
	}

}

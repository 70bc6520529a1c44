/*
 * Rewrites the ordering property of MDX order nodes in pass 52. passesNodeCondition accepts a node
 * only when the base condition holds and its property is 0 or 2. apply then replaces 0 with 1 and
 * 2 with 3. The replacement values are not accepted by the condition, so a node that has been
 * rewritten does not match again.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Essbase doesn't support some ordering properties of the Order Function.
 * <br>
 * This class converts them to supported ordering properties.
 */
public class ResolveOrderFunction extends EssbaseDirectTransformation 
{
	public ResolveOrderFunction()
	{
		mName = "Resolve Order Function Type.";
		mPassNumbers = new int[] {52};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_ORDER};
	}

	public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		MDXOrder orderNode = (MDXOrder)node;
		int order = orderNode.getOrderingProperty();

		// Values other than 0 and 2 fall through the switch unchanged, and the node condition
		// keeps apply from being reached with them.
		switch (order)
		{
			case 0:
			{
				orderNode.setOrderingProperty(1);
				break;
			}
			case 2:
			{
				orderNode.setOrderingProperty(3);
				break;
			}
		}
	}

	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		XQETrace trace = planningEnvironment.getTrace();
		boolean condition = false;

		if(!super.passesNodeCondition(node, planningEnvironment))
		{
			return false;
		}

		MDXOrder orderNode = (MDXOrder)node;
		
		int order = orderNode.getOrderingProperty();

		switch(order)
		{
			case 0:
				condition = true;
				break;
				
			case 2:
				condition = true;
				break;
		}
		
		// The same message is traced for both outcomes, and the boolean argument records whether
		// the node matched.
		traceNodeCondition(condition, "The Unsupported order function ordering type exists.", trace);
		
		return condition;
	}		
}

package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Second parameter of AGGREGATE function is a non measure member value expression.
 * The first parameter is wrapped in a cross join, the second parameter is moved into that
 * cross join with its member wrapped in a set, and the value expression itself is dropped.
 */
public class ResolveAggregateFunctionVEParameter extends EssbaseDirectTransformation
{
	public ResolveAggregateFunctionVEParameter()
	{
		mName = "Resolve Aggregate Function second parameter Non Measure Member ValueExpression.";
		mPassNumbers = new int[] {46};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
	}

	public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		// The set node is created up front but only placed once the second parameter's member is
		// wrapped below.
		IXQEQueryNode mdxSetNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);	
		// create the cross join node that receives both parameters
		IXQEQueryNode axJoinNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
		// move the first parameter of aggregate function to first child of the AXJoin
		node.getChild(0).insertParent(axJoinNode);
		// move the second parameter's expression as AXJoin's second child
		IXQEQueryNode secondParam = node.getChild(1);
		// The value expression is moved whole so its member can be wrapped in place before the
		// expression itself is dropped.
		secondParam.move(axJoinNode);
		// wrap the member of the second parameter in a set and drop the value expression
		secondParam.getChild(0).insertParent(mdxSetNode);
		// Extracting removes only the value expression node; its set-wrapped child stays in the
		// cross join.
		secondParam.extract();
	}

	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		XQETrace trace = planningEnvironment.getTrace();
		boolean passed = false;
		if(!super.passesNodeCondition(node, planningEnvironment))
		{
			return passed;
		}				
		// Only AGGREGATE with exactly two children qualifies; the cast assumes every registered
		// node is an MDXSummaryFunction.
		if (((MDXSummaryFunction)node).getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE && node.getNumberChildren() == 2)
		{
			IXQEQueryNode secondParamNode = node.getChild(1);
			// The second parameter must be a value expression whose first child is a tuple, the
			// shape apply rewrites.
			if(secondParamNode.getType() == OLAPNodeTypeEnum.MDX_VALUE
					&& secondParamNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE
					)
			{
				passed = true;
			}
		}
		if(passed)
			traceNodeCondition(passed, "The Aggregate function needs to be resolved.", trace);
		else
			traceNodeCondition(passed, "The Aggregate function doesn't need to be resolved.", trace);
		return passed;
	}
}

/*
 * Replaces an aggregate summary-function node with a new null node when its value expression
 * reduces to a lone calculated member whose definition is null. passesNodeCondition runs a chain
 * of shape checks, each nested inside the one before and each tracing its outcome. apply then
 * exchanges the node for the replacement that the planning environment's node factory creates.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ReplaceAggregateOnNullExprByNull extends Transformation
{
	public ReplaceAggregateOnNullExprByNull()
	{
		mName = "Replace Aggregate on Null expression by Null.";
		// Runs in planning pass 28 and is offered only nodes of the summary-function type.
		mPassNumbers = new int[]{28};
		mTypes = new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
	}

	@Override
	public void apply (IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		IXQENodeFactory nodeFactory = inPlanningEnvironment.getNodeFactory();
		MDXNull xqeMDXNull = (MDXNull) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);

		// The whole summary node is swapped out, including its set and value-expression children,
		// so none of the original subtree stays in the tree.
		inNode.exchange(xqeMDXNull);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inPlanningEnvironment)
	{
		XQETrace xqeTrace = inPlanningEnvironment.getTrace();
		boolean passed = false;
    	inNode.throwOnInvalidChildCategories();
		
    	// Child 0 is taken as the aggregation set and child 1 as the value expression; any other
    	// child count fails at once.
    	passed = (inNode.getNumberChildren() == 2);
		if (passed)
		{
			traceNodeCondition(passed, "Aggregate node has an aggregation set and a value expression.", xqeTrace);
			AbstractMDXValueExpression xqeValueExpression = (AbstractMDXValueExpression)inNode.getChild(1);
			
			// look for null CalculatedMemberReferences.
			IXQEQueryNode[] xqeMDXCMReferences = xqeValueExpression.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
			
			// Zero references fail, and so do two or more; only a single reference lets the later
			// checks use element 0.
			passed = (xqeMDXCMReferences.length == 1);
			if (passed)
			{
				traceNodeCondition(passed, "Aggregate's value expression contains 1 calculated member reference.", xqeTrace);
				MDXCalculatedMemberReference xqeMDXCMReferece = (MDXCalculatedMemberReference)xqeMDXCMReferences[0];
				xqeMDXCMReferece.getDefinition().throwOnInvalidChildCategories();
				
				// Only the definition's first child is inspected, and only after its child
				// categories are validated, which throws instead of returning false.
				passed = (xqeMDXCMReferece.getDefinition().getChild(0).getType() == OLAPNodeTypeEnum.MDX_NULL);
				if (passed)
				{
					traceNodeCondition(passed, "Aggregate's value expression's is a null calculated member.", xqeTrace);

					// The remaining checks require the shape value node, then tuple, then
					// reference, with the reference alone in its tuple; a tuple of two members
					// fails here.
					passed = xqeMDXCMReferece.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE;
					if (passed)
					{
						traceNodeCondition(passed, "Aggregate's value expression's calculated member reference is in a tuple.", xqeTrace);
						
						passed = xqeMDXCMReferece.getParent().getNumberChildren() == 1;
						if (passed)
						{
							traceNodeCondition(passed, "Aggregate's value expression's calculated member reference is by itself in the tuple.", xqeTrace);
						
							passed = xqeMDXCMReferece.getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_VALUE;
							if (passed)
							{
								traceNodeCondition(passed, "Aggregate's calculated member reference has a value node as its grand-parent.", xqeTrace);
							}
							else
							{
								traceNodeCondition(passed, "Aggregate's calculated member reference does not have a value node as its grand-parent.", xqeTrace);
							}
						}
						else
						{
							traceNodeCondition(passed, "Aggregate's value expression's calculated member reference has siblings in the tuple.", xqeTrace);
						}
					}
					else
					{
						traceNodeCondition(passed, "Aggregate's value expression's calculated member reference is not in a tuple", xqeTrace);
					}
				}
				else
				{
					traceNodeCondition(passed, "Aggregate's value expression's is not a null calculated member.", xqeTrace);				
				}

			}
			else
			{
				traceNodeCondition(passed, "Aggregate's value expression does not contain exactly 1 calculated member reference.", xqeTrace);				
			}
		}
		else
		{
			traceNodeCondition(passed, "Aggregate node does not have an value expression", xqeTrace);
		}
		// passed holds the result of the deepest check reached, so true comes back only when every
		// check in the chain succeeded.
		return passed;
	}
}

/*
 * Rewrites a V5 item function in pass 3 into an MDX set-item that picks a tuple from a set at a
 * numeric position, wrapped to yield that tuple's first member. passesNodeCondition accepts only a
 * node with two children: a set that projects exactly one hierarchy, then a numeric value
 * expression. apply relies on that shape for its casts, and it detaches both children before
 * building the replacement.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXSetItem;
import com.norbevia.xqe.ast.olap.MDXTupleItem;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5ItemFunctionToMDXSetItemFunction extends AbstractV5ToCogMDXTransformation
{
	public ConvertV5ItemFunctionToMDXSetItemFunction()
	{		
		mName = "Convert V5 Item Function to MDX Item Function";
		mPassNumbers = new int[] {3};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// detaching the first child shifts the position argument to index 0
		AbstractMDXSet set = (AbstractMDXSet)node.detachChild(0);
		// After the first detach, the position is at index 0, and node has no children left.
		AbstractMDXNumericValueExpression position = (AbstractMDXNumericValueExpression)node.detachChild(0);
		MDXSetItem mdxSetItem = MDXBuilder.buildMDXSetItem(nodeFactory, set, position);
		// This wraps the set item so that the result is the first member of the selected tuple.
		MDXTupleItem mdxTupleItem = MDXBuilder.buildMDXFirstMemberOfTuple(nodeFactory, mdxSetItem);
		// Since both children were already detached, passing false moves nothing, and the built
		// tree takes node's place.
		node.exchange(mdxTupleItem, false);
	}   

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		boolean status = false;
		XQETrace trace = environment.getTrace();
		
		if (node.getNumberChildren() == 2)
		{
			IXQEQueryNode firstExpr = node.getChild(0);
			
			// The set must project exactly one hierarchy, so the picked tuple comes from a single
			// hierarchy.
			if ((firstExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
			 && (((AbstractMDXNode)firstExpr).getHierarchyInfo().getNumProjectedHierarchies() == 1))
			{
				if (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION))
				{
					status = true;
					traceNodeCondition(status, "The V5 item function is a valid expression.", trace);
				}
			}
		}
		
    	 // A single failure message covers every rejected case: a wrong child count, a non-set or
    	 // multi-hierarchy first argument, or a non-numeric position.
    	 if (!status)
         {
      	    traceNodeCondition(status, "The V5 item function is not a valid supported expression.", trace);
         }
		return status;
	}
}

/*
 * Rewrites a value-expression tuple whose only child is an MDXCurrentMember on a hierarchy that
 * its context does not project. That member is swapped for a current member expression on the
 * first hierarchy that the context does project. passesNodeCondition needs valid children, a tuple
 * used as a value expression, a single child and at least one projected context hierarchy. Tuples
 * with more children must first be reduced by RemoveMDXCurrentMemberFromValueExpressionTuples.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Replaces an MDXCurrentMember node that is the only child of an MDXTuple node used
 * as a value expression with an MDXCurrentMember expression on the first hierarchy
 * projected in context, when its own hierarchy is not projected in context.
 * For example:
 * 
 * ([Time].[Day].[All Time].[2001-08-08]) 
 * 
 * will be replaced with 
 * 
 * ([Time].[Day].[All Time].Current Member)
 */
public final class ReplaceMDXCurrentMemberInValueExpressionTuples extends Transformation
{
	public ReplaceMDXCurrentMemberInValueExpressionTuples()
	{
		mName = "Replace MDXCurrentMember In Value Expression Tuples";
		mPassNumbers = new int[] {5};
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CURRENTMEMBER };
	}

  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
		IXQENodeFactory factory = env.getNodeFactory();
		
		MDXHierInfo ctxHierInfo = ((MDXCurrentMember)node).getContextHierarchyInfo();
		// The parent is kept before the detach, because the new expression has to go into the same
		// tuple.
		IXQEQueryNode parent = node.getParent();
		node.detach();
		
		// Index 0 exists because the condition needs at least one projected context hierarchy. As
		// the tuple had exactly one child, the appended expression becomes its only child.
		parent.addChild(MDXBuilder.buildMDXCurrentMemberExpr(factory, ctxHierInfo.getProjectedHierarchy(0)));
  }

	public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment env)
	{
		final XQETrace trace = env.getTrace();
		MDXCurrentMember node = (MDXCurrentMember) queryNode;
		
		if (!node.validateChildCategories())
		{
            traceNodeCondition(false, "The target MDXCurrentMember node has invalid child nodes.", trace);
			return false;
		}

		// The cast to MDXTuple is made only after the category check, which the short-circuit
		// enforces.
		if (!node.getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) ||
			!((MDXTuple) node.getParent()).isValueExpressionOperand())
		{
            traceNodeCondition(false, "The target MDXCurrentMember node is not used in a value expression context.", trace);
			return false;
		}

		if (node.getParent().getNumberChildren() != 1)
		{
            traceNodeCondition(false, 
							   "The target MDXCurrentMember node is a child of an MDXTuple node with multiple child nodes.  RemoveMDXCurrentMemberFromValueExpressionTuples should be applied to the target node before this transformation.",
							   trace);
			return false;
		}

		MDXHierInfo hierInfo = node.getHierarchyInfo();
		MDXHierInfo ctxHierInfo = node.getContextHierarchyInfo();

		// Can't resolve if context hierarchies are all unknown.
		if (ctxHierInfo.getNumProjectedHierarchies() == 0)
		{
            traceNodeCondition(false, "The target MDXCurrentMember node is a child of an MDXTuple node with multiple child nodes.  RemoveMDXCurrentMemberFromValueExpressionTuples should be applied to the target node before this transformation.", trace);
			return false;
		}
		else if (!ctxHierInfo.projectsHierarchy(hierInfo.getProjectedHierarchy(0)))
		{
            traceNodeCondition(true, "The target MDXCurrentMember node should be replaced with an MDXCurrentMember expression on one of the hierarchies in context.", trace);
			return true;
		}
		else
		{
            traceNodeCondition(false, "The target MDXCurrentMember node is a child of an MDXTuple node with multiple child nodes.  RemoveMDXCurrentMemberFromValueExpressionTuples should be applied to the target node before this transformation.", trace);
			return false;
		}
	}
}

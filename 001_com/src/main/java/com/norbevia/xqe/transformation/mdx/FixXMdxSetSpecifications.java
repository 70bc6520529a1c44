package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSet;
import com.norbevia.xqe.runtree.olap.mdx.XMdxValueExpressionPrimary;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation fixes a set specification node whose set expression is defined using a value expression.
 * 
 * It replaces the value expression with a XMdxSet node so that a set AST has a place to be attached.
 */

public class FixXMdxSetSpecifications extends Transformation
{
	public FixXMdxSetSpecifications()
	{
		mName = "Fix the set definition by making it a XMdxSet node.";
		mPassNumbers = new int[] {2};
		// Type 501071 is the set specification. GenerateNamedSetAST handles the same type in pass
		// 1, and this class handles it in pass 2.
		mTypes = new int[] {XNodeTypeEnum.XMDXSETSPECIFICATION};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The condition check has already made sure that child 1 exists and is of type 501077.
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		// Get the value expression from the node
		XMdxValueExpressionPrimary xExpression = (XMdxValueExpressionPrimary)node.getChild(1);

		// Create the XMdxSet node
		XMdxSet xSetNode = (XMdxSet)nodeFactory.createNode(XNodeTypeEnum.XMDXSET);

		// Replace the value expression node with the XMdxSet node
		node.exchangeChildNode(xExpression, xSetNode, true);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		// Child 1 holds the set expression. A specification with fewer than two children is left
		// unchanged.
		boolean result = node.getNumberChildren() > 1 && node.getChild(1).getType() == XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY;

		if (result)
			traceNodeCondition(result, "The set specification has a set expression defined using value expression, fix it by converting to a set expression.", trace);
		else
			traceNodeCondition(result, "The set specification doesn't need fixing.", trace);
		
		return result;
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IntersectFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the logic required to convert a V5IntersectFunction into a MDXIntersect node in the query tree.
 *
 */
public final class ConvertV5IntersectToMDXIntersect extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5IntersectToMDXIntersect()
	{		
		// Registered for pass 3 on one node type, so apply may cast the node to
		// V5IntersectFunction.
		mName = "Convert the V5 Intersect function by the MDX Intersect function.";
		
		mPassNumbers = new int[] {3};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN};
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// create a new MDXIntersect node
    	IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// The all flag is copied only when set, leaving the new node's default otherwise.
		IXQEQueryNode mdxIntersectNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
		
		// check to see if property must be passed to MDXIntersect
		if (((V5IntersectFunction)node).getAll())
		{
			((MDXIntersect)mdxIntersectNode).setAll(true);
		}

		// replace the V5 node with the new node
		node.getParent().exchangeChildNode(node, mdxIntersectNode, true);
	}	

	/**
	 * Both arguments must be sets projecting exactly one hierarchy, and the same one; otherwise
	 * the node is left unconverted.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		
		// check the Intersect function contains only 2 set arguments
		if ((node.getNumberChildren() == 2))
		{			
			if ( (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
			  && (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) )
			{
				// These casts rely on the set category check above guaranteeing MDX nodes.
				MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
				MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();			
				if ( (firstExprHierInfo.getNumProjectedHierarchies() == 1) 
				  && (secondExprHierInfo.getNumProjectedHierarchies() == 1)
				  && (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) )
				{
					status = true;
					traceNodeCondition(status, "The V5 Intersect has valid arguments.", trace);
				}
				else
				{
					traceNodeCondition(status, "The both argument are not from the same single hierarchy"
											+ " or at least one argument involve more than one hierarchy.", trace);
				}
			}
			else
			{	// function is not applied to set expressions
				traceNodeCondition(status, "One of the argument is not from a valid expression type.", trace);
			}
		}
		else
		{	// function does not contain 2 children
			traceNodeCondition(status, "The V5 Intersect expression doesn't have a 2 arguments", trace);
		}
		return status; 
	}
}

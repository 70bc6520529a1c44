package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5HierarchizeFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * ConvertV5HierarchizeToMDXHierarchize
 * This class defines the transformation that convert a V5 Hierarchize function to a MDX hierarchize function
 */

public final class ConvertV5HierarchizeToMDXHierarchize extends AbstractV5ToCogMDXTransformation
{
	/**
     * Constructor for the class
     */
	public ConvertV5HierarchizeToMDXHierarchize()
	{
		mName = "Convert the V5 Hierarchize function by the MDX Hierarchize function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN };
	}
	
    /**
     * This method performs the actual conversion.
     * @param node - The target node    
     */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Create the equivalent MDX hierarchize node
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Despite its name, this variable holds the Hierarchize node.
		MDXHierarchize mdxIntersectNode = 
			(MDXHierarchize)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_HIERARCHIZE);
		// We have to add the POST argument if the original V5 function had it.
		if (((V5HierarchizeFunction)node).getPost())
		{
			mdxIntersectNode.setPost(true);
		}
		// Put the mdxHierarchizeNode with the same children as the V5Hierarchize target node.
		node.getParent().exchangeChildNode(node, mdxIntersectNode, true);
		
	}

	/**
     * This method verifies if the target node passes the node condition for the execution of the transformation method.
     * (the condition is 
     *   node: V5 Hierarchize Function with single child node of type MDXSetExpression
     *   projecting a single hierarchy)
     * @param node - The target node   
     * @param environment - The planning environment 
     */	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		// Verify if we have single child node
		if (node.getNumberChildren() == 1)
		{
			// Verify the argument types
			if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) 
			{
				// Verify if the argument expression projects a single hierarchy
				MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
				// Exactly one projected hierarchy is required; a set projecting several
				// hierarchies is left unconverted.
				if (firstExprHierInfo.getNumProjectedHierarchies() == 1)				
				{
					status = true;
					traceNodeCondition(status, "The V5 Hierarchize has valid argument.", trace);
				}
				else
				{
					traceNodeCondition(status, "argument involve more than one hierarchy.", trace);
				}
			}
			else
			{
				traceNodeCondition(status,  "The argument is not from a valid expression type.", trace);	
			}
		}
		else
		{
			traceNodeCondition(status, "The V5 Hierarchize expression doesn't have a 1 argument.", trace);
		}
		return status;
	}
}

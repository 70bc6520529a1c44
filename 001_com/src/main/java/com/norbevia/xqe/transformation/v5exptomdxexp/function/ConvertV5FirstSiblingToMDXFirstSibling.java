package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXRelativeMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * ConvertV5FirstSiblingToMDXFirstSibling
 * This class defines the transformation that converts a V5 firstSibling function to a MDX firstSibling function
 * The V5 firstSibling function is very similar to MDXFirstSibling and accepts only a single valid 
 * member expression as argument.
 */

public final class ConvertV5FirstSiblingToMDXFirstSibling extends AbstractV5ToCogMDXTransformation
{
	/**
     * Constructor for the class
     */
	public ConvertV5FirstSiblingToMDXFirstSibling()
	{
		mName = "Convert the V5 FirstSibling function by the MDX FirstSibling function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN };
	}
	
    /**
     * This method performs the actual conversion.
     * @param node - The target node    
     */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Create the equivalent MDX FirstSibling expression node.
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Relative member function property 2 selects the first sibling form of the MDX relative
		// member node.
		IXQEQueryNode mdxRelativeMemberNode = 
			        nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RELATIVEMEMBER);
		((MDXRelativeMember)mdxRelativeMemberNode).setRelativeMemberFunctionProperty(2);
        // Put the mdxRelativeMemberNode with the same children as the V5FirstSibling target node.
		node.getParent().exchangeChildNode(node, mdxRelativeMemberNode, true);
	}

	/**
     * This method verifies if the target node passes the node condition for the execution of the transformation method.
     * (V5 FirstSibling function with 1 argument node,valid member expression )
     * @param node - The target node   
     * @param environment - The planning environment 
     */	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
    	boolean status = false;
		// Verify if we have a single child node
		if (node.getNumberChildren() == 1 && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
		{
		    status = true;
		    traceNodeCondition(status, 
		                    "The V5 FirstSibling expression has a single member expression as argument.",
							trace);			
		}
		else
		{
		     traceNodeCondition(status, 
		                    "The V5 FirstSibling expression doesn't have a single argument, or the argument" +
		                           " is not a member expression.",
							trace);		             
		}
		return status;
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * ConvertV5HeadToMDXHead
 * This class defines the transformation that convert a V5 Head function to a MDX Head function
 * The V5Head supports either a single argument (set expr) or 2 arguments  (set expr, number expr).
 */

public final class ConvertV5HeadToMDXHead extends AbstractV5ToCogMDXTransformation
{
	/**
     * Constructor for the class
     */
	public ConvertV5HeadToMDXHead()
	{
		mName = "Convert the V5 Head function by the MDX Head function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN };
	}
	
    /**
     * This method performs the actual conversion.
     * @param node - The target node    
     */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Create the equivalent MDX Head/Tail expression node.
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode mdxHeadNode = 
			        nodeFactory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
		// Put the mdxHeadNode with the same children as the V5Head target node.
		node.getParent().exchangeChildNode(node, mdxHeadNode, true);

		((MDXHeadTailFunction)mdxHeadNode).setOperatorType(MDXHeadTailFunction.HEAD);
	}

	/**
     * This method verifies if the target node passes the node condition for the execution of the transformation method.
     * (node: V5 Head Function with a set expression argument, optionally followed by a numeric argument)
     * @param node - The target node   
     * @param environment - The planning environment 
     */	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
    	boolean status = false;
		int nbrArguments = node.getNumberChildren();
		
		if (nbrArguments == 1)
		{
			if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))			
			{			
				status = true;
				traceNodeCondition(status, "The Head function has single valid argument.", trace);
			}
			else
			{
				traceNodeCondition(status,  "The first argument is not of a valid set expression.", trace);				
			}
		}
		else if (nbrArguments == 2)
		{
			// The count argument only has to be coercible to a numeric expression here; this
			// transformation itself does no coercion.
			if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) 
					&& V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1)))			
			{			
				status = true;
				traceNodeCondition(status, "The Head function has 2 valid arguments.", trace);
			}
			else
			{
				traceNodeCondition(status,  "One of the argument is not of a valid expression type.", trace);				
			}			
		}
		else
		{
			traceNodeCondition(status, "The V5 Head expression doesn't have valid number of arguments.", trace);
		}
		return status;
	}
}

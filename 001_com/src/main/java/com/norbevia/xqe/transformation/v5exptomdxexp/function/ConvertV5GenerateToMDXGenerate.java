package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenerateFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * ConvertV5GenerateToMDXGenerate
 * This class defines the transformation that convert a V5 generate function to a MDX generate function
 */

public final class ConvertV5GenerateToMDXGenerate extends AbstractV5ToCogMDXTransformation
{
	/**
     * Constructor for the class
     */
	public ConvertV5GenerateToMDXGenerate()
	{
		mName = "Convert the V5 Generate function by the MDX Generate function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN };
	}
	
    /**
     * This method performs the actual conversion.
     * @param node - The target node  
     */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Create the equivalent MDX generate node
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode mdxGenerateNode = 
			        nodeFactory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
		// Copy the all property.
		if (((V5GenerateFunction)node).getAll())
		{
		    ((MDXGenerate)mdxGenerateNode).setAll(true);
		}
		// Put the mdxGenerateNode with the same children as the V5Generate target node.
		node.getParent().exchangeChildNode(node, mdxGenerateNode, true);		
	}

	/**
     * This method verifies if the target node passes 
     * the node condition for the execution of the transformation method.
     * (the condition is 
     *   node: V5 Generate Function with 2 child nodes of type MDXSetExpression
     *   each projecting a single hierarchy)
     * @param node - The target node   
     * @param environment - The planning environment 
     */	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		// Verify if we have 2 child nodes
		if (node.getNumberChildren() == 2)
		{
			// Verify the argument types
			if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) 
					&& node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
			{
				// Verify if both argument expressions project a single hierarchy
				MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
				MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
				// Each argument must project exactly one hierarchy; a crossjoined set makes the
				// condition fail.
				if (firstExprHierInfo.getNumProjectedHierarchies() == 1
						&& secondExprHierInfo.getNumProjectedHierarchies() == 1)
				{
					status = true;
					traceNodeCondition(status, "The V5 Generate has valid arguments.", trace);
				}
				else
				{
					traceNodeCondition(status, "One of the argument involve more than one hierarchy.", trace);
				}
			}
			else
			{
				traceNodeCondition(status,  "One of the argument is not from a valid expression type.", trace);	
			}
		}
		else
		{
			traceNodeCondition(status, "The V5 Generate expression doesn't have a 2 arguments", trace);
		}	
		return status;
	}
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class defines the transformation that transforms a V5Hierarchy expression.
 * The target V5Hierarchy expression is replaced by a MDXBaseHierarchy expression.
 * The hierarchy for the expression is the first projected hierarchy
 * of its only child expression.
 */

public final class ConvertV5HierarchyToMDXBaseHierarchy extends AbstractV5ToCogMDXTransformation
{    
	/**
     * Constructor.
     */
	public ConvertV5HierarchyToMDXBaseHierarchy()
    {
		mName = "Convert V5Hierarchy To BaseHierarchy.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN };
    }
					
	/**
     * This method performs the actual transformation.
     * @param node - The target node 
     */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{	
		// Get the node factory
		IXQENodeFactory factory = environment.getNodeFactory();
		// Determine the projected hierarchy
		MDXHierInfo hierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
		// Index 0 is safe because the node condition requires exactly one projected hierarchy.
		IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
		// Use the MDXBuilder utility class
		BaseHierarchy baseHierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(factory, hierarchy);
		// Replace the existing node with the hierarchy expression
		node.getParent().exchangeChildNode(node, baseHierarchy);				
	}
	
	/**
     * This method verifies if the target node passes the node condition for the execution of the transformation method.
     * (node: V5 Hierarchy Function with 1 argument which is of any type for which we can derive a hierarchy: set expression,
     * level expression, member etc.)
     * @param node - The target node     
     * @param environment - The current planning environment
     */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
    	
		// Validate the number of children the node needs to have (1)
		if(node.getNumberChildren() != 1)
		{
			traceNodeCondition(false, "The target V5HierarchyFunction node does not a single child node.", 
					trace);
			return false;
		}
		
		// Validate if the direct child is a set, member, hierarchy or level expression
	    if(!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
	    		!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) &&
	    		!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) &&
	    		!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))
		{
			traceNodeCondition(false, 
					"The first child of the target V5HierarchyFunction node is not an AbstractMDXSet, AbstractMDXMember, AbstractMDXHierarchy or " +
					"AbstractMDXLevel expression.", trace);			
			return false;
		}
		// Verify the argument projects a single hierarchy
	    MDXHierInfo hierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
	    // Zero or several projected hierarchies are rejected, so apply always finds one hierarchy
	    // at index 0.
	    if (hierInfo.getNumProjectedHierarchies() != 1)
	    {
	    	traceNodeCondition(false, 
					"The projected hierarchy cannot be determined for the first child of the " +
					"target V5HierarchyFunction node.", trace);			
			return false;
	    }
	    traceNodeCondition(true, "The transformation can be applied to the target node.", trace);
	    return true;
	}
}

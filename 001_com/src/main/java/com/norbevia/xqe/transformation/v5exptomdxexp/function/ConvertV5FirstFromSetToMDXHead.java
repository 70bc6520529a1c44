package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.IdentifyPushdownCandidate;
import com.norbevia.xqe.transformation.olap.optimization.IdentifyPushdownCandidateNamedSet;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.Governors;

/**
 * ConvertV5FirstFromSetToMDXHead
 * This class defines the transformation that convert a V5 first from set function to a MDX Head function.
 * The V5 FirstFromSet function takes 3 arguments:
 
 FirstFromSet (Set, Max, Overflow).
 
 It is implemented by applying a combination of the MDX Head and IIF functions:
 
 Head(Set, IIF(Count(Set) > Max + Overflow, Max, Max + Overflow))
 
 For large DMR levels a simple Head(Set, Max) is generated instead.
 */

public final class ConvertV5FirstFromSetToMDXHead extends AbstractV5ToCogMDXTransformation
{

	// The number of children nodes required for the target V5FirstFromSet expression.
	public static final int NUMBEROFCHILDREN = 3;
	
	/**
     * Constructor for the class
     */
	public ConvertV5FirstFromSetToMDXHead()
	{
		mName = "Convert V5FirstFromSet To MDXHead.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN };
	}
	
    /**
     * This method performs the actual conversion.
     * @param node - The target node   
     * @param environment - The planning environment	
     */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode setNode, maxNode, overflowNode , headNode;
        
        // This is the case when we have a strategy that we do not execute last/firstFromSet functions
        // on large DMR heirarchies. After application of filters and functions, Head function is pushed to sub cube.
        if (generateSimpleHeadForLargeDMRLevel(node, environment))
        	return;
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        /***************************************************
         * 1. Detach the 3 nodes under the V5FirstFromSetFunction node.
         * 2. Coerce the second and third child of the target node to be an MDX Numeric Value Expressison
         * 3. Instantiate MDXHeadTailFunction (call it individual head)
         * 4. Replace target node with individual head.
         * 5. Add set node to head
         * 6. Create an IIF(MDXValueFunction) node.  This will decide what value I should put on the head second argument.
         * 7. Create MDXCountFunction
         * 8. Create MDXsetAliasReference with set
         * 9. Add 3 arguments to the IIF function: condition, max, and max + overflow
         * 10. Add IIF function to head function.
         ***************************************************/   
        setNode = node.detachChild(0);	
        // Coercion runs on the child that is about to become index 0 after each detach, so it must
        // happen before that detach; after two detaches the overflow argument is the only child
        // left.
        MDXBuilder.coerceToNumericValueExpression(node.getChild(0),nodeFactory);
        maxNode = node.detachChild(0);	
        MDXBuilder.coerceToNumericValueExpression(node.getChild(0),nodeFactory);
        overflowNode = node.detachChild(0);

        // The Head node replaces the target only after all three arguments are detached, so the
        // target leaves the tree empty and the arguments move to their new parents intact.
        headNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
        ((MDXHeadTailFunction)headNode).setOperatorType(MDXHeadTailFunction.HEAD);
        node.getParent().exchangeChildNode(node, headNode);
        headNode.addChild(setNode);

        IXQEQueryNode mdxIIfFunctionNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
		headNode.addChild(mdxIIfFunctionNode);
 
        // Now use the generated nodes to fill up the individual head.
        MDXCount mdxCount = (MDXCount)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COUNT);
        // Build the set alias reference.
        MDXQuery mdxQuery = (MDXQuery)setNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Count needs its own reference to the set, because the set node itself is already owned
        // by the Head as its first argument.
        MDXSetAliasReference setAliasRef = MDXBuilder.buildMDXSetAlias(nodeFactory, mdxQuery,(AbstractMDXSet)setNode);
        mdxCount.addChild(setAliasRef);
		// Build the maxOverflow expression(max+overflow)		
        MDXNumericOperator maxOverflowExpr = MDXBuilder.buildMDXNumericOperator(nodeFactory,
        		1, (AbstractMDXValueExpression)maxNode  , (AbstractMDXValueExpression)overflowNode);
        // Now construct the comparison expression(Count(Set) > max + overflow)
		MDXComparisonOperator compExpression = 
        	MDXBuilder.buildMDXComparisonExpr(nodeFactory, 
        			                          3, 
        			                          mdxCount, 
        			                          maxOverflowExpr);    	

		// Attach the conditional expression above to the IIF node
		mdxIIfFunctionNode.addChild(compExpression);
		// Attach the maxNode to the iif as a second argument
		mdxIIfFunctionNode.addChild(nodeFactory.deepCopyNode(maxNode));
		// Attach the max + overflow expression to the iif as a third argument
		mdxIIfFunctionNode.addChild(nodeFactory.deepCopyNode(maxOverflowExpr));
    }

	 /*
     * This case is when we have a strategy of not executing last/firstFromSet functions for large DMR levels.
     * The supported case is Head(Exists(dmr-sub-cube-level)) when the count of dmr-sub-cube is
     * greater than the OOM threshold count.
     *  
     * The filter and the first/last FromSet function is pushed to the DMR.  In its place substitute a simple Head.
     */
  protected boolean generateSimpleHeadForLargeDMRLevel(IXQEQueryNode node, PlanningEnvironment environment) {

    	//check if there is DMR oom pushdown governor on.  If not, continue with the default case.
    	MDXQuery q = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    	// A null or non-DMR query falls back to the full IIF form; the simple Head is only for DMR
    	// queries.
    	if(q==null || !q.isDMR()){
    		return false;
    	}    	
    	Governors govs = q.getGovernors();
    	if(govs==null){
    		return false;
    	}
    	double enablePushdownDMRLevelOOMThreshold = govs.getEnablePushdownLevelOOM();
    	// A governor value of zero or below turns the pushdown off.
    	if(enablePushdownDMRLevelOOMThreshold  <=0){
    		return false;
    	}    	
    	    	 
    	// check the structure of the function
    	// supports only three arguments
    	if(node.getNumberChildren()!=3){
    		return false;
    	}

    	// Now check the node type of the last 2 arguments
    	if(node.getChild(1).getType() != OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT ||  node.getChild(2).getType() != OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT ){
    		return false;
    	}

    	if(!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)){
    		return false;
    	}

    	// For the let variable case, $cv is referenced within a head function.
    	// Drill through the nodes that can hide the let variable from the
    	// child navigation methods to get the actual variable.
    	AbstractMDXSet s =(AbstractMDXSet) (node.getChild(0));
    	// The set is unwrapped so that a let variable hidden under wrapper nodes is measured, not
    	// its reference.
    	IXQEQueryNode set = IdentifyPushdownCandidate.getSetChild(s,IdentifyPushdownCandidateNamedSet.PUSHDOWNTYPES);
    	if(!set.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)){
    		return false;
    	}

    	MDXOOMContext context = new  MDXOOMContext("dmr"); 
    	MDXOOMInfo r = ((AbstractMDXSet) set).computeOOM(context); 

    	double oom = r.getOOM();
    	// The simple Head is produced only when the estimated size is strictly above the
    	// threshold; equal values keep the IIF form.
    	if(oom <= enablePushdownDMRLevelOOMThreshold){
			return false;
		}

    	// Substitute the target node and it's child.
    	IXQEQueryNode setChild = node.detachChild(0);
    	// After the set is detached the max argument shifts to index 0; the overflow argument
    	// stays on the discarded target node and is dropped.
    	IXQEQueryNode count = node.detachChild(0);

    	IXQENodeFactory nodeFactory = environment.getNodeFactory();
    	IXQEQueryNode headNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
    	((MDXHeadTailFunction)headNode).setOperatorType(MDXHeadTailFunction.HEAD);
    	node.getParent().exchangeChildNode(node, headNode);
    	headNode.addChild(setChild);
    	headNode.addChild(count);

    	return true;
  }	
  
  	/**
     * This method verifies if the target node passes the node condition for the execution of the transformation method.
     * (node: V5 First From Set Function with 3 argument nodes, first a valid set expression, second/third arguments any number expression)
     * @param node - The target node   
     * @param environment - The planning environment 
     */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
    	    	    	    	    	    
		// Validate the number of children the node needs to have (3)
		if(node.getNumberChildren() != NUMBEROFCHILDREN)
		{
			traceNodeCondition(false, 
                    "The target V5FirstFromSetFunction node does not have 3 operands.",
						trace);	
			return false;
		}

		// Validate if the first child is coercable to an AbstractMDXSet
		if(!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
		{
			traceNodeCondition(false, 
                    "The first child of the target V5FirstFromSetFunction node is not coercable to" +
                    "an AbstractMDXSet node.",
						trace);			
			return false;
		}
		
		// Validate if the second and third child is coercable to an AbstractMDXNumericValueExpression	
		for(int i=1; i<3; i++)
		{
			if(!V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(i)))        	
			{
				traceNodeCondition(false, 
		                    "The second or third child of the target V5FirstFromSetV5FirstFromSetFunction node is not coercable to" +
		                         " an AbstractMDXNumericValueExpression node.",
								trace);	
				return false;
			}	
		}

		return true;
	}
}

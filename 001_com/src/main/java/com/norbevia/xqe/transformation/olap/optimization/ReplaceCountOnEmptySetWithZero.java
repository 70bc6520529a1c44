package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class transforms an MDX COUNT expression with an empty set operand
 * into a zero if there are no aliased nodes. This transformation does not
 * work on queries with aliased nodes, because a zero is not necessarily
 * going to be correct in that case. 
 */
public final class ReplaceCountOnEmptySetWithZero extends Transformation {
	
	/**
	 * Constructor.
	 * @param sharedPassNumbers QTESharedPassNumbers object.
	 */
	public ReplaceCountOnEmptySetWithZero(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);
		this.mName = "Replace Count On Empty Set With Zero";
		this.mTypes = new int[] {OLAPNodeTypeEnum.MDX_COUNT};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		// Create a MDXNumericConstant node
		IXQENodeFactory factory = environment.getNodeFactory();
		// A zero-valued numeric constant takes the place of the whole Count node.
		MDXNumericConstant mdxNumericConstant = MDXBuilder.buildMDXNumericConstant(factory, 0); 

        target.getParent().exchangeChildNode(target, mdxNumericConstant, false);
      
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		XQETrace trace = environment.getTrace();
        
        // The child categories are validated first, so the cast of the operand to AbstractMDXSet
        // below is only reached for well-formed operands.
        if(!target.validateChildCategories())
        {
            StringBuilder transformationMsg = new StringBuilder();
            transformationMsg.append("The operands of the target MDXCount node are invalid.");
                
            traceNodeCondition(false, transformationMsg.toString(), trace);
            return false;   
        }
        
        // A set alias definition anywhere under the Count would be lost when the subtree is
        // replaced, and a zero is then not certain to be correct.
        if (target.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false).length > 0)
        {
            traceNodeCondition(false, 
                    "The target node has a descendant which is a set alias definition.",
                    trace);
            return false;
        }
        
        IXQEQueryNode operand = target.getChild(0);
		
		// Check if the count operand is an empty set
        if((((AbstractMDXSet)operand).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET))
        {
            traceNodeCondition(true, 
                    "The first operand of the MDXCount node is an empty set.",
                    trace);
		    return true;
        }
            
		traceNodeCondition(false, 
                "The first operand of the MDXCount node will not evaluate to an empty set.", 
                trace);
		return false;
	}
}

/*
 * Rewrites an Except node whose second operand is an empty set so that only its first operand is
 * left in its place. mTypes limits it to MDX_EXCEPT nodes. passesNodeCondition checks the operand
 * categories and whether the second operand is empty, and apply then acts on that result. apply
 * does no checks of its own.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class transforms an MDX Except expression into
 * an expression consisting of only the first child set operand 
 * if the second child set operand evaluates to an empty set.
 */
public final class ReplaceExceptSet1EmptySet2WithSet1 extends Transformation {
	
	/**
	 * Constructor.
	 * @param sharedPassNumbers QTESharedPassNumbers object.
	 */
	public ReplaceExceptSet1EmptySet2WithSet1(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);
		this.mName = "Replace Except Set1 Empty Set2 With Set1";
		this.mTypes = new int[] {OLAPNodeTypeEnum.MDX_EXCEPT};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(IXQEQueryNode targetNode,
			PlanningEnvironment environment) 
    {
		// The second child is detached before the Except node is extracted, so the first operand
		// is the only operand left under it at that point.
		targetNode.detachSecondChild();
        targetNode.extract();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		XQETrace trace = environment.getTrace();
        
        // Invalid operand categories stop the match before the cast to AbstractMDXSet below, which
        // takes the second child to be a set.
        if(!target.validateChildCategories())
        {
            traceNodeCondition(false, 
                    "The operands of the target MDXExcept node are invalid.", 
                    trace);
            return false;
        }

		AbstractMDXSet secondOperand = (AbstractMDXSet)target.getChild(1);
		
		// Only an operand that reports itself empty matches, so Except(S, {}) becomes S, while
		// Except(S, T) with a non-empty T is left unchanged.
		if(secondOperand.isEmpty())
        {
			traceNodeCondition(true, 
                    "The second child of the target MDXExcept node is an empty set.", 
                    trace);
            return true;
        }
		
		traceNodeCondition(false, 
                "The second child of the target MDXExcept node is not an empty set.", 
                trace);
		return false;
	}

}

package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class transforms an MDX IIF expression without set alias reference
 * into one of its result expressions that can be statically determined to be selected.
 * <br><br>
 * <b>
 * MDX Set Alias definition,   IIF(cl.&lt;Level&gt;.Members &lt; someData, posSet, posSet)
 *                             |
 *                             | Aliased Reference
 *                             |
 * MDX Set Required            posSet
 * </b>
 * --->
 * <b>
 * MDX Set Alias definition,   posSet
 *                             |
 *                             | Aliased Reference
 *                             |
 * MDX Set Required            posSet
 * </b>
 */
public final class ReplaceIIFWithResultExpression extends Transformation {
	
	/**
	 * Constructor.
	 * @param sharedPassNumbers QTESharedPassNumbers object.
	 */
	public ReplaceIIFWithResultExpression(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);
        mName = "Replace IIF With Same Result Expression";
		// Both IIF node types are handled. The 1085 type is also covered by the constant-condition
		// transformation.
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NUMERIC_IIF, OLAPNodeTypeEnum.MDX_STRING_IIF};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		// Both branches are the same expression, so keeping child 1 loses nothing. detachChild
		// frees it so it can be reparented.
		IXQEQueryNode resultExpr = target.detachChild(1);
        target.getParent().exchangeChildNode(target, resultExpr, false);
    }
		

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		XQETrace trace = environment.getTrace();
        
        if(!target.validateChildCategories())
        {
            traceNodeCondition(false, 
                    "The operands of the target node are invalid.",
                    trace);
            return false;
        }
        
        // The condition must not contain set alias definitions, since removing
        // it would drop them.
        if (target.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false).length > 0)
        {
            traceNodeCondition(false, 
                    "The target node has a descendant which is a set alias definition.",
                    trace);
            return false;
        }
            
        // The comparison is structural, so the condition's value does not matter when both
        // branches are equal.
        if (target.getChild(1).isSameExpression(target.getChild(2), false))
        {
            traceNodeCondition(true, "The second and third operands of the target node are the same expression.", trace);
            return true;
        }
        else
        {
            // This branch only traces a different message; the result is false either way.
            if(target.getChild(0).hasDescendantOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false))
            {
                traceNodeCondition(false,
                        "The condition of the IFF contains a set alias definition.",
                        trace);
                return false;
            }
        }

        traceNodeCondition(false, 
                "The second and third operands of the target node are not the same expression.", 
                trace);
        return false;
	}

}

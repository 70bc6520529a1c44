/*
 * Replaces a Head or Tail call whose length operand is the integer constant 0 with an empty set
 * built from its set operand. passesNodeCondition screens the node in order: operand categories
 * must be valid, there must be no set alias definition below it, it must have two children, and
 * the second child must be an Integer constant equal to zero. apply then builds the empty set and
 * swaps it in at the parent. apply itself casts the first child to AbstractMDXSet without testing
 * it.
 */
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
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class transforms an MDX Head|Tail expression with a set operand
 * and a constant length operand with the value of 0
 * into an empty set.
 * 
 * <br><br>
 * <b>Transform pattern</b>:<br>
 * When:
 * <pre> 
 * [Constant] Value = 0
 * [Head|Tail]
 *    |
 * [Set]
 * --------->
 * </pre>
 * Empty set
 * <pre>
 * [Empty Set]
 * </pre>   
 */
public final class ReplaceHeadTailZeroWithEmptySet extends Transformation {
	
	/**
	 * Constructor.
	 * @param sharedPassNumbers QTESharedPassNumbers object.
	 */
	public ReplaceHeadTailZeroWithEmptySet(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);
		this.mName = "Replace Head/Tail With Length Zero With Empty Set";
		this.mTypes = new int[] {OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		IXQENodeFactory factory = environment.getNodeFactory();
        
        // The first operand is passed to buildEmptySet together with the factory. The Head/Tail
        // node is then replaced as a whole by the result in the exchange below.
        AbstractMDXSet emptySet = 
                MDXBuilder.buildEmptySet(factory, (AbstractMDXSet) target.getChild(0));

        target.getParent().exchangeChildNode(target, emptySet, false);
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
        
        // An alias definition under this node would leave the tree when the whole node is
        // replaced, so such nodes are rejected.
        if (target.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false).length > 0)
        {
            traceNodeCondition(false, 
                    "The target node has a descendant which is a set alias definition.",
                    trace);
            return false;
        }
        
		// Match the length operand
        if(target.getNumberChildren() == 2)
        {
			IXQEQueryNode operand = target.getChild(1);
			
			if(operand.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)
			{
				// Only an Integer value can match, so a Double 0.0 fails the instanceof test. The
				// value is compared with compareTo against a pooled zero. Head(S, 0) matches,
				// while Head(S, 1) and a one-child Head(S) both fall through to the final trace.
				Object lengthValue = ((MDXNumericConstant)operand).getConstantValue();
                Integer zero = XQEIntegerPool.getInteger(0);
				
				if(lengthValue instanceof Integer && 
                        (zero.compareTo((Integer)lengthValue) == 0))
				{
				    traceNodeCondition(true, 
                            "The target node has a length argument of zero.",
                            trace);
					return true;
				}
			}
		}
		
		// All non-matching paths that reach here report this one message, whether the length was
		// missing, not a numeric constant, or nonzero.
		traceNodeCondition(false, "The target node does not return an empty set.", trace);
		return false;
	}

}

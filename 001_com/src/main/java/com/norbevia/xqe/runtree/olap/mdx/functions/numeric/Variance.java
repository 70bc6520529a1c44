/*
 * Maps the MDX name Variance onto the Aggregate base, overriding getOp with a fixed code that does
 * not depend on the member sets, expression or context.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implements the MDX functions Variance()
 *
 */
public class Variance extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String VARIANCE_FUNCTION_NAME = "Variance";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return VARIANCE_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Same 5 as Var, so Variance is a second name for that code.
        return 5;
        
    }
	

}

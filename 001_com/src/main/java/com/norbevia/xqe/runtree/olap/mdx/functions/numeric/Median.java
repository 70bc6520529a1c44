/*
 * Ties the MDX name Median to the Aggregate base by overriding getOp with a constant operation
 * code that ignores the member sets, expression and context passed in.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

public class Median extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String MEDIAN_FUNCTION_NAME = "Median";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return MEDIAN_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // No other class here returns 7, so Median gets its own code.
        return 7;
        
    }

}

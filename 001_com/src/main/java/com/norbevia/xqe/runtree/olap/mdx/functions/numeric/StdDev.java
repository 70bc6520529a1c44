/*
 * Maps the MDX name StdDev onto the Aggregate base, overriding getOp with a constant code
 * independent of the member sets, numeric expression and interpreter context.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implements the MDX functions StdDev()
 *
 */
public class StdDev extends Aggregate {

	/**
	 * This differs from StDev only in spelling.
	 */
	private static final String STDDEV_FUNCTION_NAME = "StdDev";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return STDDEV_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Same 6 as StDev, making StdDev an alternate name for that operation code.
        return 6;
        
    }

}

/*
 * Ties the MDX name Min to the Aggregate base. getOp returns a constant code regardless of the
 * member sets, numeric expression or interpreter context it receives.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

public class Min extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String MIN_FUNCTION_NAME = "Min";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return MIN_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Code 1 sits between Sum's 0 and Max's 2 and is used by Min alone.
        return 1;
        
    }

	

}

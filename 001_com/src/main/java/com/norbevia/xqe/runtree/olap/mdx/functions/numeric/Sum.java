/*
 * Maps the MDX name Sum onto the Aggregate base. getOp returns a constant operation code and never
 * looks at the sets, expression or context.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 *	Implementation of the MDX function Sum( )
 */
public class Sum extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String SUM_FUNCTION_NAME = "Sum";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return SUM_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Zero is the lowest code in this package and belongs to Sum alone.
        return 0;
        
    }
	

}

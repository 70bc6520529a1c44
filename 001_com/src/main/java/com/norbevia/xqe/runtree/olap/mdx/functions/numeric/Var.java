/*
 * Maps the MDX name Var onto the Aggregate base, with getOp returning a constant operation code
 * that ignores its sets, expression and context.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * 
 * Implements the MDX functions Var()
 *
 */
public class Var extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String VAR_FUNCTION_NAME = "Var";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return VAR_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Variance returns the same 5, so Var and Variance differ only in the name getName
        // reports.
        return 5;
        
    }
	

}

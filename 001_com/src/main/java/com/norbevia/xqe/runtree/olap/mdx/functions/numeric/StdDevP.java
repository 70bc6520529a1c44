/*
 * Maps the MDX name StdDevP onto the Aggregate base, where getOp returns a constant code and reads
 * none of its three arguments.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * 
 * Implements the MDX functions StdDevP()
 *
 */
public class StdDevP extends Aggregate {

	/**
	 * This differs from StDevP only in spelling.
	 */
	private static final String STDDEVP_FUNCTION_NAME = "StdDevP";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return STDDEVP_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Matches StDevP's 8, so both names resolve to one operation code.
        return 8;
        
    }

}

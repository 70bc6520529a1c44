/*
 * Ties the MDX name StDevP to the Aggregate base. getOp hands back a constant operation code and
 * ignores every argument it is given.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implements the MDX functions StDevP
 *
 */
public class StDevP extends Aggregate {

	/**
	 * This differs from StdDevP only in spelling.
	 */
	private static final String STDEVP_FUNCTION_NAME = "StDevP";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return STDEVP_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Code 8 is shared with StdDevP, so the two names differ only in the string getName
        // reports.
        return 8;
        
    }

	

}

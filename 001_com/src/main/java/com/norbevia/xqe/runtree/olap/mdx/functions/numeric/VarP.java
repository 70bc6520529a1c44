/*
 * Maps the MDX name VarP onto the Aggregate base. getOp yields a constant operation code and reads
 * none of its three arguments.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implements the MDX functions VarP()
 *
 */
public class VarP extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String VARP_FUNCTION_NAME = "VarP";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return VARP_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Shares 9 with VarianceP, so both names select one operation code.
        return 9;
        
    }
	

}

/*
 * Maps the MDX name VarianceP onto the Aggregate base. getOp returns a constant operation code
 * whatever sets, expression or context it receives.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implements the MDX functions VarianceP()
 * 
 */
public class VarianceP extends Aggregate {

	/**
	 * getName returns this exact text on every call.
	 */
	private static final String VARIANCEP_FUNCTION_NAME = "VarianceP";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return VARIANCEP_FUNCTION_NAME;
	}


    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Equal to VarP's 9; changing one without the other would split the two names onto
        // different codes.
        return 9;
        
    }
	

}

/*
 * Binds the MDX name Max to the Aggregate base by overriding getOp with a fixed operation code.
 * All three arguments go unused, so the code is the same for every call and input set.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implementation of MDX function Max( ) 
 *
 */
public class Max extends Aggregate {

	private static final String MAX_FUNCTION_NAME = "Max";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return MAX_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // Max is the only class here returning 2, unlike the deviation and variance pairs, which
        // share their codes.
        return 2;
        
    }

	

}

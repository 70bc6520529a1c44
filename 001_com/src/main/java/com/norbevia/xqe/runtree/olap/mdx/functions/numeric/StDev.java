/*
 * Ties the MDX name StDev to the Aggregate base by overriding getOp with a fixed operation code.
 * The member sets, expression and context are not read.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/** Implements the MDX functions StDev(),
 * 
 *
 */
public class StDev extends Aggregate {

	/**
	 * This differs from StdDev only in spelling, so each class keeps its own exact text.
	 */
	private static final String STDEV_FUNCTION_NAME = "StDev";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return STDEV_FUNCTION_NAME;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate#getOp(Set[],Object,InterpreterContext)
     */
    @Override
    public int getOp(Set[] currentMemberSets, Object numericExp, InterpreterContext ictx)    {
        // StdDev returns the same 6, so the two spellings map to one operation code and differ
        // only in the name getName reports.
        return 6;
        
    }

	

}

/*
 * Reuses Count under the name NonEmptyCount, capping the call at one argument and forcing the
 * exclude-empty flag on. The override never reads the parameter fetcher, so the flag Count asks
 * for is true on every call.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * Implementation of the MDX function NonEmptyCount( )
 *
 */
public class NonEmptyCount extends Count {

	private static final String NONEMPTYCOUNT_FUNCTION_NAME = "NonEmptyCount";

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return NONEMPTYCOUNT_FUNCTION_NAME;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
	 */
	@Override
	public int getMaxNumberOfArguments() {
		// One is the upper limit reported for this function; any minimum is inherited rather than
		// set here.
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Count#getExcludeEmptyParam(com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 */
	@Override
	public boolean getExcludeEmptyParam(ParameterFetcher parameterFetcher)
			throws InterpreterException {
		//	Always true for 'NonEmptyCount()'
		return true;
	}

}

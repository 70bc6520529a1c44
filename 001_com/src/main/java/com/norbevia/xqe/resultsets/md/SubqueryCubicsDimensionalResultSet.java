package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;

/**
 * A cubics dimensional result set for subqueries that hands the cube over
 * instead of closing it directly.
 */
public class SubqueryCubicsDimensionalResultSet extends CubicsDimensionalResultSet {

	public SubqueryCubicsDimensionalResultSet(XDataContext xDataContext, IResultSet theResultSet, Integer theNodeId) {
		super(xDataContext, theResultSet, theNodeId);
	}

	/**
	 * Registers a DMR cube with the multi-request context rather than
	 * closing it here.
	 */
	protected void closeCube() {
		// Without an interpreter context nothing is registered.
		InterpreterContext context = getDataContext().getInterpreterContext();
		if (context != null) {
			ICube cube = context.getCube();
			if(cube instanceof DMRCube){
				// The multi-request context receives DMR cubes; other cube types are neither
				// registered nor closed here.
				getDataContext().getEnvironment().getMultiRequestContext().registerResource((DMRCube)cube);
			}
		}
	}
}

package com.norbevia.xqe.function.sqlmr;

/**
 * This contains the interface that SQL/MapReduce needs to run a given Function.
 */
public interface RowFunction {

	/**
	 * Reads rows from arg0 and writes any resulting rows through arg1.
	 */
	public abstract void operateOnSomeRows(RowIterator arg0, RowEmitter arg1);

}

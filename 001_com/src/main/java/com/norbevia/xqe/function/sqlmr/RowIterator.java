/*
 * Steps through input rows and reads integer column values by index.
 */
package com.norbevia.xqe.function.sqlmr;

public interface RowIterator {
	boolean advanceToNextRow();
	
	int getShortAt(int columnIndex);
	int  getIntAt(int columnIndex);

	long getLongAt(int arg0);
}

package com.norbevia.xqe.xqejapi;

import com.norbevia.xqe.data.values.IValue;

/**
 * Represents a collection of columns and provides access to those columns.
 */
public interface IRSAPIHasColumns {

	/**
	 * Returns the number of columns.
	 * 
	 * @return the number of columns (greater than or equal to zero).
	 */
	public int getNumColumns();
	
	/**
	 * Returns the column at the given index.  The first column has index zero and the last column has index getNumColumns()-1.
	 * @param aColumnNumber - the index of the column to return (&gt;= 0 and &lt; getNumColumns()).
	 * @return the value at the column index.  Never returns null.
	 */
	public IValue getColumn(int aColumnNumber);
	
	/**
	 * Returns an array containing all the values in this collection.
	 * @return An array containing all the values in this collection.  Never returns null. 
	 */
	public IValue[] getColumns();
}

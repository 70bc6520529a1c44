/*
 * Adds a row number and an ordering comparison to a column collection.
 */
package com.norbevia.xqe.xqejapi;

import com.norbevia.xqe.exception.XQERuntimeException;

public interface IRSAPIValue extends IRSAPIHasColumns {
	public int getRowNumber();
	public int compareTo(Object aOtherObject) throws XQERuntimeException;
}

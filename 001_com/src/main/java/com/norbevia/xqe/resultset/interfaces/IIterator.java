package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.util.IReleasable;

/**
 * Forward-only iterator; it must be released after use because it extends IReleasable.
 */
public interface IIterator extends IReleasable
{
	/**
	 * Returns true if the iterator has more elements. 
	 * (In other words, returns true if next would return an element rather than throwing an exception.)
     *
	 * @return boolean
	 * @pre
	 *    None
	 *
	 * <br>Completes in <em>O(1)</em>
	 */
	public boolean hasNext();

	/**
	 * Returns the index by which the next element would be retrieved if there were one.
     *
	 * @return long
	 * @pre
	 *    None
	 *
	 * <br>Completes in <em>O(1)</em>
	 */
	public long getIndex();
	
	/**
	 * Returns the next element in the iterator
	 * 
	 * @return Object
	 * @pre
	 *     None
	 * 
	 * <br>Completes in <em>O(1)</em>
	 */
	public Object next();
}

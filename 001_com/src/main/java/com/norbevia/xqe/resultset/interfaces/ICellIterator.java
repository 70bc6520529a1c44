package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.util.IReleasable;

/**
 * Forward-only cell iterator; callers release it when done, because it extends IReleasable.
 */
public interface ICellIterator extends IReleasable
{
	/**
	* Returns true if the iteration has more elements.  (In other words, returns true if next
	* would return an element rather than throwing an exception.)
	*
	* @return boolean
	*    
	* <br>Completes in <em>O(1)</em>
	*/
	public boolean hasNext();

	
	/**
	 * Returns the index by which the next element would be retrieved if there
	 * were one.
	 * 
	 *      <br>Completes in <em>O(1)</em>
	 */
	public long getIndex();
	
	/**
	 * Returns the next ICell in the iteration
	 * 
	 *      <br>Completes in <em>O(1)</em>
	 */
	public ICell next();	

}

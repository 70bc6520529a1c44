package com.norbevia.xqe.resultset.interfaces;

/**
 * Lets the caller move backward through the elements and jump to a position with absolute().
 */
public interface IScrollableIterator extends IIterator {
	public boolean hasPrevious();	
	
	/**
	 * Returns the previous element in the iterator
	 * 
	 * @return Object
	 * @pre
	 *     None
	 * 
	 * <br>Completes in <em>O(1)</em>
	 */
	public Object previous();
	
	public Object current();
	
	public boolean absolute(long index);
	
	public void reset();	
}

package com.norbevia.xqe.resultset.interfaces;

/**
 * A cell returned by byOrdinal points into the iterator, so it must be copied before the next call
 * moves it.
 */
public interface IScrollableCellIterator extends ICellIterator
{
	public boolean hasPrevious();	
	
	public ICell previous();
	
	public ICell current();
	
	/**
	 * Moves the iterator to the given position and returns false if it cannot.
	 */
	public boolean absolute(long index);
	
	public boolean reset();
	/**
	 * Returns the <tt>Cell</tt> located at the given ordinal.  Unlike most
	 * iterator calls, this is not a reference to the value, but a pointer to
	 * the tuple, so the value must be copied before the next iterator call is
	 * made.
	 *
	 * @param ordinal the ordinal of the requested <tt>Cell</tt>
	 *
	 *
	 * @return the <tt>Cell</tt> located at the given ordinal.
	 * @pre
	 *     <tt>ordinal</tt> >= <tt>0</tt>
	 *     <br><tt>ordinal</tt> <<tt>size()</tt>
	 * 
	 *  @reviewer
	 * 
	 * <br>Completes in <em>O(n)</em>
	 */
	public ICell byOrdinal(long ordinal);

}

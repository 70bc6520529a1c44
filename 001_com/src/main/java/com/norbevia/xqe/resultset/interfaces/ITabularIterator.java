package com.norbevia.xqe.resultset.interfaces;

/**
 * An IIterator that also resets so it can be reused.
 */
public interface ITabularIterator extends IIterator
{
	/**
	 * resets or restarts the iterator
	 */
	public void reset();

	/**
	 * @return the cpu time used by the iterator.
	 */
	public long getTotalCPUTime();

	/**
	 * @return the elapsed time used by the iterator.
	 */
	public long getTotalElapsedTime();

    /**
     * Returns a batch of rows as an untyped object; callers must know the batch shape.
     */
    Object nextBatch();
}

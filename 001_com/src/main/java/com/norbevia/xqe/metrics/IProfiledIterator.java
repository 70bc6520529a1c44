package com.norbevia.xqe.metrics;

/**
 * An interface implemented by profiled runtime tab iterators and
 * declaring additional final static fields to be used as keys
 * in profiling tables written by QueryEngine.
 */
public interface IProfiledIterator extends IProfiled
{
	/**
	 * Key for the row count that getCount reports in profile log tables.
	 */
	public final static String NROWS = "nRows";
	/**
	 * Return total number of rows traversed during the life-time of
	 * an iterator. Default 0.
	 */
	public long getCount();

	/**
	 * Return the Id of the query node associated with this iterator.
	 * Can be nullable if not associated with a particular query node.
	 */
	public Integer getNodeId();
}

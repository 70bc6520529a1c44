package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraphSubscriber;
import com.norbevia.xqe.util.primitive.ArrayListInt;

/**
 *
 * Defines a cache entry's ability to handle incremental updates
 *
 */
public interface UpdateableCacheEntry extends AggregateCalculationGraphSubscriber
{
    /**
     * create a new increment for this cache entry for the provided incremental update values
     * @param incrementId the incrementId to create
     * @param update values on which to create the increment
     */
	void createNewIncrement(int incrementId, Iterable<TupleValue> update);

	/**
	 * @return
	 *  the list of all active incrementIDs for this cubelet
	 */
	ArrayListInt getIncrementIds();

	/**
	 * @return
	 *  the id of the last added increment
	 */
	int getLatestIncrementId();

	/**
	 * Expire the increments older than the given incrementId.
	 * @param incrementId
	 */
	void expireIncrementsBefore(int incrementId);

	/**
	 *
	 * remove the specified increment,
	 *
	 * @param incrementId the increment to remove.
	 *
	 * @return true if the specified increment was removed.
	 * false if the increment did not exist.
	 */
	boolean removeIncrement(int incrementId);
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.util.ClosableIterator;

public interface IIncrementStagingAdapter
{
	/**
	 * Create a new increment within staging.
	 * @param cubeName
	 * @return new incrementId						
	 */
	public int getNextIncrementId(String cubeName);
	
	/**
	 * @return An IValue containing the current tid
	 */
	public IValue getCurrentTID();
	
	/**
	 * Returns an iterator to consume TupleValues for the current increment.
	 * 
	 * @param sorted
	 */
	public ClosableIterator<TupleValue> getTupleValuesForCurrentIncrement(boolean sorted);
	
	/**
	 * Commit the current increment.
	 */
	public void commitIncrement();
	
	/**
	 * Return an expression used to identify not-yet-committed facts/records.
	 * 
	 * @return An expression used to identify uncommitted/new records
	 */
	public String generateFactQueryTidExpression(int tableId);
	
	/**
	 * Counterpart of generateFactQueryTidExpression for the table given by tableId.
	 */
	public String generateFactQueryNonDefaultTidExpression(int tableId);
	
	/**
	 * Advise the adapter that data with an increment id less than or equal to the incrementId are expired/no longer needed.
	 *   
	 * @param incrementId
	 */
	public void expireIncrementId(int incrementId);
	
	/**
	 * @return whether incremental updates are enabled
	 */
	public boolean isIncrementalUpdatesEnabled();
}

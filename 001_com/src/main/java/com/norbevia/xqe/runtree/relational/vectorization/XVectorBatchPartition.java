package com.norbevia.xqe.runtree.relational.vectorization;

/**
 * Vectorization implementation of the partitions used by the Aggregate code.
 *
 */
public class XVectorBatchPartition
{
	/**
	 * Lists the aggregate states for all of the set functions in the
	 * Aggregate runtree node.
	 */
	private XVectorSetFunction.AggregateState[] aggregateStates;

	/**
	 * A row batch representing one of the partitions.
	 */
	private XVectorRowBatch partitionsKeys;
	
	/**
	 * Constructor to create a new partition from the given set functions,
	 * presumably the ones that are a part of the parent Aggregate node
	 * definition.
	 * 
	 * @param functionList - The list of vectorized set functions that will be
	 *   contained within the partition.
	 */
	public XVectorBatchPartition(XVectorSetFunction[] functionList)
	{
		this(functionList, null);
	}
	
	/**
	 * Constructor to create a new partition from the given set functions,
	 * presumably the ones that are a part of the parent Aggregate node
	 * definition.
	 * 
	 * @param functionList - The list of vectorized set functions that will be
	 *   contained within the partition.
	 * @param batch - The row batch holding the keys for the partition.
	 */
	public XVectorBatchPartition(XVectorSetFunction[] functionList, XVectorRowBatch batch)
	{
		// Takes one aggregate state per set function, in the same order, so state index i belongs
		// to function i.
		this.aggregateStates = new XVectorSetFunction.AggregateState[functionList.length];
		for (int i = 0; i < functionList.length; i++)
		{
			this.aggregateStates[i] = functionList[i].getAggregateState();
		}
		
		this.partitionsKeys = batch;
	}
	
	/**
	 * Retrieve the aggregate state at the specified index within the set.
	 * 
	 * @param index - The index for the aggregate state to be retrieved.
	 * @return The retrieved AggregateState instance for the set function.
	 */
	public XVectorSetFunction.AggregateState getAggregateState(int index)
	{
		return this.aggregateStates[index];
	}
	
	/**
	 * Used to access the aggregate states within the partition.
	 * 
	 * @return - AggregateState[] - The list of aggregate states that belong to
	 *   the partition.
	 */
	public XVectorSetFunction.AggregateState[] getAggregateStates()
	{
		return this.aggregateStates;
	}
	
	/**
	 * Replace the aggregate state list for the partition with the provided list.
	 * 
	 * @param aggrStates - The list of aggregate states to set.
	 */
	public void setAggregateStates(XVectorSetFunction.AggregateState[] aggrStates)
	{
		this.aggregateStates = aggrStates;
	}
	
	/**
	 * Update the partition's row batch with the keys for the partition.
	 * 
	 * @param batch - The row batch from which to retrieve the key values.
	 * @param index - The index of the row in the row batch to retrieve.
	 * @param keys - The indexes of the column vectors that represent keys.
	 * @param dependents - The indexes of the column vectors that depend on the keys.
	 */
	public void setKeyValues(XVectorRowBatch batch, int index, int[] keys, int[] dependents)
	{
		// Key and dependent values are written at the key batch's current size, which is not
		// changed here; the caller must move size on after each new partition, or the previous one
		// is overwritten.
		for (int i = 0; i < keys.length; i++)
		{
			int j = keys[i];
			// Throws a null pointer exception when the partition was built without a key batch.
			this.partitionsKeys.columns[j].assign(this.partitionsKeys.size, batch.columns[j], index);
		}
		
		for (int i = 0; i < dependents.length; i++)
		{
			int j = dependents[i];
			this.partitionsKeys.columns[j].assign(this.partitionsKeys.size, batch.columns[j], index);
		}
	}

	/**
	 * Used to retrieve the keys for the partition, which are stored internally
	 * as a row.
	 * 
	 * @return - XVectorRowBatch - The row batch that represents the keys for
	 *   the partition.
	 */
	public XVectorRowBatch getKeys()
	{
		return this.partitionsKeys;
	}
	
	/**
	 * Reset the partition's aggregate state information.
	 */
	public void reset()
	{
		for (int i = 0; i < this.aggregateStates.length; i++)
		{
			this.aggregateStates[i].reset();
		}
	}
}

package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

/**
 * Represents a set of hash keys as a reference to a row in a vectorized row batch.
 *
 */
public class VectorizedHashKeysSet
{
	private XVectorRowBatch batch;
	private int index;
	private int[] columnIndices;
	private boolean useFastHash;
	private boolean ignoreHashCode = false;

	/**
	 * A convenience constructor that doesn't associate the hashkeyset with a particular row.
	 *
	 * @param columns
	 * @param fastHash
	 */
	public VectorizedHashKeysSet(int[] columns, boolean fastHash, boolean ignoreHash)
	{
		columnIndices = columns;
		useFastHash = fastHash;
		ignoreHashCode = ignoreHash;
	}

	public VectorizedHashKeysSet(XVectorRowBatch rowBatch, int rowBatchIndex, int[] columns, boolean fastHash, boolean ignoreHash)
	{
		batch = rowBatch;
		index = rowBatchIndex;
		columnIndices = columns;
		useFastHash = fastHash;
		ignoreHashCode = ignoreHash;
	}

	/**
	 * @return A copy of this hash key set.
	 *
	 */
	public VectorizedHashKeysSet copy()
	{
		// The copy shares the batch and the column array instead of copying the row values.
		return new VectorizedHashKeysSet(batch, index, columnIndices, useFastHash, ignoreHashCode);
	}

	/**
	 * Updates the source of the row to use for hashing and equality testing.
	 *
	 * @param rowBatch
	 * @param rowBatchIndex
	 */
	public void set(XVectorRowBatch rowBatch, int rowBatchIndex)
	{
		batch = rowBatch;
		index = rowBatchIndex;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// A constant hash puts all keys in one bucket; equality alone then separates them.
		if (ignoreHashCode)
		{
			return 0;
		}
		// The hash reads the referenced batch live, so the batch must not change while the key
		// sits in a hash set.
		return batch.hashCode(index, columnIndices, useFastHash);
	}

	/**
	 * @return The size of this key set
	 */
	public int sizeOf()
	{
		int size = 0;
		// This counts only the key object, its index and its array reference, not the row data it
		// points to.
		size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE);
		size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT) + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINTARRAY);

		return size;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VectorizedHashKeysSet))
		{
			return false;
		}
		VectorizedHashKeysSet other = (VectorizedHashKeysSet) obj;
		try
		{
			// The columns are compared with implicit casts; a cast failure is treated as not
			// equal.
			if (batch.equalsWithImplicitCast(other.batch, index, other.index, columnIndices, other.columnIndices))
			{
				return true;
			}
		}
		catch (XQERuntimeException e)
		{

			return false;
		}
		return false;
	}

	/**
	 * @return The row batch being used by this key set.
	 */
	public XVectorRowBatch getRowBatch()
	{
		return batch;
	}

	/**
	 * @return The row batch index being used by this key set.
	 */
	public int getRowBatchIndex()
	{
		return index;
	}

}

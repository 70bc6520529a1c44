package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.HashSet;

/**
 * Eliminates duplicate rows from a vectorized input by keeping the rows seen so far in a hash set. Once memory for the hash set can no longer be
 * allocated, the remaining input rows that are not in the hash set get written to a scanner, the hash set is cleared and the scanner becomes the new
 * input. This avoids having to explicitly use data access that has no vectorized support to implement vectorized duplicate elimination.
 *
 */
public class VectorDuplicateEliminator extends XVectorTabularIterator
{
	private static final String MEMORY_MESSAGE_FORMAT = "Total Java Memory: %d MB, Free Calc memory: %d MB, Free Java memory: %d MB";

	private static final int INITIAL_CAPACITY = 1000;

	private HashSet<VectorizedHashKeysSet> hashSet;

	private long memory = 0;

	private XTabularIterator tabIt = null;

	private IRowsetInfo iResultSetInfo = null;

	private VectorizedHashKeysSet inputRowKeys = null;

	private int[] columnIndices;

	private XVectorContext vContext;

	/**
	 * @param context The context
	 * @param theInputIterator The input iterator
	 * @param theIResultSetInfo The result set info
	 * @param vc The vector context to use for result sets
	 */
	public VectorDuplicateEliminator(XDataContext context, XTabularIterator theInputIterator, IRowsetInfo theIResultSetInfo, XVectorContext vc)
	{
		super(context, new Integer(-1), theIResultSetInfo);
		tabIt = theInputIterator;
		iResultSetInfo = theIResultSetInfo;
		hashSet = new HashSet<VectorizedHashKeysSet>(INITIAL_CAPACITY);
		columnIndices = new int[iResultSetInfo.getNumColumns()];
		for (int i = 0; i < columnIndices.length; i++)
		{
			columnIndices[i] = i;
		}
		// One reusable probe key is used for lookups; only rows that get added to the set are
		// stored as copies.
		inputRowKeys = new VectorizedHashKeysSet(columnIndices, true, false);
		vContext = vc;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator#nextBatch()
	 */
	@Override
	public Object nextBatch()
	{
		boolean memoryAllocated = false;
		XVectorRowBatch inputBatch = null;
		try
		{
			inputBatch = (XVectorRowBatch) tabIt.nextBatch();
		}
		catch (OperationCanceledException e)
		{
			release();
			throw e;
		}
		if (inputBatch.eod)
		{
			tabIt.release();
			tabIt = null;
			batch = inputBatch;
			return inputBatch;
		}
		// The input batch is copied because the hash set keys keep a reference to this batch and
		// its rows must stay valid after the input reuses its own buffer.
		batch = inputBatch.copy();
		long memRequired = batch.sizeOf();
		// With an empty hash set the allocation is forced, so at least one batch is always
		// processed and the scanner loop cannot repeat with no progress.
		boolean forced = hashSet.size() == 0;
		if (context.getMemoryManager().allocateMemory(memRequired, forced))
		{
			this.memory += memRequired;
			memoryAllocated = true;
		}
		int j = 0;
		for (int i = 0; i < this.batch.size; i++)
		{
			int index = i;
			if (batch.selectedInUse)
			{
				index = batch.selected[i];
			}
			inputRowKeys.set(batch, index);
			boolean exists = hashSet.contains(inputRowKeys);
			if (!exists)
			{
				// A new row with no memory to hold its batch means the set is full; rows already
				// selected in this batch are rejected by makeScan because they are now in the set.
				if (!memoryAllocated)
				{
					XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);
					Runtime rt = Runtime.getRuntime();
					logger.log(String.format("Duplicate eliminator - hash set is full, creating a scanner. " + MEMORY_MESSAGE_FORMAT, rt.totalMemory() / (1024 * 1024), MemoryBookKeeper.getAvailableMemory()
							/ (1024 * 1024),
							(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024 * 1024)));
					// After makeScan the cleared set and the scanner input restart the batch, so
					// the recursion reads from the spilled rows.
					makeScan();
					// if the hash set is full, then start writing to scanner.
					return nextBatch();
				}
				else
				{
					// The stored key is a copy that points at this batch row, so the probe key can
					// move on without changing the set entry.
					hashSet.add(inputRowKeys.copy());
					this.batch.selected[j] = index;
					j++;
				}
			}
		}
		// Kept rows are compacted into selected in place; j never passes i, so no index is
		// overwritten before it is read.
		this.batch.size = j;
		this.batch.selectedInUse = true;
		return batch;
	}

	/**
	 * Writes the remaining input rows that are not in the hash set to a scan, makes the scan the new input and clears the hash set.
	 */
	private void makeScan()
	{
		FileBasedPersistedResultSet scan = new FileBasedPersistedResultSet(iResultSetInfo.getDataType(), context);
		do
		{
			int j = 0;
			// Rows already in the hash set were returned earlier, so only unseen rows go to the
			// scanner; duplicates among them are handled in the next pass.
			for (int i = 0; i < this.batch.size; i++)
			{
				int index = i;
				if (batch.selectedInUse)
				{
					index = batch.selected[i];
				}
				inputRowKeys.set(batch, index);
				boolean exists = hashSet.contains(inputRowKeys);
				if (!exists)
				{
					this.batch.selected[j] = index;
					j++;
				}
			}
			this.batch.size = j;
			this.batch.selectedInUse = true;

			scan.write(batch);
			try
			{
				batch = (XVectorRowBatch) tabIt.nextBatch();
			}
			catch (OperationCanceledException e)
			{
				release();
				throw e;
			}
		}
		while (!batch.eod);
		// The end-of-data batch is written as well, so the scanner iterator ends in the same way
		// as the original input.
		scan.write(batch);
		tabIt.release();
		tabIt = scan.getVectorizedIterator(iResultSetInfo, vContext);
		// The hash set is cleared only after the spill, because the filter above still needs it.
		hashSet.clear();
		if (memory > 0)
		{
			context.getMemoryManager().releaseMemory(memory);
			memory = 0;
		}
	}

	@Override
	public long getIndex()
	{
		return -1;
	}

	@Override
	public void release()
	{
		if (tabIt != null)
		{
			tabIt.release();
			tabIt = null;
		}
		hashSet = null;
		if (memory > 0)
		{
			context.getMemoryManager().releaseMemory(memory);
			memory = 0;
		}
		super.release();
	}
}

package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.runtree.IMemoryAllocator;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements a vectorized sort engine.
 *
 */
public class VectorSortEngine
{

	/**
	 * Manages the sorting of row batches in memory.
	 */
	private class MemoryMergeSet implements IBatchMergeSet
	{

		private boolean isSorted = false;
		private int currentRow = 0, currentBatch = -1;
		private int rowBatchSize;
		private ArrayList<XVectorRowBatch> batches;
		private ArrayList<Integer> sortedIndices = new ArrayList<Integer>();
		private long memorySize;

		MemoryMergeSet(XVectorRowBatch inputBatch)
		{
			batches = new ArrayList<XVectorRowBatch>();
			rowBatchSize = inputBatch.maxBatchSize;
			memorySize = 0;
			addBatch(inputBatch);
		}

		public boolean addBatch(XVectorRowBatch rowBatch)
		{
			// max is the row-pointer range this set would cover; a value of zero or less means int
			// overflow, and the batch is then refused.
			int max = (batches.size() + 1) * rowBatchSize;
			// The first three batches are force-allocated so that a merge set always holds some
			// rows even under memory pressure.
			int minBatchesInMergeSet = 3;
			boolean forceAllocateMemory = batches.size() < minBatchesInMergeSet;
			long memoryRequired = rowBatch.sizeOf();
			// Memory also pays for one Integer row pointer per row in sortedIndices.
			memoryRequired += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.INTEGER) * rowBatch.size;
			if ((max > 0) && (memManager.allocateMemory(memoryRequired, forceAllocateMemory)))
			{
				memorySize = memorySize + memoryRequired;
				// Row pointers encode batch*rowBatchSize+row; for example, with rowBatchSize 1024
				// the pointer 2050 is batch 2, row 2. This assumes every batch shares the same
				// maxBatchSize.
				int offset = batches.size() * rowBatchSize;
				if (rowBatch.selectedInUse)
				{
					for (int i = 0; i < rowBatch.size; i++)
					{
						sortedIndices.add(rowBatch.selected[i] + offset);
					}
				}
				else
				{
					for (int i = 0; i < rowBatch.size; i++)
					{
						sortedIndices.add(Integer.valueOf(i) + offset);
					}
				}
				batches.add(rowBatch.copy());
				return true;
			}
			return false;
		}

		@Override
		public int compareTo(IBatchMergeSet other)
		{
			return vectorValueCompare(current(), getBatch(), other.current(), other.getBatch());
		}

		private int next()
		{
			if (currentRow == sortedIndices.size())
			{
				return -1;
			}
			else
			{
				currentRow++;
				return current();
			}
		}

		@Override
		public int current()
		{
			if (currentRow == sortedIndices.size())
			{
				return -1;
			}

			// sort the row pointers the first time a row is requested
			if (!isSorted)
			{
				// Sorting is deferred until the first read so that all added batches are sorted
				// once, not per batch.
				Comparator<Integer> indexComparator = new Comparator<Integer>()
				{
					public int compare(Integer first, Integer second)
					{
						int i1 = (int) first;
						int i2 = (int) second;
						int index1 = i1 % rowBatchSize;
						int index2 = i2 % rowBatchSize;
						int batch1 = i1 / rowBatchSize;
						int batch2 = i2 / rowBatchSize;
						return vectorValueCompare(index1, batches.get(batch1), index2, batches.get(batch2));
					}
				};
				Collections.sort(sortedIndices, indexComparator);
				isSorted = true;
			}
			int index = sortedIndices.get(currentRow);
			currentBatch = index / rowBatchSize;
			return index % rowBatchSize;
		}

		@Override
		public void release()
		{
			batches = null;
			sortedIndices = null;
			memManager.releaseMemory(memorySize);
			memorySize = 0;
		}

		@Override
		public boolean isEmpty()
		{
			return currentRow == sortedIndices.size();
		}

		@Override
		public void mark()
		{
			next();
		}

		@Override
		public XVectorRowBatch getBatch()
		{
			return batches.get(currentBatch);
		}
	}

	private static final String MEMORY_MESSAGE_FORMAT = "Total Java Memory: %d MB, Free Calc memory: %d MB, Free Java memory: %d MB";

	private FileBasedPersistedResultSet diskStorage;

	private XDataContext context;

	private RowComparator comparator;

	private OrderBy[] sorts;

	private boolean noDupFlag;

	private int lastRow;

	private XVectorRowBatch lastBatch;

	private IMemoryAllocator memManager;

	private MemoryMergeSet rowsInMemory;

	/**
	 * A merge set that copies batches to disk and fetches them as needed
	 */
	private class PersistedMergeSet implements IBatchMergeSet
	{
		ArrayList<Long> batchOffsets;
		int currentBatchIndex = -1;
		int currentRow = -1;
		XVectorRowBatch currentBatch;
		XVectorTabularIterator it;

		PersistedMergeSet(MemoryMergeSet mergeSet)
		{
			batchOffsets = new ArrayList<Long>();
			// Calling current() first forces the sort, so rows are written to disk in sorted
			// order.
			mergeSet.current();
			XVectorRowBatch tmp = null;
			if (diskStorage == null)
			{
				diskStorage = new FileBasedPersistedResultSet(null, context);
			}
			tmp = XVectorRowBatchUtil.copyRowBatchStructure(mergeSet.getBatch(), mergeSet.getBatch().maxBatchSize);
			while (!mergeSet.isEmpty())
			{
				// fill up tmp -- write it out to scanner - reset it - go again
				while (tmp.size < tmp.maxBatchSize && !mergeSet.isEmpty())
				{
					transferNextRow(tmp, mergeSet);
				}
				// The returned offset of each written batch is recorded; reading starts at the
				// first offset and continues in sequence.
				batchOffsets.add(diskStorage.write(tmp));
				tmp.reset();
			}
			// An empty batch is put in place so that currentBatch is non-null until the first real
			// batch is read.
			currentBatch = XVectorRowBatchUtil.copyRowBatchStructure(mergeSet.getBatch(), mergeSet.getBatch().maxBatchSize);
			mergeSet.release();
		}

		/**
		 * Puts the current row of the specified merge set into outputBatch
		 *
		 * @param outputBatch
		 */
		private void transferNextRow(XVectorRowBatch outputBatch, MemoryMergeSet mergeSet)
		{
			if (mergeSet.isEmpty())
			{
				return;
			}
			int row = mergeSet.current();
			XVectorRowBatch batch = mergeSet.getBatch();
			mergeSet.mark();
			XVectorRowBatchUtil.copyRow(row, batch, outputBatch.size, outputBatch, true);
			outputBatch.size++;
		}

		@Override
		public int compareTo(IBatchMergeSet other)
		{
			return vectorValueCompare(current(), getBatch(), other.current(), other.getBatch());
		}

		/**
		 * Moves the current row pointer.
		 *
		 * @return the index of the next row
		 */
		private int next()
		{

			// The disk iterator is opened lazily on the first read so spilled sets cost no reader
			// until merging.
			if (it == null)
			{
				it = diskStorage.getVectorizedIterator(batchOffsets.get(0), rowsetInfo, vContext, false);
			}
			currentRow++;
			// Moves on to the next persisted batch once all rows of the current one are used.
			if (currentBatch == null || currentRow >= currentBatch.size)
			{
				currentBatchIndex++;
				// we've reached the end of the stream, return -1.
				if (currentBatchIndex >= batchOffsets.size())
				{
					return -1;
				}
				currentBatch = (XVectorRowBatch) it.nextBatch();
				currentRow = 0;
			}
			return current();
		}

		@Override
		public int current()
		{
			// currentRow starts at -1, so the first call loads the first batch.
			if (currentRow == -1)
			{
				next();
			}
			return currentRow;
		}

		@Override
		public XVectorRowBatch getBatch()
		{
			return currentBatch;
		}

		@Override
		public void release()
		{
			if (it != null)
			{
				it.release();
				it = null;
			}
		}

		@Override
		public boolean isEmpty()
		{
			// This becomes true only after next() passes the last recorded batch.
			return currentBatchIndex >= batchOffsets.size();
		}

		@Override
		public void mark()
		{
			next();
		}
	}

	private interface IBatchMergeSet extends Comparable<IBatchMergeSet>
	{
		int current();

		XVectorRowBatch getBatch();

		void release();

		/**
		 * @return true if the merge set is at the end
		 */
		boolean isEmpty();

		void mark();

	}

	/**
	 * This is the abstracted list of row batches that we need to iterate over to return the sorted result. It can be one of two things - a set of row
	 * batches in memory, or a reference to a persisted result set on disk.
	 */
	private ArrayList<IBatchMergeSet> mergeSets = new ArrayList<IBatchMergeSet>();

	private boolean frozen = false;
	private long sortTimeAccumulator = 0;
	private int sortedVectorPosition = -1;
	private XVectorRowBatch output;
	private IRowsetInfo rowsetInfo;
	private XVectorContext vContext;

	public VectorSortEngine(XDataContext aContext, IRowsetInfo aRowsetInfo, XVectorContext aVContext, RowComparator aRowComparator, boolean aNoDupFlag)
	{
		context = aContext;
		comparator = aRowComparator;
		noDupFlag = aNoDupFlag;
		memManager = context.getMemoryManager();
		lastRow = -1;
		sorts = comparator.getSorts();
		// The first sort key column is flagged as sorted on each output batch.
		OrderBy orderBy = sorts[0];
		sortedVectorPosition = orderBy.getPosition();
		vContext = aVContext;
		rowsetInfo = aRowsetInfo;
	}

	/**
	 * Adds a batch to the rows to be sorted. When no more memory can be allocated for the in-memory merge set, it is written to disk and a new
	 * in-memory merge set is started.
	 *
	 * @param batch
	 */
	public void writeBatch(XVectorRowBatch batch)
	{
		if (rowsInMemory == null)
		{
			rowsInMemory = new MemoryMergeSet(batch);
		}
		else
		{
			if (!rowsInMemory.addBatch(batch))
			// we're out of memory my friend, write the current merge set to scanner and continue
			{
				XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);
				Runtime rt = Runtime.getRuntime();
				logger.log(String.format("Vector Sort Engine - writing merge set to disk. " + MEMORY_MESSAGE_FORMAT, rt.totalMemory() / (1024 * 1024), MemoryBookKeeper.getAvailableMemory()
						/ (1024 * 1024),
						(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024 * 1024)));
				long before = System.currentTimeMillis();
				// The full in-memory set is spilled as a sorted run, and the batch that did not
				// fit starts a new set.
				mergeSets.add(new PersistedMergeSet(rowsInMemory));
				sortTimeAccumulator += System.currentTimeMillis() - before;
				rowsInMemory = new MemoryMergeSet(batch);
			}
		}

	}

	/**
	 * @return The next batch.
	 */
	public XVectorRowBatch nextBatch()
	{
		long before = System.currentTimeMillis();
		if (!frozen)
		{
			frozen = true;
			// we're all done, add the memory merge set to the mergeSets array
			if (rowsInMemory != null)
			{
				// The last in-memory set joins the merge only when output begins; after that,
				// writeBatch must not be called.
				mergeSets.add(rowsInMemory);
			}
			output = XVectorRowBatchUtil.createRowBatch(vContext, this.rowsetInfo, context.getLocalCollator());

		}
		else
		{
			// The output batch is reused between calls, so a caller must consume it before asking
			// again.
			output.reset();

			for (int i = 0; i < output.columns.length; i++)
			{
				// The isRepeating flags are set to true before rows are copied in again; the copy
				// with the true argument is expected to clear them as values differ.
				output.columns[i].isRepeating = true;
			}
		}
		XVectorRowBatch batch = output;

		while (batch.size < batch.maxBatchSize && !mergeSets.isEmpty())
		{
			addNextRowToBatch(batch);
		}
		batch.columns[sortedVectorPosition].isSorted = true;
		if (mergeSets.isEmpty())
		{
			if (batch.size == 0)
			{
				batch.eod = true;
			}
		}
		sortTimeAccumulator += System.currentTimeMillis() - before;
		return output;
	}

	/**
	 * Puts the next row in sort order across all merge sets into outputBatch
	 *
	 * @param outputBatch
	 */
	private void addNextRowToBatch(XVectorRowBatch outputBatch)
	{
		int row;
		XVectorRowBatch currentBatch;
		do
		{
			if (mergeSets.isEmpty())
			{
				row = -1;
				return;
			}
			if (mergeSets.size() > 1)
			{
				// Merge sets are re-sorted by their current row so that index 0 holds the smallest
				// head, a k-way merge.
				Collections.sort(mergeSets);
			}
			IBatchMergeSet mergeSet = mergeSets.get(0);
			row = mergeSet.current();
			currentBatch = mergeSet.getBatch();
			// The source row stays readable after mark because only the index moves, but lastBatch
			// may point into a persisted batch that is replaced later.
			mergeSet.mark();
			if (mergeSet.isEmpty())
			{
				mergeSet.release();
				mergeSets.remove(mergeSet);
			}
		}
		while (noDupFlag && (row != -1) && (lastRow != -1) && vectorValueCompare(row, currentBatch, lastRow, lastBatch) == 0);
		if (noDupFlag && row != -1)
		{
			lastRow = row;
			lastBatch = currentBatch;
		}
		XVectorRowBatchUtil.copyRow(row, currentBatch, outputBatch.size, outputBatch, true);
		outputBatch.size++;
	}

	/**
	 * Releases any resources held by the sort engine
	 */
	public void release()
	{
		for (IBatchMergeSet mergeSet : mergeSets)
		{
			mergeSet.release();
		}

		if (diskStorage != null)
		{
			diskStorage.release();
			diskStorage = null;
		}
		if (rowsInMemory != null)
		{
			rowsInMemory.release();
		}
	}

	/**
	 * @return The number of milliseconds accumulated so far in sorting rows.
	 */
	public long getSortTimeInMillis()
	{
		return sortTimeAccumulator;
	}

	/**
	 * Compares two rows by the sort keys, honouring each key's null ordering and direction.
	 *
	 * @return a negative, zero or positive value as the first row sorts before, equal to or after the second
	 */
	private int vectorValueCompare(int index1, XVectorRowBatch batch1, int index2, XVectorRowBatch batch2)
	{

		int result = 0;
		for (int i = 0; i < sorts.length && result == 0; i++)
		{
			OrderBy orderBy = sorts[i];
			int position = orderBy.getPosition();

			ColumnVector vector1 = batch1.columns[position];
			ColumnVector vector2 = batch2.columns[position];
			int i1 = index1;
			int i2 = index2;
			// A repeating vector holds its single value at index 0.
			if (vector1.isRepeating)
			{
				i1 = 0;
			}
			if (vector2.isRepeating)
			{
				i2 = 0;
			}

			// Nulls compare by the null ordering alone, so direction does not flip where they go.
			if (vector1.isNull[i1] && vector2.isNull[i2])
			{
				result = 0;
			}
			else if (vector1.isNull[i1])
			{
				if (orderBy.getNullOrdering() == SQLSortKey.NullOrdering.NULLS_FIRST)
				{
					result = -1;
				}
				else
				{
					result = 1;
				}
			}
			else if (vector2.isNull[i2])
			{
				if (orderBy.getNullOrdering() == SQLSortKey.NullOrdering.NULLS_FIRST)
				{
					result = 1;
				}
				else
				{
					result = -1;
				}
			}
			else
			{
				result = vector1.compare(i1, vector2, i2);
				if (!orderBy.isAscending())
				{
					// Only the non-null comparison is reversed for descending keys.
					result *= -1;
				}
			}
		}
		return result;
	}

}

package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import gnu.trove.map.hash.THashMap;

import java.util.Iterator;
import java.util.Map;

/*******************************************************************************
 * This is the external class that forms the group by operator node in the runtime tree.
 ******************************************************************************/
public class XVectorHashGroupBy extends XVectorGroupBy
{
	/** Default version identifier */
	private static final long	serialVersionUID	= 1L;

	/*********************************************************************************
	 * The method that will execute the actual operator node code.
	 * 
	 * @param context
	 *            The execution context that this body must execute with.
	 * @return The IValue result of evaluating this node.
	 *********************************************************************************/
	@Override
	protected IValue executeImpl(XDataContext context)
	{
		return new TabularHybridResultSet(context, new XVectorHashGroupByResultSet(context), getId());
	}

	/*********************************************************************************
	 * @return the type of this IValue
	 *********************************************************************************/
	@Override
	public int getType()
	{
		return XNodeTypeEnum.XVECTORHASHGROUPBY;
	}

	/*********************************************************************************
	 * @return The vectorization context at this point in the tree as a tabualr node.
	 *********************************************************************************/
	@Override
	public XVectorContext getVectorizationContext()
	{
		return vContext;
	}

	/*********************************************************************************
	 * This is the results set class that will be returned by this node.
	 *********************************************************************************/
	private final class XVectorHashGroupByResultSet extends XVectorGroupByResultSet
	{
		/*********************************************************************************
		 * @param theContext
		 *            the dataContext we are operating in.
		 *********************************************************************************/
		XVectorHashGroupByResultSet(XDataContext theContext)
		{
			super(theContext);
		}

		/*********************************************************************************
		 * @return an iterator to this resultset.
		 *********************************************************************************/
		@Override
		public ITabularIterator getTabularIterator()
		{
			return new XVectorHashGroupByIterator(getDataContext());
		}

		/*********************************************************************************
		 * This class is what actually implements the iterator over this resultset and
		 * should contain the executing body of this operator node.
		 *********************************************************************************/
		private final class XVectorHashGroupByIterator extends XVectorTabularIterator
		{
			/** Initial Hash Map Capacity */
			private static final int		INITIAL_CAPACITY			= 1000;

			/** Approximate size of the value object state size for set functions */
			private static final int		SET_FUNCTION_STATE_SIZE		= 300;

			/** Memory message format */
			private static final String		MEMORY_MESSAGE_FORMAT		= "Total Java Memory: %d MB, Free Calc memory: %d MB, " +
																			"Free Java memory: %d MB";
			
			/** Hash Map from the grouping keys to the aggregate partitions */
			private Map<GroupingKeys, XVectorBatchPartition>	hashMap;

			/** Amount of memory allocated for the hash map */
			private long									memory				= 0;

			/** Iterator over the input set */
			private XTabularIterator						tabIt				= null;

			/** have we reached the end of the key iterator */
			private boolean									eod;

			/** shared partition set for non-grouping data */
			private XVectorBatchPartitionSet				partitionSet		= new XVectorBatchPartitionSet();

			/** Iterator over the hash map */
			private Iterator<Map.Entry<GroupingKeys, XVectorBatchPartition>> hashIterator	= null;

			/** Temporary row batch used for aggregating results after hash has been loaded */
			private XVectorRowBatch							tempRowBatch;

			/*********************************************************************************
			 * @param context
			 *            The execution context we are to operate in.
			 *********************************************************************************/
			private XVectorHashGroupByIterator(XDataContext context)
			{
				super(context, XVectorHashGroupBy.this.getId(), XVectorHashGroupByResultSet.this.rowsetInfo);
				try
				{
					startTimer();

					XVectorHashGroupBy.this.contextNo = XVectorHashGroupBy.this.getContextNo();
					
					hashMap = new THashMap<GroupingKeys, XVectorBatchPartition>(INITIAL_CAPACITY);

					// open the input set
					tabIt = (XTabularIterator) iResultSet.getTabularIterator();

					// This is a one-row batch in the layout tRowsetInfo, which holds the key, the
					// non-grouping values and the results for one group at a time.
					tempRowBatch = XVectorRowBatchUtil.createRowBatch(tRowsetInfo, context.getLocalCollator(), 1);
					batch = XVectorRowBatchUtil.createRowBatch(vContext, XVectorHashGroupByResultSet.this.rowsetInfo,
							context.getLocalCollator());
				}
				catch (RuntimeException e)
				{
					if (tabIt != null)
					{
						tabIt.release();
					}
					release();
					throw e;
				}
				finally
				{
					stopTimer();
				}
			}

			/*********************************************************************************
			 * @inheritDoc
			 *********************************************************************************/
			@Override
			public Object nextBatch()
			{
				// The first pass is built lazily on the first call, so constructing the iterator
				// does not consume any input.
				if (hashIterator == null)
				{
					// Build/Load the Hash Map with Groups from the Tabular Iterator
					loadHash();

					hashIterator = hashMap.entrySet().iterator();
				}

				batch.reset();

				if (eod)
				{
					batch.eod = true;
					return batch;
				}

				// The loop fills the output batch across pass boundaries, so a single output batch
				// can hold groups from two hash passes.
				while (batch.size != batch.maxBatchSize)
				{
					// all groups of the current hash map have been output
					if (!hashIterator.hasNext())
					{
						// Release Hash Memory
						context.getMemoryManager().releaseMemory(memory);
						// The memory charged for all groups output so far is given back before the
						// next pass is loaded. The zero keeps release() from giving it back twice.
						hashMap.clear();
						memory = 0;

						// No more input to load
						if (tabIt == null)
						{
							eod = true;
							break;
						}

						// Build/Load the Hash Map with Groups from the remaining input
						loadHash();

						// Output Aggregated Tempfile Blocks
						hashIterator = hashMap.entrySet().iterator();
						// A pass over spilled rows can yield no groups, for example when the temp
						// file only held empty selections. That case also ends the data.
						if (!hashIterator.hasNext())
						{
							eod = true;
							break;
						}
					}

					// get the next group from the hash map
					Map.Entry<GroupingKeys, XVectorBatchPartition> entry = hashIterator.next();
					GroupingKeys hashKey = entry.getKey();
					XVectorBatchPartition partition = entry.getValue();

					tempRowBatch.reset();

					// Copy the key into the row object
					tempRowBatch.copyValues(hashKey.batch, 0, hashKey.index, groupByList);

					// Copy the non grouping values into the row object
					tempRowBatch.copyValues(hashKey.batch, groupByList.length, hashKey.index, nonGroupByList);

					// Set the result values into the row object
					for (int i = 0; i < functionList.length; i++)
					{
						// Result columns follow the grouping and non-grouping columns in the temp
						// row. With 2 group columns and 1 other column, function i writes to
						// column 3 + i.
						functionList[i].getResult(context, tempRowBatch, groupByList.length + nonGroupByList.length + i,
								partition.getAggregateState(i));
					}

					// Compute any renames in the output
					for (int i = 0; i < outputList.length; i++)
					{
						outputList[i].evaluate(context, tempRowBatch);
					}

					// Copy the columns from the temp batch to the output batch
					for (int i = 0; i < outputList.length; i++)
					{
						// The temp batch holds exactly one row, at index 0. Each group is built
						// there and then assigned to row batch.size of the output.
						batch.columns[i].assign(batch.size, tempRowBatch.columns[outputList[i].getColumnNo()],
								0);
					}

					batch.size++;
				}

				// This marks the end of data only on a batch that produced no rows. A partial
				// final batch is returned without the eod flag, and the following call returns the
				// eod batch.
				if (batch.size == 0 && eod)
				{
					batch.eod = true;
				}

				return batch;
			}

			/*********************************************************************************
			 * @inheritDoc
			 *********************************************************************************/
			@Override
			public long getIndex()
			{
				return -1;
			}

			/*********************************************************************************
			 * @inheritDoc
			 *********************************************************************************/
			@Override
			public void release()
			{
				// A failure while releasing the input is logged but not passed on, so the hash map
				// and the memory accounting are still cleaned up.
				try
				{
					// release the input iterator
					if (tabIt != null)
					{
						tabIt.release();
					}
				}
				catch (Exception ex)
				{
					mErrorLogger.log(ex);
				}
				finally
				{
					tabIt = null;
				}

				// Clear Hash Map
				hashMap = null;

				// cleanup the hash iterator
				hashIterator = null;

				// Release memory
				if (memory > 0)
				{
					context.getMemoryManager().releaseMemory(memory);
					memory = 0;
				}

				super.release();
			}

			/*********************************************************************************
			 * Load the Hash Map by consuming input from the source iterator and aggregating
			 * results into value objects keyed by a list of group by values. If the hash map
			 * runs out of memory then a File Based Persisted Result Set is created to hold the
			 * input rows whose groups are not in the hash map.
			 *********************************************************************************/
			private void loadHash()
			{
				GroupingKeys hashKey = new GroupingKeys();
				FileBasedPersistedResultSet scan = null;

				// Logger for Investigating Memory Clearing
				XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);

				// Get Runtime Instance for Logging
				Runtime rt = java.lang.Runtime.getRuntime();

				logger.log(String.format("VectorHashGroupBy - start building hash table. " + MEMORY_MESSAGE_FORMAT,
						rt.totalMemory() / (1024 * 1024), MemoryBookKeeper.getAvailableMemory() / (1024 * 1024),
						(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024 * 1024)));

				while (true)
				{
					XVectorRowBatch inputBatch;
					try
					{
						// read a batch from the input
						inputBatch = (XVectorRowBatch) tabIt.nextBatch();
					}
					catch (OperationCanceledException e)
					{
						// The temp file is released before this iterator because it is not yet
						// attached to tabIt and would otherwise be left behind.
						if (scan != null)
						{
							scan.release();
						}
						release();
						throw e;
					}

					// end of input reached
					if (inputBatch.eod)
					{
						// Get the Vectorization Context
						XVectorContext vc = vContext;
	
						// The spilled rows are read back with the input's vectorization context
						// when it provides one, so they keep the input's column layout.
						if (null != tabIt.getVectorizationContext())
						{
							vc = (XVectorContext) tabIt.getVectorizationContext();
						}
						
						// release the input iterator
						tabIt.release();
						tabIt = null;

						// After the first pass runs out of memory, the temp file becomes the new
						// input. The next call to loadHash then aggregates only the spilled rows.
						// If no spill happened, tabIt stays null, and nextBatch reads this as
						// meaning no input remains.
						if (scan != null) // Switched to Scan Mode
						{
							tabIt = scan.getVectorizedIterator(iResultSet.getTabularRowsetInfo(), vc);
							scan = null;
						}
						
						return;
					}

					// A page can have no actual rows, do not want to load data for it
					if (inputBatch.size == 0)
					{
						continue;
					}

					// Copy the Input Values
					inputBatch = inputBatch.copy();

					// Aggregate into the hash map, or also into the temp file once it has been started
					if (scan == null)
					{
						scan = processBatch(hashKey, inputBatch);
					}
					else
					{
						processBatchToScan(scan, hashKey, inputBatch);
					}
				}
			}

			/**********************************************************************************************
			 * Take a Batch and Process it to either the Hash Map or a TempFile that is being created
			 * and still being written to
			 *
			 * @param hashKey the Grouping Key used against the Hash
			 * @param inputBatch the Input Batch to be processed
			 *
			 * @return the Persisted TempFile ResultSet created to write the Remaining Group Changes,
			 *         or null if the batch fitted into the Hash Map
			 **********************************************************************************************/
			private FileBasedPersistedResultSet processBatch(GroupingKeys hashKey, XVectorRowBatch inputBatch)
			{
				FileBasedPersistedResultSet 				scan = null;
				XVectorBatchPartition						partition;

				long memoryRequired = inputBatch.sizeOf();
				long memoryEstimate = memoryRequired;

				boolean sameGroupingKeys = true;

				for (int i = 0; i < groupByList.length; i++)
				{
					// A grouping-by list of length zero leaves sameGroupingKeys true, so every
					// batch folds into a single group.
					if (!inputBatch.columns[groupByList[i]].isRepeating)
					{
						sameGroupingKeys = false;
						break;
					}
				}

				// When every grouping column repeats, the whole batch is one group. One lookup and
				// one allocation then stand in for the per-row loop, and the aggregate takes the
				// partition directly instead of the partitionSet.
				if (sameGroupingKeys)
				{
					// Get the Hash Entry
					if (inputBatch.selectedInUse)
					{
						hashKey.set(inputBatch, inputBatch.selected[0]);
					}
					else
					{
						hashKey.set(inputBatch, 0);
					}

					// Find the Group
					partition = hashMap.get(hashKey);
					if (partition == null)
					{
						memoryEstimate += hashKey.sizeOf() + (SET_FUNCTION_STATE_SIZE * functionList.length);

						// try to allocate enough for the entire set of rows
						boolean forced = hashMap.size() == 0;
						if (!context.getMemoryManager().allocateMemory(memoryEstimate, forced))
						{
							logMemoryEvent();

							// switch to a temp file
							scan = new FileBasedPersistedResultSet(iResultSet.getTabularRowsetInfo().getDataType(), context);
							processBatchToScan(scan, hashKey, inputBatch);

							return scan;
						}
						memory += memoryEstimate;

						// still have room in the hash map
						//
						// create a partition object to hold the state of the aggregates
						partition = new XVectorBatchPartition(functionList);
						// The probe key is reused for every lookup, so a copy goes into the map.
						// Storing hashKey itself would let the next set() call overwrite a key
						// that is already stored.
						hashMap.put(hashKey.copy(), partition);
					}

					// bring the aggregation state up to date
					// with the latest row
					for (int i = 0; i < functionList.length; i++)
					{
						functionList[i].aggregate(context, partition, i, inputBatch);
					}
				}
				else
				{
					// try to allocate enough for the entire set of rows
					memoryEstimate += (long) ((hashKey.sizeOf() + (SET_FUNCTION_STATE_SIZE * functionList.length))
							* inputBatch.size);

					// The allocation is forced when the map is empty so that at least one group is
					// always admitted. Without it, an empty map could not take any batch, and
					// loadHash would spill the same rows on every pass.
					boolean forced = hashMap.size() == 0;
					if (!context.getMemoryManager().allocateMemory(memoryEstimate, forced))
					{
						logMemoryEvent();

						// switch to a temp file
						scan = new FileBasedPersistedResultSet(iResultSet.getTabularRowsetInfo().getDataType(), context);
						processBatchToScan(scan, hashKey, inputBatch);

						return scan;
					}
					memory += memoryEstimate;

					for (int i = 0; i < inputBatch.size; i++)
					{
						if (inputBatch.selectedInUse)
						{
							hashKey.set(inputBatch, inputBatch.selected[i]);
						}
						else
						{
							hashKey.set(inputBatch, i);
						}

						// get this group
						partition = hashMap.get(hashKey);
						if (partition == null)
						{
							// still have room in the hash map
							memoryRequired += hashKey.sizeOf() + (SET_FUNCTION_STATE_SIZE * functionList.length);

							// create a partition object to hold the state of the aggregates
							partition = new XVectorBatchPartition(functionList);
							hashMap.put(hashKey.copy(), partition);
						}

						partitionSet.set(i, partition);
					}

					// memoryRequired only grows by the rows that created a new partition. The
					// unused part of the up-front reservation is returned, and the memory counter
					// is reduced by the same amount so that it stays equal to what the manager
					// holds.
					if (memoryRequired < memoryEstimate)
					{
						context.getMemoryManager().releaseMemory(memoryEstimate - memoryRequired);
						memory -= memoryEstimate - memoryRequired;
					}

					// bring the aggregation state up to date
					// with the latest rows
					for (int i = 0; i < functionList.length; i++)
					{
						functionList[i].aggregate(context, partitionSet.getPartitions(), i, inputBatch);
					}
				}
				
				return null;
			}

			/**********************************************************************************************
			 * Take a Batch and Process it to either the Hash Map or a TempFile that is being created
			 * and still being written to
			 *
			 * @param scan the TempFile for writing the batch out to
			 * @param hashKey the Grouping Key used against the Hash
			 * @param inputBatch the Input Batch to be processed
			 **********************************************************************************************/
			private void processBatchToScan(FileBasedPersistedResultSet scan, GroupingKeys hashKey,
					XVectorRowBatch inputBatch)
			{
				XVectorBatchPartition	partition;
				int rowSelected;

				boolean sameGroupingKeys = true;
				for (int i = 0; i < groupByList.length; i++)
				{
					if (!inputBatch.columns[groupByList[i]].isRepeating)
					{
						sameGroupingKeys = false;
						break;
					}
				}

				if (sameGroupingKeys)
				{
					// Get the Hash Entry
					if (inputBatch.selectedInUse)
					{
						hashKey.set(inputBatch, inputBatch.selected[0]);
					}
					else
					{
						hashKey.set(inputBatch, 0);
					}

					// get the value associated with this key
					partition = hashMap.get(hashKey);
					if (partition == null)
					{
						// write the whole batch to the temp file
						scan.write(inputBatch);
					}
					else
					{
						// Aggregate Values for the Single Grouping Key to the Hash
						for (int i = 0; i < functionList.length; i++)
						{
							functionList[i].aggregate(context, partition, i, inputBatch);
						}
					}
				}
				else
				{
					// if the input batch has any rows that match keys already in the hash map, 
					// get aggregate those rows and remove from the rowBatch.  Then copy the value out 
					// to the temp file
					int[] writeSelection = new int[inputBatch.size];
					int writeSelectionSize = 0;
					int aggregateSelectionSize = 0;
					for (int i = 0; i < inputBatch.size; i++)
					{
						rowSelected = i;
						if (inputBatch.selectedInUse)
						{
							rowSelected = inputBatch.selected[i];
						}
						hashKey.set(inputBatch, rowSelected);
						
						// get the value associated with this key
						partition = hashMap.get(hashKey);
						if (partition == null)
						{
							writeSelection[writeSelectionSize] = rowSelected;
							writeSelectionSize++;
						} 
						else
						{
							// The selection array is rewritten in place. The write index i is
							// always at least aggregateSelectionSize, so no entry is overwritten
							// before it has been read.
							inputBatch.selected[aggregateSelectionSize] = rowSelected;
							partitionSet.set(aggregateSelectionSize, partition);
							aggregateSelectionSize++;
						}
					}
					
					// If every row falls on one side, the batch is left as it was and its original
					// selection state still applies as a whole.
					if (writeSelectionSize > 0 && aggregateSelectionSize > 0)
					{
						inputBatch.selectedInUse = true;
					}

					// Aggregate Values for the Multiple Grouping Key to the Hash
					if (aggregateSelectionSize > 0)
					{
						if (inputBatch.selectedInUse)
						{
							inputBatch.size = aggregateSelectionSize;
						}
						for (int i = 0; i < functionList.length; i++)
						{
							functionList[i].aggregate(context, partitionSet.getPartitions(), i, inputBatch);
						}
					}
					
					// write the rows not in the hash map to the temp table
					if (writeSelectionSize > 0)
					{
						// When there is no selection, all rows are written, so the original size
						// is kept.
						if (inputBatch.selectedInUse)
						{
							inputBatch.size = writeSelectionSize;
							inputBatch.selected = writeSelection;
						}
						scan.write(inputBatch);
					}
				}
			}

			/*********************************************************************************
			 * This method logs the fact that we are switching execution from vector aggregator
			 * to a scan strategy using file based persisted results sets.
			 *********************************************************************************/
			private void logMemoryEvent()
			{
				XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);
				Runtime rt = Runtime.getRuntime();
				logger.log(String.format("VectorHashGroupBy - hash table full, reverting to scanner. " + MEMORY_MESSAGE_FORMAT,
						rt.totalMemory() / (1024 * 1024), MemoryBookKeeper.getAvailableMemory() / (1024 * 1024),
						(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024 * 1024)));
			}

			/*************************************************************************************************
			 * @return The vector context associated with the parent group by net
			 ************************************************************************************************/
			@Override
			public Object getVectorizationContext()
			{
				return vContext;
			}

			/**********************************************************************************************
			 * Private class for holding keys used in hash so the keys can be used without having to
			 * flushed from the row batch when the data is cycled
			 **********************************************************************************************/
			private class GroupingKeys
			{
				private XVectorRowBatch	batch;
				private int				index;
				/**
				 * The hash is computed once in set() and copied along with the key, so lookups
				 * never rehash the grouping columns.
				 */
				private int				hashCode	= 0;

				GroupingKeys()
				{
				}

				private GroupingKeys(XVectorRowBatch rowBatch, int rowBatchIndex, int storedHashCode)
				{
					batch = rowBatch;
					index = rowBatchIndex;
					hashCode = storedHashCode;
				}

				public GroupingKeys copy()
				{
					return new GroupingKeys(batch, index, hashCode);
				}

				public void set(XVectorRowBatch rowBatch, int rowBatchIndex)
				{
					batch = rowBatch;
					index = rowBatchIndex;
					hashCode = batch.hashCode(index, groupByList, true);
				}

				@Override
				public int hashCode()
				{
					return hashCode;
				}

				/**
				 * Only the object header is counted, because the referenced batch is charged once
				 * through sizeOf of the batch in processBatch.
				 */
				public int sizeOf()
				{
					int size = ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE);

					// do not include the batch since the batch will be per batch not per row

					return size;
				}

				@Override
				public boolean equals(Object obj)
				{
					if (this == obj)
					{
						return true;
					}
					if (obj instanceof GroupingKeys)
					{
						GroupingKeys other = (GroupingKeys) obj;
						// Keys with different hashes are unequal, which avoids the
						// column-by-column comparison.
						if (hashCode != other.hashCode)
						{
							return false;
						}

						try
						{
							for (int i = 0; i < groupByList.length; i++)
							{
								if (!batch.equals(other.batch, index, other.index, groupByList))
								{
									return false;
								}
							}
							return true;
						}
						catch (XQERuntimeException ex)
						{
							return false;
						}
					}
					return false;
				}
			}
		}
	}
}

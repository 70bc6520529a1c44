/*
 * Groups the rows of an input iterator by hashed grouping keys and keeps one array of set-function
 * states per group in an in-memory hash map. Each new group books memory with the context's memory
 * manager. Once a booking is refused, rows that would start another group are written to a
 * file-based result set. Rows of groups already in the map keep aggregating there. The iterator
 * first emits every group in the map, then frees that batch and reloads the map from the spilled
 * rows, repeating until no rows are left.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.IPersistedResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import gnu.trove.map.hash.THashMap;

import java.util.Iterator;
import java.util.Map;

public class XHashGroupBy extends XGroupBy {

	private static final long serialVersionUID = 1 ;

    private static final XQELogger MEMORY_TRACE_LOGGER = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);


	/**
	 * Wraps the lazily evaluated group-by result set in a hybrid tabular result set tagged with
	 * this node's id.
	 */
	protected IValue executeImpl(XDataContext context) {

		return new TabularHybridResultSet(context, new XHashGroupByResultSet(
				context),
				getId());
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XHASHGROUPBY;
	}

	/**
	 * Supplies a fresh hash-grouping iterator bound to the current data context each time an
	 * iterator is requested.
	 */
	private final class XHashGroupByResultSet extends
			XGroupByResultSet {

		XHashGroupByResultSet(XDataContext theContext) {
			super(theContext);
		}

		public ITabularIterator getTabularIterator() {
			return new XHashGroupByIterator(getDataContext());
		}

		private final class XHashGroupByIterator extends XTabularIterator {
			private Map<GroupingKeys, ISetFunctionState[]> hashMap;// <hashkeyValue,ISetFunctionState[]>

            private static final int INITIAL_CAPACITY = 1000;

            private static final int SET_FUNCTION_STATE_SIZE = 300;

            private static final String MEMORY_MESSAGE_FORMAT = 
                "Total Java Memory: %d MB, Free Calc memory: %d MB, Free Java memory: %d MB";

            /**
             * Bytes booked with the memory manager for the groups of the current batch; handed
             * back when the batch is emitted or the iterator is released, then reset to 0 so they
             * are not returned twice.
             */
            private long memory = 0;

			/**
			 * Current input: first the child iterator, after a spill the iterator over spilled
			 * rows, and null once no input is left, which ends iteration.
			 */
			private XTabularIterator tabIt = null;

			private IRow result;		// result row presented to parent iterator
			
			private IRow inputRow;	// row from underlying input iterator

			private IRow tempRow;	// row for building group and function results

			/**
			 * If any setup step throws, the child iterator and this iterator are released before
			 * the exception is rethrown; the timer is stopped on both paths.
			 */
			private XHashGroupByIterator(XDataContext context) {
				super(context, getId());

				try {
					startTimer();
					contextNo = getContextNo();	// set our contextNo

					hashMap = new THashMap<GroupingKeys, ISetFunctionState[]>(INITIAL_CAPACITY);
					tabIt = (XTabularIterator) iResultSet.getTabularIterator();
					result = DataValueFactory.createRowValue(rowsetInfo);
					tempRow = DataValueFactory.createRowValue(
							context.getLocalCollator(), tRowsetInfo);
				} catch (RuntimeException e) {
					if (tabIt != null) {
						tabIt.release();
					}
					release();
					throw e;
				} finally {
					stopTimer();
				}
			}

			/**
			 * 
			 * A hash key class. Holds on hashKey values and group column values.
			 * Used as a key for hash map.
			 * 
			 * Note: Hash value is computed based on hash keys (not group
			 * columns).
			 * 
			 */
			private class GroupingKeys {

				/**
				 * Collator-aware hash forms of the grouping columns; hashing and equality use only
				 * these, so values that differ but share a hash form fall into one group.
				 */
				IValue[] hashKeys;

				/**
				 * Raw grouping values kept from the first row of the group; these are the values
				 * emitted, not the hash forms.
				 */
				IValue[] groupColumns;
				
				IValue[] dependents;

				/**
				 * Cached hash, where 0 means not yet computed.
				 */
				private int hash = 0;


				/**
				 * Hash keys and group columns both get one slot per grouping column; the second
				 * size is the number of non-grouping columns carried along.
				 */
				GroupingKeys(int size, int dize) {
					hashKeys = new IValue[size];
					groupColumns = new IValue[size];
					dependents = new IValue[dize];
			
				}

				GroupingKeys(IValue[] theKeys, IValue[] theGroupColumns, IValue[] theDependents) {
					hashKeys = theKeys;
					groupColumns = theGroupColumns;
					dependents = theDependents;
				}

				/**
				 * Deep-copies every value so the stored map key stays fixed while the reused probe
				 * key is overwritten by set for later rows; the cached hash is carried over.
				 */
				public GroupingKeys copy() {
					IValue[] newKeys = new IValue[hashKeys.length];
					IValue[] newGroupColumns = new IValue[groupColumns.length];
					IValue[] newDeps = new IValue[dependents.length];

					for (int i = 0; i < hashKeys.length; i++) {
						newKeys[i] = (IValue) hashKeys[i].copy();
					}
					for (int i = 0; i < groupColumns.length; i++) {
						newGroupColumns[i] = (IValue) groupColumns[i].copy();
					}
					for (int i = 0; i < dependents.length; i++) {
						newDeps[i] = (IValue) dependents[i].copy();
					}
					GroupingKeys keys = new GroupingKeys(newKeys, newGroupColumns, newDeps);
					keys.hash = hash;
					return keys;
				}

				/**
				 * Fills the probe key from a row: keymap gives the grouping column positions and
				 * depmap the non-grouping positions, each array indexed in step with the arrays it
				 * fills.
				 */
				public void set(IRow row, int[] keymap, int[] depmap) {

					for (int i = 0; i < hashKeys.length; i++) {
						hashKeys[i] = (IValue) row.getColumn(keymap[i])
								.hashKey(getDataContext().getLocalCollator());
						groupColumns[i] = row.getColumn(keymap[i]);
					}
					for (int i = 0; i < dependents.length; i++) {
						dependents[i] = row.getColumn(depmap[i]);
					}
										
					// Clears the cached hash so hashCode recomputes it for the new values.
					hash = 0;
				}

				public IValue[] getGroupColumns() {
					return groupColumns;
				}
				
				public IValue[] getDependents () {
					return dependents;
				}
				
				/**
				 * A computed hash of 0 is stored as 1 so it is not mistaken for the
				 * not-yet-computed marker and rehashed on every call.
				 */
				public int hashCode() {
					if (0 == hash) {
						hash = DataTypeComparator.hashValueArray(hashKeys, true);
						if (0 == hash) {
							hash = 1;
						}
					}
					return hash;
				}			

				/**
				 * Estimate used for memory booking: one object overhead plus the size of every
				 * hash key, group value and dependent value.
				 */
				public int sizeOf() {
					int size = ValueSizeInfo
							.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE);
					for (int i = 0; i < hashKeys.length; i++) {
						size += hashKeys[i].sizeOf();
					}
					for (int i = 0; i < groupColumns.length; i++) {
						size += groupColumns[i].sizeOf();
					}
					for (int i = 0; i < dependents.length; i++) {
						size += dependents[i].sizeOf();
					}
					return size;
				}

				public boolean equals(Object obj) {

					if (this == obj) {
						return true;
					}
					if (!(obj instanceof GroupingKeys)) {
						return false;
					}
					GroupingKeys h = (GroupingKeys) obj;
					if (hashKeys.length != h.hashKeys.length) {
						return false;
					}

					// A comparison that throws is treated as a mismatch, so such keys end up in
					// separate groups instead of failing the scan.
					try {

						for (int i = 0; i < hashKeys.length; i++) {
							if (hashKeys[i].compareTo(h.hashKeys[i]) != 0) {
								return false;
							}
						}
					}
					catch (XQERuntimeException e) {
						return false;
					}
					
					return true;
				}

			}

			@Override
			public Object nextImpl() {
				// load hash on first call to next();
				IValue[] groupColumns;				
				IValue[] dependents;

				// The input is only scanned on the first call, so creating the iterator does no
				// grouping work.
				if (hashIterator == null) {
					loadHash();
					hashIterator = hashMap.entrySet().iterator();
				}
				
				// When the current batch is used up, its memory is returned and the map cleared
				// before any spilled rows are loaded as the next batch.
				if (!hashIterator.hasNext()) {
					// the hash iterator from current hash map is exhausted
					
					// complete and release current batch
					context.getMemoryManager().releaseMemory(memory);					
					hashMap.clear();
					memory = 0;
					
					// A null input after a batch means nothing was spilled, so iteration ends
					// here.
					if (tabIt == null) {
						return null;			
					}
					
					// scan the next batch of the input
					loadHash();			
					hashIterator = hashMap.entrySet().iterator();	
				}
				
				Map.Entry<GroupingKeys, ISetFunctionState[]> entry = hashIterator.next();
				groupColumns = entry.getKey().getGroupColumns();
				dependents = entry.getKey().getDependents();

				// Copy the values from the hash bucket to the holder row
				for (int i=0; i < groupColumns.length; ++i) {
					// Builds the working row: grouping values first, then dependents after them;
					// with 2 grouping columns and 1 dependent, the dependent goes to column 2.
					tempRow.getColumn(i).copyFrom(groupColumns[i]);
				}
				for (int i=0; i < dependents.length; ++i) {
					tempRow.getColumn(groupColumns.length + i).copyFrom(dependents[i]);
				}
			
                // Function results follow the grouping and non-grouping columns; in the example
                // above, function 0 writes column 3.
                ISetFunctionState[] state = entry.getValue();
				for (int i = 0; i < functionList.length; i++) {
					IValue rValue = tempRow.getColumn(groupByList.length + nonGroupByList.length + i);   
					
					// get result and release
					functionList[i].getResult(context, state[i], rValue);
					// Each state is terminated straight after its result is read, as each group is
					// emitted only once.
					functionList[i].terminate(context, state[i]);                    
				}

				// Output expressions are evaluated with the working row pushed under this node's
				// context number, then popped.
				context.pushRow(contextNo, tempRow);
				
				// The same result row object is filled on every call, so the caller must use it
				// before asking for the next row.
				IValue[] values = result.getColumns();
				for (int i = 0; i < outputList.length; i++) {
					values[i] = outputList[i].execute(context);
				}
				context.popRow();

				nRows++;

				return result;
			}

			/**
			 * Always returns -1.
			 */
			public long getIndex() {
				return -1;
			}

			/**
			 * Releases the input even if logging its failure is needed, drops all row and map
			 * references, and returns any memory still booked.
			 */
			public void release() {
				try {
					if (tabIt != null) {
						tabIt.release();
					}					
				} catch (Exception ex) {
					mErrorLogger.log(ex);
				} finally {
					tabIt = null;
				}
				result = null;
				inputRow = null;
				tempRow = null;
				hashMap = null;	
				hashIterator = null;
				
				if (memory > 0) {
					context.getMemoryManager().releaseMemory(memory);
					memory = 0;
				}
				
				super.release();
			}

			/**
			 * Null until the first load; afterwards iterates the entries of the current batch.
			 */
			Iterator<Map.Entry<GroupingKeys, ISetFunctionState[]>> hashIterator = null;
			
			/**
			 * load the hash map
			 *
			 * Scan the input. For each row, look it up in the hash map. If the
			 * grouping key is not found, insert a new map element, and copy
			 * function states to the value part.
			 */
			private void loadHash() {
	            long memRequired;
	            boolean forced;
				// One probe key is reused for every row; only keys of new groups are copied into
				// the map.
				GroupingKeys currentHashKey = new GroupingKeys (groupByList.length,
						nonGroupByList.length);
				IPersistedResultSet scan = null;
	            ISetFunctionState[] state;
	            
	            // Free Java memory is the maximum heap minus the heap in use, all reported in
	            // megabytes.
	            if (MEMORY_TRACE_LOGGER.isOn()) {
	                Runtime rt = Runtime.getRuntime();
	            	MEMORY_TRACE_LOGGER.log(String.format("HashGroupBy - start building hash table. " + MEMORY_MESSAGE_FORMAT, 
	            		rt.totalMemory() / (1024*1024),
	            		MemoryBookKeeper.getAvailableMemory() / (1024*1024),
	            		(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024*1024)));
	            }

				while (true) {
					try {
						// On cancellation the spill file and this iterator are released before the
						// exception is passed on.
						inputRow = (IRow) tabIt.next();
					} catch (OperationCanceledException e) {
						if (scan != null) scan.release();
						release();  
						throw e;
					}

					// At end of input the exhausted iterator is released; if rows were spilled
					// during this pass, their iterator becomes the input for the next batch.
					if (inputRow == null) {
						// input reads finished
						tabIt.release();
						tabIt = null;
						
						if (scan != null) {                                                                     
							// there may be more hash tables waiting in the scan					
							tabIt = scan.getIterator();  // iterator of the scanner
							scan = null;
						}
							
						break;
						
					}
					// The row is pushed so set functions and key extraction read it through the
					// context; it is popped at the end of each pass of the loop.
					context.pushRow(contextNo, inputRow);
					currentHashKey.set(inputRow, groupByList,nonGroupByList);
					
					state = hashMap.get(currentHashKey);
					if (state == null) {
						
						// A spill file exists only after a booking was refused; from then on no
						// new group enters this batch.
						if (scan == null) {	
							// nothing spilled yet, can put on the hash table
							memRequired = currentHashKey.sizeOf() +	SET_FUNCTION_STATE_SIZE * functionList.length;
								
							// forced is true only when the map holds no group yet, i.e. for the
							// first group of each batch.
							forced = hashMap.size() == 0;	// force allocation of large rows					

							if (context.getMemoryManager().allocateMemory(memRequired, forced)) {
								
								// A new group's states are initialized and fed its first row
								// before the copied key is stored.
								state = new ISetFunctionState[functionList.length];
								for (int i = 0; i < functionList.length; i++) {
									state[i] = functionList[i].initialize(context);						
									functionList[i].iterate(context,state[i]);
								}								
								GroupingKeys newKey = currentHashKey.copy();
								hashMap.put(newKey, state);	
								
								memory += memRequired;
							} else {
								if (MEMORY_TRACE_LOGGER.isOn()) {
					                Runtime rt = Runtime.getRuntime();
									MEMORY_TRACE_LOGGER.log(String.format("HashGroupBy - hash table full, reverting to scanner. " + MEMORY_MESSAGE_FORMAT, 
										rt.totalMemory() / (1024*1024),
										MemoryBookKeeper.getAvailableMemory() / (1024*1024),
										(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024*1024)));
								}
								// The spill file uses the input's row type, so its rows can be
								// grouped again in the next batch.
								scan = new FileBasedPersistedResultSet(iResultSet
                                        .getTabularRowsetInfo().getDataType(), context);
								scan.write(inputRow);
							}			
						} else {
							// scan started
							scan.write(inputRow);
						}
						
					} else {
                        // Rows of groups already in the map are aggregated here even after
                        // spilling has started, so spilled rows only ever belong to groups outside
                        // this batch.
                        for (int i = 0; i < functionList.length; i++) {
                            functionList[i].iterate(context,state[i]);
                        }						
					}					
					
					context.popRow();
				}

			}


		}
	}
}

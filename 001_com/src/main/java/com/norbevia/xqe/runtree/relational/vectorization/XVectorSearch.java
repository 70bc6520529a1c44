/*
 * Runs a membership test, negated when notIn is set, of probe rows against the rows of the first
 * child. open reads those rows into search sets and keys each set in a sorted map by its first
 * row. evaluate finds the candidate set for each probe row with floorEntry and binary-searches it.
 * Once the gathered rows reach a size threshold, sets go to a shared file-based result set and are
 * reloaded on demand, and only the most recently used set stays loaded. Results either fill a long
 * output column with 0/1 or shrink the batch's selection, and the lookups assume the child returns
 * rows sorted on the compared columns.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class XVectorSearch extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	/**
	 * Limit on the summed sizeOf() of the batches gathered into one search set: 10 * 1000 * 1000 =
	 * 10,000,000.
	 */
	private static final long MAX_AVALIABLE_MEMORY_SIZE = 10 * 1000 * 1000; // 10M

	/**
	 * Created at the first overflow; from then on it holds every set's batches, including those of
	 * the first set.
	 */
	private FileBasedPersistedResultSet sharedBucket;
	/**
	 * Maps each set's first row (a batch copy with index 0) to the set, ordered by the comparator
	 * below so floorEntry finds the candidate set for a probe row.
	 */
	private NavigableMap<XVectorRowBatch, SearchSet> indexManager;
	/**
	 * Set whose rows are currently loaded; evaluate evicts it when a lookup moves to another set.
	 */
	private SearchSet lastSearchSet;
	/**
	 * Positions in the probe batch of the compared columns, in the same order as the stored rows'
	 * columns.
	 */
	private int[] columnsToCompare;
	private boolean notIn;

	/**
	 * -1 selects filter mode: matching rows stay in the selection instead of getting 0/1 written.
	 */
	private int outputColumnNo = -1;

	public XVectorSearch() {
		setDataType(DataTypeFactory.getBooleanType());
		// Orders two batches by the rows at their current index, column by column, stopping at the
		// first difference; the column count comes from the first argument.
		indexManager = new TreeMap<XVectorRowBatch, SearchSet>(new Comparator<XVectorRowBatch>() {

			public int compare(XVectorRowBatch batch0,XVectorRowBatch batch1) {
				// columns should have been compacted -- thought may have selected in use
				for (int compareIndex = 0; compareIndex < batch0.columns.length; compareIndex++) {
				int compareResult = 
							batch0.columns[compareIndex].compare(batch0.index, batch1.columns[compareIndex], batch1.index);
				
				if(compareResult != 0){				
					return compareResult;
				}
			
				}
				return 0;
			}
		});
	}

	public int getType() {
		return XNodeTypeEnum.XVECTORSEARCH;
	}

	public void open(XDataContext executionContext, IRowsetInfo info) {
		// Child 0 supplies the searched rows; the other children are evaluated per batch in
		// evaluate.
		IHybridResultSet resultSet = (IHybridResultSet) ((IExecutable) getChild(0))
				.execute(executionContext);
		
		loadRowsForSearch(executionContext, resultSet);		
		resultSet.release();
	}

	public void evaluate(XDataContext executionContext, XVectorRowBatch batch) {
		// Children after the first write the probe values into the batch before any lookup.
		for (int childIndex = 1; childIndex < this.getNumberChildren(); childIndex++) {
			((XVectorExpression) this.getChild(childIndex)).evaluate(
					executionContext, batch);
		}

		int n = batch.size;
		if (n == 0) {
			return;
		}
		long[] output = null;
		if(outputColumnNo != -1){
			LongColumnVector outputColumn = (LongColumnVector) batch.columns[this.outputColumnNo];
			output = outputColumn.vector;
		}
		int newBatchSize = 0;
		
		// Columns are narrowed to the compared ones so that both comparators line column i up with
		// the stored rows; every return path below restores backupColumns.
		ColumnVector[] backupColumns = batch.columns;
		batch.columns = new ColumnVector[columnsToCompare.length];
		
		for(int colForCompand = 0; colForCompand < columnsToCompare.length; colForCompand++){			
			batch.columns[colForCompand] = backupColumns[columnsToCompare[colForCompand]];			
		}
		
		boolean isRepeating = true;
		for (int compareIndex = 0; compareIndex < batch.columns.length; compareIndex++) {
			isRepeating = isRepeating && batch.columns[compareIndex].isRepeating ; 
		}
		
		// When every compared column is repeating, all rows share one value, so a single lookup at
		// row 0 decides the whole batch.
		if(isRepeating){
			batch.index =0; //only care about first val
			boolean found = false;
		
			// floorEntry gives the set whose first row is the greatest one not above the probe; a
			// probe below every first row finds no set and stays not found.
			Map.Entry<XVectorRowBatch, SearchSet> indexEntry = indexManager.floorEntry(batch);
			if (indexEntry != null) {
				SearchSet aSearchSet = indexEntry.getValue();
				if(aSearchSet == null){
					found = false;
				}else{
					// Switching sets drops the previous set's loaded rows, so at most one reloaded
					// set is held at a time.
					if (aSearchSet != lastSearchSet) {
						lastSearchSet.evict();
					}					

					found = aSearchSet.contains(batch);
					
					lastSearchSet = aSearchSet;
					
				}
			}
			int condition = 0;
			// Equivalent to found != notIn: with notIn true a missing value gives 1; with notIn
			// false it gives 0.
			if(found && !notIn || !found && notIn ){
				condition = 1;
			}else {
				condition = 0;
			}
			if(output != null){
				for(int outIndex = batch.index; outIndex < batch.size; outIndex++){
					output[batch.selectedInUse ? batch.selected[outIndex] : outIndex] = condition;
				}
				
			}else{
				// In filter mode the single outcome keeps or empties the whole batch and leaves
				// the selection as it was.
				batch.index = -1;
				if(condition == 0){
					batch.size = 0;
				}
			}
			batch.columns = backupColumns;
			return;
		}

		// batch.index carries the physical row so that floorEntry and compareTo read the right
		// position.
		for (int compareIndex = 0; compareIndex < batch.size; compareIndex++) {
			if(batch.selectedInUse){
				batch.index = batch.selected[compareIndex];
			}else{ 
			    batch.index = compareIndex;
			}
			
			boolean found = false;
			
			Map.Entry<XVectorRowBatch, SearchSet> indexEntry = indexManager.floorEntry(batch);
			if (indexEntry != null) {
				SearchSet aSearchSet = indexEntry.getValue();
				if(aSearchSet == null){
					found = false;
				}else{
					if (aSearchSet != lastSearchSet) {
						lastSearchSet.evict();
					}
					found = aSearchSet.contains(batch);
					lastSearchSet = aSearchSet;
					
				}
			}
			
			if(output == null){
				if(found && !notIn || !found && notIn ){
					// Compacts the selection in place; newBatchSize never exceeds compareIndex, so
					// no unread entry is overwritten: selected [2,5,7] with matches at 5 and 7
					// becomes [5,7] with size 2.
					batch.selected[newBatchSize] = batch.index;
					++newBatchSize;
				}
			}else{
				if(found && !notIn || !found && notIn ){
					output[batch.index] = 1;	
				}else{
					output[batch.index] = 0;	
				}
			}

		}
		
		batch.columns = backupColumns;					
		batch.index = 0;
		if(output == null){
			batch.size = newBatchSize;
			batch.selectedInUse = true;
		}

	}
	
	/**
	 * Points to one row of a stored batch. Arrays.binarySearch passes the probe batch as the key,
	 * and its current index is used; an argument of any other type, or one at index -1, compares
	 * equal.
	 */
	private class SearchSetEntry implements Comparable<Object>{
		
		private int index;
		private XVectorRowBatch batch;
		
		SearchSetEntry(int i, XVectorRowBatch b){
			index = i;
			batch = b;
		}
		
		public int compareTo(Object other){

			XVectorRowBatch otherBatch = null;
			int otherIndex = -1;
			
			if(other instanceof SearchSetEntry){
				otherBatch = ((SearchSetEntry) other).batch;
				otherIndex = ((SearchSetEntry) other).index;				
			}else if( other instanceof XVectorRowBatch){
				otherBatch = (XVectorRowBatch) other;
				otherIndex = ((XVectorRowBatch)other).index;
			}

			if(otherIndex == -1){
				return 0;
			}
			//columns should have been compacted -- thought may have selected in use
			
			for (int compareIndex = 0; compareIndex < batch.columns.length; compareIndex++) {
			int compareResult = batch.columns[compareIndex].compare(index, otherBatch.columns[compareIndex], otherIndex);

			if(compareResult != 0){				
				return compareResult;
			}
		
			}
			return 0;

		}
		
		
	}
	
	/**
	 * Rows of one contiguous run of the input, either held in memory from the start or described
	 * by a bucket offset and row count and loaded on the first contains.
	 */
	private class SearchSet {
		private SearchSetEntry[] values = null;
		private int rowCount;
		private long firstBatchOffSet = -1;
		private XTabularIterator iterator;
		private IRowsetInfo rowsetInfo;

		SearchSet(long filePosition, int numRows, IRowsetInfo iRowsetInfo) {
			this.firstBatchOffSet = filePosition;
			this.rowCount = numRows;
			rowsetInfo = iRowsetInfo;
		}

		/**
		 * Writes the batches to the bucket when one exists, keeping the first write's offset for
		 * reloads, and also builds entries in input order, which binary search requires to be
		 * sorted.
		 */
		SearchSet(XVectorRowBatch[] batches, IRowsetInfo iRowsetInfo) {
			rowsetInfo = iRowsetInfo;

			if (sharedBucket != null) {
				for (XVectorRowBatch batch : batches) {
					if (this.firstBatchOffSet < 0) {
						this.firstBatchOffSet = sharedBucket.write(batch);

					} else {
						sharedBucket.write(batch);
					}
				}
			}
			rowCount = 0;
			for (int n = 0; n < batches.length; n++) {
				rowCount += batches[n].size;
			}
			// put rows in order first
			values = new SearchSetEntry[rowCount];

			int current = 0;
			// each batch
			for (int i = 0; i < batches.length; i++) {
				for (int j = 0; j < batches[i].size; j++) { 
					
					values[current] = new SearchSetEntry(j, batches[i]);

					++current;
				}

			}

		}

		/**
		 * An evicted or disk-only set is rebuilt by reading batches from the saved offset until
		 * rowCount rows are collected; a non-negative search result means an equal row exists.
		 */
		public boolean contains(XVectorRowBatch value) {
			if (this.values == null) {
				iterator = sharedBucket.getVectorizedIterator(firstBatchOffSet,
						rowsetInfo, vContext, false);
				values = new SearchSetEntry[rowCount];
				
				XVectorRowBatch currentBatch;

				int i = 0;
				while (i < rowCount) {
					currentBatch = (XVectorRowBatch) iterator.nextBatch();
					for(int j=0; j < currentBatch.size; j++){
						values[i] = new SearchSetEntry(j,currentBatch);
						++i;
					}
				}
				iterator.release();
				return (Arrays.binarySearch(values, value) >= 0);
			}
			return (Arrays.binarySearch(values, value) >= 0);
		}
		
		public void evict(){
			// The next contains call reloads the rows from the bucket.
			this.values = null;
		}

	}

	public void close(XDataContext executionContext) {
		// Frees the bucket file and drops every set, so later lookups find nothing.
		if (sharedBucket != null) {
			sharedBucket.release();
			sharedBucket = null;
		}
		if(indexManager != null){
			indexManager.clear();

		}
		
		if(lastSearchSet != null){
			lastSearchSet.evict();
			lastSearchSet = null;
		}
	}

	/**
	 * Example: with 9,500,000 gathered, a batch of sizeOf 600,000 brings the sum to 10,100,000,
	 * which reaches the limit, so the gathered rows become a set and the batch opens the next one.
	 * An empty set is never flushed, so a single oversized first batch is kept.
	 */
	private void loadRowsForSearch(XDataContext executionContext,
			IHybridResultSet aResultSet) {
		XTabularIterator tabIt = (XTabularIterator) (aResultSet.getTabularIterator());
		ArrayList<XVectorRowBatch> valueInMemory = new ArrayList<XVectorRowBatch>();
		XVectorRowBatch inputBatch = (XVectorRowBatch) (tabIt.nextBatch());

		long searchSetMemorySize = 0;
		XVectorRowBatch firstbatch = null;
		long position = -1;
		int rowCount = 0;
		while (!inputBatch.eod) {
			if (searchSetMemorySize + inputBatch.sizeOf() >= MAX_AVALIABLE_MEMORY_SIZE 
                          && (this.sharedBucket != null || !valueInMemory.isEmpty())) {
				SearchSet aSearchSet;
				//write old searchset to the bucket and create a indexEntry for the bucket
				if (this.sharedBucket == null) { //have encountered first desk bucket
					this.sharedBucket = new FileBasedPersistedResultSet(aResultSet
							.getTabularRowsetInfo().getDataType(),
							executionContext, false);
					aSearchSet = new SearchSet(
							valueInMemory.toArray(
									new XVectorRowBatch[valueInMemory.size()]), aResultSet
									.getTabularRowsetInfo());
					firstbatch = valueInMemory.get(0);
					valueInMemory.clear();
					lastSearchSet = aSearchSet;
				} else {
					aSearchSet = new SearchSet(position, rowCount, aResultSet
							.getTabularRowsetInfo());
				}
				// The key is the set's first row, so its index must point at row 0.
				firstbatch.index=0;
				indexManager.put(firstbatch, aSearchSet);

				//note this must be below the previous code
				firstbatch = inputBatch.copy();
				// The overflowing batch opens the next set; its write offset and row count become
				// that set's start.
				position = sharedBucket.write(inputBatch);
				rowCount = inputBatch.size;
				searchSetMemorySize = inputBatch.sizeOf();

			} else {
				searchSetMemorySize += inputBatch.sizeOf(); 
				// Until the first overflow, rows stay in memory as copies.
				if (this.sharedBucket == null) {
					valueInMemory.add(inputBatch.copy());
				} else {
					rowCount += inputBatch.size;
					sharedBucket.write(inputBatch);
				}
			}
			inputBatch = (XVectorRowBatch) (tabIt.nextBatch());

		}
		// register the last search set, whether still in memory or already written to the bucket
		if (!valueInMemory.isEmpty() || this.sharedBucket != null) {
			SearchSet aSearchSet;
			// With no overflow, the single set stays fully in memory and becomes lastSearchSet, so
			// evict is not reached before close.
			if (this.sharedBucket == null) {
				aSearchSet = new SearchSet(
						valueInMemory.toArray(
								new XVectorRowBatch[valueInMemory.size()]), aResultSet
								.getTabularRowsetInfo());
				firstbatch = valueInMemory.get(0);
				lastSearchSet = aSearchSet;
			} else {
				aSearchSet = new SearchSet(position, rowCount, aResultSet
						.getTabularRowsetInfo());
			}
			firstbatch.index =0;
			indexManager.put(firstbatch, aSearchSet);
		}

		tabIt.release();
		valueInMemory.clear();

	}

	
	/**
	 * Indices into the probe batch, in the order of the stored rows' columns.
	 */
	public void setColumnNumbers(int[] colNumbers){
		this.columnsToCompare = colNumbers;
	}

	public void setNotIn(boolean notIn) {
		this.notIn = notIn;
	}
	
	public void setOutColumnNumber(int outputColNum){
		this.outputColumnNo = outputColNum;
	}

	@Override
	public int getColumnNo() {
		return this.outputColumnNo;
	}
	
}

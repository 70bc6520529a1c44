/*
 * Performs a vectorized hash semi join: it returns each probe row (child 0) whose non-null join
 * keys equal those of some build row (child 1), and it emits each probe row at most once. The
 * build side is loaded into a hash set of distinct keys until the memory manager refuses more.
 * From then on, the remaining build batches are written to a file-backed result set, which becomes
 * the next partition. A probe row that finds no match while later partitions remain is recorded by
 * row index and written to its own file when its batch is used up. At probe end-of-data that file
 * is replayed as the probe input against the next partition, repeating until the last partition is
 * done.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.VectorizedHashKeysSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.HashSet;
import java.util.Set;

public class XVectorHashSemiJoin extends XVectorJoin {
	private static final long serialVersionUID = 1L;

	@Override
	protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
		// Wraps the semi-join result set in a hybrid result set tagged with this node's id.
		return new TabularHybridResultSet(context, new XVectorHashSemiJoinResultSet(context),getId());
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTORHASHSEMIJOIN;
	}

	/**
	 * Output columns are exactly the probe side's, since a semi join only filters probe rows.
	 */
	protected class XVectorHashSemiJoinResultSet extends XResultSetBase implements ITabularResultSet {

		//0 - probe, 1 - build 
		private IHybridResultSet[] iResultSets;
		
		public XVectorHashSemiJoinResultSet(XDataContext theContext) {
			super(theContext,XVectorHashSemiJoin.this.getId());
			// Both children are executed in the constructor, so their result sets exist before any
			// iterator is created; on a runtime failure, whatever was obtained is released before
			// rethrowing.
			try{				
				iResultSets = new IHybridResultSet[2];
				for(int i =0; i < 2; i++)
					iResultSets[i] = (IHybridResultSet)(((IExecutable)getChild(i)).execute(getDataContext()));
				super.setTabularRowsetInfo(iResultSets[0].getTabularRowsetInfo());			
			} catch(RuntimeException e) {
				release();
				throw e;
			}			
		}
		
		@Override
		public ITabularIterator getTabularIterator() {
			return new XVectorHashSemiJoinIterator(getDataContext());			
		}

		@Override
		public void releaseImpl() {
		    // Nulling the fields makes a second release a no-op.
		    if (iResultSets != null){
                releaseNonNullReleasables(iResultSets);                
                iResultSets = null;
                rowsetInfo = null;
		    }
		}
		
	
		/**
		 * Matching probe rows are copied into one reused result batch. The build table is loaded
		 * lazily on the first probe row that reaches a lookup.
		 */
		protected class XVectorHashSemiJoinIterator extends XVectorTabularIterator {
			
			protected static final int BUILD_INDEX = 1;
			protected static final int PROBE_INDEX = 0;
			
			protected ITabularIterator probeIterator;
			protected XVectorRowBatch probeBatch;
			protected XVectorRowBatch result;
			protected IRowsetInfo probeRowsetInfo = null;
			
			/**
			 * Holds the probe rows that still need the next build partition; it is created on the
			 * first spill and handed over as the probe input at end-of-data.
			 */
			protected FileBasedPersistedResultSet probeScan = null;
			/**
			 * Counts the row indices recorded in probeSpilled for the current probe batch; those
			 * indices refer to that batch's physical rows.
			 */
			protected int probeScanCurrentBatchSize = 0;
			private int[] probeSpilled = null;

			
			protected VectorBuildTable buildTable = null;
			
			protected XVectorHashSemiJoinIterator(XDataContext context) {
				super(context, XVectorHashSemiJoin.this.getId(), XVectorHashSemiJoinResultSet.this.rowsetInfo);	
				try{
                    startTimer();
                    // The result batch uses the same rowset info as the probe side, so copyRow can
                    // move a probe row into it unchanged.
                    result = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());				
                    probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
                    probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();		
                    buildTable = new VectorBuildTable();
				} catch(RuntimeException e) {
		            release();
		            throw e;
		        } finally {
		            stopTimer();
		        }
			}
		
			@Override
			public Object nextBatch() {
				// The loop stops when the result is full or the probe reaches its final
				// end-of-data. A partial last batch is returned first, and the next call then
				// returns an empty batch flagged eod.
				result.reset();
				while (result.size < result.maxBatchSize && (probeBatch == null || ! probeBatch.eod)) {
					getNextProbeRow();
					if (probeBatch.eod)
						break;
					// A probe row with no match is spilled only while more build partitions
					// remain, because it could still match one of them; otherwise it is dropped.
					if (! buildTable.matchProbeRow()) {
						if (! buildTable.lastPartition())
							writeProbeRow();
						continue;
					}
					// probeBatch.index is a logical position, which is mapped through selected
					// when a selection vector is active.
					int index = probeBatch.index;
					if (probeBatch.selectedInUse)
						index = probeBatch.selected[index];
	
					XVectorRowBatchUtil.copyRow(index, probeBatch, result.size, result, true);
                    result.size ++;
				}				
				if (probeBatch.eod && result.size == 0)
					result.eod = true;
				return result;
			}
			
			protected void writeProbeRow() {
				if (probeScan == null)
					probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(), context);
				// The index buffer is reallocated only at the start of a batch and only when it is
				// smaller than the batch's selected array, so it can hold every row of that batch.
				if (probeScanCurrentBatchSize == 0 && (probeSpilled == null || probeSpilled.length < probeBatch.selected.length))
					probeSpilled = new int[probeBatch.selected.length];
				int index = probeBatch.index;
				if (probeBatch.selectedInUse)
					index = probeBatch.selected[index];
				probeSpilled[probeScanCurrentBatchSize] = index;
				probeScanCurrentBatchSize ++;
			}
			
			/**
			 * Moves to the next probe row. When the current batch is finished, it first flushes
			 * that batch's spilled rows and then fetches the next batch. At end-of-data it
			 * switches the probe input to the spill file and loads the next build partition, and
			 * it returns with probeBatch flagged eod only when nothing remains.
			 */
			protected void getNextProbeRow() {
				while (true) {
					// The index is advanced in place unless it is already on the last row (size -
					// 1) or no batch exists yet.
					if (probeBatch == null || probeBatch.index >= probeBatch.size - 1) {
						if (probeScan != null && probeScanCurrentBatchSize > 0) {
							// The spilled indices overwrite the batch's own selection vector, so
							// the write must happen before nextBatch replaces probeBatch. For
							// example, with rows 2 and 5 recorded, the batch is written with
							// selected [2,5] and size 2.
							System.arraycopy(probeSpilled, 0, probeBatch.selected, 0, probeScanCurrentBatchSize);
							probeBatch.selectedInUse = true;
							probeBatch.size = probeScanCurrentBatchSize;
							probeScan.write(probeBatch);
							probeScanCurrentBatchSize = 0;	
						}						
						probeBatch = (XVectorRowBatch)probeIterator.nextBatch();
						probeBatch.index = 0;
						if (! probeBatch.eod)
							return;
						// The exhausted probe source is released before it is replaced by the
						// spill file's iterator.
						probeIterator.release();
						probeIterator = null;
						
						if (probeScan != null) {
							probeIterator = probeScan.getVectorizedIterator(probeRowsetInfo, vContext);
							// Clearing probeScan means rows that miss the next partition go to a
							// new file, and clearing probeBatch makes the next loop pass fetch
							// from the replayed file.
							probeScan = null;
							probeBatch = null;
							if (buildTable.lastPartition())
								throw new RuntimeException("Incorrect state - build there is no more build partitions, but the probe table is saved");
							buildTable.loadNextPartition();
						} else
							break;
					} else {
						probeBatch.index ++;
						return;
					}
				}				
			}

			@Override
			public long getIndex() {
				return nRows;
			}
	
			/**
			 * Releases the build table, the probe iterator (logging any failure) and any pending
			 * probe spill file.
			 */
			@Override
			public void release() {
				buildTable.release();
				try{
                    if (probeIterator != null) {
                        probeIterator.release();
                    }
                }catch(Exception ex){
                    mErrorLogger.log(ex);
                }finally{
                    probeIterator = null;
                }
				if (probeScan != null) {
					probeScan.release();
					probeScan = null;
				}
			}

	        @Override
	        public Object getVectorizationContext() {
	            return vContext;
	        }
	        /**
	         * Keeps the distinct join keys of one build partition together with the memory
	         * reserved for it. A null buildIterator marks the last partition.
	         */
	        protected class VectorBuildTable{
	        	
	        	
	        	private static final String MEMORY_MESSAGE_FORMAT = "Total Java Memory: %d MB, Free Calc memory: %d MB, Free Java memory: %d MB";

	        	
	        	private Set<VectorizedHashKeysSet> hashSet = null;
	        	private ITabularIterator buildIterator = null;
	        	private XVectorRowBatch buildBatch;
	        	/**
	        	 * Bytes currently reserved from the memory manager for this partition; they are
	        	 * returned whenever a partition is reloaded or the table is released.
	        	 */
	        	long memory = 0;
	        	
	        	int[] probeJoinColumns = null;
	        	
	        	/**
	        	 * useFastHash stays true only if every joined column pair has the same CCL type
	        	 * code.
	        	 */
	        	private boolean useFastHash = true;
	        	private IRowsetInfo buildRowsetInfo = null;
	        	
	        	private VectorizedHashKeysSet probeKeys = null;
	        	
	        	private boolean first = true;	
	        	
	        	private boolean joinThroughCompatibleDataType=true;

	        	/**
	        	 * Build join columns are taken to be columns 0 to nJoins-1 in join order, each
	        	 * paired with the left column of the join at the same position.
	        	 */
	        	VectorBuildTable(){				    
	        		int nJoins = joins.size();
	        		probeJoinColumns = new int[nJoins];
	        		for(int i =0; i < nJoins; i++){
						Join join = joins.get(i);		
						probeJoinColumns[i] = join.getLeftJoin().getColumnNo();		
					}
                    buildRowsetInfo = iResultSets[BUILD_INDEX].getTabularRowsetInfo();
                    for(int i =0; i < nJoins; i++){
                        IDataType dt1 = buildRowsetInfo.getColumnInfo(i).getDataType();
                        IDataType dt2 = probeRowsetInfo.getColumnInfo(probeJoinColumns[i]).getDataType();
                        if (	useFastHash && 
                                (dt1.getCCLTypeCode() != dt2.getCCLTypeCode()))
                            useFastHash = false;
                        // Becomes false if any pair is not compatible per DataTypeComparator, and
                        // the negated flag is passed to both key sets.
                        if (joinThroughCompatibleDataType) {                            
                            if (!DataTypeComparator.areCompatibleDataTypes(dt1, dt2))
                                joinThroughCompatibleDataType = false;
                        }
                    }
                    buildIterator = iResultSets[BUILD_INDEX].getTabularIterator();
                    hashSet = new HashSet<VectorizedHashKeysSet>();
                    // A single probe key object is reused and re-pointed at each probe row for
                    // lookups.
                    probeKeys = new VectorizedHashKeysSet(probeJoinColumns, useFastHash,!joinThroughCompatibleDataType);
                    
	        	}

				public boolean matchProbeRow() {
					// The first call loads the first build partition, so the build input is read
					// only once a probe row actually arrives.
					if (first) {
						first = false;
						loadNextPartition();
					}
					int index = probeBatch.index;
					if (probeBatch.selectedInUse)
						index = probeBatch.selected[index];
					// A null in any probe join column can never match, because null build keys are
					// not inserted either.
					for (int i = 0; i < probeJoinColumns.length; i++) {
						if (probeBatch.columns[probeJoinColumns[i]].isNull[index])
							return false;
					}
					probeKeys.set(probeBatch, index);
					return hashSet.contains(probeKeys);
				}
				
				public boolean lastPartition() {
					return buildIterator == null;
				}
				
	        	private void loadNextPartition() {
	    	        FileBasedPersistedResultSet scan = null;
	    	        // The previous partition's keys and reserved memory are discarded before the
	    	        // next batch of build input is read.
	    	        hashSet.clear();
	    	        if (memory > 0) {
	    	            context.getMemoryManager().releaseMemory(memory);
	    	            memory = 0;
	    	        }

	    	        int[] buildColumns = new int[joins.size()];
	    	        for(int i = 0; i < buildColumns.length; i++)
	    	        	buildColumns[i] = i;
	    	        VectorizedHashKeysSet currentHashKey = new VectorizedHashKeysSet(buildColumns, useFastHash,!joinThroughCompatibleDataType);
	    	        
					XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
							"Memory", LogLevel.TRACE);
					Runtime rt = Runtime.getRuntime();
					logger.log(String.format(
							"Hash semi Join - start building next partition. "
							+ MEMORY_MESSAGE_FORMAT,
							rt.totalMemory() / 1024 / 1024,
							MemoryBookKeeper.getAvailableMemory() / 1024 / 1024,
							(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory() ) ) / 1024 / 1024));


	    	        while(true) {
	        			try{
	        				// On a read failure, the partial spill file and the whole build table
	        				// are released before rethrowing.
	        				buildBatch = (XVectorRowBatch)buildIterator.nextBatch();
	        			}catch(RuntimeException e){
	        				if (scan != null)
	        					scan.release();
	        				release();					
	        				throw e;
	        			}
	        			if (buildBatch.eod) {
	        			    XVectorContext vc = vContext;
	        			    // The build iterator's own vectorization context is preferred for
	        			    // reading the spill file back, falling back to this iterator's
	        			    // context.
	        			    if(buildIterator instanceof XTabularIterator && null != ((XTabularIterator)buildIterator).getVectorizationContext())
	        			        vc = (XVectorContext) ((XTabularIterator)buildIterator).getVectorizationContext() ;
                            buildIterator.release();
	        			    buildIterator = null;
                            // Without a spill, buildIterator stays null and this becomes the last
                            // partition.
                            if (scan != null) {
                                buildIterator = scan.getVectorizedIterator(buildRowsetInfo, vc);
                                scan = null;
                            }

	        		        logger.log(String.format(
	        						"Hash Semi Join - partition is  built. "
	        								+ MEMORY_MESSAGE_FORMAT,
									rt.totalMemory() / 1024 / 1024,
									MemoryBookKeeper.getAvailableMemory() / 1024 / 1024,
									(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1024 / 1024));
	        				break;
	        			}
	        			long batchSize = buildBatch.sizeOf();
	        			long memRequired = batchSize;
	        			long memEstimate = batchSize;
	        			// The estimate assumes every row adds a key. For example, with sizeOf
	        			// 4000, 100 rows and a key sizeOf of 40, the estimate is 8000.
	        			memEstimate += currentHashKey.sizeOf() * buildBatch.size;
	        			// forced is passed as true only while the hash set is still empty.
	        			boolean forced = hashSet.size() == 0;
	        			boolean reserved = false;
	        			// Once spilling has started, every later batch of this partition goes to
	        			// the file, whether or not memory is free.
	        			if (scan != null) {
	        				scan.write(buildBatch);
	        			} else {
	        				if (context.getMemoryManager().allocateMemory(memEstimate, forced)) {
	        					// A batch that is kept is copied, and its estimate is added to the
	        					// reserved total.
	        					buildBatch = buildBatch.copy();
	        					memory += memEstimate;
	        					reserved = true;
	        				}
	        				else {
	    						logger.log(String
								            .format(
								                "Hash Semi Join - partition is full, reverting to scanner. "
                                                + MEMORY_MESSAGE_FORMAT,
								                rt.totalMemory() / 1024 / 1024,
								                MemoryBookKeeper.getAvailableMemory() / 1024 / 1024,
								                (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()))/ 1024 / 1024));
	        					// The batch that fails allocation starts the spill file, and none
	        					// of its rows are added to the hash set.
	        					scan = new FileBasedPersistedResultSet(
	        							buildRowsetInfo.getDataType(), context);
	        					scan.write(buildBatch);
	        				}
	        			}
	        			for(int j = 0; j < buildBatch.size; j++){
	        				int index = j;
	        				if(buildBatch.selectedInUse)
	        					index = buildBatch.selected[j];
	        
	        				boolean ignore = false;
	//	        			nulls are not allowed in the hash table
	        				for(int i = 0; i < buildColumns.length; i++){
	        					if(buildBatch.columns[i].isNull[index]){
	        						ignore = true;
	        						break;
	        					}
	        				}
	        				if(!ignore){
	        					currentHashKey.set(buildBatch, index);
	        				    // Duplicate build keys are skipped, so the set holds each distinct
	        				    // key once. New keys are added only while no spill has started.
	        				    if(hashSet.contains(currentHashKey))
	        				        continue;
	        				    else if (scan == null) {
	    						    hashSet.add(currentHashKey.copy());
	    						    memRequired += currentHashKey.sizeOf();
	        				    }
	        				} else
	        					continue;
	        			}
	    				// The unused part of the estimate is returned. Continuing the example, if
	    				// 30 rows add new keys, the required amount is 4000+1200=5200, so 2800 is
	    				// released.
	    				long memoryToRelease = memEstimate - memRequired;
	    				if (reserved && memoryToRelease > 0) {
	    					context.getMemoryManager().releaseMemory(
	    							memoryToRelease);
	    					memory -= memoryToRelease;
	    				}
	    	        }
	        	}
	        	/**
	        	 * Can be called more than once: the iterator is nulled, the set is emptied, and
	        	 * memory is zeroed after it is returned.
	        	 */
	        	void release(){	        		
	        		try{
	        			if(buildIterator != null)
	        				buildIterator.release();	        			
	        		}catch(Exception ex){
	        			mErrorLogger.log(ex);
	        		}finally{
	                    buildIterator = null;
	        		}
	        		
	        		hashSet.clear();
	        		if (memory > 0) {
	                    context.getMemoryManager().releaseMemory(memory);
	                    memory = 0;
	        		}
	        	}
	        }
		}
	}
}

/*
 * Computes the intersection of two tabular inputs in vectorized batches, with input 0 as the build
 * side and input 1 as the probe side. The build side is loaded into a hash map from row key to a
 * remaining count, one memory-bounded partition at a time. Build batches that do not fit in memory
 * go to a file, which becomes the next partition. Each probe row is looked up in the current
 * partition: a hit emits the row, and an absent key is saved to a probe spill file while more
 * partitions remain. When the probe input ends, the saved probe rows are replayed against the next
 * build partition, until no saved probe rows are left.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XSetOperator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.VectorizedHashKeysSet;

import gnu.trove.map.hash.THashMap;

import java.util.Map;

public class XVectorIntersect extends XSetOperator {

    private static final long serialVersionUID = 1L;


    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorIntersectResultSet(context),getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORINTERSECT;
    }

    /**
     * Result set whose iterator performs the intersection over the two inputs in iResultSets.
     */
    protected class XVectorIntersectResultSet extends XSetOperator.ResultSet implements ITabularResultSet
    {

        public XVectorIntersectResultSet(XDataContext theContext)
        {
            super(theContext);
        }

        public ITabularIterator getTabularIterator()
        {
            return new XVectorIntersectIteratorOther(getDataContext()); 
        }

        /**
         * Pulls probe rows one at a time from probe batches, matches them against the build table
         * and packs matches into the reusable result batch.
         */
        protected class XVectorIntersectIteratorOther extends XVectorTabularIterator
        {
            private static final int BUILD_INDEX = 0;
            private static final int PROBE_INDEX = 1; 

            /**
             * Starts as input 1's iterator and is replaced by an iterator over probeScan each time
             * the probe input ends with saved rows.
             */
            protected ITabularIterator probeIterator;
            protected XVectorRowBatch probeBatch;
            
            protected XVectorRowBatch result; 
 
            protected IRowsetInfo     probeRowsetInfo    = null;
            /**
             * Spill file for probe rows whose key was absent from the current build partition;
             * null when nothing has been saved since the last replay.
             */
            protected FileBasedPersistedResultSet     probeScan    = null;
            /**
             * Number of rows saved from the current probe batch, kept compacted at the front of
             * probeBatch.selected.
             */
            protected int probeScanCurrentBatchSize = 0 ;
            
            protected VectorBuildTable buildTable         = null;    
            
            /**
             * Position within the current probe batch; -1 until the first batch arrives.
             */
            protected int index = -1;

            protected XVectorIntersectIteratorOther(XDataContext context)
            {
                super(context, XVectorIntersect.this.getId(), XVectorIntersectResultSet.this.rowsetInfo);
                try {
                    startTimer();
                    result = XVectorRowBatchUtil.createRowBatch(vContext,
                                 XVectorIntersectResultSet.this.rowsetInfo, context.getLocalCollator());
                    initProbeIteratorAndBuildTable();
                } catch (final RuntimeException e) {
                    // Frees the build table, the probe iterator and any spill file opened before
                    // the failure.
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }
            
            protected void initProbeIteratorAndBuildTable() {
                // probeRowsetInfo must be set before the VectorBuildTable constructor runs,
                // because that constructor compares column types against it.
                probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
                probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();
                buildTable = new VectorBuildTable(BUILD_INDEX);
            }
            
            /**
             * Fills the result batch up to maxBatchSize, replaying saved probe rows against later
             * build partitions as needed inside getNextProbeRow.
             */
            public Object nextBatch() {               
                result.reset();

                while (result.size < result.maxBatchSize && ((probeBatch == null) || !probeBatch.eod)) {
                    getNextProbeRow();
                    if (probeBatch.eod) break;

                    // matchAndDecrement returns -1 when the key is absent from the loaded
                    // partition, 0 when it is present but its count is used up, and 1 when a build
                    // row is consumed. On 0 or 1 the probe row is done for good. On -1 the row is
                    // queued by writeProbeRow (unless this is the last partition), so it can be
                    // matched against build rows that spilled to disk.
                    int match = buildTable.matchAndDecrement();
                    if (match == 0) continue;
                    
                    if (match == 1) {
                             // The probe row is copied rather than the build row, since both carry
                             // the same key.
                             XVectorRowBatchUtil.copyRow(probeBatch.index, probeBatch, result.size,
                                                         result, true);
                            ++result.size;                            
                    }
                    if (match == -1 && !buildTable.lastPartition()) writeProbeRow();
                }
                
                // A partly filled last batch is returned without eod, so the caller gets one more
                // call that returns an empty batch marked eod.
                if (probeBatch.eod && result.size == 0) {
                    result.eod = true;
                }
                return result;                
            }
            
            /**
             * Marks the current probe row for saving by writing its index into
             * probeBatch.selected; the batch is written to probeScan once all its rows are
             * visited. For a batch of 4 rows where rows 0 and 2 are absent, selected becomes [0,
             * 2, 2, 3] with a count of 2, so rows 0 and 2 are written.
             */
            protected void writeProbeRow() {
                if (probeScan == null) {
                    probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(), context);                    
                }
                
                // On the first saved row of a batch with no selection vector, an identity vector
                // is built so getNextProbeRow can keep reading selected[index] for the rows not
                // yet visited.
                if (probeScanCurrentBatchSize == 0 && !probeBatch.selectedInUse) {
                    for (int i = 0; i < probeBatch.size; i++) {
                        probeBatch.selected[i] = i;
                    }
                    probeBatch.selectedInUse = true;
                }
                // The write slot never passes index, so only entries already visited are
                // overwritten.
                probeBatch.selected[probeScanCurrentBatchSize] = probeBatch.index;
                probeScanCurrentBatchSize++;
            }
            
            /**
             * Advances probeBatch.index to the next probe row, fetching new batches and, at the
             * end of the probe input, switching to the saved probe rows and the next build
             * partition.
             */
            protected void getNextProbeRow() {
                for (;;) {
                    if (probeBatch != null && index < probeBatch.size-1) {
                        index++;
                        if (probeBatch.selectedInUse) {
                            probeBatch.index = probeBatch.selected[index];
                        } else {
                            probeBatch.index = index;
                        }
                        return;
                    }
                    if (probeScan != null && probeScanCurrentBatchSize > 0) {
                        // Shrinks the batch to its saved rows before writing, which is why this
                        // must run before the next batch is fetched.
                        probeBatch.size = probeScanCurrentBatchSize;
                        probeScan.write(probeBatch);      
                        probeScanCurrentBatchSize = 0;
                    }            
                    probeBatch = (XVectorRowBatch) probeIterator.nextBatch();
                    if (!probeBatch.eod) {
                        index = 0;
                        if (probeBatch.selectedInUse) {
                            probeBatch.index = probeBatch.selected[index];
                        } else {
                            probeBatch.index = index;
                        }
                        return;                    
                    }
                    
                     probeIterator.release();
                     probeIterator = null;
                    // With nothing saved, probeBatch is left as the eod batch, which ends
                    // nextBatch.
                    if (probeScan == null) {
                        break;
                    }                   
                    probeIterator = probeScan.getVectorizedIterator(probeRowsetInfo, vContext);
                    probeScan = null;
                    // Null forces the loop to fetch the first batch from the replay iterator.
                    probeBatch = null;
                    if (buildTable.lastPartition())
                    {   
                        // Probe rows are saved only when another build partition exists, so
                        // reaching this point breaks that rule.
                        throw new RuntimeException("Incorrect state - build there is no more build partitions, but the probe table is saved");
                    }
                    // The next partition is loaded only after every probe row of the current pass
                    // has been checked against the current one.
                    buildTable.loadNextPartition();                   
                }
                
            }
            
            public long getIndex() {
                return nRows;
            }
            /**
             * Releases the build table, the probe iterator and any probe spill file; a failure in
             * the probe iterator is logged so the remaining cleanup still runs.
             */
            @Override
            public void release()
            {
                if (buildTable != null) {
                    buildTable.release();
                }
                try
                {
                    if (probeIterator != null)
                    {
                        probeIterator.release();
                    }
                }
                catch (final Exception ex)
                {
                    mErrorLogger.log(ex);
                }
                finally
                {
                    probeIterator = null;
                }
                if (probeScan != null) {
                    probeScan.release();
                    probeScan = null;
                }
            }
            
            public Object getVectorizationContext()
            {
                return vContext;
            }

            /**
             * Holds one build partition as a map from key to remaining count, and the iterator
             * that yields the rows of the partitions still to come.
             */
            class VectorBuildTable {

                private   Map<VectorizedHashKeysSet, long[] > hashMap = null;

                private   ITabularIterator buildIterator  = null;
                private   XVectorRowBatch buildBatch;
                
                /**
                 * Bytes granted by the memory manager for the loaded partition, returned when the
                 * next partition loads or on release.
                 */
                long memory = 0; 
                
                private   boolean useFastHash = true;

                private   IRowsetInfo buildRowsetInfo = null;
                // reusable key for looking up probe rows
                private VectorizedHashKeysSet probeKeys = null;

                /**
                 * Defers loading the first partition to the first probe lookup, so an empty probe
                 * input never reads the build side.
                 */
                private boolean first = true;

                VectorBuildTable(int buildIndex) {
                    buildRowsetInfo = iResultSets[buildIndex].getTabularRowsetInfo();
                    buildIterator = iResultSets[buildIndex].getTabularIterator();
                    
                    // fast hashing only when every column has the same type on both inputs
                    for (int i = 0; i < buildRowsetInfo.getNumColumns(); i++) {
                        if (buildRowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode() != probeRowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode()) {
                            useFastHash = false;
                            break;
                        }
                    }
                    hashMap = new THashMap<VectorizedHashKeysSet, long[]>();
                    int probeColumns[] = new int[probeRowsetInfo.getNumColumns()];
                    for(int i = 0; i < probeColumns.length; i++) {
                        probeColumns[i] = i;
                    }
                    probeKeys = new VectorizedHashKeysSet(probeColumns, useFastHash,false);  
                }

                /**
                 * Looks up the current probe row; see nextBatch for the meaning of -1, 0 and 1.
                 */
                public int matchAndDecrement() {
                    if (first) { 
                        first = false;
                        loadNextPartition();
                    }
                    probeKeys.set(probeBatch, probeBatch.index);
                    long [] count = hashMap.get(probeKeys);
                    if(count == null) return -1;
                    if (count[0] == 0) return 0;
                   
                    // With all set, each build copy of a key matches one probe row, so a key held
                    // 3 times on the build side and 5 times on the probe side is emitted 3 times.
                    // Otherwise the first match zeroes the count and the key is emitted once.
                    if (all) {
                        count[0]--;
                    } else {
                        count[0] = 0;
                    }
                    return 1;
                }

                public boolean lastPartition() {
                    // A null buildIterator means no spill file is left, so the loaded partition is
                    // the last one.
                    return buildIterator == null;
                }
                
                /**
                 * Reads build batches into the map until the build iterator ends; once memory is
                 * refused, the rest of the input goes to a new spill file that becomes the next
                 * partition's iterator.
                 */
                private void loadNextPartition() {

                    FileBasedPersistedResultSet scan = null;
                    // Frees the previous partition's map and memory before loading a new one.
                    hashMap.clear();                    
                    if (memory > 0) {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }

                    int buildColumns[] = new int[buildRowsetInfo.getNumColumns()];
                    for(int i = 0; i < buildColumns.length; i++) {
                        buildColumns[i] = i;
                    }
                    VectorizedHashKeysSet currentHashKey = new VectorizedHashKeysSet(buildColumns, useFastHash,false);                    

                    while (true) {
                        try {
                            buildBatch =  (XVectorRowBatch)buildIterator.nextBatch();
                        } catch (final RuntimeException ex) {
                            if (scan != null) {
                                scan.release();
                            }
                            // Calls VectorBuildTable.release, which frees the build iterator, the
                            // map and the reserved memory.
                            release();
                            throw ex;
                        }
                        if (buildBatch.eod) {
                            XVectorContext vc = vContext;
                            
                            // prefer the build iterator's own vectorization context when it has one
                            if (buildIterator instanceof XTabularIterator && null!=((XTabularIterator)buildIterator).getVectorizationContext()) {
                                vc =  (XVectorContext) ((XTabularIterator)buildIterator).getVectorizationContext();
                            }
                            
                            buildIterator.release();
                            buildIterator = null;
                            // Once the spill file becomes buildIterator, lastPartition returns
                            // false; with no spill file, buildIterator stays null and this
                            // partition is the last.
                            if (scan != null) {
                                buildIterator = scan.getVectorizedIterator(buildRowsetInfo, vc);
                                scan = null;
                            }
                            return;
                        }
                        long batchSize = buildBatch.sizeOf();
                        long memRequired = batchSize;
                        long memEstimate = batchSize;                        
                        // The estimate assumes every row adds a new key: for 1000 rows it is the
                        // batch size plus 1000 times a key and list entry.
                        memEstimate += (long) (  currentHashKey.sizeOf() * buildBatch.size
                                                  + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.ARRAYLIST) * buildBatch.size);                        

                        // The forced flag is set only while the map is empty, that is, for the
                        // first batch of each partition.
                        boolean forced = hashMap.size() == 0;
                        if(scan != null) {
                            scan.write(buildBatch);
                        } else if(!context.getMemoryManager().allocateMemory(memEstimate, forced)) {
                            scan = new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(), context);
                            scan.write(buildBatch);
                        } else {
                            // The copy is taken only when memory is granted and the rows stay in
                            // this partition.
                            buildBatch = buildBatch.copy();
                            memory += memEstimate;
                        }
                        for (int j = 0; j < buildBatch.size; j++) {

                            int srcIndex = j;
                            if(buildBatch.selectedInUse) {
                                srcIndex = buildBatch.selected[j];
                            }
                            currentHashKey.set(buildBatch, srcIndex);
                            long [] count = hashMap.get(currentHashKey);
                                
                            // A key already in the map is counted here even for a spilled batch,
                            // so all build copies of that key are matched in this partition; new
                            // keys seen after spilling starts are left to the spill file.
                            if (count != null) {
                                count[0]++;
                            } else { 
                                if (scan == null) {                             
                                    count = new  long[1];
                                    count[0] = 1;
                                    hashMap.put(currentHashKey.copy(), count);
                                    memRequired += (long) (currentHashKey.sizeOf() + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.ARRAYLIST));
                                }                               
                            }
                        }                        
                        // Returns the part of the estimate that no new key used: if only 200 of
                        // 1000 rows added keys, memory for 800 key and list entries is released.
                        long memoryToRelease = memEstimate - memRequired;
                        if (scan == null && memoryToRelease > 0) {
                            context.getMemoryManager().releaseMemory(memoryToRelease);
                            memory -= memoryToRelease;
                        }
                    }
                }
                
                /**
                 * Safe to call more than once, since the iterator is nulled and the memory count
                 * is reset after freeing.
                 */
                void release()
                {
                    try
                    {
                        if (buildIterator != null)
                        {
                            buildIterator.release();
                        }
                    }
                    catch (final Exception ex)
                    {
                        mErrorLogger.log(ex);
                    }
                    finally
                    {
                        buildIterator = null;
                    }
                    hashMap.clear();                   
                    if (memory > 0) {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }
                }                  
            }
        }
    } 
}

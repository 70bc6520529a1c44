package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.runtree.IMemoryAllocator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * SortEngine implements a memory-efficient sort algorithm.
 * <p>
 * To accomodate a large set of data that will not fit into memory, the sort engine
 * will take in as much data as it can hold in memory. When no more memory can be
 * allocated, the rows held in memory are sorted and written as one sorted run to a
 * shared temporary file, and the memory is freed for the next rows.
 * All disk io is sequential.
 *
 * <p>
 * When the rows are read, the runs on disk and the rows remaining in memory
 * are merged: the merge sets are ordered by their current row and the smallest
 * current row is returned.
 */
public class SortEngine {


    /**
     * A MergeSet is a set of sorted rows.
     * The reason for this interface is that there are two different
     * implementations. Depending on the amount of input data, the MergeSet
     * will either be in memory or persisted on disk.
     */
    private interface IMergeSet extends Comparable<Object> {
        /**
         * returns the current row
         */
        IRow current();
        
        /**
         * Release all storage used by this merge set.
         */
        void release();
        
        boolean isEmpty();

        /**
         * Move past the current row.
         */
        void mark();

    }

    private class MemoryMergeSet extends ArrayList<IRow> implements IMergeSet {
        private static final long serialVersionUID = -6446371798815874916L;
        /**
         * Below 256000 bytes held, allocation is forced so each run holds a minimum number of rows
         * before it spills.
         */
        private static final int MIN_MEMORY_ALLOCATION = 256000;// allocation is forced below this many bytes
        private boolean isSorted = false;
        long sizeOf = 0; //computed when a row is added in.
        int currentRow = 0;

        public boolean add(IRow row) {
            int rowSize = row.sizeOf();
            // False means the memory manager refused and the row was not added; the caller then
            // spills this set.
            if (memManager.allocateMemory(rowSize, sizeOf < MIN_MEMORY_ALLOCATION)){
                super.add(row);
                sizeOf += rowSize;
                return true;
                }
            else
                return false;
        }

        public int compareTo(Object o) {
            IMergeSet other = (IMergeSet) o;
            return comparator.compare(current(), other.current());
        }

        private IRow  next(){

            if (currentRow == this.size())
                return null;

            // The slot is nulled and its memory released at once so consumed rows can be garbage
            // collected.
            IRow row = get(currentRow);
            set(currentRow, null);
            int rowSize = row.sizeOf();
            sizeOf -= rowSize;
            memManager.releaseMemory(rowSize);

            currentRow ++;

            // Returns the new current row, not the one just consumed.
            return current();
        }
        public IRow current() {
            if (currentRow == this.size() )
                return null;

            // Sorting happens lazily on the first read, after all writes have been added.
            if (!isSorted) {
                Collections.sort(this, comparator);
                isSorted = true;
            }
            return get(currentRow);
        }

        public void release() {
            super.clear();
            this.trimToSize();
            memManager.releaseMemory(sizeOf);
            sizeOf = 0;
            isSorted = false;
            currentRow = 0;
        }

        public boolean isEmpty(){
            // True when every row has been consumed, not when the list has no entries.
            return currentRow == this.size();
        }

        public void mark () {
            next();
        }
    }


    private class PersistedMergeSet implements IMergeSet {

        /**
         * Each run is written in sequence into the shared file, so a run is read from its start
         * offset for numRows rows.
         */
        private XTabularIterator iterator; // reads this run from the shared storage
        private IRow currentRow;
        int numRows;
        /**
         * Offset of this run's first row in the shared file; -1 until one row has been written.
         */
        long firstRowOffset = -1; // a beginning position in the storage

        PersistedMergeSet(MemoryMergeSet rowset) {
            Collections.sort(rowset, comparator);

            if (sharedBucket == null) {
                sharedBucket = new FileBasedPersistedResultSet(rowsetInfo.getDataType(), context);
            }

            for (IRow memRow : rowset) {
                if (firstRowOffset<0)
                    firstRowOffset = sharedBucket.write(memRow);
                else
                    sharedBucket.write(memRow);
            }

            numRows = rowset.size();

            // Empties the memory set and returns its memory so it can take the next rows.
            rowset.release();
        }

        public int compareTo(Object o) {
            IMergeSet other = (IMergeSet) o;
            return comparator.compare(current(), other.current());
        }

        private IRow next(){

            // Bounds the read to this run's row count, since the iterator continues into later
            // runs in the same file.
            if (numRows-- > 0 ) {               
                if (iterator == null)
                    iterator = sharedBucket.getIterator(firstRowOffset);
                
                currentRow = (IRow) iterator.next();
            }
            else
                currentRow = null;
            
            return currentRow;
        }
        public IRow current() {
           
            // The iterator is opened lazily, so a run opens its file iterator only when first
            // read.
            if (iterator == null || currentRow == null) {
                next();
            }
            
            return currentRow;
           
        }

        public void release() {
            if (iterator != null) 
                iterator.release();//do not release the sharedBucket
            iterator = null;
            currentRow = null;
        }

        public boolean isEmpty(){
            return numRows==0;
        }
        
        public void mark () {
            // Clearing the row makes the next current() read one more row.
            currentRow = null; //simulate a call of next. But save some CPU cycles.
        }
        
    }


    private FileBasedPersistedResultSet sharedBucket;
    /**
     * Reused for every run: a spilled set is emptied and then filled again.
     */
    private MemoryMergeSet rowsInMemory = new MemoryMergeSet();
    private ArrayList<IMergeSet> mergeSets = new ArrayList<IMergeSet>();
    private IRowsetInfo rowsetInfo;
    private XDataContext context;
    private RowComparator comparator;
    private boolean noDupFlag;
    private IRow lastRow;
    

    private IMemoryAllocator memManager;

    public SortEngine(XDataContext aContext, IRowsetInfo aRowsetInfo, RowComparator aRowComparator,
        boolean aNoDupFlag) {
        rowsetInfo = aRowsetInfo;
        context = aContext;
        comparator = aRowComparator;
        noDupFlag = aNoDupFlag;
        memManager = context.getMemoryManager();
    }

    /**
     * Write out some data to the Sort Engine. If there is room in memory, though it will go there,
     * If however, there is no room in memory, the SortEngine will make a memory set out of the values there
     * and persist that to a PersistedResultSet and freeup the memory storage space.
     */
    public void write (IRow row){

        // On refusal the full set is sorted and spilled, then the row is added again into the
        // emptied set, which cannot fail when empty because allocation is forced.
        if (!rowsInMemory.add(row)) {
            long before = 0;

            before = System.currentTimeMillis();

            mergeSets.add(new PersistedMergeSet (rowsInMemory));

            sortTimeAccumulator += (System.currentTimeMillis()- before);

            rowsInMemory.add(row);
        }
    }

    /**
     * return the next row from the data set.
     */
    public IRow next() {
        // add the rows still in memory as the last merge set

        if ( !frozen ) {
            // Only done on the first read; write() after that would add rows to a set already
            // being merged.
            mergeSets.add(rowsInMemory);
            frozen = true;
        }

        long before = System.currentTimeMillis();


        boolean duplicate = true;
        IRow result;

        do {
            result = nextRow();
            // With noDupFlag, rows equal to the last returned row are skipped; this relies on
            // merged rows coming out in comparator order.
            duplicate = noDupFlag && result!=null && (lastRow!=null) && comparator.compare(result, lastRow)==0;
        } while (duplicate);

        if (noDupFlag && result!=null) {
            // A copy is kept because the persisted iterator reuses the returned row object.
            lastRow = (IRow)result.copy();
        }

        long now = System.currentTimeMillis();

        sortTimeAccumulator += now-before;

        return result;
    }

    boolean frozen = false;

    private IRow nextRow() {

        // do a merge on the remaining items...
        if (mergeSets.isEmpty()){
            return null;
        }
        if (mergeSets.size() > 1) { //with only 1 merge set left, no need to do comparison and sort.
            // The sets are sorted by their current rows; a set with no current row would pass null
            // to the comparator.
            Collections.sort(mergeSets); // orders the merge sets by their current row
        }

        // the first merge set now holds the smallest current row;
        // consume it and move that set forward

        IMergeSet  mergeSet = mergeSets.get(0);
        IRow result = mergeSet.current();
        mergeSet.mark();

        if (mergeSet.isEmpty()) {
            mergeSet.release();
            // Exhausted sets are dropped so the merge only compares live runs.
            mergeSets.remove (mergeSet);
        }
        return result;
    }

    private long sortTimeAccumulator = 0;

    /**
     * Close resources: releases all merge sets, the shared disk storage
     * and the rows held in memory.
     */
    public void release() {
        for(IMergeSet mergeSet: mergeSets){
            mergeSet.release();
        }
       
        if (sharedBucket != null) {
            // Releasing the shared file throws if any run iterator is still open, so the merge
            // sets are released before it.
            sharedBucket.release();
            sharedBucket = null;
        }

        rowsInMemory.release();
    }

    public long getSortTimeInMillis() {
        return sortTimeAccumulator;
    }
}

package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.util.HashSet;

/**
 * The DuplicateEliminator iterator removes duplicate rows over a potentially
 * large data set. The algorithm basically follows this logic
 * <p>
 * <br>for the first N rows returned, stick them in a hash set and return them.
 * <br>when you get a row that's a duplicate of a row in the hash set,
 *   skip over it and iterate again
 * <br>when you run out of memory(i.e.new space can't be allocated),
 *   persist the remaining rows in a PersistedResultSet. Don't return
 *   any of the extra rows.
 * <br>clear out the hash set
 * <br>go through the PersistedResultSet and eliminate duplicate items from the remaining rows.
 *    Skip over duplicates. return the rest
 */
public class DuplicateEliminator extends XTabularIterator {

    /**
     * Holds copies of the keys of every distinct row returned so far; lookups use a single reused
     * probe object, so each stored entry must be a copy.
     */
    private HashSet<HashKeysSet> hashSet;

    // memory held by hash set. Needs to be released on release()
    private long memory = 0;

    private XTabularIterator tabIt = null;
    private IRowsetInfo iResultSetInfo = null;

    public DuplicateEliminator(XDataContext context, XTabularIterator theInputIterator, IRowsetInfo theIResultSetInfo) {
        super(context, new Integer(-1));
        tabIt = theInputIterator;
        iResultSetInfo = theIResultSetInfo;

        hashSet = new HashSet<HashKeysSet>(INITIAL_CAPACITY);

        // One reusable probe sized to the full row width; set(IRow) fills every column, so input
        // rows must have exactly getNumColumns() columns.
        inputRowKeys = new HashKeysSet(iResultSetInfo.getNumColumns(), context.getLocalCollator(), true);
    }

    private IRow result;
    private IRow inputRow;
    private static final int  INITIAL_CAPACITY = 1000;

    private HashKeysSet inputRowKeys = null;

    public Object nextImpl() {

        while (true){
            try{
                // Once makeScan has run, tabIt reads the persisted rows instead of the original
                // input.
                inputRow = (IRow)tabIt.next();

            }
            catch (OperationCanceledException oce){
                // Frees the hash set memory and the input before passing a cancel on.
                release();
                throw oce;
            }

            if (inputRow == null) {
                // we have run out of data in our input
                // return null and release our localResources
                tabIt.release();
                // Nulled so that a later release() does not release the input a second time.
                tabIt = null;
                return null;
            }

            // Overwrites the shared probe; it is only valid until the next row is read.
            inputRowKeys.set(inputRow);

            boolean exists = hashSet.contains(inputRowKeys);

            if (!exists) {

                long memRequired = inputRowKeys.sizeOf();
                // The first entry of an empty set is forced so at least one row always gets
                // through, even under memory pressure.
                boolean forced = !(hashSet.size() > 0);
                if (context.getMemoryManager().allocateMemory(memRequired, forced)) {
                    // A copy is stored because inputRowKeys is refilled for every row.
                    hashSet.add(inputRowKeys.copy());
                    memory += memRequired;
                    result = inputRow;

                    nRows++;
                    return result;
                }
                else {
                    // The row that failed to allocate is not returned here; makeScan persists it
                    // and the loop goes on reading the persisted rows.
                    makeScan();
                }
            }
        }
    }

    // scans through the rest of the input and
    // stores the values that don't exist in the set
    private void makeScan(){

        // create a disk-based storage to hold the values
        IPersistedResultSet scan = (IPersistedResultSet)
            (new FileBasedPersistedResultSet( iResultSetInfo.getDataType(), context));

        // Each pass writes one row not yet in the set, then skips rows already in the set until it
        // reaches the next such row or the end of input.
        while(true){

            // write the last row from the input, the row that didn't exist in the set
            scan.write(inputRow);

            // now loops until it finds a new row
            while (true){

                try{
                    // Duplicates of rows in the set are dropped here, so the persisted file only
                    // holds candidates; duplicates among them are removed on the next pass.
                    inputRow = (IRow)tabIt.next();
                }catch (XQERuntimeException e){

                    //release the resource before the exception carries on 
                    scan.release();
                    throw e;
                }

                if (inputRow == null){
                    break;    // end of data
                }

                inputRowKeys.set(inputRow);

                boolean exists = hashSet.contains(inputRowKeys);

                if (!exists) {
                    break;
                }
            }

            if (inputRow == null) {
                // the input is exhausted; continue from the persisted rows
                // with an empty hash set
                tabIt.release();
                // The file is released by its iterator when that iterator is released, as no other
                // iterator is open on it.
                tabIt = scan.getIterator();
                // Emptied so that persisted rows are checked only against each other, and they
                // were never returned before.
                hashSet.clear();

                // The charge for the cleared set is returned now, so the persisted pass starts
                // with a fresh memory budget.
                if (memory > 0) {
                    context.getMemoryManager().releaseMemory(memory);
                    memory = 0;
                }
                break;
            }
        }
    }

    /** Returns -1 because unordered*/
    public long getIndex() {
        return -1;
    }

    public void release()
    {
        if (tabIt != null)
        {
            tabIt.release();
            tabIt = null;
        }
        result = null;
        inputRow = null;
        // After release the iterator cannot be used again, since nextImpl would fail on the null
        // set.
        hashSet = null;

        if (memory > 0){
            context.getMemoryManager().releaseMemory(memory);
            memory = 0;
        }

        super.release();
    }
}

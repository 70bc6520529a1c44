package com.soldavel.runtree;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.soldavel.util.thread.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts rows in memory while the memory budget allows; otherwise spills them into a
 * DynamicSortedSet and reads them back from its sorted file. With noDuplicates set, only the first
 * of each run of rows that compare equal is returned.
 */
public class SortIterator extends AbstractIterator
{

    // Memory size of a chunk
    private static final int MEMORY_CHUNK_SIZE = 500000;

    private static final int INITIAL_CHUNK_SIZE = 1000;
    // Overhead allocated for a memory array
    private static final int ARRAY_OVERHEAD = 56;

    private Comparator<IValue> rowComparator;
    private boolean memoryOnly;
    private int numRows;
    private List<IValue> memoryList;
    private BufferedDataInputStream inputStream;
    private RowValue result;
    private IValue[] memoryArray;
    private IValue keyRow;
    private XTabularIterator tabIt;
    private boolean sorted;
    private boolean noDuplicates;
    private DynamicSortedSet sortedSet;
    private XDataContext context;
    private Integer sortWaitObject;
    // Sorting elapsed time expressed in nanoseconds
    protected long sortTime;
    // Reading elapsed tiem expressed in nanoseconds
    protected long readTime;
    // Wait elapsed time expressed in nanoseconds
    protected long waitTime;
    // If there was an exception thrown during sort
    private Throwable exception;
    private IRowsetInfo rowsetInfo;

    /**
     * Create a SortIterator which reads the input iterator, sorts the rows using the specified comparator then iterates through them.
     *
     * @param aTabIt         The iterator to read the unsorted rows
     * @param aRowComparator The comparator used to sort rows
     * @param noDupFlag      no duplicates flag
     */
    public SortIterator(XDataContext theContext, IRowsetInfo theRowsetInfo, XTabularIterator aTabIt, RowComparator aRowComparator, boolean noDupFlag)
    {
        // The chunk size passed to the base class governs memory accounting; allocateMemory,
        // releaseMemory, memUsed and nRows come from AbstractIterator.
        super(theContext, MEMORY_CHUNK_SIZE, false);
        rowsetInfo = theRowsetInfo;
        tabIt = aTabIt;
        rowComparator = aRowComparator;
        context = theContext;

        nRows = 0;
        sorted = false;
        noDuplicates = noDupFlag;
        // With threads the sort starts at construction, so reading from tabIt overlaps with
        // whatever the caller does before the first nextImpl call.
        if (context.useThreads())
        {
            backgroundSort();
        }

    }

    /**
     * Fork a thread which sorts the input rows in the background.
     */
    protected void backgroundSort()
    {
        // The lock object must exist before the job is submitted, because prepare uses a non-null
        // sortWaitObject to tell background mode from inline mode.
        sortWaitObject = new Integer(0);

        Runnable job = new LoadThread(new StringBuilder("Sort (").append(Thread.currentThread().getName()).append(")").toString());
        ThreadPool.getInstance().runJob(job);
    }

    /**
     * Asynchronously sort the input.
     */
    private class LoadThread extends Thread
    {
        public LoadThread(String name)
        {
            super(name);
        }

        /**
         * Asynchronously sort the input.
         */
        public void run()         {
            long start = System.nanoTime();
            try{
                // Any Throwable is captured rather than lost in the pool thread; prepare rethrows
                // it wrapped in XQERuntimeException.
                SortIterator.this.sort();
            }catch (Throwable e)
            {
                SortIterator.this.exception = e;
            }
            SortIterator.this.sortTime = (System.nanoTime() - start);
            
            // notify is issued even on failure so that a waiting prepare wakes and sees the
            // exception.
            synchronized (sortWaitObject)
            {
                sortWaitObject.notify();
            }
        }
    }

    /**
     * Get next row or null if done. Calls allow removing duplicates.
     *
     * @return An IRow or null.
     */

    public Object nextImpl()
    {

        // The first call blocks until the sort finishes, or runs the sort inline when no
        // background job was started.
        if (!sorted)
        {
            prepare();
        }
        if (memoryOnly)
        {
            if (nRows < memoryArray.length)
            {
                if (noDuplicates)
                {
                    // keyRow is unset before the first row, so the duplicate check starts only
                    // from the second row.
                    if (nRows > 0)
                    {
                        // Skip the rows equal to the last returned one
                        while (rowComparator.compare(keyRow, memoryArray[nRows]) == 0)
                        {
                            if (++nRows == memoryArray.length)
                            {
                                return null;
                            }
                        }
                    }
                    // A copy is kept because the returned row may be changed by the caller, and in
                    // disk mode result is reused for every read.
                    keyRow = (IValue) memoryArray[nRows].copy();
                }

                return memoryArray[nRows++];

            }
            else
            {
                return null;
            }
        }

        // Try to read from the buffered input stream
        try
        {
            // In disk mode a single RowValue is refilled on each read, so a returned row is valid
            // only until the next call.
            if (!inputStream.readValue(context, result))
            {
                return null; // done
            }

            if (noDuplicates)
            {
                if (nRows > 0)
                {
                    // Skip the rows equal to the last returned one
                    while (rowComparator.compare(keyRow, result) == 0)
                    {
                        // nRows also counts skipped duplicates, so getIndex reports input rows
                        // consumed, not distinct rows returned.
                        nRows++;
                        if (!inputStream.readValue(context, result))
                        {
                            return null;
                        }
                    }
                }
                keyRow = (IRow) result.copy();
            }
            nRows++;
            return result;
        }
        catch (IOException e)
        {
            throw new XQERuntimeException(e);
        } // Error
    }

    public long getIndex() { return this.nRows; }

    /**
     * Prepare for iteration, start sorting.
     */
    private void prepare()
    {
        if (sortWaitObject != null)
        {
            // Wait for the sort to complete
            synchronized (sortWaitObject)
            {
                long start = System.nanoTime();
                try
                {
                    // The loop re-checks sorted and exception after each wakeup, so a notify sent
                    // before the wait starts is handled by the flag and not missed.
                    while (!sorted)
                    {
                        // If there was an exception, throw it here
                        if (exception != null)
                        {
                            throw new XQERuntimeException(exception);
                        }

                        try
                        {
                            sortWaitObject.wait();
                        }
                        catch (InterruptedException e)
                        {
                            exception = null;
                        }
                    }
                }
                finally
                {
                    waitTime += System.nanoTime() - start;
                }

            }
        }
        else
        {
            long start = System.nanoTime();
            try
            {
                sort();
            }
            finally
            {
                sortTime = System.nanoTime() - start;
            }
        }
    }

    /**
     * Sort the input, in memory when possible, otherwise through a sorted set on disk.
     */
    private void sort()
    {

        // When force2Disk is set, the memory phase is skipped and numRows stays 0, so nothing is
        // copied from memoryList below.
        if (!context.force2Disk())
        {

            memoryList = new ArrayList<IValue>(INITIAL_CHUNK_SIZE);

            // Try to keep all the rows in memory
            memoryOnly = true;
            // Force an initial allocation
            allocateMemory(4080L, true);

            IRow aValue;
            try
            {

                do
                {

                    aValue = (IRow) tabIt.next();
                    if (aValue == null)
                    {
                        // Everything was read into memory
                        memoryArray = new RowValue[memoryList.size()];
                        memoryList.toArray(memoryArray);

                        // In an ideal implementation, here we should deallocate memory used by memoryArray and then will try
                        // to allocate for the sorted file. In order to keep the current implementation simple, we'll just
                        // allocate the size of the newly reserved memoryArray
                        long memRequired = ARRAY_OVERHEAD + (memoryList.size() * 4);
                        allocateMemory(memRequired, true);

                        // Sort the array in memory
                        Arrays.sort(memoryArray, 0, memoryList.size(), rowComparator);
                        memoryList = null;

                        releaseMemory(memRequired);

                        sorted = true;
                        return;
                    }

                    // Rows are copied because the input iterator may reuse its row object between
                    // next calls.
                    aValue = (IRow) aValue.copy();
                    memoryList.add(aValue);
                    numRows++;
                    // Trying to allocate memory but not forcing
                } while (allocateMemory(aValue.sizeOf() + 4, false));
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            // If we are here, it means we need to sort externally and write the data in the sortedset
        }

        // Reached either by force2Disk or by running out of memory. In the second case memoryList
        // holds numRows rows that must be written first.
        memoryOnly = false;
        IDataType rDataType = rowsetInfo.getDataType();
        result = (RowValue) rDataType.createValue(context.getLocalCollator());

        int chunkSize = INITIAL_CHUNK_SIZE;
        sortedSet = new DynamicSortedSet(context, rDataType, rowComparator, chunkSize);
        RowValue[] chunk = new RowValue[chunkSize];
        // Write the rows already held in memory to the sorted set
        try
        {

            for (int i = 0; i < numRows; i++)
            {
                sortedSet.write(chunk, (RowValue)memoryList.get(i));
            }
            memoryList = null;
            // Releases everything accounted so far, including the per-row reservations made while
            // filling memoryList.
            releaseMemory(memUsed);
            while (true)
            {
                RowValue aValue = (RowValue) tabIt.next();
                if (aValue == null)
                {
                    break;
                }
                sortedSet.write(chunk, aValue);
                numRows++;
            }
            // Writes out the partly filled last chunk; without this, up to chunkSize-1 rows would
            // be lost.
            sortedSet.flush(chunk);
            memoryList = null;

            // Done with in memory sorting, will merge the files already on disk
            sorted = true;

            // Create a buffered inputStream from it at this point
            inputStream = new BufferedDataInputStream(sortedSet.getSortedFile());
            
        }
        catch (IOException e)
        {
            throw new XQERuntimeException(e);
        }
       

    }

    /**
     * Cleanup removing any temporary files created.
     */
    public void release()
    {
        // Remove final file and any memory used
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                // A failed close is ignored so that the sorted set's files and the memory are
                // still released.
                inputStream = null;
            }
        }
        if (sortedSet != null)
        {
            sortedSet.release();
            sortedSet = null;
        }
        // Release any memory used
        releaseMemory(memUsed);

        rowsetInfo = null;
        result = null;
        memoryArray = null;
    }
}

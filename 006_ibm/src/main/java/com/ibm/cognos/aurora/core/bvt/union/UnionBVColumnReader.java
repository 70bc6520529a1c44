/*
 * Joins several column readers into one column. next() reads each reader to its end in turn and
 * moves on when that reader throws EOFException. get() maps a record number onto one reader
 * through the running total of extents. The cursor mCurrent is used only by next() and reset(), so
 * get() never moves it. close() closes every reader even when some fail.
 */
package com.ibm.cognos.aurora.core.bvt.union;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the values of several columns one after the other; by record number too when each
 * column's length (extent) is known.
 */
public class UnionBVColumnReader implements IBVColumnReader
{
    private final IBVColumnReader[] mReaders;
    /**
     * Holds one length per reader, in the same order as mReaders; only get() reads it.
     */
    private final long[] mExtents;
    private final boolean mRandomAccess;
    /**
     * Holds the index of the reader next() draws from; it starts at 0 and only reset() moves it
     * back.
     */
    private int mCurrent;

    public UnionBVColumnReader(IBVColumnReader[] readers, long[] extents, boolean randomAccess)
    {
        mReaders = readers;
        mExtents = extents;
        mRandomAccess = randomAccess;
    }

    public IValue next() throws IOException
    {
        while (mCurrent < mReaders.length)
        {
            try
            {
                return mReaders[mCurrent].next();
            }
            catch (EOFException ex)
            {
                // EOFException marks this reader as used up. A reader with no values is passed
                // over at once, and after the last one the loop ends in EOFException.
                mCurrent++;
            }
        }
        throw new EOFException();
    }

    public IValue get(long index) throws IOException
    {
        if (!mRandomAccess)
        {
            throw new UnsupportedOperationException("Column is not random access");
        }
        long start = 0;
        for (int i = 0; i < mReaders.length; i++)
        {
            // Example: with extents {3, 5} and index 4, the test 4 < 3 fails and start becomes 3;
            // then 4 < 8 holds, so reader 1 gets local index 1.
            if (index < start + mExtents[i])
            {
                return mReaders[i].get(index - start);
            }
            start += mExtents[i];
        }
        // Reached when the index is at or past the sum of all extents.
        throw new EOFException();
    }

    public void reset() throws IOException
    {
        for (IBVColumnReader r : mReaders)
        {
            r.reset();
        }
        // Set back to 0 after the readers are reset, so next() starts again from the first reader.
        mCurrent = 0;
    }

    public void close() throws IOException
    {
        // Keeps only the first failure and throws it after every reader has had its close()
        // called; later failures are dropped.
        IOException first = null;
        for (IBVColumnReader r : mReaders)
        {
            try
            {
                r.close();
            }
            catch (IOException ex)
            {
                if (first == null)
                {
                    first = ex;
                }
            }
        }
        if (first != null)
        {
            throw first;
        }
    }
}

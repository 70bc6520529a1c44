/*
 * Adapts an IBVTableReader into a row iterator whose length is the row count given by the caller,
 * not an end detected from the reader. Each next() pulls one row from the reader, and reader
 * IOExceptions surface as unchecked RuntimeExceptions. reset() rewinds both the counter and the
 * reader.
 */
package com.ibm.cognos.aurora.core.bvt;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IValueTupleIterator;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * An iterator over rows in a BVTable
 */
public class BVTableIteratorAdapter implements IValueTupleIterator {

    private final IBVTableReader mReader;
    private final long mNumRows;
    /**
     * Zero-based count of rows handed out so far; with numRows 3, hasNext is true at 0, 1 and 2.
     */
    private long mNextRow;
    
    public BVTableIteratorAdapter(IBVTableReader reader, long numRows) {
        mReader = reader;
        mNumRows = numRows;
        mNextRow = 0;
    }
    
    public boolean hasNext() {
        return mNextRow < mNumRows;
    }

    public IValue[] next() {
        if (mNextRow >= mNumRows) {
            throw new NoSuchElementException();
        }
        try {
            // Advanced before the read, so a read that throws still counts as consumed.
            mNextRow++;
            return mReader.nextRow();
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void reset() {
        mNextRow = 0;
        try {
            mReader.reset();
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void close() {
        try {
            mReader.close();
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}

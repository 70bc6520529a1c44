/*
 * Presents an array of columns as one read-only column. The record count is the sum of the
 * sub-column counts, and random access holds only if every sub-column allows it; both are fixed at
 * construction. openReader opens one reader per sub-column and hands them to UnionBVColumnReader.
 * The inner iterator wraps such a reader and is bounded by the summed count. Every mutating
 * operation throws UnsupportedOperationException.
 */
package com.ibm.cognos.aurora.core.bvt.union;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.core.bvt.IBVColumn;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * An IBVColumn that returns the elements in a collection of underlying BV
 * columns.
 */
public class UnionBVColumn implements IBVColumn {

    private final IBVColumn[] mSubColumns;
    /**
     * Computed once in the constructor, so records added to a sub-column afterwards are not
     * counted by hasNext.
     */
    private final long mRecordCount;
    private final boolean mRandomAccess;

    public UnionBVColumn(IBVColumn[] subColumns) {
        mSubColumns = subColumns;

        // For sub-columns with 3 and 5 records, one without random access, this yields 8 records
        // and no random access. An empty array yields 0 records with random access.
        long recordCount = 0;
        boolean isRandomAccess = true;
        for (IBVColumn col : mSubColumns) {
            recordCount += col.getRecordCount();
            isRandomAccess &= col.isRandomAccess();
        }
        mRecordCount = recordCount;
        mRandomAccess = isRandomAccess;
    }

    public boolean isRandomAccess() {
        return mRandomAccess;
    }

    public long getRecordCount() {
        return mRecordCount;
    }

    /**
     * Appending is rejected because the union only reads the sub-columns it was given.
     */
    public IBVColumnAppender openAppender() throws IOException {
        throw new UnsupportedOperationException();
    }

    public IBVColumnReader openReader() throws IOException {
        IBVColumnReader[] subReaders = new IBVColumnReader[mSubColumns.length];
        // Entries stay 0 when random access is off, since new long arrays are zero-filled.
        // Otherwise, with counts 3 and 5, the extents are [3, 5].
        long[] extents = new long[mSubColumns.length];
        for (int i = 0; i < mSubColumns.length; i++) {
            subReaders[i] = mSubColumns[i].openReader();
            if (mRandomAccess) {
                extents[i] = mSubColumns[i].getRecordCount();
            }
        }
        return new UnionBVColumnReader(subReaders, extents, mRandomAccess);
    }

    public IValueIterator openIterator() throws IOException {
        return new Iter(openReader());
    }

    public void copyFrom(IBVColumn source) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void clear() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        throw new UnsupportedOperationException();
    }

    /**
     * An iterator over values in a union column. The iterator is guaranteed to
     * traverse every value in the column.
     */
    private final class Iter implements IValueIterator {

        private final IBVColumnReader mReader;
        private long mNextIndex;

        Iter(IBVColumnReader reader) {
            mReader = reader;
            mNextIndex = 0;
        }

        public boolean hasNext() {
            // Uses the enclosing column's summed count, not the reader's own end, to decide when
            // iteration stops.
            return mNextIndex < mRecordCount;
        }

        public IValue next() {
            if (mNextIndex >= mRecordCount) {
                throw new NoSuchElementException();
            }
            try {
                IValue v = mReader.next();
                // The position moves only after a successful read, so an IOException leaves the
                // count unchanged.
                mNextIndex++;
                return v;
            }
            catch(IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        public void reset() {
            mNextIndex = 0;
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

}

/*
 * Holds a column's values in an in-memory ArrayList, whose size is the record count. Appenders and
 * readers are constructed over that list, and the inner iterator walks it directly. copyFrom
 * empties the list before refilling it, while clear and dispose only empty it.
 */
package com.ibm.cognos.aurora.core.bvt.heap;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.core.bvt.IBVColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A column of values held locally on the heap, not backed by any file.
 */
public class HeapBVColumn implements IBVColumn {

    private final List<IValue> mElements;

    public HeapBVColumn() {
        mElements = new ArrayList<IValue>();
    }

    /**
     * Positional access is always available because the values live in a list.
     */
    public boolean isRandomAccess() {
        return true;
    }

    public long getRecordCount() {
        return mElements.size();
    }

    public HeapBVColumnAppender openAppender() throws IOException {
        return new HeapBVColumnAppender(mElements);
    }

    public HeapBVColumnReader openReader() throws IOException {
        return new HeapBVColumnReader(mElements);
    }

    public IValueIterator openIterator() throws IOException {
        return new Iter();
    }

    public void copyFrom(IBVColumn source) throws IOException {
        // Emptying first makes the copy replace the current values instead of appending to them.
        mElements.clear();
        if (source instanceof HeapBVColumn) {
            // Copies the element references, not the IValue objects themselves.
            mElements.addAll(((HeapBVColumn) source).mElements);
        }
        else {
            IValueIterator iter = source.openIterator();
            try {
                while (iter.hasNext()) {
                    mElements.add(iter.next());
                }
            }
            finally {
                // Closed in finally so the source iterator is released even if reading a value
                // fails.
                iter.close();
            }
        }
    }

    public void clear() throws IOException {
        mElements.clear();
    }

    public void dispose() {
        mElements.clear();
    }

    private final class Iter implements IValueIterator {

        private Iterator<IValue> mSource;

        Iter() {
            mSource = mElements.iterator();
        }

        public boolean hasNext() {
            return mSource.hasNext();
        }

        public IValue next() {
            return mSource.next();
        }

        public void reset() {
            // Rewinding means starting a fresh list iterator from the first element.
            mSource = mElements.iterator();
        }

        public void close() {}
    }

}

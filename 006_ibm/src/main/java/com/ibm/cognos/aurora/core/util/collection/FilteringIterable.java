/*
 * Wraps a source iterable and a filter. Each iterator reads the source lazily and tests items only
 * when hasNext or next needs one. Items that fail the filter are read and dropped, never returned.
 */
package com.ibm.cognos.aurora.core.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The items of another iterable that pass a filter, found as the iteration goes.
 */
public class FilteringIterable<T> implements Iterable<T>
{
    private final Iterable<T> mSource;
    private final IFilter<T> mFilter;

    public FilteringIterable(Iterable<T> source, IFilter<T> filter)
    {
        mSource = source;
        mFilter = filter;
    }

    public Iterator<T> iterator()
    {
        final Iterator<T> it = mSource.iterator();
        return new Iterator<T>()
        {
            private T mNext;
            private boolean mHasNext;

            public boolean hasNext()
            {
                // Reads ahead until an item passes and caches it; repeated hasNext calls then
                // reuse that item without advancing the source.
                while (!mHasNext && it.hasNext())
                {
                    T item = it.next();
                    if (mFilter.passes(item))
                    {
                        mNext = item;
                        mHasNext = true;
                    }
                }
                return mHasNext;
            }

            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                // Clearing the cache lets the next hasNext read further; e.g. source 1, 2, 3 with
                // an even-number filter yields 2 once, and then hasNext is false.
                mHasNext = false;
                T item = mNext;
                mNext = null;
                return item;
            }

            public void remove()
            {
                // Refused because the source may already have been read past the returned item.
                throw new UnsupportedOperationException();
            }
        };
    }
}

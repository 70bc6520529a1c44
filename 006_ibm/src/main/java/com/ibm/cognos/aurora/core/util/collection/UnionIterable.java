/*
 * Chains the iterables of a collection in the collection's own order, opening each part's iterator
 * only when the previous one runs out.
 */
package com.ibm.cognos.aurora.core.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The items of several iterables one after the other.
 */
public class UnionIterable<T> implements Iterable<T>
{
    private final Collection<? extends Iterable<T>> mParts;

    public UnionIterable(Collection<? extends Iterable<T>> parts)
    {
        mParts = parts;
    }

    public Iterator<T> iterator()
    {
        final Iterator<? extends Iterable<T>> parts = mParts.iterator();
        return new Iterator<T>()
        {
            private Iterator<T> mCurrent;

            public boolean hasNext()
            {
                // Loops past empty parts; e.g. parts [], [a], [] yield a and then stop, with
                // mCurrent left on the last, exhausted iterator.
                while ((mCurrent == null || !mCurrent.hasNext()) && parts.hasNext())
                {
                    mCurrent = parts.next().iterator();
                }
                // mCurrent is still null when the collection has no parts at all.
                return mCurrent != null && mCurrent.hasNext();
            }

            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                return mCurrent.next();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
}

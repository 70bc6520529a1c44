package com.norbevia.xqe.util;

import java.util.Iterator;

/**
 * Closable iterator over a plain iterator; closing it does nothing, since the iterator holds no
 * resource.
 */
public class ClosableIteratorFromIterator<E> implements ClosableIterator<E>
{
    private final Iterator<E> iterator;

    public ClosableIteratorFromIterator(Iterator<E> iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    public E next()
    {
        return iterator.next();
    }

    public void remove()
    {
        // Delegates to the wrapped iterator, which may itself refuse removal.
        iterator.remove();
    }

    /**
     * Nothing to release.
     */
    public void close()
    {
    }
}

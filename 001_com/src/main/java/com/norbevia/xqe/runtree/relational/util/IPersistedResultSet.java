package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.runtree.XTabularIterator;

/**
 * An interface for storing data to a persisted result set. This interface is very simple.
 * <ol>
 * <li> {@link #write} returns a (long) position in the file
 * <li> {@link #getIterator} gets an iterator for the beginning
 * <li>{@link #getIterator(long)} gets an iterator for a position other than the beginning
 * </ol>
 */
public interface IPersistedResultSet {
    /**
     * Store data and return the position that it was stored at.
     * @param value
     * @return long position in the underlying storage
     */
    long write(IEncodable value);

    /**
     * Gets an iterator starting at the beginning
     * @return an iterator over the stored data
     */
    XTabularIterator getIterator();
    /**
     * Gets an iterator starting at some position other than zero.
     * @param address
     * @return an iterator over the stored data starting at the given position
     */
    XTabularIterator getIterator(long address);

    /**
     * Close resources. Does NOT invoke release() on iterators that have been opened.
     * <b>Iterators must all be released before this release is called. Otherwise there
     * will be problems with iterators pointing to non-existant data.</b>
     */
    void release();
}

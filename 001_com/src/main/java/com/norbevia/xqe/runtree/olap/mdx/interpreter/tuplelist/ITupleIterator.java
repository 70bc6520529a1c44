package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.math.BigInteger;
import java.util.Iterator;

/**
 * This the interface for TupleIterators.
 *
 */

public interface ITupleIterator extends IIterator, Iterator<ITuple> {
    /**
     * Returns the TupleList that is iterated over.
     *
     * @return TupleList that is iterated over
     */
    public ITupleList parent();

    /**
     * Returns the current index in the iterator.
     *
     * @return Current index of the iterator
     */
    public long getIndex();

    /**
     * Returns true if the iterator has an element after the current index.
     *
     * @return boolean to see if there is an element following the current index
     */
    public boolean hasNext();

    /**
     * Advances to the next index of the iterator and returns the Tuple at that index.
     *
     * @return The next Tuple in the iterator
     */
    public ITuple next();

    /**
     * Returns the Tuple at the specified index. Note: Does not advance the iterator
     *
     * @param theIndex
     *            Index of the desired Tuple
     * @return The Tuple at the specified index
     */
    public ITuple getTuple(long theIndex);

    /**
     * Returns the Tuple at the specified index. Note: Does not advance the iterator
     *
     * @param theIndex
     *            Index of the desired Tuple
     * @return The Tuple at the specified index
     */
    public ITuple getTuple(BigInteger theIndex);

    /**
     * Removes the last element from the iterator
     */
    public void remove();

    /**
     * Releases resources held by this iterator. Implementations may leave this empty, as
     * MembersIterator does; callers should still call it when done.
     */
    public void release();
}

package com.norbevia.xqe.util.primitive;

/**
 * An iterator over a {@link LongList}. You can step forwards in the list,
 * and alter the underlying list through operations on this iterator.
 */
public interface LongIterator
{
    /**
     * @return <code>true</code> if there are further elements to be
     *         returned from the iterator going forwards.
     */
    boolean hasNext();

    /**
     * Step to the next element, and return that element.
     * @return the next element of the iterator.
     * @throws IllegalStateException If at the end of the list.
     */
    long next() throws IllegalStateException;

    /**
     * Remove the last element returned by <code>next()</code>. Can only be
     * called once after each call to <code>next()</code>.
     * @throws IllegalStateException If there was no preceding call to
     *             <code>next()</code>.
     */
    void remove() throws IllegalStateException;

    /**
     * Replace the last element returned by <code>next()</code>.
     * @param element The element to store in the list at the
     *            iterator position.
     * @throws IllegalStateException If there is no valid position to be
     *             replaced, i.e. there was no preceding call to
     *             <code>next()</code>.
     */
    void replace(long element) throws IllegalStateException;
}

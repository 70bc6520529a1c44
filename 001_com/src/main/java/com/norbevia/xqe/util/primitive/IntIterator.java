package com.norbevia.xqe.util.primitive;

/**
 * An iterator over primitive ints.
 */
public interface IntIterator
{
    /**
     * @return true if the iteration has more elements 
     */
    public boolean hasNext();
    
    /**
     * @return the next element in the iteration 
     * @exception IllegalStateException if there are no more elements
     */
    public int next() throws IllegalStateException;
    
    /**
     * Remove the currently indicated element from the collection 
     * @exception IllegalStateException if next has not yet been called
     */
    public void remove() throws IllegalStateException;
    
    /**
     * Replace the currently indicated element with another 
     * @param element the replacement value
     * @exception IllegalStateException if next has not yet been called
     */
    public void replace(final int element) throws IllegalStateException;

}

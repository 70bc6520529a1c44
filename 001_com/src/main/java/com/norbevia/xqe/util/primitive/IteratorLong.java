package com.norbevia.xqe.util.primitive;

import gnu.trove.iterator.TLongIterator;

/*
 * Utility Iterator doing unboxing of data but providing the Iterator used by trove
 * by composition.  Anything we want to add can be done easily.
 */
public class IteratorLong{
    private TLongIterator longIterator;
    
    /**
     * Wraps the given trove iterator; every call delegates to it, so end-of-sequence and remove
     * behaviour are trove's.
     */
    public IteratorLong(TLongIterator iter){
        longIterator = iter;
    }

    /**
     * Moves the iterator to the next Long and returns it.
     * @return an <code>Long</code> value
     */
    public long next(){
        // Returns the primitive long directly, so no Long object is created per element.
        return longIterator.next();
    }

    /**
     * Return true if the iterator has Longs remaining to be traversed.
     * @return a <code>boolean</code> value
     */
    public boolean hasNext(){
        return longIterator.hasNext();
    }

    /**
     * Removes from the underlying collection the last element returned by the iterator
     * (optional operation).  This method can be called only once per call to
     * <code>next</code>.  The behavior of an iterator is unspecified if
     * the underlying collection is modified while the iterator is operating.
     */
    public void remove(){
        // Only valid once per next(); the same rule applies as for the trove iterator underneath.
        longIterator.remove();
    }

}

package com.norbevia.xqe.util.primitive;

import gnu.trove.iterator.TObjectIntIterator;

/*
 * Utility Iterator for an ObjectInt collection, wrapping the trove
 * Iterator by composition.
 */
public class IteratorObjectInt<K>{
    private TObjectIntIterator<K> objectIntIterator;
    
    /**
     * Wraps the given trove iterator; every call delegates to it, so its rules on position and
     * removal apply unchanged.
     */
    public IteratorObjectInt(TObjectIntIterator<K> iter){
        objectIntIterator = iter;
    }

    /**
     * Returns true if the iterator can be advanced past its current location.
     * @return a <code>boolean</code> value
     */
    public boolean hasNext(){
        return objectIntIterator.hasNext();
    }

    /**
     * Advance the iterator to the next position in the collection.
     */
    public void advance(){
        // Must be called before getKey or getValue; those read the entry at the position this
        // moves to.
        objectIntIterator.advance();
    }

    /**
     * Provides access to the int value stored in the collection at the current
     * iterator position.
     * @return an <code>int</code> value
     */
    public int getValue(){
        // Reads the entry at the current position; advance() must have been called first.
        return objectIntIterator.value();
    }

    /**
     * Provides access to the Object key stored in the collection at the current
     * iterator position.
     * @return an <code>Object</code> value
     */
    public K getKey(){
        return objectIntIterator.key();
    }

    /**
     * Removes the current entry from the collection.
     */
    public void remove(){
        // Removes the entry at the current position, the one last reached by advance().
        objectIntIterator.remove();
    }
}

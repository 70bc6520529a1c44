package com.norbevia.xqe.util.primitive;

/**
 * Interface for a list of bytes.
 */
public interface ByteList
{
    /**
     * Appends one byte at the end of the list.
     */
    void add(byte newElement);
    
    /**
     * If the number of elements in the list is less than newSize then this method will
     * append element until the list holds newSize elements.
     * @param element value used for padding.
     * @param newSize size of the list after padding.
     */
    void pad(byte element, int newSize);
    
    int size();
    
    /**
     * Returns an array holding exactly size() elements.
     */
    byte[] toArray();
}

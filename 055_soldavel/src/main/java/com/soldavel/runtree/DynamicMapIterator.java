package com.soldavel.runtree;

/**
 An iterator on an dynamic map.

 */
public interface DynamicMapIterator
{
    /*
     Go to the next position to find valid hashkey/value entries.
     @return true if there is more data
     */
    boolean
    hasNext();

    /**
    Return the hashkey for iterator position
    */
    int
    getKey();

    /**
     Return the int value for iterator position.
     */
    int
    getValue();


    /**
     Return the int count for iterator position.
     */
    int
    getCount();
}

package com.norbevia.xqe.util.primitive;

/**
 * {@code DoubleList} is an interface for primitive double collections.
 */
public interface DoubleList
{

    /**
     * Add a new element to the list. 
     * @param element the element to add.
     */
    void add(double element);
    
    /**
     * Gets the number of elements in this list.
     * @return int the number of elements.
     */
    int size();

    /**
     * Copy the contents of the current list to the return array
     * @return double[]
     */
    double[] toArray();

}

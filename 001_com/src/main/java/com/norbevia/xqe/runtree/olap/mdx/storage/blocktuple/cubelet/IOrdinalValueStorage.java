package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;

/**
 * Implementors of this interface allow for the adding and fixing of values for
 * lookup in a class.
 * 
 */
public interface IOrdinalValueStorage extends IOrdinalValueStorageFetcher 
{
    /**
     * This method is used to add a value (only allowed before fix()).
     *
     * @param ordinalValue Value to add/replace.
     */
    void put( OrdinalValue ordinalValue );

    /**
     * This method is called to fix the values in the storage and will be called
     * after all puts have been called for initial puts. This may also be called
     * directly for incremental puts.
     * @param startIndex the index to start from (only incremental)
     */
    void fix( int startIndex );

    /**
     * This method is used to estimate the memory used by the values. It should
     * be called when the values are fully ready and get/put can not be called
     * anymore.
     * 
     * @return the estimated number of bytes used to store the values.
     */
    long estimateMemoryUsage();

    /**
     * @return returns the number of the incremental (0 for total) [may need to
     *         move to an incremental specific] interface
     */
    int getIncrementId();

    /**
     * @return the next ordinal value storage pointer
     */
    IIncrementalOrdinalValueStorage getNext();

    /**
     * @param ois the next storage pointer to set
     */
    void setNext( IIncrementalOrdinalValueStorage ois );

    /**
     * @param ordinalValue the value to search for the index of
     * @return returns the index
     */
    int getIndex( OrdinalValue ordinalValue );

    /**
     * This creates an initialized OrdinalValue which only needs to have the
     * ordinal set for get. It is not needed unless there is an incremental.
     * 
     * @return the createdOrdinalValue
     */
    @Override
    OrdinalValue createOrdinalValue();
}

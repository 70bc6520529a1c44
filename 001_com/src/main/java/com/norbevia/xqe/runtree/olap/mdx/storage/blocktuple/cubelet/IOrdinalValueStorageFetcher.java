package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;

/**
 * This allows getting from {@link IOrdinalValueStorage} and the base one as
 * well.
 * 
 */
public interface IOrdinalValueStorageFetcher 
{
    /**
     * This method is used to get a value.
     * 
     * @param ordinalValue Value to fill in.
     * @return true if entry was found for the given ordinal, false otherwise.
     */
    boolean get( OrdinalValue ordinalValue );

    /**
     * This gets the total number of values in the storage.
     * @return int the total number of values.
     */
    int getNumValues();
    
    /**
     * Retrieves an ordinal value object based on the index into the storage.
     * 
     * @param index the index into the storage.
     * @param ordinalValue the ordinal value to use (can be null)
     * @return The reusesed ordinalValue or the passed in value.
     */
    OrdinalValue get( int index, OrdinalValue ordinalValue );

    /**
     * This creates an initialized OrdinalValue which only needs to have the
     * ordinal set for get. It is not needed unless there is an incremental.
     * 
     * @return the createdOrdinalValue
     */
    OrdinalValue createOrdinalValue();
}

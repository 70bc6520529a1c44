package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;

/**
 * This is the storage interface for incremental ordinal value storage (i.e. incremental network cell transfer) and will
 * include the getUnique item.
 *
 */
public interface IIncrementalOrdinalValueStorage extends IOrdinalValueStorage 
{
    /**
     * This gets the number of unique values for only the incremental state
     * @return the number of unique values
     */
    int getNumUniqueValues();

    /**
     * This is used for the composite so that the number is set rather than calculated
     * @param i the number to set
     */
    void setNumUniqueValues( int i );

    /**
     * Update the value using the ordinal (only for total)
     * @param value the value to use to update
     * @return true if updated, false if not found
     */
    boolean updateValue( OrdinalValue value );

    /**
     * Sets the unique number to refer to this incremental
     * @param id the id to set
     */
    void setIncrementId( int id );
}

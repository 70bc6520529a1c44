package com.norbevia.xqe.data.providers.rscache.accessors;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.util.IReleasable;

/**
 * The cell iterator accessor interface used for retrieving cell data. 
 * The implementation of this interface may be backed by the real iterator
 * and used to populate the cache, or it may use the data stored in the cache.
 * 
 */
public interface ICellIteratorAccessor extends IReleasable {

    /**
     * Moves the iterator to the indexth position.
     * 
     * @param index
     * @return a flag indicating whether the cell at this position exists
     */
    boolean absolute(long index);
    
    /**
     * Retrieves the cell at the indexth position. Equivalent to calling
     * absolute(x) followed by current().
     * 
     * @param index    The index of the cell to retrieve
     * @return         The cell at position index.
     */
    ICell byOrdinal(long index);
    
    /**
     * Returns the current cell. 
     * 
     * @return current cell
     */
    ICell current();
    
    /**
     * @return whether cache has more cells or not
     */
    boolean hasNext();
    
    /**
     * Returns the next cell.
     * 
     * @return  next cell
     */
    ICell next();
    
    /**
     * Resets the iterator, equivalent to absolute(0).
     * 
     * @return  a flag indicating whether the current position is valid
     */
    boolean reset();
}

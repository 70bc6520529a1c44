package com.norbevia.xqe.data.providers.rscache.accessors;

import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.util.IReleasable;

/**
 * The cache interface used for retrieving the cache of result set data 
 * and related metadata. The implementation of this interface may be 
 * backed by the real result set and used to populate the cache, or it 
 * may use the data stored in the cache. 
 * 
 */
public interface IResultSetAccessor extends IReleasable {
    /**
     * Returns the result set data stored in the cache.
     * 
     * @return the result set data 
     */
    ResultSetData getCachedData();

    /**
     * Returns the dimensions on the given edge
     * 
     * @param index the edge for which to return the dimensions
     * @return the dimensions on the given edge
     */
    IDimension[] getDimensions(int index);
    
    /**
     * Returns the number of edges in this result
     * 
     * @return the number of edges in this result
     */
    int getNumEdges();
    
    /**
     * Returns the slicer, a tuple describing the selection on the result. 
     * 
     * @return the slicer, a tuple describing the selection on the result. 
     */
    ITuple getSlicer();
    
    /**
     * Returns the cell iterator for this result set.
     * 
     * @return the cell iterator for this result set.
     * @param scrollable a flag indicating whether a scrollable iterator is 
     * required.
     */
    ICellIteratorAccessor getCellIterator(boolean scrollable);
 
    /**
     * Returns the edge iterator for the nth edge of this result set. 
     * 
     * @param index the position of the edge
     * @return the edge iterator for the nth edge of this result set. 
     */
    IEdgeIteratorAccessor getEdgeIterator(int index);
    
    /**
     * Returns the number of tuples on the given edge
     * 
     * @param edgeNo the edge for which to return the number of tuples
     * @return the number of tuples on the given edge
     */
    long getAxisSize(int edgeNo);     
}

/*
 * Answers result-set queries purely from a cached ResultSetData: metadata, slicer and axis sizes
 * are read from it, and the iterators it hands out walk its stored cells and edge tuples. No
 * underlying result set is opened, so any gap in the cache surfaces as IncompleteCacheException
 * from the cell iterator.
 */
package com.norbevia.xqe.data.providers.rscache.accessors.inmemory;

import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.data.providers.rscache.accessors.ICellIteratorAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.IEdgeIteratorAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.IResultSetAccessor;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ITuple;

/**
 * A in memory accessor for a cached resultset
 * which is backed by the ResultSetData. 
 * 
 *
 */
public class InMemoryResultSetAccessor implements IResultSetAccessor{
        
    /**
     * The same ResultSetData is shared with every iterator this accessor creates.
     */
    private final ResultSetData data;
    
    public InMemoryResultSetAccessor(ResultSetData dat) {
        this.data = dat;
    }
    
    @Override
    public IDimension[] getDimensions(int edgeNo) {
        return data.getDimensions(edgeNo);
    }

    @Override
    public int getNumEdges() {
        return data.getNumEdges();
    }

    @Override
    public ITuple getSlicer() {
        return data.getSlicer();
    }

    @Override
    public ICellIteratorAccessor getCellIterator(boolean scrollable) {
        // Each call builds a fresh in-memory iterator starting before the first cell; it supports
        // absolute and byOrdinal whatever the scrollable argument.
        return new InMemoryCellIteratorAccessor(data);
    }

    @Override
    public IEdgeIteratorAccessor getEdgeIterator(int edgeNo) {
        // The edge iterator reads the EdgeData for edgeNo from the shared cache.
        return new InMemoryEdgeIteratorAccessor(data.getEdge(edgeNo));
    }

    @Override
    public long getAxisSize(int edgeNo) {
        return data.getAxisSize(edgeNo);
    }

    /**
     * Nothing is held apart from the cache, so the cached data stays reachable through
     * getCachedData after release.
     */
    @Override
    public void release() {
       
    }
    
    @Override
    public ResultSetData getCachedData() {
        return data;
    }
}

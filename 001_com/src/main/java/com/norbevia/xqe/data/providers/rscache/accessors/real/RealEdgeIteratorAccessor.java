/*
 * Pulls tuples from a live axis iterator and stores each one in the EdgeData of its edge, so an
 * in-memory edge accessor can replay them later by index. A null from the iterator marks the edge
 * complete, and a RuntimeException invalidates the whole ResultSetData before being rethrown.
 */
package com.norbevia.xqe.data.providers.rscache.accessors.real;

import com.norbevia.xqe.data.providers.rscache.EdgeData;
import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.data.providers.rscache.accessors.IEdgeIteratorAccessor;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XIterator;

/**
 * Edge iterator accessor which backs the real iterator tracking tuples into the
 * EdgeData
 * 
 */
public class RealEdgeIteratorAccessor implements IEdgeIteratorAccessor {
    
    /**
     * Kept only to invalidate the whole cache when the iterator fails.
     */
    ResultSetData data;
    private EdgeData edgeData;
    private XIterator iter;


    public RealEdgeIteratorAccessor(ResultSetData rsData, int edgeNo,
            XIterator theIter) {
        data = rsData;
        edgeData = rsData.getEdge(edgeNo);
        iter = theIter;

    }
    
    @Override
    public Object next() {
        Object obj;
        try {
            obj = iter.next();
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        // The iterator's null is taken as the end of the edge, so the cache records that no tuple
        // follows the stored ones.
        if (obj == null) {
            edgeData.setEdgeComplete();
            return null;
        }
        // The tuple is stored at the index the iterator reports after advancing, the same index
        // InMemoryEdgeIteratorAccessor later passes to getTuple.
        edgeData.setTuple(iter.getIndex(), (ITuple) obj);
        return obj;
    }

    @Override
    public void release() {
        // The iterator is released once; edgeData and data are nulled too, so next must not be
        // called after release.
        if (iter != null) {
            iter.release();
            iter = null;
        }
        edgeData =null;
        data = null;
    } 
    
}

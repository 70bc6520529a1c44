/*
 * Walks the tuples of one edge held in an EdgeData cache, handing them out in index order until
 * getTuple returns null.
 */
package com.norbevia.xqe.data.providers.rscache.accessors.inmemory;

import com.norbevia.xqe.data.providers.rscache.EdgeData;
import com.norbevia.xqe.data.providers.rscache.accessors.IEdgeIteratorAccessor;
import com.norbevia.xqe.resultset.interfaces.ITuple;

/**
 * InMemoryEdgeIterator
 * 
 * iterates over the tuples held in the EdgeData
 */
public class InMemoryEdgeIteratorAccessor implements IEdgeIteratorAccessor {
    
    private final EdgeData data ;
    private long index = -1;
    
    public InMemoryEdgeIteratorAccessor(EdgeData theData) {
        data = theData;
    }
    
    @Override
    public Object next() {
        // index advances only when a tuple is found, so once the end is reached every further call
        // asks for the same index again and keeps returning null.
        ITuple t = data.getTuple(index + 1);
        if (null != t) {
            index += 1;
        }
        return t;
    }

    @Override
    public void release() {
        //nothing to do
    }
}

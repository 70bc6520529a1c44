package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.ibm.norbevia.xqe.resultsdk.IRow;
import com.ibm.norbevia.xqe.resultsdk.IRowIterator;

import java.util.Iterator;

/**
 * Iterates over the rows of an edge at a given depth.
 */
class V5RowIterator implements IRowIterator {

    private V5EdgeWrapper       mEdge;
    private int                 mDepth;
    private boolean             mValid = true;
    
    /**
     * implements the iterator interface
     */
    private class IteratorWrapper implements Iterator<IRow> {

        @Override
        public boolean hasNext() {

            // Once markAsInvalid has been called, every existing iterator fails on its next call
            // rather than reading from the edge.
            if (!mValid) {
                throw new IllegalStateException();
            }
            // The row state lives in the edge and is keyed by depth, so iterators of the same edge
            // and depth share one position.
            return  mEdge.hasNext(mDepth);
        }

        @Override
        public IRow next() {
            if (!mValid) {
                throw new IllegalStateException();
            }
            return mEdge.next(mDepth);
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    V5RowIterator(V5EdgeWrapper edge, int depth){
        mEdge = edge;
        mDepth = depth;
    }
    
    @Override
    public Iterator<IRow> iterator() {
        return new IteratorWrapper();
    }

    /**
     * mark this iterator invalid and force an exception if the user does a
     * hasNext() or next();
     */
    public void markAsInvalid() {
        mValid = false;
    }
}

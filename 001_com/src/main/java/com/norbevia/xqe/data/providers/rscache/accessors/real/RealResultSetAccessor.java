/*
 * Answers result-set queries from a live ICubeResultSet while filling a ResultSetData with what it
 * learns, so the same queries can later be answered from cache. Slicer and axis sizes are written
 * to the cache after each successful fetch, and the cell and edge iterators it creates wrap the
 * live ones in accessors that record cells and tuples. Every call to the result set is guarded: a
 * RuntimeException invalidates the cache and is rethrown, so a failed fetch never leaves a cache
 * that looks usable.
 */
package com.norbevia.xqe.data.providers.rscache.accessors.real;

import com.norbevia.xqe.data.providers.rscache.RSCacheLog;
import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.data.providers.rscache.accessors.ICellIteratorAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.IEdgeIteratorAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.IResultSetAccessor;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

public class RealResultSetAccessor implements IResultSetAccessor {
    
    /**
     * Final and never cleared, so the cached data stays available through getCachedData and the
     * trace dump after release.
     */
    private final ResultSetData data;
    private ICubeResultSet resultSet;
    
    public RealResultSetAccessor(ResultSetData theData, ICubeResultSet theResultSet) {
        data = theData;
        resultSet = theResultSet;
    }

    @Override
    public IDimension[] getDimensions(int edgeNo) {
        // dimensions and edge count are returned without being written to the cache here.
        try {
            IDimension[] dim =  resultSet.getDimensions(edgeNo);
            return dim;
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
    }

    @Override
    public int getNumEdges() {
        try {
            int num =  resultSet.getNumAxes();
            return num;
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
    }

    @Override
    public ITuple getSlicer() {
        ITuple slicer;
        try {
            slicer = resultSet.getSlicer();
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        // The slicer is cached only after the fetch succeeded, so a failure leaves no partial
        // value.
        data.setSlicer(slicer);
        return slicer;
    }

    @Override
    public ICellIteratorAccessor getCellIterator(boolean scrollable) {
        XCellIterator iter;
        try {
            // The scrollable flag picks which live iterator is wrapped; RealCellIteratorAccessor
            // casts it to XScrollableCellIterator for absolute, byOrdinal, current and reset.
            if (scrollable) {
                iter = resultSet.getScrollableCellIterator();
            } else {
                iter = resultSet.getCellIterator();
            }
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        return new RealCellIteratorAccessor(data, iter);
    }

    @Override
    public IEdgeIteratorAccessor getEdgeIterator(int edgeNo) {
        XIterator it;
        try {
            it = resultSet.getAxisIterator(edgeNo);
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        // edgeNo is passed on so the new accessor writes tuples into the EdgeData for that edge.
        return new RealEdgeIteratorAccessor(data, edgeNo, it);
    }

    @Override
    public long getAxisSize(int edgeNo) {
        long size;
        try {
            size = resultSet.getAxisSize(edgeNo);
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        // Each axis size is cached after it is read, under its edge number.
        data.setAxisSize(edgeNo, size);
        return size;
    }

    @Override
    public void release() {
        // The result set is released once; the null check makes a later release skip it.
        if (null != resultSet) {
          resultSet.release();
          resultSet = null;
        }
        XQELogger dataLogger = RSCacheLog.getDataLogger();
        // The cache contents are written to the trace log only when TRACE is on, so the buffer is
        // not built otherwise.
        if (dataLogger.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder("Releasing RealResultSetAccessor with cached data:\n");
            data.debugPrint(buffer);
            dataLogger.log(LogLevel.TRACE, buffer.toString());
        }
    }

    @Override
    public ResultSetData getCachedData() {
        return data;
    }
}

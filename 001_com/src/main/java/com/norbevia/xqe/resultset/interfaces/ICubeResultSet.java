/*
 * Exposes a multidimensional result as numbered axes plus a slicer tuple. Each axis can be walked
 * forward or scrollably, sized, and asked for its dimensions, and the cells can be walked in the
 * same two ways. It also reports tabular measure counts, and lets callers check caching and tune
 * the cache with a stack of hints.
 */
package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.util.LinkedStack;

public interface ICubeResultSet extends IValue, ICaching
{
    public int getNumAxes();
    public XIterator getAxisIterator(int axis);
    public ITuple getSlicer();
    public XCellIterator getCellIterator();
    public XScrollableIterator getScrollableAxisIterator(int axis);
    public XScrollableCellIterator getScrollableCellIterator();
    public IDimension[] getDimensions(int axis);
    public long getAxisSize(int axis);
    public int getNumTabularMeasures();
    public int getNumDataItemForSummary(int rowsetId);
    public boolean isCaching();
    public void optimizeCache(LinkedStack<CacheHints> cacheHints);
}

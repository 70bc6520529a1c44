/*
 * In-memory result set cache whose entries wrap the complete interpreter result held inside a
 * CubicsDimensionalResultSet. The base cache supplies keys and bookkeeping; this class only builds
 * entries, each exposing the wrapped result's axes, slicer and cells plus an estimated byte size.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CubicsDimensionalResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICompleteResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

import java.util.Iterator;

public class SimpleCubeResultSetCache extends AbstractCubeResultSetCache
{

  public SimpleCubeResultSetCache(String name, IResultSetCacheKeyMaker cacheKeyMaker)
  {
    super(name, cacheKeyMaker);
  }

  /**
   * Nothing to free here, since entries hold no external resources.
   */
  protected void releaseImpl()
  {
  }

  @Override
  protected ICachedCubeResultSet createCachedResultSet(Object cacheKey, ICubeResultSet resultSet)
  {
    // Only a CubicsDimensionalResultSet can be cached; any other result type yields null, and the
    // cache key plays no part in building the entry.
    if (resultSet instanceof CubicsDimensionalResultSet)
    {
      return new SimpleCubeResultSetCacheEntry((ICompleteResultSet)((CubicsDimensionalResultSet)resultSet).getResultSet());
    }
    return null;
  }

  private final class SimpleCubeResultSetCacheEntry implements ICachedCubeResultSet
  {
    private static final int MEMBER_SIZE = 8;
    private static final int CELL_SIZE = 10;

    private final ICompleteResultSet mCachedResultSet;
    private long mCacheSize;

    private SimpleCubeResultSetCacheEntry(ICompleteResultSet resultSet)
    {
      mCachedResultSet = resultSet;
      // Rough byte estimate: size() times hierarchy count times 8, plus cellCount times 10; e.g.
      // size 100, 2 hierarchies and 50 cells give 1600 + 500 = 2100.
      mCacheSize = resultSet.size() * resultSet.getQuerySet().getHierarchyCount() * MEMBER_SIZE + resultSet.cellCount() * CELL_SIZE;
    }

    public boolean isValid()
    {
      // for generic cache entries - we just assume we are always valid
      return true;
    }

    public long getCacheSize()
    {
      return mCacheSize;
    }

    /**
     * Nothing is released; the wrapped result stays referenced for as long as the entry is.
     */
    public void destroyCache()
    {
      // noop in this version
    }

    public int getNumAxes()
    {
      return mCachedResultSet.getNumberOfAxes();
    }

    public IIterator getAxisIterator(int axisNumber)
    {
      // Out-of-range axis numbers yield null rather than an exception; each axis is expected to be
      // an interpreter Set.
      if (axisNumber < 0 || axisNumber >= mCachedResultSet.getNumberOfAxes())
      {
        return null;
      }
      return ((Set)mCachedResultSet.getAxis(axisNumber)).getTupleList().iterator();
    }

    public IScrollableIterator getScrollableAxisIterator(int axisNumber)
    {
      Set set = (Set)mCachedResultSet.getAxis(axisNumber);
      return set.getScrollableIterator();  
    }

    public ITuple getSlicer()
    {
      ISet slicer = mCachedResultSet.getSlicer();
      // An empty slicer is reported as null; otherwise only its first tuple is returned.
      if (slicer.size() == 0L)
      {
        return null; 
      }
      else
      {
        return slicer.getTuple(0L);
      }
    }

    public ICellIterator getCellIterator()
    {
      return new SimpleCubeResultSetCacheEntryCellIterator();
    }

    private class SimpleCubeResultSetCacheEntryCellIterator implements ICellIterator
    {
      private Iterator<ICell> iterator;

      SimpleCubeResultSetCacheEntryCellIterator()
      {
        // iterates directly over the cells of the cached result set
        iterator = mCachedResultSet.iterator();
      }

      public boolean hasNext()
      {
        return iterator.hasNext();
      }

      /**
       * Returns null once exhausted instead of throwing NoSuchElementException.
       */
      public ICell next()
      {
        if (hasNext())
        {
          return iterator.next();
        }
        return null;
      }

      public void release()
      {
        // nothing to release in this implementation
      }

      /**
       * Cell positions are not tracked, so asking for the index is unsupported.
       */
      public long getIndex()
      {
        throw new UnsupportedOperationException();
      }
    }

    public IDimension[] getDimensions(int axis)
    {
      return mCachedResultSet.getAxis(axis).getDimensions();
    }

    @Override
    public long getAxisSize(int axis)
    {
      return mCachedResultSet.getAxis(axis).size();
    }
  }
}

/*
 * Read-only view of one cached multidimensional query result, giving its axes of tuples by axis
 * number, the slicer tuple, an iterator over its cells, and its estimated size, validity flag and
 * a hook to free held resources.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;

public interface ICachedCubeResultSet
{
  public boolean isValid();
  public long getCacheSize();
  public void  destroyCache(); // releases any resources held by the cached data

  public int getNumAxes();

  public IIterator getAxisIterator(int num);

  public ITuple getSlicer();

  public ICellIterator getCellIterator();

  public IScrollableIterator getScrollableAxisIterator(int num);

  public IDimension[] getDimensions(int axis);

  public long getAxisSize(int axis);
}

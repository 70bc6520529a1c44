package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.IReleasable;

/**
 * Maps MDX queries to cached result sets and bounds the cache by a byte size.
 */
public interface ICubeResultSetCache extends IReleasable
{
  /**
   * getMaxCacheSize()
   * @return The maximum allowable bytes that the cache can hold.
   */
  public long getMaxCacheSize();

  /**
   * setMaxCacheSize()
   * Changes the maximum allowable bytes that the cache can hold.
   * 
   * @param newMaxCacheSize
   */
  public void setMaxCacheSize(long newMaxCacheSize);

  /**
   * getCurrentCacheSize()
   * 
   * @return The current number of bytes being held by this cache.
   */
  public long getCurrentCacheSize();

  /**
   * visit() - visit normal entries in the cache
   */
  public void visit(IResultSetCacheVisitor visitor);

  /**
   * The incrementNumber lets a cache keep results from different data increments apart.
   */
  public ICubeResultSet getResultSet(MDXQuery query, XDataContext context, Integer incrementNumber);

  // cache result set
  public ICubeResultSet storeResultSet(MDXQuery query, XDataContext context, Integer incrementNumber, ICubeResultSet mdResultSet);

  /**
   * Performs maintenance on the cache.
   */
  public void runMaintenance();
}

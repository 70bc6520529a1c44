package com.norbevia.xqe.runtree.olap.mdx.data.cache;

public interface IResultSetCacheVisitor
{
  public enum VisitorAction
  {
    CONTINUE,             // keep the item in the cache, and continue iterating
    STOP,                 // keep the item in the cache, and stop iterating
    EXPIRE_AND_STOP,      // remove the item from the cache, and stop iterating
    EXPIRE_AND_CONTINUE,  // remove the item from the cache, and continue iterating
  }

  /**
   * The return value decides whether this entry is expired and whether the walk goes on to the
   * next entry.
   */
  public VisitorAction visit(Object key, ICachedCubeResultSet value, long size, long lastAccess, int hitCount);
}

/*
 * Contract for building the lookup key that identifies a cached result for a given cube, query and
 * data context.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.XDataContext;

public interface IResultSetCacheKeyMaker
{
  public Object makeKey(ICube cube, MDXQuery query, XDataContext context);
}

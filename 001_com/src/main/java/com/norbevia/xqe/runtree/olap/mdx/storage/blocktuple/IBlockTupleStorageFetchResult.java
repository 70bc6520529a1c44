/*
 * Exposes the outcome of a block tuple storage fetch: the filled tuple values, the normalized
 * member selections still to fetch, and iterators over tuple values.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.Iterator;
import java.util.List;

public interface IBlockTupleStorageFetchResult {
  public List<TupleValue> getTuplesValues();
  
  /*
   * Normalized selections to fetch.
   */
  public IMember[][] getSelectionsToFetch();

  public List<Iterator<TupleValue>> getTupleValueIterators();
}

/*
 * Abstract query result that can be released and turned into a typed list; subclasses share an
 * atomic flag that records whether it was released.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.util.IReleasable;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class V5QueryResult implements IReleasable
{
  protected final AtomicBoolean released = new AtomicBoolean(false);
  
  //ONLY USE THIS IF YOU KNOW THE SIZE
  public abstract <T> List<T> toList(Class<T> type, int size);

  public abstract <T> List<T> toList(Class<T> type);
}

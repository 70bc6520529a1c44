/*
 * Adapts the row iterator of edge 0 of a partial dataset to a java.util.Iterator. It closes the
 * edge iterator once it runs out and releases both on release.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;

import java.util.Iterator;

/**
 * The DQWarmupResultSet class iterates over the rows of the first edge
 * of a partial dataset obtained by a DQWarmupQuery.
 */
public class DQWarmupResultSet implements Iterator <IRow>
{
  protected DQWarmupSession     session;
  private   RSAPIPartialDataset partialDataset;
  private   RSAPIEdgeIterator   edgeItr;

  /**
   * Leaves the edge iterator null, so iteration needs the two-argument constructor.
   */
  DQWarmupResultSet(DQWarmupSession theSession)
  {
    session = theSession;
  }
  DQWarmupResultSet(DQWarmupSession theSession, RSAPIPartialDataset aPartialDataset)
  {
    this(theSession);
    partialDataset = aPartialDataset;
    edgeItr = partialDataset.edgeIterator(0);
  }

  @Override
  public boolean hasNext()
  {
    boolean hasNext = edgeItr.hasNext();
    // Closing here means a loop that runs until hasNext is false needs no separate close call.
    if (!hasNext) {
      edgeItr.close();
    }
    return hasNext;
  }
  @Override
  public IRow next()
  {
    return edgeItr.next();
  }
  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  public void release()
  {
    // Releases the iterator before the dataset it reads from.
    edgeItr.release();
    partialDataset.release();
  }
}

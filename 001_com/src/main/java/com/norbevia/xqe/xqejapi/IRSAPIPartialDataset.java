/*
 * Declares a releasable partial dataset that hands out edge iterators, chosen by index or name,
 * and a cell iterator.
 */
package com.norbevia.xqe.xqejapi;

import com.norbevia.xqe.util.IReleasable;

/**
 * allows access to a partial dataset
 */
public interface IRSAPIPartialDataset  extends IReleasable
{    
    public String getUniqueID();

    public IRSAPIEdgeIterator edgeIterator(int edgeIndex);
    public IRSAPIEdgeIterator edgeIterator(String edgeName);
    public IRSAPICellIterator cellIterator();
}

package com.ibm.norbevia.xqe.resultsdk;

/**
 * An edge iterator contains an iterator for edges in the result set.  
 *
 * For example:
 * foreach (IEdge anEdge in myResulSet.EdgeIterator)
 */
public interface IEdgeIterator extends Iterable<IEdge> {
    
}

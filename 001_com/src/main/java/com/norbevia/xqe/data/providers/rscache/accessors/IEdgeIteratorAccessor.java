package com.norbevia.xqe.data.providers.rscache.accessors;

import com.norbevia.xqe.util.IReleasable;

/**
 * The edge iterator interface used for retrieving tuples on a given edge of
 * a result set. The implementation of this interface may be backed by the
 * real iterator and used to populate the cache, or it may use the data stored
 * in the cache.
 * 
 */
public interface IEdgeIteratorAccessor extends IReleasable {
    /**
     * @return Next tuple
     */
    Object next();
}

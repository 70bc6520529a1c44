package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.metadata.IMember;

/**
 * Represents an object that exposes the levels and measures it subscribes to
 * in the aggregate calculation graph.
 */
public interface AggregateCalculationGraphSubscriber {

    /**
     * Returns a representation of the levels stored in this subscriber.
     * Note that this is a multi-dimensional array.  The first index represents
     * the hierarchy index, and the second index represents the level index.
     */
    int[][] getLevels();

    /**
     * The list of measures this subscriber holds value information for
     */
    IMember[] getMeasures();
}

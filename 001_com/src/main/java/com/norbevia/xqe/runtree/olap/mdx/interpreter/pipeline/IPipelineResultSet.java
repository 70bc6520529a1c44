package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;

/**
 * A result set that is filled by producers and read by consumers of a pipeline.
 */

public interface IPipelineResultSet  extends IResultSet 
{
    /**
     * Writes any cells whose addition the producers deferred.
     */
    public void executeDeferredProducerAdditions();
    
    /**
     * Stops tracking added cells for duplicate detection.
     */
    public void doNotTrackAddedCellsAsPossibleFutureDuplicates() throws InterruptedException;
    
    /**
     * Whenever no more cells will ever be added to the resultset, this needs to be called
     * so the consumers are told when to stop.
     */
    public void producersComplete();
    
    /**
     * Passes an error raised in a producer to the result set.
     */
    public void setProducerError(Throwable e);
}

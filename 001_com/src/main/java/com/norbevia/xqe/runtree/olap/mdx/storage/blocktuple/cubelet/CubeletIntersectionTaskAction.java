package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITuple;

/**
 * Interface CubeletIntersectionTaskAction - the action to be performed every time
 * a new intersection happens between a querySet and a part of the cubelet to be run in a separate task.
 * 
 */
public interface CubeletIntersectionTaskAction
{
    /**
     * Action to be performed when a cell has been found to be in the cubelet.  
     * The callers will try to optimize for sparsity such that each cell is distinct.  
     * 
     * When a listener is created from a mapping, it's {@link ITuple} will already be the expected one.  If
     * a listener is not-created from a mapping then it is possible the listener will see the same 
     * {@link ITuple} twice with different {@link IValue} values.
     * 
     * @param value the value found in the cubelet
     * @param tuple the tuple which identifies the cell that was fulfilled from the cubelet
     */
    void valueFound(IValue value, ITuple tuple);
    
    /**
     * callback for when the task is complete.  The exception will be null if the intersection
     * appears to have run successfully.  In that case any work that needs to be done should be done.  If it is not null then 
     * any work that needs to be done should not be done because the intersection may have failed or a cancellation is in progress.
     * 
     * @param e exception or null if no exception
     */
    void taskFinished(Throwable e);
}

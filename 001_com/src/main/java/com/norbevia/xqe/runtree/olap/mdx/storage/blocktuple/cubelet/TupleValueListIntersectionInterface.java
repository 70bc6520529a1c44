package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.List;

/**
 * The TupleValueListIntersectionInterface provides the handler methods for a TupleValue list
 * intesection with cubelets. 
 * 
 *
 */
public class TupleValueListIntersectionInterface extends AbstractQueuedIntersectionAction {
    /**
     * The list of tuple values to intersect the cubelets with.
     */
    private final List<TupleValue> origTupleValues;
    
    /**
     * This constructor requires a list of tuple values to intersect the 
     * cubelets.
     * @param tupleValues List of tuple values to intersect cubelets with.
     */
    public TupleValueListIntersectionInterface(List<TupleValue> tupleValues) {
        origTupleValues = tupleValues;
    }

    /**
     * Create an intersection task to intersect the cubes with the points from the tuple list.
     * @param numTasks number of task to create
     * @param cubelet the Cubelet to use to create the task
     * 
     * @return an array of task actions that intersect the cubelet
     */
    @Override
    public CubeletIntersectionTaskAction[] createTaskAction(int numTasks, Cubelet cubelet) {
        // Parallel access is always false here, so results with multiple tasks go through the
        // queue.
        initialize(numTasks, cubelet, false);
        
        CubeletIntersectionTaskAction[] taskInterfaces = new CubeletIntersectionTaskAction[numTasks];

        // A single task appends directly to the original list. Multiple tasks post batches that
        // messageReceived adds to it.
        if (numTasks == 1) {
            taskInterfaces[0] = new TupleValueListIntersectionTaskInterface(origTupleValues);
        }
        else {
            for (int i = 0; i < numTasks; i++) {
                taskInterfaces[i] = new TupleValueListIntersectionTaskInterface(resultQueue, numValuesToPost);
            }
        }
        return taskInterfaces;
    }

    /** {@inheritDoc} */
    @Override
    public void messageReceived(CubeletLookupThreadReturnType msg) {
        // This mutates the caller's list, so it must be modifiable.
        origTupleValues.addAll(msg.getTupleValues());
    }
    
    /**
     * Calculates how many threads should be use to intersect the cubes with the points which come from the tuple list.
     * @return int the max number of threads to use.
     */
    @Override
    public int getMaxThreads() {
        return -1;
    }
    
}

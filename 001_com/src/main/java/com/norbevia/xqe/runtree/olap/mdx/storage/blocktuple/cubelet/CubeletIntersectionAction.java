package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Interface CubeletIntersectionAction - the action to be performed every time
 * a new intersection happens between a querySet and a cubelet.
 * 
 */
public interface CubeletIntersectionAction
{
    /**
     * Create the task actions that will be run by the lookup threads after a cubelet has been completely 
     * intersected with the query Set.
     * 
     * @param numberOfTasks the number of tasks 
     * @param taskToCubelet the cubelet associated with the tasks
     * 
     * @return array of the task actions.  May contain nulls indicating no task action is defined for that index.
     */
    CubeletIntersectionTaskAction[] createTaskAction(int numberOfTasks, Cubelet taskToCubelet);

    /**
     * Notify CubeletIntersectionAction that tasks are running 
     */
    void intersectionTasksRunning();
    
    /**
     * callback for when the intersection is complete.  The exception will be null if the intersection
     * appears to have run successfully.  In that case any work that needs to be done should be done.  If it is not null then 
     * any work that needs to be done should not be done because the intersection may have failed or a cancellation is in progress.
     * 
     * @param interpreterException if an exception happened
     */
    void intersectionFinished(XQERuntimeException interpreterException);

    /**
     * get the maximum number of threads.  The following attempt will be made to run but should not be guaranteed:
     * <br><br>
     * <lu>
     * <li>only a thread per requested maximum will be run at any time continuously. ( if the number of ordinal values in each tasks 
     * is large then the lookup threads will not pull work immediately)
     * <li>if the number of vlues in a task is very small then it may be scheduled to be run with another task in the same thread.
     * <lu>
     * @return the number of maximium threads
     */
    public int getMaxThreads();
    

}

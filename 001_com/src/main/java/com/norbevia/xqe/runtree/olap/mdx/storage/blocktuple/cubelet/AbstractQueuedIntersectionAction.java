/*
 * Gathers messages from several intersection tasks through a bounded blocking queue and hands each
 * one to the subclass's messageReceived. initialize decides whether the queue exists.
 * intersectionTasksRunning then blocks the calling thread until every task has posted a finished
 * message.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class AbstractQueuedIntersectionAction implements CubeletIntersectionAction
{
    protected BlockingQueue<CubeletLookupThreadReturnType> resultQueue = null;
    private int numIntersectionTasks;
    protected int numValuesToPost = 0; // determined by initialize

    /**
     * A queue is made only when there is more than one task and no parallel add-cell support. Its
     * capacity is one slot per full block plus one per task; e.g. 10500 values, blocks of 1000 and
     * 4 tasks give 10 + 4 = 14.
     */
    protected void initialize(int numTasks, Cubelet cubelet, boolean supportsParallelAddCell)
    {
        numIntersectionTasks = numTasks;

        if (numTasks > 1 && !supportsParallelAddCell)
        {
            numValuesToPost = Cubelet.getNumTuplesInBlockToReturn();

            // Final number of messages that can be posted to this queue
            int maxNumMsgs = (int) (cubelet.getNumValues()/numValuesToPost + numTasks);

            resultQueue = new ArrayBlockingQueue<CubeletLookupThreadReturnType>(maxNumMsgs);
        }
    }

    @Override
    public void intersectionTasksRunning()
    {
        // Enter and wait for messages
        if (resultQueue != null)
        {
            int completedTasks = 0;
            // Without a queue this returns at once. Finished messages are counted and are still
            // passed on to messageReceived.
            while(completedTasks < numIntersectionTasks)
            {
                CubeletLookupThreadReturnType calcThreadData = null;

                try
                {
                    calcThreadData = resultQueue.take();
                }
                catch(InterruptedException e)
                {
                    throw new XQERuntimeException(e);
                }

                if (calcThreadData.isFinished())
                {
                    completedTasks++;
                }
                messageReceived(calcThreadData);
            }
        }
    }

    @Override
    public void intersectionFinished(XQERuntimeException error)
    {
        // Do nothing.
    }

    public abstract void messageReceived(CubeletLookupThreadReturnType threadReturnData);
}

package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that implements callImpl to wrap up the tasks that are completed
 * whether callImpl completes normally or it throws an exception.
 *
 * @param <V> type returned by call()
 */
public abstract class PipelineCallable<V> implements Callable<V> {

    /**
     * Each call reports to this same result set: deferred producer additions, any error, and
     * completion all go through it.
     */
    private final IPipelineResultSet pipelineRS;

    private static final String TASK_DESCRIPTION = "PipelineResultSet producer thread: ";

    /**
     * Constructor.
     *
     * @param pipelineResultSet receiving PipelineResultSet
     */
    public PipelineCallable(final IPipelineResultSet pipelineResultSet) {
        this.pipelineRS = pipelineResultSet;

        /*
         * Incrementing the hit count for pipelined tasks here keeps the
         * hit count tracking from being exposed in more places than necessary.
         */
        this.iStreamAsynchronouslyThereforeIam();
    }


    /**
     * Calls the implementation of call and updates task statistics of
     * the completed task, including reporting error state.
     *
     * @throws Exception parent signature, actual compute method will throw exceptions
     * @return type returned by callimpl
     */
    @Override
    public V call() throws Exception {

        // Stays null when callImpl throws, so a failed producer returns null to its executor
        // instead of rethrowing.
        V returnObject = null;

        try {
            /*
             * Leave this call inside in the try block; we do not want
             * it to throw an exception outside of the try block in
             * any circumstance where adding a producer can fail!
             */
            pipelineRS.executeDeferredProducerAdditions();
            returnObject = callImpl();

        } catch (Throwable t) {

            // A producer stopped by another producer's failure only logs and does not set the
            // error, so the first recorded error is kept.
            if (XQERuntimeException.isACause(t, OtherProducerHadError.class)) {
                ROLAPLog.log("ROLAPPipeline", "Thread stopped because other producer had an error.");

            } else if (XQERuntimeException.isACause(t, ConsumerEndedException.class)) {
                //  Consumer has ended so we were blocked waiting to enqueue a cell.
                //  This is treated like any other error but we'll log an info message so
                //  people understand what happened.  We can set this error state and the next
                //  producer that comes along will know all producers have to stop.  If the consumer
                //  is still active then no one will care and that's okay.
                ROLAPLog.log("ROLAPPipeline", "Thread stopped because the pipeline consumer ended.");
                // The consumer-ended case is recorded as a producer error so later producers also
                // stop instead of blocking on the queue.
                pipelineRS.setProducerError(t);

            } else {
                //  Mark this producer as ended with an error.  There is only one error thread, the first one,
                //  that retrieve the exception.  All other producers should have gone through the block above.
                pipelineRS.setProducerError(t);
            }

        } finally {

            // Runs on success, on any Throwable and on a failed executeDeferredProducerAdditions,
            // so completion is always reported once per call.
            pipelineRS.producersComplete();

        }
        return returnObject;
    }

    /**
     * Actual computation method.
     *
     * @throws Exception parent signature
     * @return type returned by callImpl
     */
    public abstract V callImpl() throws Exception;

    /**
     * @return pipelined resultset object
     */
    protected IPipelineResultSet getPipelineRS() {
        return pipelineRS;
    }


    /**
     * This method exists solely for testEnvironment hit count tracking.
     */
    private void iStreamAsynchronouslyThereforeIam() {
        // The tracker is null outside test runs; in that case counting is skipped.
        TestEnvironmentOptions.TestHitCountTracker thct = TestEnvironmentOptions.TestHitCountTracker.current();
        if (thct != null) {
            thct.incrementNumberOfPipelineCallables();
        }
    }

    @Override
    public String toString() {
        return TASK_DESCRIPTION + super.toString();
    }
}

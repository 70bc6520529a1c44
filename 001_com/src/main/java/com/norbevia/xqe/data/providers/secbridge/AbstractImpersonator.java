package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ContextTransfer;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The abstract impersonator implementation.
 */
@SuppressWarnings("rawtypes")
abstract class AbstractImpersonator implements IImpersonator {
    /**
     * Tasks run on this executor's thread, so impersonation stays off the caller's thread.
     */
    private final ExecutorService mExecutorService;
    private final boolean mManagesExecutor;
    private final int mErrorLocale;
    /**
     * Volatile, so a release on one thread is seen by later calls on other threads.
     */
    private volatile boolean mReleased = false;

    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);

    /**
     * Create a AbstractImpersonator.
     * @param executorService      the executor service for running the privileged tasks.
     * @param managesExecutor      a flag to indicate an if the executor needs to respond to
     *                             the shutdown requests.
     * @param errorLocale          the code page to encode error messages in.
     */
    @SuppressWarnings("unchecked")
    AbstractImpersonator(ExecutorService executorService,
            boolean managesExecutor,
            int errorLocale) {
        // Rejected here so that runTask never has to check for a null executor.
        if(null == executorService) {
            throw new IllegalArgumentException("executorService was null.");
        }

        mExecutorService = executorService;
        mManagesExecutor = managesExecutor;
        mErrorLocale = errorLocale;
    }

    /** Get the error locale. */
    final int getErrorLocale() {
        return mErrorLocale;
    }

    /**
     * Run the task.
     * @param task   the task to run in the execution environment.
     * @return a call-result from this task run.
     * @throws Throwable if there is an error running the task.
     */
    final <T> T runTask(Callable<T> task) throws Throwable {
        // Submit the task to the executor.
        Future<T> future = mExecutorService.submit(task);

        // Transfer the execution environment context and
        // the trace context.
        ContextTransfer execEnvTransfer = ExecutionEnvironmentContext.createTransfer();
        // The transfers are created on the caller's thread and pushed before waiting for the
        // result.
        ContextTransfer traceCtxTransfer = TraceContext.createTransfer();

        // Push the contexts while we wait for the Future to complete.
        traceCtxTransfer.push();
        execEnvTransfer.push();

        // Wait for the result.
        try {
            // The caller blocks until the task finishes; an interrupt comes out as
            // InterruptedException.
            return future.get();
        } catch(ExecutionException ex) {
            // The task's own exception is unwrapped and rethrown, so callers see what the task
            // threw.
            throw ex.getCause();
        } finally {
            // Pop the contexts that we pushed.
            execEnvTransfer.pop();
            // Popped in reverse of the push order.
            traceCtxTransfer.pop();
        }
    }

    /** Release the Impersonator and all associated resources. */
    @Override
    public void release() {
        // Don't allow multiple releases.
        if(mReleased) {
            // This instance has already been
            // released.  Don't do it again.
            return;
        }
        // The check and the set are not atomic, so two concurrent release calls can both get past
        // the check.
        mReleased = true;

        // An error during shutdown is logged and not rethrown, so release itself never fails.
        try {
            // Only shutdown this task executor if necessary.
            if(mManagesExecutor) {
                // Only an executor owned by this impersonator is shut down; a shared executor is
                // left running.
                mExecutorService.shutdownNow();
            }
        } catch(Throwable ex) {
            // Just log this exception.
            ERROR_LOGGER.log(ex);
        }
    }
}

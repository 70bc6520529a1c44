package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base class for IImpersonator interface
 */
abstract class AbstractImpersonator implements IImpersonator {

    /** the ExecutorService to run the task */
    private final ExecutorService mExecutorService;

    /** the Locale to use for error messages */
    private final int mErrorLocale;

    // ---------------------------------------------------------------------------
    // constructor

    /**
     * Constructor.
     *
     * @param executorService  ExecutorService to run ImpersonationTask
     * @param errorLocale  Locale to use for error messages
     */
    AbstractImpersonator(ExecutorService executorService, int errorLocale) {
        // Rejected up front so a missing executor fails at construction rather than on the first
        // runTask call.
        if(null == executorService) {
            throw new IllegalArgumentException("executorService was null.");
        }
        mExecutorService = executorService;
        mErrorLocale = errorLocale;
    }

    // ---------------------------------------------------------------------------
    // getters/setters

    /** @return the Locale to use for error messages */
    final int getErrorLocale()
    {
        return mErrorLocale;
    }

    // ---------------------------------------------------------------------------
    // methods

    /**
     * Run the Callable task using the provided ExecutorService and wait for its result.
     *
     * @param <T> the Callable's result type
     * @param task the Callable to be run
     * @return the result of the Callable task
     * @throws Throwable re-throw the exception thrown by the Callable task
     */
    final <T> T runTask(Callable<T> task) throws Throwable {

        // The task runs on the executor's thread, not the caller's, and the caller blocks until it
        // finishes.
        Future<T> future = mExecutorService.submit(task);

        try {
            // An InterruptedException or CancellationException from get() is not caught here and
            // reaches the caller as is.
            return future.get();
        }
        catch(ExecutionException ex) {

            if(RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName())) {
                Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
                logger.log(Level.WARNING, ex.getMessage());
                RelmdLoggerFactory.flush(logger);
            }

            // Unwraps the executor's wrapper so callers see the exception the task itself threw.
            // The warning is only logged when logging is enabled for the concrete subclass name.
            throw ex.getCause();
        }
    }
}

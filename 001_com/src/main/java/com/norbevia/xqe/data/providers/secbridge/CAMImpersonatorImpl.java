package com.norbevia.xqe.data.providers.secbridge;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Binds one SSO delegation handle to every task run by this impersonator.
 */
@SuppressWarnings("rawtypes")
final class CAMImpersonatorImpl extends AbstractImpersonator {

    private final String mSSODelegationHandle;

    /**
     * Create an CAMImpersonatorImpl.
     * @param executorService           the service for running the privileged tasks.
     * @param managesExecutor           a flag to indicate if this
     *                                  ExecutorService manages the
     *                                  executor (and should shut
     *                                  it down).
     * @param ssoDelegationHandle       the SSODelegation handle to use in impersonations.
     * @param errorLocale               the locale to use for encoding error messages.
     */
    @SuppressWarnings("unchecked")
    CAMImpersonatorImpl(ExecutorService executorService,
            boolean managesExecutor,
            String ssoDelegationHandle,
            int errorLocale) {
        super(executorService,
                managesExecutor,
                errorLocale);

        // Checked after the super call, so a null executor is reported before a null handle.
        if(null == ssoDelegationHandle) {
            throw new IllegalArgumentException("ssoDelegationHandle was null.");
        }

        // The same handle picks the same lock stripe every time, so this impersonator's tasks run
        // one at a time.
        mSSODelegationHandle = ssoDelegationHandle;
    }

    /**
     * Run a task in the execution environment with
     * the credentials supplied during construction.
     * @param task  the task to be executed in the execution
     *              environment.
     * @return the return value from the submitted task.
     * @throws Throwable if an error was encountered running the task.
     */
    @Override
    public <T> T runPrivilegedTask(Callable<T> task) throws Throwable {
        // Wrap the authentication credentials around the
        // submitted task.
        Callable<T> impersonationTask = new CAMImpersonationTask<>(
                task,
                this.mSSODelegationHandle,
                this.getErrorLocale());

        // Submit the task to the executor.
        return runTask(impersonationTask);
    }
}

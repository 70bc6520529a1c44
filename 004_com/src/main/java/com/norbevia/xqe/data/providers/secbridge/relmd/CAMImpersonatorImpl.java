package com.norbevia.xqe.data.providers.secbridge.relmd;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Concrete implementation of IImpersonator interface for CAM (Norbevia Access Manager) impersonation
 */
final class CAMImpersonatorImpl extends AbstractImpersonator {

    /** the SSO delegation handle used for impersonation */
    private final String mSSODelegationHandle;

    // ---------------------------------------------------------------------------
    // constructor

    /**
     * Constructor.
     *
     * @param executorService  ExecutorService to run ImpersonationTask
     * @param managesExecutor  whether this instance should manage ExecutorService?
     * @param ssoDelegationHandle  the SSO delegation handle used for impersonation
     * @param errorLocale  Locale to use for error messages
     */
    CAMImpersonatorImpl(ExecutorService executorService, boolean managesExecutor, String ssoDelegationHandle, int errorLocale) {
        // The base constructor runs first, so a null executor is reported before a null handle.
        // managesExecutor is accepted but not stored.
        super(executorService, errorLocale);

        if(null == ssoDelegationHandle) {
            throw new IllegalArgumentException("ssoDelegationHandle was null.");
        }

        mSSODelegationHandle = ssoDelegationHandle;
    }

    // ---------------------------------------------------------------------------
    // public methods

    /**
     * @see IImpersonator
     */
    @Override
    public <T> T runPrivilegedTask(Callable<T> task)  throws Throwable {

        // A new task is built per call with the same handle, so concurrent calls through this
        // impersonator serialize on that handle's lock stripe.
        Callable<T> impersonationTask = new CAMImpersonationTask<T>(task, mSSODelegationHandle,  this.getErrorLocale());

        return this.runTask(impersonationTask);
    }
}

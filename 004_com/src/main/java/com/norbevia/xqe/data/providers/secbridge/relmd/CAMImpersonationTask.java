package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes a Callable within a CAM SSO delegation handle's impersonation.
 * Provides settings to log exceptions and the Locale to use for error messages.
 * Note: the impersonate call is locked per handle within this process.
 *
 */
public final class CAMImpersonationTask<T> implements Callable<T> {

    /**
     * Milliseconds, so a lock wait gives up after 30 seconds.
     */
    private static final long  SSO_HANDLE_LOCK_TIMEOUT = 30000L;
    private static final int MAX_NUMBER_OF_LOCK = 16;
    /**
     * Lock striping: all handles share these 16 locks. Different handles can hash to the same
     * stripe and then wait for each other, but the same handle always maps to the same lock.
     */
    private static final Lock[] SSO_HANDLE_STRIPES = new Lock[MAX_NUMBER_OF_LOCK];
    static {
        // Filled once at class load, so the array slots are never null when indexed.
        for(int i=0; i< SSO_HANDLE_STRIPES.length; ++i ){
            SSO_HANDLE_STRIPES[i] = new ReentrantLock();
        }
    }
    // ---------------------------------------------------------------------------
    // members

    /** the Callable task */
    private final Callable<T> task;

    /** the SSO delegation handle as the user credential for this impersonation */
    private final String ssoDelegationHandle; //close only with CAMImpersonate.releaseHandle()

    /** the locale to use for error messages */
    private final int errorLocale;

    // ---------------------------------------------------------------------------
    // constructor

    /**
     * Constructor.
     *
     * @param taskToRunImpersonated the Callable task to run under impersonation
     * @param theSSODelegationHandle   the delegation session handle.
     * @param errMsgLocale  the locale to use for error messages
     */
    public CAMImpersonationTask(Callable<T> taskToRunImpersonated, String theSSODelegationHandle, int errMsgLocale)
    {
        task = taskToRunImpersonated;
        ssoDelegationHandle = theSSODelegationHandle;
        errorLocale = errMsgLocale;
    }

    /**
     * Never returns false: a timeout or interrupt throws RelmdException instead. A null handle
     * throws NullPointerException here.
     */
    public static boolean lockDelegationHandle(String ssoHandle)
    {
        // only a few number of locks for this handle
        int lockIndex = Math.abs(ssoHandle.hashCode() % SSO_HANDLE_STRIPES.length);

        Lock lock = SSO_HANDLE_STRIPES[lockIndex];

        boolean isLocked;

        try {
            isLocked = lock.tryLock(SSO_HANDLE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            logException(CAMImpersonationTask.class, "Got exception " + ex.getMessage() + " trying to lock for SSO.", Level.SEVERE);
            // The interrupt is wrapped and the thread's interrupt flag is not restored.
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.INTERNAL_ERROR , ex);
        }

        if (!isLocked) {
            logException(CAMImpersonationTask.class, "Timed out while waiting to acquire a lock before performing a CAM impersonation.", Level.WARNING);
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.INTERNAL_ERROR);
        }
        return isLocked;
    }

    /**
     * Must run on the thread that called lockDelegationHandle with the same handle.
     * ReentrantLock.unlock throws IllegalMonitorStateException otherwise.
     */
    public static void unlockDelegationHandle(String ssoHandle)
    {
        int lockIndex = Math.abs(ssoHandle.hashCode() % SSO_HANDLE_STRIPES.length);
        Lock lock = SSO_HANDLE_STRIPES[lockIndex];
        lock.unlock();
    }
    // ---------------------------------------------------------------------------
    // public methods

    /**
     * Call the Callable within Impersonation
     * and logs a failed revert after a failed task.
     *
     * @return the result of the Callable task
     */
    @Override
    public T call() throws Exception {

        T result = null;

        // Held for the whole begin/task/revert sequence, so two tasks on one handle in this
        // process never overlap their impersonation.
        boolean locked = lockDelegationHandle(ssoDelegationHandle);

        // Always true when reached, since lockDelegationHandle throws rather than returning false.
        if(locked){
            try {

                // begin impersonation before invoking the task
                try {
                    CAMImpersonate.beginImpersonation(errorLocale, ssoDelegationHandle);
                } catch (NativeException ex) {
                    // When begin fails, the task is never run, but the outer finally still
                    // releases the lock.
                    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.CAM_COULD_NOT_IMPERSONATE, ex);
                }

                boolean success = false;
                try {
                    // invoke the task
                    result = task.call();
                    success = true;

                } finally {
                    // revert impersonation before returning or throwing an exception
                    try {
                        CAMImpersonate.revertImpersonation(errorLocale, ssoDelegationHandle);

                    } catch (NativeException ex) {

                        // A revert failure is thrown only when the task succeeded. If the task
                        // threw, the revert failure is logged instead so it does not replace the
                        // task's own exception.
                        if(success) {
                            // the task succeeded, so report the revert error
                            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.CAM_COULD_NOT_REVERT, ex);
                        }
                        else {
                            // task already failed, log that reverting impersonation failed
                            logException(CAMImpersonationTask.class, "Error occurs during reverting Impersonation: " + ex.getMessage(), Level.WARNING);
                        }
                    }
                }

            } finally {
                // Released in finally, so a thrown begin, task or revert error never leaves the
                // stripe locked.
                unlockDelegationHandle(ssoDelegationHandle);
            }
        }
        return result;
    }

    private static void logException( Object source, String message, Level level)
    {
        // Accepts either a Class, as the static callers pass, or an instance, and logs under its
        // simple name.
        String loggingClassName = source instanceof Class
                ? ((Class<?>) source).getSimpleName()
                : source.getClass().getSimpleName();
        boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);

        if(isTraceOn)
        {
            Logger logger = RelmdLoggerFactory.get(loggingClassName);
            logger.log(level, message);
            RelmdLoggerFactory.flush(logger);
        }
    }
}

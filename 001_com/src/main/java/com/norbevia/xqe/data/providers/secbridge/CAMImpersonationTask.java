package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Callable used to impersonate a user and run the delegate task.
 */
public final class CAMImpersonationTask<T> implements Callable<T> {

    /**
     * 30000 ms is a 30-second wait for a stripe lock before giving up.
     */
    private static final long SSO_HANDLE_LOCK_TIMEOUT = 30000L;
    private static final int MAX_NUMBER_OF_LOCK = 16;
    /**
     * Lock striping lets different handles share one of 16 locks, so an unrelated handle can wait
     * for a busy stripe.
     */
    private static final Lock[] SSO_HANDLE_STRIPES = new Lock[MAX_NUMBER_OF_LOCK];

    /**
     * A locking implementation to deal with the fact that a client can potentially
     * make multiple concurrent requests with the same bootstrap credentials, thereby
     * resulting in a concurrent impersonation request.
     * Acquire a lock on SSO handle, timeout when exceeds SSO_HANDLE_LOCK_TIMEOUT.
     * Throws runtime exception when encounters InterruptedException or timed out during
     * the attempt to acquire the lock.
     * 
     * @param ssoHandle The SSO delegate handle to lock.
     */
    public static boolean lockDelegationHandle(String ssoHandle) {
        // The remainder is taken before abs, so it lies between -15 and 15 and abs keeps the index
        // in range, even for a hash of Integer.MIN_VALUE. For example, a hash of -37 gives -5 and
        // index 5.
        int lockIndex = Math.abs(ssoHandle.hashCode() % SSO_HANDLE_STRIPES.length);
        Lock lock = SSO_HANDLE_STRIPES[lockIndex];
        boolean isLocked;
        try {
            // ReentrantLock lets the same thread lock again, so nested impersonation on one thread
            // does not deadlock.
            isLocked = lock.tryLock(SSO_HANDLE_LOCK_TIMEOUT,
                TimeUnit.MILLISECONDS);
        } catch(InterruptedException ex) {
            // Catch the exception, wrap it into a proprietary runtime exception that bubbles up
            // to the service layer to generate XML fault message.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
        }
        
        // A timeout is reported by an exception, so this method returns only true.
        if(!isLocked) {
            SECBRIDGE_EXCEPTION_LOGGER.log(LogLevel.WARN,
                "Timed out while waiting to acquire a lock before performing a CAM impersonation.");
            throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_COULD_NOT_AQCUIRE_LOCK);
        }
        
        return isLocked;
    }
    
    /**
     * Releases the lock on an SSO handle.
     * 
     * @param ssoHandle The SSO delegate handle to unlock.
     */
    public static void unlockDelegationHandle(String ssoHandle) {
        // This must compute the same stripe as lockDelegationHandle, or unlock throws
        // IllegalMonitorStateException.
        int lockIndex = Math.abs(ssoHandle.hashCode() % SSO_HANDLE_STRIPES.length);
        Lock lock = SSO_HANDLE_STRIPES[lockIndex];
        lock.unlock();
    }

    static {
        for(int i = 0; i < SSO_HANDLE_STRIPES.length; i++) {
            SSO_HANDLE_STRIPES[i] = new ReentrantLock();
        }
    }
    
    
    
    private final Callable<T> task;
    private final String ssoDelegationHandle;
    private final int errorLocale;
    
    /**
     * This field is declared after the static initializer, but it is still set when the class
     * loads.
     */
    private static final XQELogger SECBRIDGE_EXCEPTION_LOGGER = XQELog.getLogger(
        ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /** Create a CAMImpersonationTask with the following attributes 
     * 
     * @param theTask                 the task to impersonate and execute.
     * @param thessoDelegationHandle  the SSO delegation handle to use in the impersonation.
     * @param theErrorLocale          the locale to use when encoding error messages.
     */
    public CAMImpersonationTask(Callable<T> theTask, String thessoDelegationHandle,
            int theErrorLocale) {
        this.task = theTask;
        this.ssoDelegationHandle = thessoDelegationHandle;
        this.errorLocale = theErrorLocale;
    }

    @Override
    public T call() throws Exception {
        T result = null;
        
        // Acquire a lock on the SSO delegation handle; failing to acquire it
        // throws a runtime exception.
        if(CAMImpersonationTask.lockDelegationHandle(this.ssoDelegationHandle)) {
            try {
                // Impersonate on the specified SSODelegation handle.
                boolean success = false;
                try {
                    // If impersonation fails, revert is never attempted, but the outer finally
                    // still unlocks.
                    CAMImpersonate.beginImpersonation(this.errorLocale,
                        this.ssoDelegationHandle);
                } catch(NativeException ex) {
                    // Wrap the exception with one of our exceptions.
                    throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_COULD_NOT_IMPERSONATE, ex);
                }
                try {
                    // Perform the delegate task.
                    result = this.task.call();
                    success = true;
                } finally {
                    // Try to revert.
                    try {
                        CAMImpersonate.revertImpersonation(this.errorLocale,
                        ssoDelegationHandle);
                    } catch(NativeException ex) {
                        // When the task threw, a revert failure is only logged so the task's own
                        // exception is the one that propagates.
                        if(success) {
                            // The task completed successfully, report the
                            // failure to revert the impersonation.
        
                            // Wrap the exception with one of our exceptions.
                            throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_COULD_NOT_REVERT, ex);
                        } else {
                            // Log the failure to revert and re-throw the
                            // task's exception.
                            SECBRIDGE_EXCEPTION_LOGGER.log(LogLevel.WARN,
                            "Error occurs during reverting Impersonation: " + ex.getMessage());
                        }
                    }
                }
            } finally {
                // Always unlock the SSO delegation handle.
                CAMImpersonationTask.unlockDelegationHandle(this.ssoDelegationHandle);            
            }
        }
        
        return result;
    }
}

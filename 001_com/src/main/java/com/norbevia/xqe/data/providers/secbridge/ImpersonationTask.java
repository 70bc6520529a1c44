package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.data.providers.secbridge.relmd.ErrorStatus;
import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.Callable;

/**
 * Callable used to impersonate a user and run the delegate task.
 */
public final class ImpersonationTask <T> implements Callable<T> {

    private final Callable<T> task;
    private final String domainName;
    private final String userName;
    private final IEncryptedObject<String> encryptedPassword;
    private final int errorLocale;
    
    private static final XQELogger SECBRIDGE_EXCEPTION_LOGGER = XQELog.getLogger(
        ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /** Create an ImpersonationTask with the following attributes 
     * 
     * @param theTask               the task to impersonate and execute.
     * @param theDomainName         the domain name to impersonate in.
     * @param theUserName           the user name to impersonate as.
     * @param theEncryptedPassword  the encrypted password to use in 
     *                              the impersonation.
     * @param theErrorLocale        the locale to use when encoding error messages.
     */
    public ImpersonationTask(Callable<T> theTask, String theDomainName,
            String theUserName, IEncryptedObject<String> theEncryptedPassword,
            int theErrorLocale) {
        this.task = theTask;
        this.domainName = theDomainName;
        this.userName = theUserName;
        this.encryptedPassword = theEncryptedPassword;
        this.errorLocale = theErrorLocale;
    }

    /** Run the delegate with the impersonation credentials. */
    @SuppressWarnings("nls")
    @Override
    public T call() throws Exception {
        T result = null;
        // A token of 0 means impersonation never began; the code below is reached only after it
        // succeeds.
        long token = 0;

        // Impersonate on the specified domain name, user name and password.
        boolean success = false;
        try {
            token = WinImpersonate.beginImpersonation(
                    this.errorLocale,
                    this.domainName,
                    this.userName,
                    this.encryptedPassword.decrypt());
       
        // If error status is of LOGON_FAILURE type category, throw out 
        // LogonFailureException to enable fault conversion
        } catch(NativeException ex) {
            // Only logon failures become LogonFailureException; every other native error becomes a
            // generic impersonation error.
            if(ex.getErrorStatus().getCategory()
                == ErrorStatus.Category.LOGON_FAILURE) {
                throw new LogonFailureException(
                        LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS,  ex);
            } else {
                throw new XQERuntimeException(XQEMessageKeys.WSB_COULD_NOT_IMPERSONATE, ex);
        }
                    
        }
        
        // Perform the delegate task.
        try {
            result = this.task.call();
            success = true;
        } finally {

            // Try to revert.
            try {
                // The token from beginImpersonation is passed back here, so the revert ends that
                // same session.
                WinImpersonate.revertImpersonation(this.errorLocale,
                        token);
            } catch(NativeException ex) {
                // A revert failure after success replaces the result with an exception, and after
                // a failure it only logs.
                if(success) {
                    // The task completed successfully, report the
                    // failure to revert the impersonation.

                    throw new XQERuntimeException(XQEMessageKeys.WSB_COULD_NOT_REVERT, ex);
                } else {
                    // Log the failure to revert and re-throw the
                    // task's exception.
                    SECBRIDGE_EXCEPTION_LOGGER.log(LogLevel.WARN,
                            "Error occurs when reverting Impersonation: " + ex.getMessage());
                }
            }
        }

        return result;
    }
}

package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.dataSource._tools.EncryptedObject;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes a Callable within Windows Impersonation using WinImpersonate.
 * Provides settings to log exceptions and the Locale to use for error messages.
 */
public final class ImpersonationTask<T> implements Callable<T> {

    // ---------------------------------------------------------------------------
    // members

    /** the Callable task to run under an elevated identity */
    private final Callable<T> task;

    /** the Windows domain name */
    private final String domainName;

    /** the Windows user name */
    private final String userName;

    /** the encrypted Windows password */
    private final EncryptedObject<String> encryptedPassword;

    /** the locale to use for error messages */
    private final int errorLocale;

    // ---------------------------------------------------------------------------
    // constructor

    /**
     * Constructor
     *
     * @param taskToRunImpersonated the Callable task to run under impersonation
     * @param domain   the Windows domain for impersonation
     * @param user  the Windows user for impersonation
     * @param encPassword  encrypted password
     * @param errMsgLocale  the locale to use for error messages
     */
    public ImpersonationTask(Callable<T> taskToRunImpersonated,
                             String domain,
                             String user,
                             EncryptedObject<String> encPassword,
                             int errMsgLocale) {
        task = taskToRunImpersonated;
        domainName = domain;
        userName = user;
        encryptedPassword = encPassword;
        errorLocale = errMsgLocale;
    }

    // ---------------------------------------------------------------------------
    // public methods

    /**
     * Run the Callable within Windows Impersonation
     * and logs a failed revert after a failed task.
     *
     * @return the result of the Callable task
     */
    @Override
    public T call() throws Exception {

        T result = null;

        // begin impersonation before invoking the task
        long authId;
        try {
            // The password is decrypted only at the moment it is needed and passed straight to the
            // native call. authId identifies the session that must later be reverted.
            authId = WinImpersonate.beginImpersonation(errorLocale, domainName, userName, encryptedPassword.decrypt());
        } catch (NativeException ex) {

            // Logon failures get their own error code. Every other begin failure is reported with
            // CAM_COULD_NOT_REVERT.
            if(ex.getErrorStatus().getCategory() == ErrorStatus.Category.LOGON_FAILURE) {
                throw new RelmdException(RelmdException.EErrorType.client,
                                         RelmdException.EErrorCode.NATIVE_LOGON_FAILURE, ex);
            }
            else {
                throw new RelmdException(RelmdException.EErrorType.client,
                                         RelmdException.EErrorCode.CAM_COULD_NOT_REVERT, ex);
            }
        }

        boolean success = false;

        try {

            // invoke the task
            result = task.call();
            success = true;

        } finally {
            // revert impersonation before returning or throwing an exception
            try {

                // Reverts using the authId returned by begin. This is reached whenever begin
                // succeeded, whether the task returned or threw.
                WinImpersonate.revertImpersonation(errorLocale, authId);

            } catch (NativeException ex) {

                // As in CAMImpersonationTask, a revert error is surfaced only when the task
                // succeeded, so it never hides the task's exception.
                if(success) {
                    // the task succeeded, so report the revert error
                    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.CAM_COULD_NOT_REVERT, ex);
                }
                else {
                    // task already failed, log that reverting impersonation failed
                    logException(this,
                                 "Error occurs when reverting Impersonation: " + ex.getMessage(),
                                 Level.WARNING);
                }
            }
        }

        return result;
    }

    private void logException(Object source, String message, Level level)
    {
        // Always logs under this instance's simple class name.
        String loggingClassName = source.getClass().getSimpleName();
        boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);

        if(isTraceOn)
        {
            Logger logger = RelmdLoggerFactory.get(loggingClassName);
            logger.log(level, message);
            RelmdLoggerFactory.flush(logger);
        }
    }
}

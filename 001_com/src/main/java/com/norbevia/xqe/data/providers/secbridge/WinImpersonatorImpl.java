package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.security.IEncryptedObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Binds a domain, user and encrypted password, which is decrypted only when each task begins
 * impersonation.
 */
@SuppressWarnings("rawtypes")
final class WinImpersonatorImpl extends AbstractImpersonator {

    private final String mDomainName;
    private final String mUserName;
    private final IEncryptedObject<String> mEncrypedPassword;

    /**
     * Create a WinImpersonatorImpl.
     * @param executorService           the service for running the privileged tasks.
     * @param managesExecutor           a flag to indicate if this
     *                                  ExecutorService manages the
     *                                  executor (and should shut
     *                                  it down).
     * @param domainName                the domain to run under.
     * @param userName                  the userName to run under.
     * @param encryptedPassword         the encrypted password to use when getting
     *                                  the access token for running in the
     *                                  execution environment.
     * @param errorLocale               the locale to use for encoding error messages.
     */
    @SuppressWarnings("unchecked")
    WinImpersonatorImpl(ExecutorService executorService,
            boolean managesExecutor,
            String domainName,
            String userName,
            IEncryptedObject<String> encryptedPassword,
            int errorLocale) {
        super(executorService,
                managesExecutor,
                errorLocale);

        // All credentials are checked up front so tasks never start with a missing credential.
        if(null == domainName) {
            throw new IllegalArgumentException("domainName was null.");
        }
        if(null == userName) {
            throw new IllegalArgumentException("userName was null.");
        }
        if(null == encryptedPassword) {
            throw new IllegalArgumentException("encryptedPassword was null.");
        }

        this.mDomainName = domainName;
        this.mUserName = userName;
        this.mEncrypedPassword = encryptedPassword;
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
        Callable<T> impersonationTask = new ImpersonationTask<>(
                task,
                this.mDomainName,
                this.mUserName,
                this.mEncrypedPassword,
                this.getErrorLocale());

        // Submit the task to the executor.
        return runTask(impersonationTask);
    }
}

package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.ibm.cognos.internal.relmd.dataSource._tools.EncryptedObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides static methods for creating an IImpersonator used to run tasks (Callables) under an elevated identity.
 */
public final class ImpersonatorFactory {

    // private constructor to prevent instantiation
    private ImpersonatorFactory() {
        // empty
    }

    // ---------------------------------------------------------------------------
    // static methods

    /**
     * Create an IImpersonator using a Windows account (Windows user name and password).
     * A single background thread (SingleThreadExecutor) will be used to run the impersonated tasks (Callables).
     *
     * @param domainName  the Windows domain name
     * @param userName  the Windows user name
     * @param password  the Windows password
     * @param errorLocale  Locale to use for error messages
     * @return the new IImpersonator
     */
    public static IImpersonator createWinImpersonater(String domainName, String userName, String password, int errorLocale) {
        // Each call creates its own single thread, so tasks from one impersonator run one at a
        // time on that thread. Nothing shown here shuts the thread down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The plain password is wrapped right away, so the impersonator stores only the
        // EncryptedObject.
        return new WinImpersonatorImpl(executor, true, domainName, userName,
                                       new EncryptedObject<String>(password), errorLocale);
    }

    /**
     * Create an IImpersonator using a Windows account (Windows user name and password).
     * An external ExecutorService is used to run the impersonated tasks (Callables).
     *
     * @param domainName  the Windows domain name
     * @param userName  the Windows user name
     * @param password  the Windows password
     * @param errorLocale  Locale to use for error messages
     * @param externalExecutor  the custom ExecutorService
     * @return the new IImpersonator
     */
    public static IImpersonator createWinImpersonater(String domainName, String userName, String password,
                                                       int errorLocale, ExecutorService externalExecutor) {
        // The caller owns externalExecutor. The false flag marks that this impersonator does not
        // manage it. A null executor throws IllegalArgumentException.
        return new WinImpersonatorImpl(externalExecutor, false, domainName, userName,
                                       new EncryptedObject<String>(password), errorLocale);
    }

    /**
     * Create an IImpersonator using a CAM (Norbevia Access Manager) account or SSO delegation handle
     * A single background thread (SingleThreadExecutor) will be used to run the impersonated tasks (Callables).
     *
     * @param ssoDelegationHandle  represents the user account for impersonation
     * @param errorLocale  Locale to use for error messages
     * @return the new IImpersonator
     */
    public static IImpersonator createCAMImpersonater(String ssoDelegationHandle, int errorLocale) {
        // A separate single-thread executor per impersonator, as in createWinImpersonater.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return new CAMImpersonatorImpl(executor, true, ssoDelegationHandle, errorLocale);
    }

    /**
     * Create an IImpersonator using a CAM (Norbevia Access Manager) account or SSO delegation handle
     * An external ExecutorService is used to run the impersonated tasks (Callables).
     *
     * @param ssoDelegationHandle represents the user account for impersonation
     * @param errorLocale  Locale to use for error messages
     * @param externalExecutor  the custom ExecutorService
     * @return the new IImpersonator
     */
    public static IImpersonator createCAMImpersonater(String ssoDelegationHandle, int errorLocale, ExecutorService externalExecutor) {
        // A null handle or null executor throws IllegalArgumentException from the constructor.
        return new CAMImpersonatorImpl(externalExecutor, false, ssoDelegationHandle, errorLocale);
    }

}

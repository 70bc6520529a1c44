package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.security.EncryptedObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for creating objects that allow for one-or-more impersonated system calls to be made into
 * native code. This is useful in scenarios where we want to have a collection of system calls to
 * be run under an impersonated user.
 * 
 * @see IImpersonator
 * 
 * 
 */
public final class ImpersonatorFactory {

    /**
     * Creates an impersonator that enables impersonation of a user represented by the given user
     * name and password.
     * 
     * @param domainName
     *            the domain of the impersonated user
     * @param userName
     *            the user name of the impersonated user
     * @param password
     *            the password of the impersonated user; it is kept encrypted
     * @param errorLocale
     *            The locale used when generating error messages.
     * @return the object used for running impersonated operations.
     */
    public static IImpersonator createWinImpersonater(final String domainName,
        final String userName,
        final String password,
        final int errorLocale) {
        // A single thread per impersonator means tasks run one at a time, in order, on the same
        // thread. Because managesExecutor is true, release shuts this executor down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return new WinImpersonatorImpl(executor, true, domainName, userName,
            new EncryptedObject<String>(password), errorLocale);
    }

    /**
     * Same as {@link #createWinImpersonater(String, String, String, int)} in that it creates a
     * Windows implementation of the IImpersonater based on the provided userName,
     * domainName and password. In addition, it allows for users to provide their own
     * ExecutorService to use.
     * 
     * @param domainName
     *            the domain of the user represented by this impersonator.
     * @param userName
     *            the user name of the user represented by this impersonator
     * @param password
     *            the password of the user represented by this impersonator.
     * @param errorLocale
     *            The locale used when generating error messages.
     * @param customExecutor
     *            the custom executor used to delegate to OS calls. Its lifetime is managed by
     *            the caller;
     *            {@link com.norbevia.xqe.data.providers.secbridge.IImpersonator#release} does not
     *            shut down this <code>customExecutor</code>.
     * @return the object used for running impersonated operations.
     */
    public static IImpersonator createWinImpersonater(final String domainName,
        final String userName,
        final String password,
        final int errorLocale,
        final ExecutorService customExecutor) {

        // The executor is caller-owned, so release does not shut it down. A null executor throws
        // IllegalArgumentException.
        return new WinImpersonatorImpl(customExecutor, false, domainName, userName,
            new EncryptedObject<String>(password), errorLocale);
    }

    /**
     * Creates an impersonator for impersonating the single-sign-on user represented by
     * <code>ssoDelegationHandle</code>. This handle represents a user known to CSI
     * authentication provider.
     * 
     * @param ssoDelegationHandle
     *            internal "impersonation" handle of this camUser object.
     * @param errorLocale
     *            The locale used when generating error messages.
     * @return the object used for running impersonated operations.
     */
    public static IImpersonator createCAMImpersonater(final String ssoDelegationHandle,
        final int errorLocale) {
        // A private single-thread executor, shut down by release, as in createWinImpersonater.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return new CAMImpersonatorImpl(executor, true, ssoDelegationHandle, errorLocale);
    }

    /**
     * Same as {@link #createCAMImpersonater(String, int)} in that it creates a CSI
     * Implementation of the IImpersonater based on the ssoDelegationHandle. In addition, it allows
     * for users to provide their own ExecutorService to use.
     * 
     * @param ssoDelegationHandle
     *            internal "impersonation" handle of this camUser object.
     * @param errorLocale
     *            The locale used when generating error messages.
     * @param customExecutor
     *            the custom executor used to delegate to OS calls. Its lifetime is managed by
     *            the caller;
     *            {@link com.norbevia.xqe.data.providers.secbridge.IImpersonator#release} does not
     *            shut down this <code>customExecutor</code>.
     * @return the object used for running impersonated operations.
     */
    public static IImpersonator createCAMImpersonater(final String ssoDelegationHandle,
        final int errorLocale,
        final ExecutorService customExecutor) {
        // A caller-owned executor, not shut down by release. A null executor or a null handle
        // throws IllegalArgumentException.
        return new CAMImpersonatorImpl(customExecutor, false, ssoDelegationHandle, errorLocale);
    }

    // no instantiation
    private ImpersonatorFactory() {
    }

}

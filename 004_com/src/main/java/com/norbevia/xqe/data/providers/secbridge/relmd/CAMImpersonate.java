package com.norbevia.xqe.data.providers.secbridge.relmd;

import java.util.Locale;

/**
 * Provides static methods for supporting impersonation using the Norbevia Access Manager.
 *
 */
public final class CAMImpersonate {

    // private constructor to prevent instantiation
    private CAMImpersonate() {
        // empty
    }

    // ---------------------------------------------------------------------------
    // public methods

    /**
     * Determines whether current thread has enough permission to do impersonation.
     *
     * @param errMsgLocale the locale to use for error messages
     * @return <code>true</code> if the operation succeeds
     * @throws NativeException if the operation fails
     */
    public static boolean canCurrentUserImpersonate(int errMsgLocale) throws NativeException {
        // This overload takes the numeric locale directly, unlike the Locale overloads below,
        // which convert first.
        return SecBridge.getInstance().canCurrentUserImpersonate(errMsgLocale);
    }

    /**
     * Client impersonates an external party by using the external party's Access Manager
     * credential by passing in a binary security BLOB with Negotiate signature value.
     *
     * @param errMsgLocale the locale to use for error messages
     * @param sSecurityBlob
     *            The client
     *            "WWW-Authenticate" header for a Negotiate-based service
     *            begins with "Negotiate" followed by some space followed by the
     *            core security blob.
     * @param cryptoHandle
     *            The crypto handle. It is intended to be used
     *            to make an SSO delegation handle. And the signed delegation handle is used to verify it is indeed the
     *            original impersonation
     * @return a signed delegation handle to enable another impersonation to the same user.
     * @throws NativeException if the operation fails
     */
    public static String camImpUsrNegotiate(Locale errMsgLocale, String sSecurityBlob, String cryptoHandle
                                            ) throws NativeException {
        // The LCID comes back as a string and must hold a decimal integer; otherwise parseInt
        // throws NumberFormatException before the native call is made.
        int lcid = Integer.parseInt(LocaleConverter.toLCID(errMsgLocale));
        return SecBridge.getInstance().impCAMUsrNegotiate(lcid, sSecurityBlob, cryptoHandle);
    }

    /**
     * Indicates that the client wants to do impersonation with the given signed delegation handle.
     *
     * @param errMsgLocale the locale to use for error messages
     * @param ssoDelegationHandle
     *            The signed value of the session handle
     * @throws NativeException if the operation fails
     */
    public static void beginImpersonation(int errMsgLocale, String ssoDelegationHandle
                                          ) throws NativeException {
        // Must be paired with revertImpersonation on the same handle. CAMImpersonationTask does
        // this in a finally block.
        SecBridge.getInstance().beginCAMImpersonation(errMsgLocale, ssoDelegationHandle);
    }

    /**
     * Indicate that the client wants to stop an impersonation session.
     *
     * @param errMsgLocale the locale to use for error messages
     * @param ssoDelegationHandle
     *            The signed value of the session handle
     * @throws NativeException if the operation fails
     */
    public static void revertImpersonation(int errMsgLocale, String ssoDelegationHandle
                                           ) throws NativeException {
        // Reverts the session started by beginImpersonation for the same handle.
        SecBridge.getInstance().revertCAMImpersonation(errMsgLocale, ssoDelegationHandle);
    }

    /**
     * Client requests to release a signed delegation handle.
     *
     * @param errMsgLocale the locale to use for error messages
     * @param ssoDelegationHandle
     *            The signed value of the session handle
     * @throws NativeException if the operation fails
     */
    public static void releaseHandle(Locale errMsgLocale, String ssoDelegationHandle
                                     ) throws NativeException {
        // Same locale conversion as camImpUsrNegotiate; a non-numeric LCID fails here before the
        // handle is released.
        int lcid = Integer.parseInt(LocaleConverter.toLCID(errMsgLocale));
        SecBridge.getInstance().releaseCAMHandle(lcid, ssoDelegationHandle);
    }
}

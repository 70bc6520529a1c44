package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;

import com.norbevia.xqe.util.LocaleConverter;

import java.util.Locale;

/**
 * A Java class that acts as a wrapper to JNI interface for CAM runtime.
 * 
 */

public final class CAMImpersonate {

    /**
     * Tells if the current user can impersonate.
     * 
     * @param errMsgLocale
     *            (in) message language code (the language in which the caller wants the error
     *            message, the other parameter for diagnostics, like the CAM session handle, must be
     *            passed in English
     * @return true if the current user can impersonate.
     * @throws NativeException
     *             if the call to the native code fails. This can occur if there are JNI problems or
     *             if there a problem ocurrs natively (such as an error in a system call that
     *             determines if self can impersonate.)
     */
    public static boolean canCurrentUserImpersonate(final int errMsgLocale)
        throws NativeException {
        return SecBridge.getInstance().canCurrentUserImpersonate(errMsgLocale);
    }

    /**
     * Creates a delegation CAM session context for the given user. The receiver of this blob
     * shouldn't know about the internal form, format, or semantics of this encoded authentication
     * token, except that it would use this blob later for creating a proxy for this user. The
     * transport of this blob to receiver process is supposed to be secure.
     * 
     * @param errMsgLocale
     *            (in) message language (the language in which the caller wants the error
     *            message, the other parameter for diagnostics, like the CAM session handle, must be
     *            passed in English
     * @param sSecurityBlob
     *            security encoded blob, that CAM can later process as "security" input
     * @param cryptoHandle
     *            handle to CAMCryptoInfo object
     * @return the result of the native negotiation.
     * @throws NativeException
     *             if the call to the native code fails.
     */
    public static String camImpUsrNegotiate(final Locale errMsgLocale,
        final String sSecurityBlob,
        final String cryptoHandle)
        throws NativeException {
        // Locale-based overloads convert the Locale to an integer LCID first. The int-based
        // methods pass the locale code straight through.
        int lcid = Integer.valueOf(LocaleConverter.toLCID(errMsgLocale));

        // The caller passes the blob and the crypto handle; how their contents are interpreted is
        // left to the native side.
        return SecBridge.getInstance().impCAMUsrNegotiate(lcid, sSecurityBlob, cryptoHandle);
    }

    /**
     * Begins impersonation of the user represented by the delegation handle on the current
     * thread.
     * 
     * @param errMsgLocale
     *            (in) message language code (the language in which the caller wants the error
     *            message
     * @param ssoDelegationHandle
     *            the single sign on delegation handle of the impersonated user
     * @throws NativeException
     *             if the call to the native code fails. This can occur if there are JNI problems or
     *             if there a problem ocurrs natively.
     */
    public static void beginImpersonation(final int errMsgLocale, final String ssoDelegationHandle)
        throws NativeException {
        SecBridge.getInstance().beginCAMImpersonation(errMsgLocale, ssoDelegationHandle);
    }

    /**
     * Reverts the impersonation of the user represented by the delegation handle.
     * 
     * @param errMsgLocale
     *            (in) message language code (the language in which the caller wants the error
     *            message
     * @param ssoDelegationHandle
     *            the single sign on delegation handle of the impersonated user
     * @throws NativeException
     *             if the call to the native code fails. This can occur if there are JNI problems or
     *             if there a problem ocurrs natively.
     */
    public static void revertImpersonation(final int errMsgLocale, final String ssoDelegationHandle)
        throws NativeException {
        SecBridge.getInstance().revertCAMImpersonation(errMsgLocale, ssoDelegationHandle);
    }

    /**
     * To release earlier allocated handle that corresponds to impersonated user.
     * 
     * @param errMsgLocale
     *            (in) message language (the language in which the caller wants the error
     *            message
     * @param ssoDelegationHandle
     *            the single sign on delegation handle to release
     * @throws NativeException
     *             if the call to the native code fails. This can occur if there are JNI problems or
     *             if there a problem ocurrs natively.
     */
    public static void releaseHandle(final Locale errMsgLocale, final String ssoDelegationHandle)
        throws NativeException {
        // The LCID conversion is the same as in camImpUsrNegotiate.
        int lcid = Integer.valueOf(LocaleConverter.toLCID(errMsgLocale));

        SecBridge.getInstance().releaseCAMHandle(lcid, ssoDelegationHandle);
    }
}

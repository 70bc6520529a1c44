/*
 * Public static entry points for Windows user lookup and impersonation, each fetching the
 * SecBridge singleton and delegating to it. None of them calls releaseInstance. beginImpersonation
 * rejects a null domain, user or password before any native call, and the long token it returns is
 * what revertImpersonation expects.
 */
package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;

public final class WinImpersonate
{
	private static final String ERRMSG_DOMAIN_WAS_NULL = "domain was null";
	private static final String ERRMSG_USER_WAS_NULL = "user was null";
	private static final String ERRMSG_PASSWORD_WAS_NULL = "password was null";

	public static String getCurrentUserName(int errMsgLocale) throws NativeException
	{
		return SecBridge.getInstance().getCurrentUserName(errMsgLocale);
	}

	public static boolean canCurrentUserImpersonate(int errMsgLocale)
		throws NativeException
	{
		return SecBridge.getInstance().canCurrentUserImpersonate(errMsgLocale);
	}

	public static long beginImpersonation(int errMsgLocale,
		String domain, String user, String password) throws NativeException
	{
		// The checks run in the order domain, user, password, so the exception message names the
		// first null argument found.
		if ( null == domain )
			throw new NullPointerException(ERRMSG_DOMAIN_WAS_NULL);
		if ( null == user )
			throw new NullPointerException(ERRMSG_USER_WAS_NULL);
		if ( null == password )
			throw new NullPointerException(ERRMSG_PASSWORD_WAS_NULL);

		return
			SecBridge.getInstance().beginWinImpersonation(
				errMsgLocale, domain, user, password);
	}

	public static void revertImpersonation(int errMsgLocale, long token) throws NativeException
	{
		SecBridge.getInstance().revertWinImpersonation(errMsgLocale, token);
	}
}

package com.norbevia.xqe.data.providers.secbridge.relmd;

/**
 * Collection of Java native interface entry points to Norbevia Internal API.
 *
 */
public final class WinImpersonate
{
  private static final String ERRMSG_DOMAIN_WAS_NULL = "domain was null";
  private static final String ERRMSG_USER_WAS_NULL = "user was null";
  private static final String ERRMSG_PASSWORD_WAS_NULL = "password was null";

  /**
   * Constructor
   */
  private WinImpersonate()
  {
  }

  /**
   * get current user name
   *
   * @return current user name
   * @throws NativeException
   */
  public static String getCurrentUserName(final int errMsgLocale) throws NativeException
  {
    // The first call creates the bridge and may throw RelmdException if the native library cannot
    // be initialized.
    return SecBridge.getInstance().getCurrentUserName(errMsgLocale);
  }

  /**
   * check to see if current user has the right to impersonate
   *
   * @return true iff caller has the right to impersonate
   * @throws NativeException
   */
  public static boolean canCurrentUserImpersonate(final int errMsgLocale) throws NativeException
  {
    return SecBridge.getInstance().canCurrentUserImpersonate(errMsgLocale);
  }

  /**
   * changes current user context
   *
   * @param errMsgLocale
   * @param domain
   * @param user
   * @param password
   * @return the handle that must be used, as a parameter, in revertImpersonation
   * @throws NativeException
   */
  public static long beginImpersonation(final int errMsgLocale, final String domain, final String user, final String password) throws NativeException
  {
    // The arguments are checked before the bridge is obtained, so a null argument never triggers
    // native library loading.
    if (null == domain)
    {
      throw new NullPointerException(ERRMSG_DOMAIN_WAS_NULL);
    }

    if (null == user)
    {
      throw new NullPointerException(ERRMSG_USER_WAS_NULL);
    }

    if (null == password)
    {
      throw new NullPointerException(ERRMSG_PASSWORD_WAS_NULL);
    }

    // The caller owns the returned token and must pass it to revertImpersonation.
    return SecBridge.getInstance().beginWinImpersonation(errMsgLocale, domain, user, password);
  }

  /**
   * reset to previous user context
   *
   * @param errMsgLocale
   * @param token this must be the handle returned from beginImpersonation
   * @throws NativeException
   */
  public static void revertImpersonation(final int errMsgLocale, final long token) throws NativeException
  {
    // The token is not checked here; it must come from beginImpersonation.
    SecBridge.getInstance().revertWinImpersonation(errMsgLocale, token);
  }
}

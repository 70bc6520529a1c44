package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.utilities.SingletonHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collection of Java native interface entry points to Norbevia Internal API.
 *
 */
public final class SecBridge
{
  /**
   * Read once at class load; it decides whether initialize loads the native library or refuses.
   */
  private static final boolean WINDOWS_PLATFORM = System.getProperty("os.name").indexOf("Windows") >= 0;
  /**
   * Creates the instance lazily and runs initialize once; releaseInstance runs terminate.
   */
  private static SingletonHelper<SecBridge> singletonHelper = new SingletonHelper<SecBridge>()
  {
    @Override
    protected SecBridge newInstance()
    {
      return new SecBridge();
    }

    @Override
    protected void initializeImpl(final SecBridge theInstance)
    {
      theInstance.initialize();
    }

    @Override
    protected void releaseImpl(final SecBridge theInstance)
    {
      theInstance.terminate();
    }
  };

  /**
   * Constructor
   */
  private SecBridge()
  {
  }

  /**
   * Get SecBridge instance
   *
   * @return The single instance of SecBridge
   */
  public static SecBridge getInstance()
  {
    return singletonHelper.getInstance();
  }

  /**
   * Free SecBridge instance
   */
  public static void releaseInstance()
  {
    singletonHelper.releaseInstance();
  }

  /**
   * Initialize SecBridge
   */
  private void initialize()
  {
    if (WINDOWS_PLATFORM)
    {
      // The library must be loaded before cInitialize or any other native method; otherwise those
      // calls raise UnsatisfiedLinkError.
      logException(this, "Loading SecBridge DLL.", Level.INFO);

      try
      {
        // Any Throwable, including UnsatisfiedLinkError, is turned into BRIDGE_INIT_ERROR, so
        // getInstance fails and does not return an unusable bridge.
        System.loadLibrary("SecBridge");
      }
      catch (final Throwable ex)
      {
        logException(this, "Unexpected exception caught from System.loadLibrary(): " + ex.getMessage(), Level.SEVERE);
        throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.BRIDGE_INIT_ERROR);
      }

      try
      {
        logException(this, "Initializing JNI for SecBridge.", Level.INFO);
        cInitialize();
      }
      catch (final NativeException ex)
      {
        final ErrorStatus status = ex.getErrorStatus();
        logException(this, "An error was returned from SecBridge.cInitialize: " + status.toString(), Level.SEVERE);
        throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.BRIDGE_INIT_ERROR, ex);
      }
      catch (final Throwable ex)
      {
        logException(this, "Unexpected exception caught in SecBridge.cInitialize: " + ex.getMessage(), Level.SEVERE);
        throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.BRIDGE_INIT_ERROR);
      }
    }
    else
    {
      logException(this, "Non-windows plaform, windows security bridge DLL not loaded.", Level.SEVERE);
      throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.UNSUPPORTED_PLATFORM);
    }
  }

  /**
   * Terminate SecBridge
   */
  private void terminate()
  {
    try
    {
      // Native failures during release surface as BRIDGE_TERM_ERROR instead of being swallowed.
      cTerminate();
    }
    catch (final NativeException ex)
    {
      final ErrorStatus status = ex.getErrorStatus();
      logException(this, "An error was returned from SecBridge.cTerminate: " + status.getMessage(), Level.SEVERE);
      throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.BRIDGE_TERM_ERROR, ex);
    }
    catch (final Throwable ex)
    {
      logException(this, "Unexpected exception caught in SecBridge.cTerminate: " + ex.getMessage(), Level.SEVERE);
      throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.BRIDGE_TERM_ERROR);
    }
  }

  /**
   * Entry point for WinImpersonate.getCurrentUserName
   *
   * @param errMsgLocale
   * @return String denoting currently impersonated user
   * @throws NativeException
   */
  String getCurrentUserName(final int errMsgLocale) throws NativeException
  {
    return cGetCurrentUserName(errMsgLocale);
  }

  /**
   * Entry point for WinImpersonate.canCurrentUserImpersonate
   *
   * @param errMsgLocale
   * @return <code>true</code> iff the user has the right to impersonate
   * @throws NativeException
   */
  boolean canCurrentUserImpersonate(final int errMsgLocale) throws NativeException
  {
    return cCanCurrentUserImpersonate(errMsgLocale);
  }

  /**
   * Entry point for WinImpersonate.beginImpersonation
   *
   * @param errMsgLocale
   * @param domain
   * @param user
   * @param password
   * @throws NativeException
   * @return the handle that must be used as a parameter in revertImpersonation
   */
  long beginWinImpersonation(final int errMsgLocale, final String domain, final String user, final String password) throws NativeException
  {
    return cBeginImpersonation(errMsgLocale, domain, user, password);
  }

  /**
   * Entry point for WinImpersonate.revertImpersonation
   *
   * @param errMsgLocale
   * @param token This must be an token that was returned from beginImpersonation
   * @throws NativeException
   */
  void revertWinImpersonation(final int errMsgLocale, final long token) throws NativeException
  {
    cRevertImpersonation(errMsgLocale, token);
  }
//**************************************************************************************************************************
  //CAM SSO Brigding Functions

  /**
   * Entry point for CAMImpersonate.impCAMUsrNegotiate
   *
   * @param errMsgLocale
   * @return String - An unique SSO user handle to be associated with the impersonation.
   * @throws NativeException
   */
  String impCAMUsrNegotiate(final int errMsgLocale, String sSecurityBlob, String cryptoHandle) throws NativeException
  {
    return cCAMImpUsrNegotiate(errMsgLocale, sSecurityBlob, cryptoHandle);
  }

  /**
   * Entry point for CAMImpersonate.beginImpersonation
   *
   * @param errMsgLocale
   * @param ssoDelegationHandle
   * @throws NativeException
   */
  void beginCAMImpersonation(final int errMsgLocale, final String ssoDelegationHandle) throws NativeException
  {
    cCAMBeginImpersonation(errMsgLocale, ssoDelegationHandle);
  }

  /**
   * Entry point for CAMImpersonate.endImpersonation
   *
   * @param errMsgLocale
   * @param ssoDelegationHandle
   * @throws NativeException
   */
  void revertCAMImpersonation(final int errMsgLocale, final String ssoDelegationHandle) throws NativeException
  {
    cCAMRevertImpersonation(errMsgLocale, ssoDelegationHandle);
  }

  /**
   * Entry point for CAMImpersonate.releaseHandle
   *
   * @param errMsgLocale
   * @param ssoDelegationHandle
   * @throws NativeException
   */
  void releaseCAMHandle(final int errMsgLocale, final String ssoDelegationHandle) throws NativeException
  {
    cCAMReleaseHandle(errMsgLocale, ssoDelegationHandle);
  }
//**************************************************************************************************************************
  // Native methods

  /**
   * Initialize the SecBridge DLL side
   *
   * @throws NativeException
   */
  private static native void cInitialize() throws NativeException;

  /**
   * Terminate SecBridge DLL side
   *
   * @throws NativeException
   */
  private static native void cTerminate() throws NativeException;

  /**
   * Get current user name
   *
   * @param errMsgLocale
   * @return current user name
   * @throws NativeException
   */
  private static native String cGetCurrentUserName(final int errMsgLocale) throws NativeException;

  /**
   * Check to see if current user can impersonate
   *
   * @param errMsgLocale
   * @return true iff caller can impersonate
   * @throws NativeException
   */
  private static native boolean cCanCurrentUserImpersonate(final int errMsgLocale) throws NativeException;

  /**
   * Change current user context
   *
   * @param errMsgLocale
   * @param domain
   * @param user
   * @param password
   * @return the handle that must be used as a parameter in cRevertImpersonation
   * @throws NativeException
   */
  private static native long cBeginImpersonation(final int errMsgLocale, final String domain, final String user, final String password)
      throws NativeException;

  /**
   * Reset to previous user context
   *
   * @param errMsgLocale
   * @param token
   * @throws NativeException
   */
  private static native void cRevertImpersonation(final int errMsgLocale, final long token)
      throws NativeException;

//**************************************************************************************************************************
  // CAM SSO Bridging Native methods

  /**
   * Create an handle for an implicit user
   *
   * @param errMsgLocale
   * @param sSecurityBlob
   * @return a String handle (hexadecimal representation).
   * @throws NativeException
   */
  private static native String cCAMImpUsrNegotiate(final int errMsgLocale, String sSecurityBlob, String cryptoHandle) throws NativeException;

  /**
   * Change current user context
   *
   * @param errMsgLocale
   * @param sSSOHandle
   * @throws NativeException
   */
  private static native void cCAMBeginImpersonation(final int errMsgLocale, final String sSSOHandle) throws NativeException;

  /**
   * Reset to previous user context
   *
   * @param errMsgLocale
   * @param sSSOHandle
   * @throws NativeException
   */
  private static native void cCAMRevertImpersonation(final int errMsgLocale, final String sSSOHandle) throws NativeException;

  /**
   * ReleaseHandle the given SSO Handle for an implicit user
   *
   * @param errMsgLocale
   * @param sSSOHandle
   * @throws NativeException
   */
  private static native void cCAMReleaseHandle(final int errMsgLocale, final String sSSOHandle) throws NativeException;

  //
  // LOG HELPER
  //

  /**
   * Helper method to reduce repetition of logging
   *
   * @param obj
   * @param message
   * @param level
   */
  private void logException(final Object obj, final String message, final Level level)
  {
    // Log calls are keyed by the class's simple name; nothing is written unless logging is enabled
    // for that name.
    final String loggingClassName = obj.getClass().getSimpleName();
    final boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
    if (isTraceOn)
    {
      final Logger logger = RelmdLoggerFactory.get(loggingClassName);
      logger.log(level, message);
      // Flushed right away, since the next step usually throws.
      RelmdLoggerFactory.flush(logger);
    }
  }
}

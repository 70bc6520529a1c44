/*
 * Wraps a native library behind one shared instance whose lifetime a SingletonHelper manages. The
 * helper's hooks build the object, run initialize to load the library and call cInitialize, and
 * run terminate to call cTerminate. The package-private methods each pass their arguments straight
 * to a static native method and let NativeException propagate, so callers such as WinImpersonate
 * handle native errors themselves. Setup and teardown failures are logged and rethrown as
 * XQERuntimeException. Loading is attempted only when the os.name property contains "Windows".
 */
package com.norbevia.xqe.data.providers.secbridge;

import com.norbevia.xqe.data.providers.secbridge.relmd.ErrorStatus;
import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQELoggerCppJni;
import com.norbevia.xqe.util.SingletonHelper;

/**
 * 	Java wrapper of the SecBridge native library.
 */
public final class SecBridge
{		

	/**
	 * Trace logger for the bridge; initialize hands it, and the error logger below, to the native
	 * side through XQELoggerCppJni.
	 */
	private static final XQELogger SECBRIDGE_LOGGER = XQELog.getLogger(
		ServiceEnumeration.XQE, "XQE", "SecBridge", LogLevel.TRACE);
	
	private static final XQELogger SECBRIDGE_EXCEPTION_LOGGER = XQELog.getLogger(
		ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR );
	
	// Only windows can call into the native dll.
	private static final boolean WINDOWS_PLATFORM = 
        ( System.getProperty("os.name").indexOf("Windows") >= 0 );
	
	// Manager of the singleton instance lifetime.
	private static SingletonHelper<SecBridge> singletonHelper = 
		new SingletonHelper<SecBridge>() 
		{
			@Override
			protected SecBridge newInstance()
			{
				return new SecBridge();
			}
			
			@Override
			protected void initializeImpl( SecBridge theInstance )
			{
				// Any XQERuntimeException thrown by initialize propagates out of this hook.
				theInstance.initialize();
			}
			
			@Override
			protected void releaseImpl( SecBridge theInstance )
			{
				// terminate turns native failures into XQERuntimeException, so release can throw.
				theInstance.terminate();
			}				
		};
	
	/**
	 * 	Obtains a reference to the singleton instance for this class.
	 * 
	 * 	@return The singleton instance.
	 */
	public static SecBridge getInstance()
	{
		// The native methods are usable only after initialize has loaded the library on this
		// instance.
		return singletonHelper.getInstance();
	}
	
	/**
	 * 	Releases the reference to the singleton instance for this class.
	 */
	public static void releaseInstance()
	{
		// The helper's releaseImpl hook is what calls terminate.
		singletonHelper.releaseInstance();
	}
		
	// private constructor
	private SecBridge()
	{		
	}

	/**
	 * 	Initializes the JNI portion of the class.
	 */
	private void initialize()
	{
	    // WINDOWS_PLATFORM is computed once when the class loads; on any other OS no load is
	    // attempted and initialization fails with WSB_UNSUPPORTED_PLATFORM.
	    if ( WINDOWS_PLATFORM )
		{	
			SECBRIDGE_LOGGER.log( "Loading SecBridge DLL." );
			try
			{
				// Throwable is caught because a missing or incompatible library surfaces as an
				// Error such as UnsatisfiedLinkError, not as an Exception.
				System.loadLibrary( "SecBridge" );
			} 
			catch (Throwable ex)
			{
				if ( SECBRIDGE_EXCEPTION_LOGGER.isOn( LogLevel.ERROR ) )
					SECBRIDGE_EXCEPTION_LOGGER.log( 
						"Unexpected exception caught from System.loadLibrary(): ", ex);
	
				throw new XQERuntimeException(XQEMessageKeys.WSB_BRIDGE_INIT_ERROR, ex);
			}
					
			// Make the loggers available to the native code.
			XQELoggerCppJni.enableLogger( SECBRIDGE_LOGGER );
			// Both loggers are enabled after the load succeeds and before cInitialize, so they are
			// in place when native initialization runs.
			XQELoggerCppJni.enableLogger( SECBRIDGE_EXCEPTION_LOGGER );
			
			try
			{
				SECBRIDGE_LOGGER.log( "Initializing JNI for SecBridge." );			
				// NativeException is caught first so its ErrorStatus can be logged; any other
				// Throwable falls to the next branch, and both become WSB_BRIDGE_INIT_ERROR with
				// the cause attached.
				cInitialize();
			}
			catch(NativeException ex)
			{
				final ErrorStatus status = ex.getErrorStatus();
	
				if ( SECBRIDGE_EXCEPTION_LOGGER.isOn( LogLevel.ERROR ) )
					SECBRIDGE_EXCEPTION_LOGGER.log( 
						"An error was returned from SecBridge.cInitialize: " + 
							status.toString() );
				
				throw new XQERuntimeException(XQEMessageKeys.WSB_BRIDGE_INIT_ERROR, ex);
			}
			catch (Throwable ex)
			{
				if ( SECBRIDGE_EXCEPTION_LOGGER.isOn( LogLevel.ERROR ) )
					SECBRIDGE_EXCEPTION_LOGGER.log( 
						"Unexpected exception caught in SecBridge.cInitialize: ", ex);
	
				throw new XQERuntimeException(XQEMessageKeys.WSB_BRIDGE_INIT_ERROR, ex);
			}							
		}
	    else
	    {
	    	// Logged at WARN without an isOn check, then thrown so initialization does not
	    	// complete.
	    	SECBRIDGE_EXCEPTION_LOGGER.log( LogLevel.WARN,
	    	"Non-windows plaform, windows security bridge DLL not loaded.");
	    	
	    	throw new XQERuntimeException(XQEMessageKeys.WSB_UNSUPPORTED_PLATFORM);	    	
	    }
	}
	
	private void terminate()
	{
		try
		{
			// Teardown mirrors initialize: a native ErrorStatus message or any other Throwable is
			// logged, and both are rethrown as WSB_BRIDGE_TERM_ERROR.
			cTerminate();
		}
		catch(NativeException ex)
		{
			final ErrorStatus status = ex.getErrorStatus();
	
			if ( SECBRIDGE_EXCEPTION_LOGGER.isOn( LogLevel.ERROR ) )
				SECBRIDGE_EXCEPTION_LOGGER.log( 
					"An error was returned from SecBridge.cTerminate: " + status.getMessage() );
			
			throw new XQERuntimeException(XQEMessageKeys.WSB_BRIDGE_TERM_ERROR, ex);
		}
		catch (Throwable ex)
		{
			if ( SECBRIDGE_EXCEPTION_LOGGER.isOn( LogLevel.ERROR ) )
				SECBRIDGE_EXCEPTION_LOGGER.log( 
					"Unexpected exception caught in SecBridge.cTerminate: ", ex);

			throw new XQERuntimeException(XQEMessageKeys.WSB_BRIDGE_TERM_ERROR, ex);
		}				
	}
		
	String getCurrentUserName(int errMsgLocale) throws NativeException
	{
		// This method and the ones below add no checks: arguments, errMsgLocale included, reach
		// the native side unchanged, and NativeException reaches the caller.
		return cGetCurrentUserName(errMsgLocale);
	}
	
	boolean canCurrentUserImpersonate(int errMsgLocale) throws NativeException
	{
		return cCanCurrentUserImpersonate(errMsgLocale);
	}
	
	long beginWinImpersonation(int errMsgLocale, 
		String domain, String user, String password) throws NativeException
	{
		// The credentials are not null-checked here, because WinImpersonate does that; the
		// returned token is what revertWinImpersonation takes back.
		return cBeginImpersonation(errMsgLocale, domain, user, password);
	}
	
	void revertWinImpersonation(int errMsgLocale, long token) throws NativeException
	{
		cRevertImpersonation(errMsgLocale, token);
	}

	/**
	 * Negotiate CAM User
	 */
	 String impCAMUsrNegotiate(int errMsgLocale, String sSecurityBlob, String cryptoHandle) throws NativeException
	{
		 return cCAMImpUsrNegotiate(errMsgLocale, sSecurityBlob, cryptoHandle);
	}

	 /**
	  * Begin CAM Impersonation
	  */
	 void beginCAMImpersonation(int errMsgLocale, String ssoDelegationHandle)
			 	throws NativeException
	 {
		 // Takes the same kind of ssoDelegationHandle as the revert and release calls below.
		 cCAMBeginImpersonation(errMsgLocale, ssoDelegationHandle);
	 }

	 /**
	  * Revert CAM Impersonation
	  */

	 void revertCAMImpersonation(int errMsgLocale,
			 	String ssoDelegationHandle) throws NativeException
	 {
		 cCAMRevertImpersonation(errMsgLocale, ssoDelegationHandle);
	 }


	 /**
	  * Release CAM handle
	  */
	 void releaseCAMHandle(int errMsgLocale, String ssoDelegationHandle)
			 throws NativeException
	 {
		 cCAMReleaseHandle(errMsgLocale, ssoDelegationHandle);

	 }


	/**
	 * Static natives bound through JNI to the SecBridge library; calling any of them before
	 * loadLibrary succeeds throws UnsatisfiedLinkError.
	 */
	private static native void cInitialize() throws NativeException;

	private static native void cTerminate() throws NativeException;

	private static native String cGetCurrentUserName(int errMsgLocale) 
		throws NativeException;

	private static native boolean cCanCurrentUserImpersonate(int errMsgLocale) 
		throws NativeException;
	
	/**
	 * Returns the long token that cRevertImpersonation later receives.
	 */
	private static native long cBeginImpersonation(
		int errMsgLocale,
		String domain, String user, String password) throws NativeException;
	
	private static native void cRevertImpersonation(
		int errMsgLocale, long token) throws NativeException;
	

	private static native String cCAMImpUsrNegotiate(
			int errMsgLocale, String sSecurityBlob, String cryptoHandle)
	 	 throws NativeException;

	private static native void cCAMBeginImpersonation(
			int errMsgLocale, String ssoDelegationHandle)
			throws NativeException;


	private static native void cCAMRevertImpersonation(
			int errMsgLocale, String ssoDelegationHandle)
			throws NativeException;

	private static native void cCAMReleaseHandle(
			int errMsgLocale, String ssoDelegationHandle)
			throws NativeException ;
}

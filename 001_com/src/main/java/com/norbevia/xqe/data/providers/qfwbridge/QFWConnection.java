package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.secbridge.IImpersonator;
import com.norbevia.xqe.data.providers.secbridge.ImpersonatorFactory;
import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * QFW Connection - Java to C++ bridge class.
 *
 * Login data is supplied to QFWConnection by the business logic.
 * QFWConnection is lower level in the object hierarchy and is not supposed to know,
 * where the login information is needed from
 *
 *
 */
public class QFWConnection extends QFWObject
{
    /**
     * This logger is static, so it is shared by all connections and by the static getSecurityMode.
     */
    private static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQEODP, "MDDS", "QFWBridge.Connection", LogLevel.TRACE);

    /**
     * Constructs a QFWConnection.
     * @param errorLocale for localization of exception thrown
     */
    public QFWConnection(Locale errorLocale)
    {
        // Starts with no parent and a zero handle, so assertValidHandle fails until connect or
        // createTM1Connection stores a native handle.
        super(null, (byte) 5, 0, errorLocale);
    }

    /**
     * Creates a connection from the given query.
     * @param  query -  cube package name and catalog as a string
     * @throws QFWException
     * If there is an error in creating a connection.
     */
    public void connect(String query)
    {
        LOGGER.log(OperationEnum.START, "Start connect().");
        try
        {
            // If cConnect throws, no handle is stored and the object keeps its zero handle.
            setNativeHandle(cConnect(query));
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished connect().");
        }
    }


    /**
     * Connects to TM1 with Windows impersonation.
     * @param domain
     * @param username
     * @param password
     * @param runLocale Switch to run sso run locale.
     */
    public void connectToTM1WithWinImpersonate(String domain, String username, String password, int runLocale) throws Throwable
    {
        LOGGER.log(OperationEnum.START, "Start connectToTM1WithWinImpersonate().");
        // All three credentials must be non-null and non-empty; if any is missing, no native call
        // is made and a logon-failure exception is thrown instead.
        try
        {
            // if secure, makeTM1Connection.
            if ( (null != domain) && domain.length() != 0 && (null != username) && username.length() != 0
                && (null != password) && password.length() != 0 )
            {
                Callable<Object>  initializeTask = new Callable<Object>()
                {
                    public Object call() throws Exception
                    {
                        cConnectToTM1( getNativeHandle() );
                        return null;
                    }
                };

                // Impersonate & run the task.
                invokeNativeCallWithWinImpersonation( initializeTask, domain, username, password, runLocale );
            }
            else    // need to throw exception so we won't proceed without successful logon!
            {
                // Built with isLogonFailure true, so callers can tell rejected credentials apart
                // from other native errors.
                throw new QFWException( true );
            }
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished connectToTM1WithWinImpersonate().");
        }
    }


    /**
     * Make a connection to a TM1 server.
     * @param ssoDelegationHandleUTF8 The client secret token to connect with.
     * @param runLocale Switch to run in the client's locale.
     */
    public void connectToTM1( String ssoDelegationHandleUTF8, int runLocale ) throws Throwable
    {
        // The handle is checked before the START log, so with no handle this method throws without
        // logging start or end.
        assertValidHandle();

        LOGGER.log(OperationEnum.START, "Start connectToTM1().");
        try
        {
            // With a null token the native connect runs directly on the current thread, with no
            // impersonation and runLocale unused.
            if(null != ssoDelegationHandleUTF8)
            {
                Callable<Object>  initializeTask = new Callable<Object>() {
                    public Object call() throws Exception
                    {
                        cConnectToTM1( getNativeHandle() );
                        return null;
                    }
                   };
                // Impersonate & run the task.
                invokeNativeCallWithCAMImpersonation( initializeTask, ssoDelegationHandleUTF8, runLocale );
            }
            else
            {   // we don't have a user token
                cConnectToTM1( getNativeHandle() );
            }
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished connectToTM1().");
        }
    }

    
    public void createTM1Connection(String query)
    {
        LOGGER.log(OperationEnum.START, "Start createTM1Connection().");
        try
        {
            // Like connect, this replaces the handle; one of the two must succeed before any
            // method that calls getNativeHandle.
            setNativeHandle(cCreateConnection(query));
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished createTM1Connection().");
        }
    }


    /**
     * Creates a QFWQuery for the given connection. The caller takes
     * ownership of the object and is responsible for releasing it!
     *
     * @return QFWQuery for execution of the query.
     */
    public QFWQuery createQuery(Locale errorLocale)
    {
        assertValidHandle();
        // The new query registers itself as a child of this connection, so releasing the
        // connection also releases any query not yet released.
        return new QFWQuery(this, errorLocale);
    }


    /// Native methods ///
    private native long cCreateConnection( String config ) throws QFWException;

    private native long cConnect( String cubePackageCatalog ) throws QFWException;

    private native void cConnectToTM1( long nativeHandle ) throws QFWException;

    /**
     * Get concatenated user groups.
     * @return A string with the group list.
     */
    public String getUserGroups()
    {
        LOGGER.log(OperationEnum.START, "Start getUserGroups().");
        try
        {
            return cGetUserGroups(getNativeHandle());
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getUserGroups().");
        }
    }


    private native String cGetUserGroups(long nativeHandle) throws QFWException;


    /**
     * Get the security mode for this connection.
     * @return The security mode.
     */
    public int getSecurityMode()
    {
        LOGGER.log(OperationEnum.START, "Start getSecurityMode().");
        try
        {
            return cGetSecurityMode( getNativeHandle() );
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getSecurityMode().");
        }
    }

    /**
     * Set the security mode for this connection to cached mode
     * @param iCachedSecurityMode Cached security mode level.
     */
    public void setSecurityMode( int iCachedSecurityMode )
    {
        // No START/END logging here, unlike the other native calls in this class.
        cSetSecurityMode( getNativeHandle(), iCachedSecurityMode );
    }

    /**
     * Get the Static security mode the C++ layer uses for connecting.
     * @return The security mode.
     */
    public static int getSecurityMode( String hostName, String serverName )
    {
        LOGGER.log(OperationEnum.START, "Start static getSecurityMode().");
        try
        {
            // Static, so it needs no instance and no handle; it queries the native layer by host
            // and server name only.
            return cGetStaticSecurityMode(hostName, serverName);
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished static getSecurityMode().");
        }
    }


    /** Return true if the connection can be reused for another request. */
    public boolean isReusable()
    {
        LOGGER.log(OperationEnum.START, "Start isReusable().");
        try
        {
            return cIsReusable( getNativeHandle() );
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished isReusable().");
        }
    }

    /** Return true if the connection is still valid. */
    public boolean validate()
    {
        LOGGER.log(OperationEnum.START, "Start validate().");
        try
        {
            return cValidate(getNativeHandle());
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished validate().");
        }
    }

    /** Returns a version number of the server
     *
     * @return the server version number.
     */
    public long getServerVersion()
    {
        LOGGER.log(OperationEnum.START, "Start getServerVersion().");
        try
        {
            return cGetServerVersion(getNativeHandle());
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getServerVersion().");
        }
    }

    private native int  cGetSecurityMode( long nativeHandle ) throws QFWException;
    private static native int cGetStaticSecurityMode( String hostName, String serverName ) throws QFWException;
    private native void cSetSecurityMode( long nativeHandle, int cachedSecurityMode ) throws QFWException;
    private native boolean cIsReusable( long nativeHandle ) throws QFWException;
    private native boolean cValidate( long nativeHandle ) throws QFWException;
    private native long cGetServerVersion(long nativeHandle ) throws QFWException;



    /**
     * Execute in context of CaM Impersonation.
     * @param task The operation to carry out whilst impersonated.
     * @param tm1SSOToken The SSO token to impersonate with
     * @param locale switch to run in the client's locale.
     * @return The object implicitly returned from the operation.
     * @throws InterruptedException
     * @throws NativeException
     * @throws RuntimeException
     * @throws Throwable
     */
    public <T> T invokeNativeCallWithCAMImpersonation( Callable<T> task, String tm1SSOToken, int locale ) throws Throwable
    {
        // Create impersonator.
        IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater( tm1SSOToken, locale );
        // Every exception is rethrown unchanged; what these catch blocks guarantee is that release
        // runs in finally whether the task succeeds or fails.
        try
        {
            // Impersonate & run the task.
            return camImpersonater.runPrivilegedTask( task );
        }
        catch( InterruptedException ex )
        {
            throw ex;
        }
        catch( NativeException ex)
        {
            throw ex;
        }
        catch( RuntimeException ex )
        {
            throw ex;
        }
        catch(Throwable ex)
        {
            throw ex;
        }
        finally
        {
            // The impersonator is released on every path. If createCAMImpersonater itself throws,
            // there is nothing to release.
            camImpersonater.release();
        }
    }
    
    /**
     * Execute in context of Windows Impersonation.
     * @param task The operation to carry out whilst impersonated.
     * @param domain
     * @param username
     * @param password
     * @param locale
     * @return The object implicitly returned from the operation.
     * @throws Throwable
     */
    public <T> T invokeNativeCallWithWinImpersonation( Callable<T> task, String domain, String username, String password, int locale ) throws Throwable
    {
        // Create impersonator.
        IImpersonator winImpersonater = ImpersonatorFactory.createWinImpersonater( domain, username, password, locale  );
        try
        {
            // Impersonate & run the task.
            return winImpersonater.runPrivilegedTask( task );
        }
        catch(Throwable ex)
        {
            throw ex;
        }
        finally
        {
            // The Windows impersonator is released on every path, including when the task throws.
            winImpersonater.release();
        }
    }
}

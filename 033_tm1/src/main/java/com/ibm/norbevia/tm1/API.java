package com.ibm.norbevia.tm1;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The main entry point of the TM1 Java API; it is used when operating standalone or within a TM1 server.
 * 
 *
 */
public class API extends Peer
{
    // Members

    private static boolean s_bLibraryInitialized = false;
    /**
     * Set together with s_bLibraryInitialized and never cleared, so later initialize calls keep
     * the first resolved location even if they pass a different one.
     */
    private static String  s_strLibraryLocation;

    /**
     * Set from the native layer through the protected constructor; the Java side never changes it
     * afterwards.
     */
    private int     m_nVersion;
    private boolean m_bUnicode;

    /**
     * Not read or written by the Java code; it belongs to the native side.
     */
    private long m_nLoggerDelegatePointer;


    // Static sub-routines

    /**
     * Internal API initialization method.
     * 
     * @param strOptions The initialization options.
     * @return A API object by handle.
     */
    protected static native Object internalInitialize(String strOptions);

    /** 
     * Initializes the Java API interface.
     * 
     * @param void
     * @return Initialized API object
     * @throws TM1Exception
     */
    public static API initialize() throws TM1Exception
    {
        // 90000000 is the version passed when the caller gives none; any non-zero value makes
        // initializeAPI append "-v <version>" to the options.
        return (API) initializeAPI(null, 90000000, null);
    }

    /** 
     * Initializes the Java API interface with an explicit library location.
     * 
     * @param strLibraryLocation Path to Java libraries
     * @return API of the initialized objects
     * @throws TM1Exception
     */
    public static API initialize(String strLibraryLocation) throws TM1Exception
    {
        // Uses the same default version as initialize(), with no extra options.
        return (API) initializeAPI(strLibraryLocation, 90000000, null);
    }

    /** 
     * Initializes the Java API interface with an explicit API version.
     * 
     * @param nVersion Int of the API version
     * @return API of the initialized objects
     * @throws TM1Exception
     */
    public static API initialize(int nVersion) throws TM1Exception
    {
        // A version of 0 adds no "-v" option, so the native layer picks the version.
        return (API) initializeAPI(null, nVersion, null);
    }

    /** 
     * Initializes the Java API interface with an explicit library location, an explicit API version and an options string.
     * 
     * @param strLibraryLocation Path to Java libraries 
     * @param nVersion Int of the API Version 
     * @param strOptions The initialization options.
     * @return API of the initialized objects
     * @throws TM1Exception
     */
    public static API initialize(String strLibraryLocation, int nVersion, String strOptions) throws TM1Exception
    {
        // A null strOptions is treated as empty inside initializeAPI.
        return (API) initializeAPI(strLibraryLocation, nVersion, strOptions);
    }

    /** 
     * Initializes the Java API interface with an explicit library location and an explicit API version.
     * 
     * @param strLibraryLocation Path to Java libraries
     * @param nVersion Int of the API Version 
     * @return API of the initialized objects
     * @throws TM1Exception
     */
    public static API initialize(String strLibraryLocation, int nVersion) throws TM1Exception
    {
        // No extra options are passed, so the native call sees only "-v" and, if known, "-ll".
        return (API) initializeAPI(strLibraryLocation, nVersion, null);
    }

    /**
     * Initializes the Java API interface in in-process mode.
     * 
     * @param strLibraryLocation Path to Java libraries.
     * @param strOptions The initialization options.
     * @return API object for in-process mode
     * @throws TM1Exception
     */
    public static API initializeInProcess(String strLibraryLocation, String strOptions) throws TM1Exception
    {
        // Null becomes empty so the "-ip" flag can always be appended.
        if (strOptions == null)
        {
            strOptions = "";
        }

        // A space is added only when there are caller options, e.g. "-x" becomes "-x -ip" while
        // empty input becomes just "-ip".
        if (strOptions.length() > 0)
        {
            strOptions += " ";
        }

        // Version 0 keeps "-v" out of the options for in-process mode.
        return (API) initializeAPI(strLibraryLocation, 0, strOptions + "-ip");
    }

    /** 
     * Initializes the Java API interface in in-process mode.
     * 
     * @param strLibraryLocation Path to Java libraries
     * @return API object for in-process mode
     * @throws TM1Exception
     */
    public static API initializeInProcess(String strLibraryLocation) throws TM1Exception
    {
        // Same as the two-argument overload with no caller options.
        return (API) initializeAPI(strLibraryLocation, 0, "-ip");
    }

    /**
     * Initializes the Java API interface in in-server mode.
     * 
     * @param strLibraryLocation The full path to the Java binaries.
     * @param strOptions The initialization options.
     * @return Server object for in-server mode
     * @throws TM1Exception
     */
    public static Server initializeInServer(String strLibraryLocation, String strOptions) throws TM1Exception
    {
        // Null becomes empty so the "-i$" flag can always be appended.
        if (strOptions == null)
        {
            strOptions = "";
        }

        // A space is added only when there are caller options, e.g. "-x" becomes "-x -i$".
        if (strOptions.length() > 0)
        {
            strOptions += " ";
        }

        // The cast to Server holds only if the native layer returns a Server for "-i$"; any other
        // type throws ClassCastException here.
        return (Server) initializeAPI(strLibraryLocation, 0, strOptions + "-i$");
    }

    /**
     * Initializes the Java API interface in in-server mode.
     * 
     * @param strLibraryLocation Path to Java libraries.
     * @return Server object for in-server mode
     * @throws TM1Exception
     */
    public static Server initializeInServer(String strLibraryLocation) throws TM1Exception
    {
        // Same as the two-argument overload with no caller options.
        return (Server) initializeAPI(strLibraryLocation, 0, "-i$");
    }

    /** Initializes the Java API interface in in-server mode.
     * 
     * @return Server object for in-server mode
     * @throws TM1Exception
     */
    public static Server initializeInServer() throws TM1Exception
    {
        // A null location makes initializeAPI search only next to the jar.
        return initializeInServer(null);
    }

    /** 
     * Initializes the Java API interface.
     * 
     * @param strLibraryLocation Path to Java libraries
     * @param nVersion Int of the API Version 
     * @param options The initialization options.
     * @return The initialized object based on initialization options
     * @throws TM1Exception
     */
    private static synchronized Object initializeAPI(String strLibraryLocation, int nVersion, String options) throws TM1Exception
    {
        // The libraries are loaded once per class loader; synchronized keeps two threads from
        // loading them twice. The option string is still rebuilt on every call.
        if (!s_bLibraryInitialized)
        {
            // Determine OS
            final boolean bOSIsWindows = System.getProperty("os.name").startsWith("Windows");

            // Get the JAR URI
            final String strJarFileName = "ngtm1api.jar";
            // A caller location that starts with this prefix is resolved relative to the folder
            // holding the jar.
            final String strJarUri = "%JAR%" + File.separator;
            String strDeterminedJarUri = null;

            // Library file names
            final String strJVMLibraryFileName = bOSIsWindows ? "NGTM1JNI.dll" : "libngtm1jni.so";
            final String strNativeLibraryFileName = bOSIsWindows ? "NGTM1API.dll" : "libngtm1api.so";

            // Final determined location of libraries
            String strFinalLibraryLocation = null;
            File flJVMLibrary = null;
            File flNativeLibrary = null;

            // For supporting platform specific libraries (as it coincides with the non-platform specific ones)
            // we will delay loading them until the final step.

            // The URI may contain URL encoded characters,
            // if that's the case we should get back a string with non-ASCII characters,
            // file URLs escape them as UTF-8, and a literal plus sign must stay a plus sign.

            String strRawUri = API.class.getProtectionDomain().getCodeSource().getLocation().toString();
            String strUri = null;
            try
            {
                // Decoding turns escapes such as "%20" back into characters so the path can be
                // used as a file path. If the charset name is rejected, the raw URI is kept.
                strUri = URLDecoder.decode(strRawUri.replace("+", "%2B"), "UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                strUri = strRawUri;
            }

            // Initialization works only when the class is loaded from a file whose name ends in
            // ngtm1api.jar; any other code source fails here.
            if (strUri.startsWith("file:") && strUri.endsWith(strJarFileName))
            {
                if (bOSIsWindows)
                {
                    // On Windows, six characters are dropped so "file:/C:/x/ngtm1api.jar" becomes
                    // "C:/x/". Elsewhere, five are dropped, which keeps the leading "/".
                    strDeterminedJarUri = strUri.substring(6, strUri.length() - strJarFileName.length());
                }
                else
                {
                    strDeterminedJarUri = strUri.substring(5, strUri.length() - strJarFileName.length());
                }
            }
            else
            {
                throw new TM1Exception("TM1 Java API Initialization failed. URI for the JAR " + strUri
                        + " could not be determined.", ErrorCode.JavaAPIInitializationFailed);
            }

            // Determine architecture
            final String strArchDir = bOSIsWindows ? System.getProperty("os.arch").compareToIgnoreCase("amd64") == 0
                    || System.getProperty("os.arch").compareToIgnoreCase("x86_64") == 0 || System.getProperty("os.arch").compareToIgnoreCase("emt64T") == 0 ? "x64"
                    + File.separator : "x86" + File.separator : null;

            // Determine the library location and load library
            if (strLibraryLocation != null && strLibraryLocation.length() > 0)
            {
                // First check if the location is relative to the %JAR% string
                if (strLibraryLocation.startsWith(strJarUri))
                {
                    // "%JAR%/lib" with the jar in "/opt/x/" resolves to "/opt/x/lib".
                    strFinalLibraryLocation = strDeterminedJarUri + strLibraryLocation.substring(strJarUri.length());
                }
                else
                {
                    strFinalLibraryLocation = strLibraryLocation;
                }

                // This checks the caller string, not the resolved one, so a "%JAR%" input without
                // a trailing separator still gets one added.
                if (!strLibraryLocation.endsWith(File.separator))
                {
                    strFinalLibraryLocation += File.separator;
                }

                String strTryPath = strFinalLibraryLocation + strJVMLibraryFileName;

                // Check if the jvm library is there
                flJVMLibrary = new File(strTryPath);
                // On Windows, when the library is not found directly, the x64 or x86 subfolder is
                // tried next. Other systems have no arch fallback.
                if (!flJVMLibrary.exists())
                {
                    flJVMLibrary = null;
                    if (bOSIsWindows)
                    {
                        strFinalLibraryLocation += strArchDir;
                        strTryPath = strFinalLibraryLocation + strJVMLibraryFileName;

                        flJVMLibrary = new File(strTryPath);
                        if (!flJVMLibrary.exists())
                        {
                            flJVMLibrary = null;
                        }
                    }
                }
            }

            // If we have a jvm library then the native one is also there
            if (flJVMLibrary == null)
            {
                // Fallback, also used when no location was given: search the jar folder and then,
                // on Windows, its arch subfolder.
                strFinalLibraryLocation = strDeterminedJarUri;

                String strTryPath = strFinalLibraryLocation + strJVMLibraryFileName;

                // Check if the library is there
                flJVMLibrary = new File(strTryPath);
                if (!flJVMLibrary.exists())
                {
                    flJVMLibrary = null;
                    if (bOSIsWindows)
                    {
                        strFinalLibraryLocation += strArchDir;
                        strTryPath = strFinalLibraryLocation + strJVMLibraryFileName;

                        flJVMLibrary = new File(strTryPath);
                        if (!flJVMLibrary.exists())
                        {
                            flJVMLibrary = null;
                        }
                    }
                }
            }

            // The JNI library is required; the native API library beside it is optional.
            if (flJVMLibrary == null)
            {
                throw new TM1Exception("TM1 Java API Initialization failed. Additional Information: The Library ('"
                        + strJVMLibraryFileName + "') could not be found.", ErrorCode.JavaAPIInitializationFailed);
            }

            // Check if the native library exists but only if there is the JVM one
            String strTemp = strFinalLibraryLocation + File.separator + strNativeLibraryFileName;
            flNativeLibrary = new File(strTemp);
            // The native API library is loaded before the JNI library so that the JNI library's
            // dependency is already in memory. Load failures are ignored here and show up when the
            // JNI library loads.
            if (flNativeLibrary.exists())
            {
                try
                {
                    System.load(flNativeLibrary.getPath());
                }
                catch (Throwable ex)
                {
                    // Swallow this and eventually (if it turns out to matter)
                    // the JNI library will fail to load as well.
                }
            }

            // Load the JNI library
            System.load(flJVMLibrary.getPath());

            // Make sure our destructors will get called
            Runtime.getRuntime().addShutdownHook(new Thread(System::runFinalization));

            // At this point we have determined the final library location
            s_strLibraryLocation = strFinalLibraryLocation;
            // This flag is set only after a successful load, so a failed attempt is retried on the
            // next call.
            s_bLibraryInitialized = true;
        }

        // Prepare options
        if (options == null)
        {
            options = "";
        }

        // Appends e.g. " -v 90000000"; a version of 0 leaves "-v" out.
        if (nVersion != 0)
        {
            if (options.length() > 0)
            {
                options += " ";
            }

            options += "-v ";
            options += Integer.toString(nVersion);
        }

        // The location is quoted so that paths with spaces stay a single argument, e.g. -ll "C:/a
        // b/x64\".
        if (s_strLibraryLocation != null && s_strLibraryLocation.length() > 0)
        {
            if (options.length() > 0)
            {
                options += " ";
            }

            options += "-ll \"";
            options += s_strLibraryLocation;
            options += "\"";
        }

        // For in-process and in-server operation, the
        // jni layer takes care of disambiguating what to do.
        // There are also Unicode build of the API in which case the
        // jni layer takes care of determining the unicode bit.
        return internalInitialize(options);
    }

    /**
     * Called with the version and Unicode flag chosen by the native layer.
     */
    protected API(long pointer, int nVersion, boolean bUnicode)
    {
        super(pointer);

        this.m_nVersion = nVersion;
        this.m_bUnicode = bUnicode;
    }

    /** 
     * Returns the API version.
     * 
     * @param void
     * @return The API Version
     */
    public int getVersion()
    {
        return m_nVersion;
    }

    /** 
     * Returns check for unicode support.
     * 
     * @param void
     * @return Boolean value
     */
    public boolean isUnicode()
    {
        return m_bUnicode;
    }

    /**
     * Disposes an API.
     * 
     * @param void
     */
    @Override
    public void dispose()
    {
        // Errors from the native dispose are ignored so that the base Peer dispose always runs.
        try
        {
            disposeInternal();
        }
        catch (TM1Exception e)
        {
        }
        finally
        {
            super.dispose();
        }
    }

    /** 
     * Initializes the API's logger delegates.
     * 
     * @param void
     * @return A LogCallbackDelegate
     * @throws TM1Exception
     */
    public LogCallbackDelegate initializeLoggers() throws TM1Exception
    {
        return initializeLoggers("");
    }

    /** 
     * Initializes the API's logger delegates.
     * 
     * @param strOptions The initialization options.
     * @return A LogCallbackDelegate
     * @throws TM1Exception
     */
    public LogCallbackDelegate initializeLoggers(String strOptions) throws TM1Exception
    {
        // This checks only the static load flag, not this instance.
        if (!s_bLibraryInitialized)
        {
            throw new TM1Exception("TM1 Java API Not Initialization", ErrorCode.APINotFound);
        }

        return internalInitializeLoggers(strOptions);
    }

    /** 
     * Get the server security mode.
     * 
     * @param strServer The server name. 
     * @param strAdminHostname The admin host name.
     * @return The SecurityMode Enumeration
     * @throws TM1Exception
     */
    public native SecurityMode getServerSecurityMode(String strServer, String strAdminHostname) throws TM1Exception;

    /** 
     * Get a server configuration.
     * 
     * @param strServer The server name. 
     * @param strAdminHostname The admin host name.
     * @return The ServerConfiguration Object
     * @throws TM1Exception
     */
    public native ServerConfiguration getServerConfiguration(String strServer, String strAdminHostname) throws TM1Exception;

    /** 
     * Logon to server.
     * 
     * @param strServer The server name. 
     * @param strUser The user name. 
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logon(String strServer, String strUser, String strPassword, String strAdminHostname) throws TM1Exception;

    /** 
     * Logon to server.
     * 
     * @param strServer The server name. 
     * @param strUser The user name. 
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param culture The locale information pertaining to session.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logon(String strServer, String strUser, String strPassword, String strAdminHostname, Locale culture) throws TM1Exception;

    /**
     * Logon to server.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param culture The locale information pertaining to session.
     * @param strOptions logon options.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logon(String strServer, String strUser, String strPassword, String strAdminHostname, Locale culture, String strOptions)
            throws TM1Exception;

    /**
     * Logon using Windows Integrated Authentication.
     * 
     * @param strServer The server name. 
     * @param strAdminHostname The admin host name.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonWIA(String strServer, String strAdminHostname) throws TM1Exception;

    /**
     * Logon using Windows Integrated Authentication.
     * 
     * @param strServer The server name. 
     * @param strAdminHostname The admin host name.
     * @param culture The locale information pertaining to session.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonWIA(String strServer, String strAdminHostname, Locale culture) throws TM1Exception;

    /**
     * Logon using Windows Integrated Authentication.
     * 
     * @param strServer The server name. 
     * @param strAdminHostname The admin host name.
     * @param culture The locale information pertaining to session.
     * @param strOptions logon options.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonWIA(String strServer, String strAdminHostname, Locale culture, String strOptions) throws TM1Exception;

    /**
     * Logon to server using Norbevia Access Manager.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonCAM(String strServer, String strUser, String strPassword, String strAdminHostname) throws TM1Exception;

    /**
     * Logon to server using Norbevia Access Manager.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param culture The locale information pertaining to session.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonCAM(String strServer, String strUser, String strPassword, String strAdminHostname, Locale culture) throws TM1Exception;

    /**
     * Logon to server using Norbevia Access Manager.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param culture The locale information pertaining to session.
     * @param strOptions logon options.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonCAM(String strServer, String strUser, String strPassword, String strAdminHostname, Locale culture, String strOptions)
            throws TM1Exception;

    /**
     * Logon to server using Norbevia Access Manager against designated namespace.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param strNamespaceID The CAM Namespace ID.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonCAMNamespace(String strServer, String strUser, String strPassword, String strAdminHostname, String strNamespaceID)
            throws TM1Exception;

    /**
     * Logon to server using Norbevia Access Manager against designated namespace.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param strNamespaceID The CAM Namespace ID.
     * @param culture The locale information pertaining to session.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonCAMNamespace(String strServer, String strUser, String strPassword, String strAdminHostname, String strNamespaceID, Locale culture)
            throws TM1Exception;

    /**
     * Logon to server using Norbevia Access Manager against designated namespace.
     * 
     * @param strServer The server name.
     * @param strUser The user name.
     * @param strPassword The user credential.
     * @param strAdminHostname The admin host name.
     * @param strNamespaceID The CAM Namespace ID.
     * @param culture The locale information pertaining to session.
     * @param strOptions logon options.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server logonCAMNamespace(String strServer, String strUser, String strPassword, String strAdminHostname, String strNamespaceID, Locale culture,
            String strOptions) throws TM1Exception;

    /** 
    * Logon to a distributed server's secondary node.
    * 
    * @param strFallBack The server name.
    * @param strAdminHostname The Admin Host name.
    * @return The Server object
    * @throws TM1Exception
    */
    public native Server connectToLimitedDistributedServer(String strFallBack, String strAdminHostname) throws TM1Exception;

    /**
     * Create Server object with TOP user.
     * 
     * @param strServer The server name.
     * @param strAdminHostname The Admin Host name.
     * @return The Server object
     * @throws TM1Exception
     */
    public native Server connectAsTOPUser(String strServer, String strAdminHostname) throws TM1Exception;

    /**
     * Get a list of available servers.
     * 
     * @param strAdminHostname The administration host.
     * @return The server names
     * @throws TM1Exception
     */
    public native String[] listServerNames(String strAdminHostname) throws TM1Exception;

    /**
     * Gets the SSL configuration (Secure Socket Layer)
     * 
     * @param strAdminHostname The administration host.
     * @return A SSLConfig object containing the the SSL configuration.
     * @throws TM1Exception
     */
    public native SSLConfig getSSLConfig(String strAdminHostname) throws TM1Exception;

    /**
     * Sets the SSL configuration (Secure Socket Layer)
     * 
     * @param strAdminHostname The administration host.
     * @param pConfig A SSLConfig object that contains, or will contain, the SSL configuration.
     * @throws TM1Exception
     */
    public native void setSSLConfig(String strAdminHostname, SSLConfig pConfig) throws TM1Exception;

    /**
     * Backs initializeLoggers after the library check.
     */
    private native LogCallbackDelegate internalInitializeLoggers(String strOptions) throws TM1Exception;

    /**
     * Called by dispose before Peer.dispose.
     */
    private native void disposeInternal() throws TM1Exception;
}

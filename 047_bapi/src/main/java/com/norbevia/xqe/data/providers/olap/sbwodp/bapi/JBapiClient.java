/*
 * Wraps a native RFC connection handle stored as a long, where zero means not connected. Each
 * constructor call runs init, which loads the native library once per JVM. getFunction creates
 * native function handles bound to this client and its charset, and execute runs them only while
 * the handle is non-zero, not marked invalid, and accepted by the native handle check. The system
 * and kernel version strings come from a single native call and are cached. All native failures
 * surface as the unchecked JBapiException.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class JBapiClient {
    /**
     * Guarded by the synchronized init and set only after both the class check and the library
     * load succeed, so after a failure the next client tries again.
     */
    private static boolean inited = false;
    
    /**
     * Zero both before connect and after disconnect, and execute refuses to run while it is zero.
     */
    private long mHandle = 0;
    private String mSAPSystemVer = null;
    private String mSAPKernelVer = null;
    /**
     * A one-way flag: once invalidateConnection sets it, isValid returns false without asking the
     * native layer, and nothing here clears it.
     */
    private AtomicBoolean isInvalid = new AtomicBoolean();
    private final String charSetName;
    
    private static final String ERROR_BAPI_FUNCTION_CREATION = "Failed to create a BAPI function ";
    private static final String ERROR_CLIENT_NOT_CONNECTED = "Client not connected to the server";
    
    /**
     * Because init runs here, building a client throws JBapiException on an unsupported platform
     * or when the native library cannot be loaded.
     */
    protected JBapiClient(String charSet) {
        charSetName = charSet;
        JBapiClient.init();
   }
    
    public final void connect(String sapConnString) throws JBapiException {
        // If nativeConnect throws, the assignment never happens and the previous handle stays in
        // place.
        mHandle = JBapiClient.nativeConnect(sapConnString);
    }
    
    public final void disconnect() throws JBapiException {
        // The handle is zeroed only after the native disconnect returns, so a throwing disconnect
        // leaves the old handle stored.
        disconnect(mHandle);
        mHandle = 0;
    }
    
    public static JBapiClient createClient(String charSet) {
        return new JBapiClient(charSet);
    }
    
    // Loads the native library once per JVM; later calls return immediately.
    private static synchronized void init() throws JBapiException {
        if (inited) {
            return;
        }
        
        try {
            // Detect SAP support on this platform by loading a class that
            // only exists where it is available, and bail out if it fails.
            Class.forName("com.norbevia.xqe.data.providers.olap.sbwodp.bapi.SAPAvailable");
        } catch(ClassNotFoundException ce) {
            throw new JBapiException("Attempting to load SAP BW XQEODP provider on unsupported platform");
        } catch (Exception e) {
            throw new JBapiException("Unknown error when attempting to check for SAP support");
        }
        
        try {
            System.loadLibrary("saprfcjni");
        } catch (UnsatisfiedLinkError ule) {
            throw new JBapiException("SAP RFC JNI Library not Found: " + ule.getLocalizedMessage());
        } catch (SecurityException se) {
            throw new JBapiException("SAP RFC JNI Library failed to load: " + se.getLocalizedMessage());
        } catch (Exception e) {
            throw new JBapiException("Unknown error while Loading SAP RFC JNI Library: " + e.getLocalizedMessage());
        }
    
        inited = true;
    }
    
    public String getSAPSystemVersion() throws JBapiException {
        // Whichever getter runs first fills both cached versions, so the other getter does not
        // call the native layer again.
        if (mSAPSystemVer == null){
            getSAPVersions();
        }
        return mSAPSystemVer;
    }
    
    public String getSAPKernelVersion() throws JBapiException {
        if (mSAPKernelVer == null){
            getSAPVersions();
        }
        return mSAPKernelVer;
    }
    
    public final JBapiFunction getFunction(String functionName) throws JBapiException {
        long functionPtr = JBapiClient.createFunction(functionName, mHandle);
        // A zero pointer from the native layer means creation failed, and it becomes an exception
        // that names the function.
        if (functionPtr == 0) {
            throw new JBapiException(ERROR_BAPI_FUNCTION_CREATION + functionName);
        }
        // The function gets this client's charset and a reference back to this client, which it
        // hands on to the tables and structures it creates.
        return new JBapiFunction(functionPtr, functionName, charSetName, this);
    }
    
    public final void execute(JBapiFunction function, boolean checkRtn) throws JBapiException {
        // The zero test comes first, so the native check inside isValid is reached only for a
        // connected handle.
        if (mHandle == 0 || isValid() == false) {
            throw new JBapiException(ERROR_CLIENT_NOT_CONNECTED);
        } else {
            function.execute(checkRtn);
        }
    }
    
    public final long getConnectionHandle() {
        return mHandle; 
    }
    
    public final void invalidateConnection() {
        // compareAndSet from false to true makes repeated or concurrent calls harmless.
        isInvalid.compareAndSet(false, true);
    }
    
    public final boolean isValid() throws JBapiException {
        // The local flag is tested first, so an invalidated connection is reported without a
        // native call.
        if (isInvalid.get()) {
            return false;
        }
        return checkHandle(mHandle);
    }
    
    private native static long createFunction(String functionName, long handle) throws JBapiException;
    
    private native static long nativeConnect(String sapConnString) throws JBapiException;
    
    private native static void disconnect(long handle) throws JBapiException;
    
    private native static boolean checkHandle(long handle) throws JBapiException;
    
    private native static String getSAPVersionInfo(long handle) throws JBapiException;

    private native static void trace(String msg) throws JBapiException;
    
    /**
     * Expects exactly one colon, for example "7.50 : 753" splits into "7.50 " and " 753", which
     * are trimmed into the system and kernel versions. "a:b:c" gives three tokens and throws.
     * "7.50:" throws too, because split drops the trailing empty token and leaves one.
     */
    private void getSAPVersions() throws JBapiException {
    	String verStr = getSAPVersionInfo(mHandle);
    	if (verStr != null && verStr.length() > 0) {
        	String [] tokens = verStr.split(":");
        	if (tokens.length != 2) {
        		throw new JBapiException("Error: invalid SAP version string: " + verStr);
        	} else {
        		mSAPSystemVer = tokens[0].trim();
        		mSAPKernelVer = tokens[1].trim();
        	}
    	} else {
    		throw new JBapiException("Error: empty or null SAP version string");
    	}
    }

    public void logToBapiTrace(String msg) throws JBapiException {
        trace(msg);
    }

    /**
     * Prints the whole trace into an in-memory writer and returns it as text; a null throwable
     * gives an empty string.
     */
    public static String getStackTraceString(Throwable throwable) {
        String stackTrace;
        if (null != throwable) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            stackTrace = stringWriter.toString();
            
            printWriter.close();
            try {
                stringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            stackTrace = "";
        }
        return stackTrace;
    }
}

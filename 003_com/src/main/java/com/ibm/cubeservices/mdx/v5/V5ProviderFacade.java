/*
 * Loads the V5 query handler by reflection and keeps its singleton in static state. It then gives
 * the handler the URL of this host's XMLA service. initialized() must succeed before execute() is
 * used, because execute calls the static provider without checking it. All instances share the
 * static fields: active becomes true only at the end of a successful initialized(), and statusCode
 * holds the last failure code. Shutdown happens through csShutdown(), or through the provider
 * calling shutdown() as a registered listener, which also ends the JVM.
 */
package com.ibm.cubeservices.mdx.v5;

import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.cubingservices.IShutdownListener;
import com.norbevia.xqebifw.cubingservices.IV5Provider;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class V5ProviderFacade implements IShutdownListener  {
    /**
     * Declared volatile, so a provider that one thread sets or clears, for example in the shutdown
     * listener, is visible to other threads.
     */
    private static  volatile  IV5Provider v5Provider;
    private static boolean active = false;
    private static Common common;
    private static int statusCode = 0;

    /**
     * These are the codes recorded by errExit and returned by getErrCode. statusCode starts at
     * V5_SYS_OK (0) until a failure is recorded.
     */
    public  static final int V5_SYS_OK                   = 0;  
    public  static final int V5_SYS_CLASS_NOT_FOUND      = 1;  
    public  static final int V5_SYS_INSTANTIATION_ERR    = 2;
    public  static final int V5_SYS_UNKNOWN_HOST         = 3; 
    public  static final int V5_SYS_INVALID_PORT         = 4;
 
    /**
     * The state is static, so constructing any instance resets active to false, even if an earlier
     * instance had initialised.
     */
    public V5ProviderFacade(Common gc ) {
        common = gc;
        active = false;
    }

    public IV5Provider getV5Provider() {
      return v5Provider;
    }

    public static boolean isActive() {
        return active;
    }
    /**
     * Delegates directly to the static provider, which is null before a successful initialized()
     * and after csShutdown().
     */
    public static ResponseAdapter execute(InputStream inV5QueryStream) {
       return v5Provider.execute(inV5QueryStream);
    }

    public boolean initialized() {  

        /*--------------------------------------------------------
        ** 1. Locate and instantiate Cube Services V5 Query Handler.
        ** 2. Give it the URL of this server's XMLA service.
        **-------------------------------------------------------*/
        String v5ProviderClassName = "com.norbevia.xqebifw.cubingservices.V5QueryHandler";
        Class<?> c = null;

        try {
            c = Class.forName(v5ProviderClassName);
        }
        catch (Exception e) {
             Common.getLog();
             LogCommon.logStackTrace(e);
             return errExit(V5_SYS_CLASS_NOT_FOUND);
        }
        
        // Initialisation is done while holding the monitor of the handler's Class object, so
        // callers that lock the same object cannot run it at the same time.
        synchronized(c) {
            try {
                Method instMethod = c.getMethod("getInstance");
                // getInstance is a static method, so invoke is passed a null target. The returned
                // singleton is cast to IV5Provider.
                v5Provider = (IV5Provider) instMethod.invoke(null);
            }
            catch (Exception e) {
                Common.getLog();
                LogCommon.logStackTrace(e);
                return errExit(V5_SYS_INSTANTIATION_ERR);
            }
            // The listener is registered before the URL is built. Because of that, each later
            // failure path calls csShutdown to release the provider it already obtained.
            v5Provider.registerShutdownListener(this);
                    
            String header;
            int port;
            Common.getCom();
            // If both XMLA listeners run, plain HTTP is chosen. If neither runs, there is no port
            // to advertise and initialisation fails with V5_SYS_INVALID_PORT.
            if (ComCommon.isRunXMLA()) {
                header = "http://";
                Common.getCom();
                port = ComCommon.getXMLAport();
            }
            else if (ComCommon.isRunXMLASsl()) {
                header = "https://";
                Common.getCom();
                port = ComCommon.getXMLASSLport();
            }
            else {
                csShutdown();
                return errExit(V5_SYS_INVALID_PORT);
            }
            
            StringBuilder url = new StringBuilder();
            url.append(header);
            try {
                url.append(InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException e) {
                csShutdown();
                Common.getLog();
                LogCommon.logStackTrace(e);
                return errExit(V5_SYS_UNKNOWN_HOST);
            }
            url.append(":");
            url.append(port);
            url.append("/");
            url.append("IBMXmlAnalysis");
            com.norbevia.xqebifw.cubingservices.V5QueryHandler.setServerURL(url.toString());
        }
        active = true;
        return active;
    }



    /**
     * Repeated calls do no further work: a second call finds v5Provider null and only clears
     * active again.
     */
    public static void csShutdown() {
        if (v5Provider != null) {
            v5Provider.release();
            v5Provider = null;
        }
        active = false;
    }

    /**
     * Called as the registered IShutdownListener. After releasing the provider and logging,
     * System.exit(0) ends the whole JVM, so the caller does not continue.
     */
    public void shutdown() {
        csShutdown();
         
        if (Common.getLog() != null) {
            Common.getLog();
            LogCommon.print(90175);
        }
        System.exit(0);
    }

    public int getErrCode() { return statusCode; }
 
    protected static void setErrCode(int pStatusCode) { statusCode = pStatusCode; }
 
    /**
     * Records the code, logs it, and returns the current active flag, which initialized() then
     * hands back to its caller as its result.
     */
    private boolean errExit(int code) {
        setErrCode(code);
        Common.getLog();
        LogCommon.print(90173, code);
        return active;
    }
}

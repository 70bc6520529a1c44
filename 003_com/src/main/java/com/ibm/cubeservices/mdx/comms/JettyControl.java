/*
 * Starts and stops one embedded Jetty server kept in a static field and shared by every caller.
 * Starting builds the server once from a Jetty XML file, adds a plain listener on the XMLA HTTP
 * port if HTTP is enabled and no configured listener uses that port, starts it, then sets the
 * shared SSL and XMLA ready flags from the listeners present. Stopping refuses while connections
 * remain, clears both flags and stops the server but keeps the object, so a later start reuses it
 * without rereading the file.
 */
package com.ibm.cubeservices.mdx.comms;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;

import java.io.File;
import java.net.BindException;

import org.mortbay.http.HttpListener;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.Server;
import org.mortbay.util.MultiException;

public class JettyControl {

    private static final Common common = Common.getInstance();
    private static Server mJettyServer = null;

    public static boolean isJettyStarted() {
        if (mJettyServer != null)
            return mJettyServer.isStarted();        
        return false;
    }
    
    /**
     * Returns true only after a successful start; if the server is already running it only logs
     * and returns false; config and startup exceptions propagate to the caller.
     */
    public static boolean startJettyServer() throws Exception {
        boolean started = false;
        if (isJettyStarted()) {
            common.getLog().print(50039);
            common.getLog().print(50003);
            return started;
        }
        
        int httpPort = common.getDataSource().getXMLAHttpPort();
        common.getLog().print(50040, common.getServerName());
        common.getLog().print(50000);
        
        String fn = null;
        
        if (mJettyServer == null) {
            fn = common.getDataSource().getJettyConfigFile();
            // With no configured file name the Jetty directory is used: for a data source named
            // sales, sales.jetty.xml is used when that file exists, otherwise jetty.xml, whose
            // existence is not checked here.
            if (fn == null || fn.length() == 0) {
                // first try the specific <dataSource.name>.jetty.xml; if that fails, - second try jetty.xml
            	String jettyDir = common.getJettyDir();
                fn = jettyDir + common.getDataSource().getName() + ".jetty.xml";
                if ((new File(fn)).exists()) {
                    common.getLog().print(50031, fn);
                } else {
                    fn = jettyDir + "jetty.xml";
                    common.getLog().print(50031, fn);
                }
            } else {
                common.getLog().print(50030, fn);
            }
            mJettyServer = new Server(fn);  // configured from the given jetty xml file
        }
        
        // add a port listener, if not already provided by jetty.xml
    	boolean httpEnabled = common.getDataSource().getXMLAHttpEnabled();
		if (httpEnabled) {
			boolean foundHttpPort = false;
			HttpListener listener[] = mJettyServer.getListeners();
			if (listener != null) {
			   // The match is on port alone, so any configured listener on the XMLA port, SSL or
			   // not, means no plain listener is added.
			   for (int i=0; i<listener.length; i++) {
				  int port = listener[i].getPort();
				  if (port == httpPort) {
					  foundHttpPort = true;
					  common.getLog().print(50027, fn, httpPort);
					  break;
				  }
			   }
			}
			if (!foundHttpPort) {
		        SocketListener httpListener = new SocketListener();
		        httpListener.setPort(httpPort);
				mJettyServer.addListener(httpListener);
			}
        }
		
		try {
            mJettyServer.start();
        }
        catch (MultiException e) {
        	// Only the first nested exception is rethrown, and a port-in-use BindException is
        	// replaced by XMLA error 50028.
        	Exception ex = e.getException(0);
        	if (ex instanceof BindException) 
        		ex = new CubeException.XMLAGenericException(50028);
        	throw ex;
        }
        
        common.getLog().print(50041, common.getServerName());
    	common.getLog().print(50029);
    	HttpListener listener[] = mJettyServer.getListeners();
    	if (listener != null) {
	       for (int i=0; i<listener.length; i++) {
	    	  // SslListener is tested before SocketListener so that a listener of both kinds sets
	    	  // only the SSL flag; listeners of other types set neither flag.
	    	  if (listener[i] instanceof SslListener) {
	    		  common.getCom().setReady4SSLquery(true);
	    		  common.getLog().print(50042, common.getServerName(), listener[i].getPort());
	    		  common.getLog().print(50002, listener[i].getPort());
	    	  } else if (listener[i] instanceof SocketListener) {
	    		  common.getCom().setReady4XMLAquery(true);
	    		  common.getLog().print(50043, common.getServerName(), listener[i].getPort());
	    		  common.getLog().print(50001, listener[i].getPort());
	    	  }
	       }
    	}
    	started = true;
    	return started;
    }

    public static void stopJettyServer() throws Exception {
        common.getLog().print(50044, common.getServerName());
        common.getLog().print(50005);
        // remove all stale connections and see if we can go ahead
        XMLARequest.removeStaleConnections();
        int nConns = XMLARequest.getNumConnections();
        // Connections still open after stale ones are removed abort the stop with their count,
        // leaving the server running and both ready flags set as before.
        if (nConns > 0) {
        	throw new CubeException.XMLAGenericException(50024, new Object[] { Integer.valueOf(nConns) });
        }
        common.getCom().setReady4XMLAquery(false);
        common.getCom().setReady4SSLquery(false);
        mJettyServer.stop();
        common.getLog().print(50045, common.getServerName());
        common.getLog().print(50006);
    }
}

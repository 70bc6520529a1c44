/*
 * Publishes the MBean server through a JMX RMI connector whose URL names the local host and the
 * port of the registry run by XqeRmiRegistry. startConnector first makes sure the registry is
 * running, then builds the URL, attaches an XqeRMIAuthenticator and starts the connector server.
 * stopConnector stops it if one was created. The port is static and shared, set by the registry
 * when it binds, so the URL reflects the most recently started registry.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class XqeRMIConnector {

	private XqeRmiRegistry xqeRmiRegistry;
	private MBeanServer server;
	/**
	 * -1 means not yet known; getConnectionString then takes the registry's static port.
	 */
	private static int rmiPort = -1;
	private JMXConnectorServer cs = null;
	
	public XqeRMIConnector(MBeanServer svr, XqeRmiRegistry registry) {
        this.server            = svr;
        xqeRmiRegistry = registry;
	}

	public static int getRmiPort() {
		return XqeRMIConnector.rmiPort;
	}

	/*
	 * @param port The rmiPort to set. This is set from XqeRmiRegistry.startRMIRegisty()
	 */
	public static void setRmiPort(int port) {
		XqeRMIConnector.rmiPort = port;
	}

	
	public static String getConnectionString() 
	{
	    StringBuilder connectionStringBuilder = new StringBuilder();
	    try{
            if (XqeRMIConnector.rmiPort == -1) {
                // If no registry has started yet, this copies the registry's default port of 0.
                XqeRMIConnector.rmiPort = XqeRmiRegistry.getRegistryPort();
            }
	        // jmxUrl format: service:jmx:rmi:///jndi/rmi://localhost:6060/server
	        connectionStringBuilder.append("service:jmx:rmi:///jndi/rmi://");
	        connectionStringBuilder.append(InetAddress.getLocalHost().getHostName().toLowerCase());
		    connectionStringBuilder.append(":");
		    connectionStringBuilder.append(XqeRMIConnector.rmiPort);
		    connectionStringBuilder.append("/server");
	    } catch (UnknownHostException e) {
	        throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
	    }
		return connectionStringBuilder.toString();
	}
  
   	public void startConnector() throws IOException {
		Map<String,JMXAuthenticator> environment = new HashMap<String,JMXAuthenticator>();
		JMXAuthenticator authenticator = new XqeRMIAuthenticator();
		// Standard environment key from which the connector server takes its authenticator.
		environment.put("jmx.remote.authenticator", authenticator);
		
		//# get the new JMXServiceURL for binding the server side connector
		xqeRmiRegistry.checkRMIRegistryAndStart();

		// Built only after the registry check, because that call sets the port the URL uses.
		JMXServiceURL url = new JMXServiceURL(getConnectionString());		
		cs = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, this.server);
		cs.start();
	}

	public void stopConnector() throws IOException {
		// Null if startConnector was never called or failed before the server was created.
		if (cs != null)
			cs.stop();
	}

}

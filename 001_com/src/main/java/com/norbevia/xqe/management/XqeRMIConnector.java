/*
 * Builds a JMX service URL that points at an RMI registry on the local host, and runs an
 * authenticated JMX connector server for the given MBean server. startConnector first makes sure
 * the registry exists. Creating the registry stores its port in the static rmiPort through
 * setRmiPort, and getConnectionString then builds that port into the URL. The port and the
 * configuration are static, so getConnectionString also works without an instance. stopConnector
 * stops the connector before the registry.
 */
package com.norbevia.xqe.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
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

//Starts and stops the RMI registry and the JMX connector server.
public class XqeRMIConnector{
	private static XQEConfiguration config; 
	private XqeRmiRegistry xqeRmiRegistry;
	/**
	 * A value of -1 means the port is not set yet. getConnectionString then falls back to the
	 * registry port, which is also -1 until a registry has been created.
	 */
	private static int rmiPort = -1;
	private JMXConnectorServer cs = null; 
	private MBeanServer server = null;
	
	static {
		// Read once when the class loads. If this returns null, getConnectionString looks the
		// configuration up again.
		config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	}

	public XqeRMIConnector(MBeanServer svr) {
		this.server = svr;
		xqeRmiRegistry = new XqeRmiRegistry();	
	}
	
	public static int getRmiPort() {
		return rmiPort;
	}

	public static void setRmiPort(int rmiPort) {
		XqeRMIConnector.rmiPort = rmiPort;
	}

	public static String getConnectionString() {
		StringBuilder connectionStringBuilder = new StringBuilder();		

		// When XQE does not host its own MBean server, the Liberty MBean server is used.
		if (config != null && !config.isXQEMBeanServer()) {
			connectionStringBuilder.append("DQ Servlet - connected to Liberty MBean Server");
		}
		else {
			try{
				// Fall back to the registry port if the RMI port has not been set yet.
				if (rmiPort == -1) {
					rmiPort = XqeRmiRegistry.getRegistryPort();
				}

				if (config == null) {
					config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE); 
				}

				// A fixed JMX port is only added to the URL when one is configured.
				int jmxPort = 0;
				if (config != null) {
					jmxPort = config.getIntProperty("network.jmxRemote[@port]", 0);
				}
				final String colon = ":";

				connectionStringBuilder.append("service:jmx:rmi://");

				if (jmxPort > 0) {
					connectionStringBuilder.append(InetAddress.getLocalHost().getHostName().toLowerCase());
					connectionStringBuilder.append(colon);
					connectionStringBuilder.append(jmxPort);
				}

				connectionStringBuilder.append("/jndi/rmi://");
				connectionStringBuilder.append(InetAddress.getLocalHost().getHostName().toLowerCase());
				connectionStringBuilder.append(colon);
				connectionStringBuilder.append(rmiPort);
				connectionStringBuilder.append("/server");
			}
			catch(UnknownHostException e){
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			}
		}
		return connectionStringBuilder.toString();
	}

	public void startConnector() throws IOException {
		Map<String, JMXAuthenticator> environment = new HashMap<String, JMXAuthenticator>();
		JMXAuthenticator authenticator = new XqeRMIAuthenticator();
		environment.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
		// This must run before the URL is built, because creating the registry is what sets the
		// rmiPort that the URL embeds.
		xqeRmiRegistry.checkRMIRegistryAndStart();
		JMXServiceURL url = new JMXServiceURL(getConnectionString());
		// The environment map carries the authenticator under the AUTHENTICATOR key, so the
		// connector server applies it to incoming client connections.
		cs = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, server);
		cs.start();		
	}
	
	public void stopConnector() {
		// Both shutdowns are attempted even if the first one fails. If both fail, only the
		// registry's exception is rethrown.
		Exception exception = null;
		if(cs != null) {
			try {
				cs.stop();
			}
			catch (Exception e) {
				exception = e;
			}
		}
		
		if (xqeRmiRegistry != null) {
			try {
				xqeRmiRegistry.stopRMIRegistry();
			}
			catch (Exception e) {
				exception = e;
			}
		} 
		
		if (null != exception) {
			throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, exception);
		}
	}
}

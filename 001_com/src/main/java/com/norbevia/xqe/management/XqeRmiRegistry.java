/*
 * Creates an RMI registry on the configured port, or on a free port chosen by the operating system
 * when no port is configured, and passes that port to XqeRMIConnector. The registry reference,
 * portBound and the static registryPort together record whether a registry is running.
 * checkRMIRegistryAndStart creates a registry only when none is held. stopRMIRegistry unexports it
 * and resets the port to -1.
 */
package com.norbevia.xqe.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

//Creates and removes the RMI registry used by the JMX connector.
public class XqeRmiRegistry {
	private boolean portBound = false;
	private static int registryPort = -1;
	private Registry registry;  
	
	public static int getRegistryPort() {
		return registryPort;
	}

	public void checkRMIRegistryAndStart() {
		if (!checkRMIRegistry()) {
			// Each pass either sets portBound to true or throws, so control leaves the loop after
			// the first call.
			while (!portBound) {
				startRMIRegistry();
			}
		} // else the RMI registry already exists		
	}

	boolean  checkRMIRegistry() {
		return (null != registry);
	}
	
	private void startRMIRegistry()  {
		try {
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			
			registryPort = 0;
			if (config != null) {
				registryPort = config.getIntProperty("network.rmiRegistry[@port]", 0);
			}
			// No configured port: pick a free one.
			if (registryPort == 0) {
				// Binding to port 0 makes the operating system pick a free port. The socket is
				// closed so that the registry can bind that port. If the port is taken in the
				// meantime, createRegistry fails and the exception is rethrown below.
				ServerSocket boundServerSocket = new ServerSocket(0);
				registryPort = boundServerSocket.getLocalPort();
				boundServerSocket.close();
			} 
			registry = LocateRegistry.createRegistry(registryPort);
			// Publishes the port that getConnectionString builds into the JMX URL.
			XqeRMIConnector.setRmiPort(registryPort);
			portBound = true;
		}
		catch (RemoteException e) {
			portBound = false;
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}

		catch (BindException e) {
			portBound = false;
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		catch (IOException e) {
			portBound = false;
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		catch (Exception e) {
			portBound = false;
			throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}

	public  void stopRMIRegistry() {
		// The reset happens before the null check, so stopping without a registry still clears the
		// port and the flag.
		registryPort = -1;
		portBound = false;
		
		if (null == registry) {
			return;
		}
		
		try {			
			// Passing true unexports the registry even while calls are in progress. The finally
			// block drops the reference even when unexport throws, so a later
			// checkRMIRegistryAndStart creates a new registry.
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (NoSuchObjectException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		} finally {
			registry = null;
		}
		
	}

}

/*
 * Starts an in-process RMI registry on a free port chosen by the system and publishes that port
 * through static state, both its own and XqeRMIConnector's. checkRMIRegistryAndStart creates a
 * registry only when this instance holds none. stopRMIRegistry unexports it and clears the state,
 * so a later check starts a new one on a fresh port. Any failure while starting is rethrown as
 * XQERuntimeException.
 */
package com.norbevia.xqe.mib;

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

public class XqeRmiRegistry {

	/**
	 * Set true once createRegistry succeeds; cleared on a failed start and on stop.
	 */
	private boolean portBounded = false;

	
	/**
	 * Static, so every instance and XqeRMIConnector see the port of the last registry started.
	 */
	private static int registryPort;
	private Registry registry;

	public static int getRegistryPort() {
		return XqeRmiRegistry.registryPort;
	}

	/**
	 * Check for a valid port and open one if necessary
	 */	
	public void checkRMIRegistryAndStart() {
		if (!checkRMIRegistry()) {
			// Each pass either sets portBounded or throws, so the body runs at most once per call.
			while (!portBounded) {
				startRMIRegisty();
			}
		}
	}
	   
	/**
	 *  Check for a valid port
	 */
	boolean checkRMIRegistry() {
		return registry != null;
	}
	
	/**
	 *  Look for an available port to start the RMI Registry listening on.
	 */
	private void startRMIRegisty() {
    	try {

    		// Port 0 asks the system for a free port; the socket is closed at once so the registry
    		// can bind that same port.
    		ServerSocket socket = new ServerSocket(0);
    		registryPort = socket.getLocalPort();
    		socket.close();

    		registry = LocateRegistry.createRegistry(registryPort);
    		XqeRMIConnector.setRmiPort(registryPort);
    		portBounded = true;
    	} catch (RemoteException e) {
    		portBounded = false;
    		throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    	} catch (BindException e) {
    		portBounded = false;
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    	} catch (IOException e) {
    		portBounded = false;
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    	} catch (Exception e) {
    		portBounded = false;
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);    	                
    	}
	}

	public void stopRMIRegistry() {

		if (registry != null) {
			try {
				// Passing true unexports the registry even if calls on it are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (NoSuchObjectException e) {
			    throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			}
			registry = null;
			portBounded = false;
		}
	}	
}

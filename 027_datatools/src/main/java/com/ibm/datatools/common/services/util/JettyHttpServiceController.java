package com.ibm.datatools.common.services.util;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.osgi.framework.internal.core.FrameworkProperties;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpService;

import com.ibm.datatools.common.services.util.IServicesStatusProvider.ServiceInfo;
import com.ibm.datatools.common.services.util.IServicesStatusProvider.ServiceStatus;

/**
 * Controller provides accessor methods for manipulating Jetty and the Jetty HttpService within it, located for the common services.
 *
 */
public class JettyHttpServiceController {

	/**
	 * Lower bound for a jetty http service instance, such that it is not likely to bind with other common services instances.
	 */
	public static final int MIN_JETTY_HTTP_PORT = 20397;

	/**
	 * Upper bound for a jetty http service instance, such that it is not likely to bind with other common services instances.
	 */
	public static final int MAX_JETTY_HTTP_PORT = 64000;

	/**
	 * PID of managedServiceFactory used to control jetty instances.
	 */
	public static final String JETTY_MANAGED_SERVICE_FACTORY_PID = "org.eclipse.equinox.http.jetty.config";

	/**
	 * Startup property used to configure HttpService port.
	 */
	public static final String JETTY_HTTP_PORT = "http.port";

	/**
	 * Startup property used to configure whether Jetty should auto start when it loads.
	 */
	public static final String JETTY_AUTOSTART = "org.eclipse.equinox.http.jetty.autostart";

	/**
	 * Port the managed jetty instance is bound to.
	 */
	protected int jettyHttpServerPortNumber = -1;

	/**
	 * Port no the managed jetty instance is to be bound to.
	 */
	protected int fixedJettyHttpServerPortNumber = -1;

	/**
	 * The properties used to configure the Jetty http server on startup via the Jetty managed service factory.
	 */
	protected Hashtable jettyStartupProperties = new Hashtable();

	/**
	 * status of the jetty http service.
	 */
	protected ServiceStatus status = ServiceStatus.DOWN;

	/**
	 * controlled jetty HTTP service bound to this port. May be null until startup is complete and the HttpService is found in the OSGi service registry.
	 */
	protected HttpService jettyHttpService = null;


	/**
	 * Get the singleton instance for jetty service controller for the Common Services.
	 * 
	 */
	public static final JettyHttpServiceController getInstance() {
		// Not synchronized, so concurrent first calls can each build and start an instance.
		if (INSTANCE == null) {
			// Autostart is switched off before startup so jetty is only started through the
			// managed service factory on the chosen port.
			FrameworkProperties.setProperty(JettyHttpServiceController.JETTY_AUTOSTART, Boolean.FALSE.toString());
			INSTANCE = new JettyHttpServiceController();
			boolean success = true;
			try {
				INSTANCE.startup();
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			if (success) {
				
				// synchronously wait here for us to see the new service in the registry
				HashMap propertyValueMatch = new HashMap();
				// The port is matched as a string, so the registry property must compare equal in
				// that form; waits up to 20 seconds.
				propertyValueMatch.put(JettyHttpServiceController.JETTY_HTTP_PORT, INSTANCE.getPortNumber()+"");
				INSTANCE.jettyHttpService = (HttpService) OSGiServicesUtil.waitAndGetService(HttpService.class,propertyValueMatch,20000L);
				if (INSTANCE.jettyHttpService != null) {
					INSTANCE.status = ServiceStatus.UP;
				} else {
					INSTANCE.status = ServiceStatus.DOWN;
				}
			} else {
				INSTANCE.status = ServiceStatus.DOWN;
			}
		}
		return INSTANCE;
	}

	/**
	 * lazy via getInstance().
	 */
	protected static JettyHttpServiceController INSTANCE = null;


	public static final ConcurrentLinkedQueue<JettyHttpServiceController> allControllers = new ConcurrentLinkedQueue<JettyHttpServiceController>();
	
	/**
	 * Default constructor. Registers this controller in allControllers.
	 * 
	 */
	public JettyHttpServiceController() {
		// Every instance, not only the singleton, is tracked until shutdown removes it.
		allControllers.add(this);
	}


	public ServiceInfo getServiceInfo() {
		int currPort = this.getPortNumber();
		ServiceInfo currInfo = new ServiceInfo();
		// The port number serves as the ID, so this throws IllegalStateException if startup bound
		// no port.
		currInfo.id = currPort + "";
		currInfo.status = this.status;
		return currInfo;
	}


	/**
	 * Get the port number the controlled jetty instance has bound to.
	 * 
	 * @return the bound port number.
	 * @throws IllegalStateException if no port has been bound yet.
	 */
	public int getPortNumber() {
		if (-1 == this.jettyHttpServerPortNumber) {
			throw new IllegalStateException();
		}
		return this.jettyHttpServerPortNumber;
	}


	/**
	 * Get the port number to which we want to bind on startup.
	 * 
	 * @see fixedJettyHttpServerPortNumber
	 */
	public int getFixedPortNumber() {
		return this.fixedJettyHttpServerPortNumber;
	}


	/**
	 * Set the fixed port number to which we want to bind on Startup. If not positive, a free port is chosen (see startup)
	 * 
	 */
	public void setFixedPortNumber(int fixedJettyHttpServerPortNumber) {
		this.fixedJettyHttpServerPortNumber = fixedJettyHttpServerPortNumber;
	}


	/**
	 * Get the startup properties.
	 * 
	 * @return the properties passed to the jetty managed service factory
	 */
	public Hashtable getStartupProperties() {
		return jettyStartupProperties;
	}


	/**
	 * Set the startup properties.
	 * 
	 * @param startupProperties
	 *            to be used for managing the jetty bundle
	 */
	public void setStartupProperties(Hashtable startupProperties) {
		jettyStartupProperties = startupProperties;
	}


	/**
	 * Get the http service identifier.
	 * 
	 * @return the identifier string.
	 */
	public String getHttpServiceIdentifier() {
		// Uses -1 in the suffix if no port is bound yet; startup and shutdown must see the same
		// port to address the same instance.
		return JettyHttpServiceController.class.getName() + "_" + this.jettyHttpServerPortNumber;
	}


	/**
	 * Start the managed Jetty instance on the fixed port, or on a free port if
	 * none is fixed, through the jetty managed service factory.
	 * 
	 * 
	 * @throws Exception 
	 *             infrastructure or opertaion failure
	 */
	public void startup() throws Exception {
		ServerSocket ss = null;
		
		/* pre-start required bundles */
		OSGiServicesUtil.preStart();
		
		// Zero or negative means no fixed port: a random one in 20397..64000 is tried, then any
		// free port.
		if (this.fixedJettyHttpServerPortNumber <= 0) {
			InetAddress address = OSGiUtil.getLocalAddress();
			ss = OSGiUtil.reserveRandomPort(address, MIN_JETTY_HTTP_PORT, MAX_JETTY_HTTP_PORT);
			if (ss == null) {
				ss = OSGiUtil.reserveFreePort();
			}
			if (ss != null) {
				this.jettyHttpServerPortNumber = ss.getLocalPort();
			}
		} else {
			this.jettyHttpServerPortNumber = this.fixedJettyHttpServerPortNumber;
		}
		// If no port could be reserved nothing is configured and the port stays -1.
		if (this.jettyHttpServerPortNumber > 0) {
			Hashtable properties = getStartupProperties();
			properties.put(JETTY_HTTP_PORT, this.jettyHttpServerPortNumber);
			properties.put(Constants.SERVICE_PID, getHttpServiceIdentifier());
			if (ss != null) {
				// The reserved socket is released just before jetty binds, leaving a short window
				// in which another process could take the port.
				OSGiUtil.releaseSocket(ss);
			}
			ManagedServiceFactory jettyMgdSerFac = getJettyManagedServiceFactory();
			if (jettyMgdSerFac != null) {
				// Properties are written into the shared startup table, so a caller-supplied table
				// is changed in place.
				jettyMgdSerFac.updated(getHttpServiceIdentifier(), properties);
			}
		}
	}


	/**
	 * @return the jetty managed service factory, or null if not found in time
	 */
	public static ManagedServiceFactory getJettyManagedServiceFactory() {
		HashMap propertyValueMatch = new HashMap();
		propertyValueMatch.put(Constants.SERVICE_PID, JettyHttpServiceController.JETTY_MANAGED_SERVICE_FACTORY_PID);
		// Waits up to 10 seconds; null means jetty cannot be started or stopped.
		ManagedServiceFactory jettyMgdSerFac = (ManagedServiceFactory) OSGiServicesUtil.waitAndGetService(ManagedServiceFactory.class, propertyValueMatch, 10000L);
		return jettyMgdSerFac;
	}


	/**
	 * Stop the managed Jetty instance, set our internal status to DOWN and
	 * remove this controller from allControllers.
	 */
	public void shutdown() {
		ManagedServiceFactory jettyMgdSerFac = getJettyManagedServiceFactory();
		if (jettyMgdSerFac != null) {
			// Status stays unchanged if the factory is not found, yet the controller is still
			// dropped from allControllers.
			jettyMgdSerFac.deleted(getHttpServiceIdentifier());
			this.jettyHttpService = null;
			this.status = ServiceStatus.DOWN;
		}
		JettyHttpServiceController.allControllers.remove(this);
	}
}

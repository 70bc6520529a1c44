package com.ibm.datatools.common.services.util;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for the common services.
 */
public class OSGiCommonServicesActivator implements BundleActivator {

	/**
	 * The available reference to the Services plugin runtime.
	 */
	static public BundleContext sharedServicesUtilBC = null;

	
	static public InstallManagement insMgt = null;

	/**
	 * Default constructor
	 */
	public OSGiCommonServicesActivator() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void start(BundleContext context) throws Exception {
		// Set before bootstrap, which installs bundles through this context.
		sharedServicesUtilBC = context;
		insMgt = new  InstallManagement();
		// Registered before bootstrap so bundles started during bootstrap can already find the
		// IBundleProvider.
		OSGiServicesUtil.registerService(insMgt, IBundleProvider.class);
		insMgt.bootstrap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop(BundleContext context) throws Exception {
		
	}
}

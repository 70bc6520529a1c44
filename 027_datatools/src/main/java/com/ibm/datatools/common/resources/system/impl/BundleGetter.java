/*
 * Holds the OSGi BundleContext that Spring hands over through BundleContextAware in a static
 * field, so every BundleGetter instance returns whichever context was set most recently.
 */
package com.ibm.datatools.common.resources.system.impl;

import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class BundleGetter implements BundleContextAware {
	protected static BundleContext bundleContext = null;

	/**
	 * @return the bundleContext
	 */
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	public void setBundleContext(BundleContext bc) {
		BundleGetter.bundleContext = bc;
	}

}

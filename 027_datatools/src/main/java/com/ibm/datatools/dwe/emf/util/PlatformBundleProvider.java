/*
 * Looks up OSGi bundles by symbolic name through the Eclipse runtime Platform.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.common.services.util.IBundleProvider;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class PlatformBundleProvider implements IBundleProvider {
	
	public Bundle getBundle(String bundleName) {
		return Platform.getBundle(bundleName);
	}

}

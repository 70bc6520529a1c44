/*
 * Declares a lookup of OSGi bundles by their symbolic name.
 */
package com.ibm.datatools.common.services.util;

import org.osgi.framework.Bundle;

public interface IBundleProvider {
	public Bundle getBundle (String symbolicName); 
}

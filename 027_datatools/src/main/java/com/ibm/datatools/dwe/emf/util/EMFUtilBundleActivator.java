/*
 * When the bundle starts, registers a new PlatformBundleProvider as the IBundleProvider service
 * through OSGiServicesUtil.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.common.services.util.IBundleProvider;
import com.ibm.datatools.common.services.util.OSGiServicesUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class EMFUtilBundleActivator implements BundleActivator {

  public void start(BundleContext bc) throws Exception {
    PlatformBundleProvider provider = new PlatformBundleProvider();
    OSGiServicesUtil.registerService(bc,
        provider, IBundleProvider.class, null);    
  }

  /**
   * Nothing is undone here; the OSGi framework unregisters a stopping bundle's services on its
   * own.
   */
  public void stop(BundleContext bc) throws Exception {
  
  }
}

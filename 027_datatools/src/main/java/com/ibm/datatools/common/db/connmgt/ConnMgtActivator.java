/*
 * On bundle start, publishes the bundle context in a static field and creates the connection
 * management service singleton; on stop, shuts that service down.
 */
package com.ibm.datatools.common.db.connmgt;

import com.ibm.datatools.common.db.connmgt.impl.DBConnectionManagementService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ConnMgtActivator implements BundleActivator 
{
  /**
   * Stays null until start runs, and stop does not reset it.
   */
  public static BundleContext CONNMGT_BUNDLE_CONTEXT = null; 

  public void start(BundleContext context) throws Exception 
  {
    CONNMGT_BUNDLE_CONTEXT = context;
    DBConnectionManagementService.getInstance();      
  }

  public void stop(BundleContext context) throws Exception 
  {
    DBConnectionManagementService.shutdown();
  }
}

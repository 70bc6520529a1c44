package com.ibm.datatools.common.db.connmgt;

import java.util.Properties;

/**
 * 
 * Interface to retrieve the generic information for a specific driver provider for any database. This interface contains
 * the information necessary to add a new driver instance into DriverManager of Eclipse.
 * To get a list of all the available IDBDriverProvider, the client should use the following code
 * <pre>
 * BundleContext bundleContext =
 *    ConnMgtActivator.CONNMGT_BUNDLE_CONTEXT;
 * ServiceReference[] sRefArr = bundleContext.getServiceReferences(IDBDriverProvider.class.getName(), null);
 * IDBDriverProvider[] providerArr = new IDBDriverProvider[sRefArr.length];
 * for (int i=0; i<sRefArr.length; i++) {
 * 	providerArr[i] = (IDBDriverProvider)bundleContext.getService(sRefArr[i]);
 * }
 * </pre><br>
 * 
 */
public interface IDBDriverProvider 
{	
  /**
   * The property key in the OSGi service property for retrieving the Vendor name of a DB Provider
   */
  public static final String OSGI_SERVICE_VENDOR_KEY = "vendor";
  
  /** 
   * Set the IDBConnectionManager on this instance. 
   * @param connectionManager The reference back pointer to the calling ProfileManagementService 
   */
  public void setConnectionManager(IDBConnectionManager connectionManager);
  
  /**
   * Get name of the driver associate with this provider
   * 
   * @return driverName - String 
   */
  public String getDriverName();
  
  /**
   * Get Label of the driver associate with this provider
   * 
   * @return String
   */
  public String getDriverLabel();

  /**
   * Get description of the driver associate with this provider
   * 
   * @return description String
   */
  public String getDescription();

  /**
   * Get Vendor of the driver associate with this provider
   * 
   * @return vendor String
   */
  public String getVendor(); 
  
  /**
   * Get Version of the driver associate with this provider
   * 
   * @return version String
   */
  public String getVersion();

  /**
   * Get the driverClassName for the driver associate with this provider
   * 
   * @return driverClassName String
   */
  public String getDriverClassName();

  /**
   *  Get the driverClassPath (array of jar file paths each separated with ":") for the driver associate with this provider
   *  
   * @return driverClasspath string
   */
  public String getDriverClassPath();

  /**
   * Return true if the driver is read only, i.e., should be used only for information purposes
   * 
   * @return true if the driver is read only
   */
  public boolean isReadOnly();
  
  /**
   * Return true if the driver should be hidden from user (not shown in UI). 
   * 
   * @return true if the driver is hidden
   */
  public boolean isHidden();
  
  /** 
   * Load the driver class represented by this provider.
   * The implementation provided by connection manager will load the driver class as a OSGi resource. 
   * If the driver class is downloaded by the user at runtime and it needs to dynamically get loaded
   * and used, DBDriverProvider implementation should override this method in order to provide a 
   * new classloader from which the driver class can be loaded.
   * 
   * @return loadedDriverClass of type Class
   */
  public Class loadDriverClass();
  
  /**
   * Return properties of this provider
   * 
   * @return IDBDriverProvider Properties 
   */
  public Properties getProperties();
  
  /**
   * Get default connection properties, i.e., user, password, host, port, and database
   * 
   * @return default connection properties
   */
  public Properties getDefaultConnectionProperties();

  /**
   * Get advance connection properties, i.e., ssl, ssl-trustStore, for example
   * 
   * @return advanced connection properties
   */
  public Properties getAdvancedConnectionProperties();
  
  /**
   * Allows each provider to be able to add its custom or unique properties to the connection profile. For example
   * Cloudscape needs custom properties like createDatabase, shutdownDatabase, dipSilently. 
   * 
   * @return updated properties 
   */
  public Properties setupDriverSpecificProperties(Properties properties);
  
  /**
   * Returns the driver type identifier for this provider.
   */
  public String getDriverTypeID();
	
}//End of IDBDriverProvider Interface

package com.ibm.datatools.common.resources.database;

import com.ibm.datatools.common.resources.core.IResource;

/**
 * This is an interface of a unique resource of a database
 */
public interface DBResource extends IResource
{
	/** 
	 * Returns the driver name of the database
	 * @return Name of the driver
	 */
	public String getDbDriverName();
	
	/**
	 * Sets the driver name of the database
	 * @param dbDriverName Name of the driver
	 */
	public void setDbDriverName(String dbDriverName);
	
	/**
	 * Gets the database url
	 * @return Database url
	 */
	public String getDbURL();
	/**
	 * Sets the database url
	 * @param dbURL Database url
	 */
	public void setDbURL(String dbURL);
	
	/**
	 * Gets the database vendor
	 * @return the database vendor
	 */
	public String getDbVendor();
	/**
	 * Sets the database vendor
	 * @param dbVendor the database vendor
	 */
	public void setDbVendor( String dbVendor);
	
	/**
	 * Returns the unique name of the database
	 * @return the database name
	 */
	public String getDbName();
	/**
	 * Sets the unique name of the database
	 * @param dbName the database name
	 */
	public void setDbName(String dbName);
	
	/**
	 * Returns the host name of the database
	 * @return the host name of the database
	 */
	public String getHostName();
	/**
	 * Sets the host name of the database
	 * @param hostName the host name of the database
	 */
	public void setHostName(String hostName);
	
	/**
	 * Returns the port number of the database
	 * @return the port number of the database
	 */
	public String getPort();
	/**
	 * Sets the port number of the database
	 * @param port the port number of the database
	 */
	public void setPort(String port);

	/**
	 * Returns the encrypted user password for the connection
	 * @return the encrypted user password for the connection
	 */
	public String getEncryptedPassword();
}

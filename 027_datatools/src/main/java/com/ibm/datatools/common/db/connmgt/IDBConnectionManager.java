package com.ibm.datatools.common.db.connmgt;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;

/**
 * Interface for obtaining connections to any database. The returned connection can be either from
 * an Eclipse Connection Profile or via a DataSource as published to JNDI
 * 
 * 
 */
public interface IDBConnectionManager {
	
	public static final String DATA_SERVER_TYPE = "dataServerType";

	public static final String USER_NAME = "user";

	public static final String PASSWORD = "password";

	public static final String PASSWORD_DECRYTPED = "password.decrypted";

	public static final String URL = "URL";

	 public static final String DATABASE_NAME = "databaseName";

	/**
	 * This shares the key "name" with DRIVER_NAME, so one Properties object cannot carry both a
	 * profile name and a driver name.
	 */
	public static final String PROFILE_NAME  = "name";
	

	public static final String SERVER_NAME = "serverName";

	public static final String PORT_NUMBER = "port";
	
	public static final String TABLE_SPACE_NAME = "tablespaceName";
	
	public static final String HOST_NAME = "host";
	
	public static final String DATABASE_ALIAS = "databaseAlias";
	
	/* Driver Properties Constants */
	public static final String DRIVER_BUNDLE = "driverBundle";

	/**
	 * This is the same key string as PROFILE_NAME.
	 */
	public static final String DRIVER_NAME = "name";

	public static final String DRIVER_LABEL = "driverLabel";

	public static final String DRIVER_CLASS = "driverClass";

	public static final String DRIVER_JAR_LIST = "jarList";
	
	public static final String INTERNAL = "internal";
	
	public static final String READ_ONLY = "readOnly";
	
	public static final String HIDDEN = "hidden";
	
	public static final String LAST_UPDATED_TIMESTAMP = "lastUpdatedTimeStamp";
	
	/* Connection Pooling Properties Constants */
	public static final String POOLING_ENABLED = "poolingEnabled";
	
	public static final String POOLING_INITIAL_SIZE = "poolingInitialSize";
	
	public static final String POOLING_DELAY_TILL_FIRST_CONNECTION = "poolingDelayTillFirstConn";
	
	public static final String TEST_CONN_QUERY = "testConnectionQuery";
	
	/**
	 * Used to createNew the connection via DriverManager.getConnection(...) for the given
	 * connection profile.
	 * 
	 * @param cpf the input connection profile
	 * @return Connection (makes the connection by DriverManager)
	 */
	public Connection makeNewConnection(IConnectionProfile cpf) throws Exception;

	/**
	 * Used to createNew the connection via DriverManager.getConnection(...). With input user/pw
	 * values (if you want to test 'latest' values), can use this method.
	 * 
	 * @param name the base profile_name connect to
	 * @param user the user we are connecting as
	 * @param password the password for this connection
	 * @return Connection (makes the connection by DriverManager)
	 */
	public Connection makeNewConnection(String name, final String user, final String password) throws Exception;
	
	/**
	 * Used to createNew the connection via DriverManager.getConnection(...). With input IConnectionProfile,
	 * create connection directly without getting information from the IConnectionProfile
	 * 
	 * @param cpf the input connection profile
	 * @param user the user we are connecting with
	 * @param password the password for this connection
	 * @return Connection (makes the connection by DriverManager)
	 */
	public Connection makeNewConnection(IConnectionProfile cpf, final String user, final String password) throws Exception;
	
	/**
	 * Used to create the connection via DriverManager.getConnection(String, Properties). When
	 * connecting to a SSL (or non-SSL) base Profile (by its name), you can pass properties such as
	 * 'ssl', 'keyStore', etc to connect using these overrides.
	 * 
	 * @param profileName name
	 * @param props Properties
	 * @param register boolean
	 * @return Connection (makes the connection by DriverManager)
	 */
	public Connection makeNewConnection(String profileName, Properties props, boolean register) throws Exception;
	
	/**
	 * This takes the profile object instead of a profile name, with the same props and register
	 * arguments as the name-based version.
	 */
	public Connection makeNewConnection(IConnectionProfile cpf, Properties props, boolean register) throws Exception;
	
	/**
	 * Get the connection using the Connection Profile name that was stored previously. The
	 * connection will come from the java.sql.DriverManger.getConnection()
	 * 
	 * @param profileName String 
	 * @return Connection by given profile name.
	 * @throws Exception if you have passed an invalid profile name or if the CCF has not
	 *             successfully been initialized for the profileName
	 */
	public Connection getConnection(String profileName) throws Exception;
	
	/**
	 * Get the connection using the Connection Profile name that was stored previously. The
	 * connection will come from the java.sql.DriverManger.getConnection()
	 * 
	 * @param profileName String 
	 * @param user String
	 * @param password String
	 * @return Connection by given profile name, user and password.
	 * @throws Exception if you have passed an invalid profile name or if the CCF has not
	 *             successfully been initialized for the profileName
	 */
	public Connection getConnection(final String profileName, final String user, final String password)throws Exception;
	
	/**
	 * Get the connection using the Connection Profile name that was stored previously. The
	 * connection will come from the java.sql.DriverManger.getConnection()
	 * 
	 * @param profileName String 
	 * @param props Properties
	 * @return Connection by given profile name and properties.
	 * @throws Exception if you have passed an invalid profile name or if the CCF has not
	 *             successfully been initialized for the profileName
	 */
	public Connection getConnection(String profileName, Properties props) throws Exception;
	
	/**
	 * Returns the Data Source registered with the given profile name
	 * 
	 * @param profileName String 
	 * @return DataSource to given name
	 */
	public DataSource getDataSource(String profileName);
	
	/**
	 * Attempts a connection to the database, returns true if no exception generated
	 * 
	 * @param url input 
	 * @param user
	 * @param password
	 * @return boolean
	 */
	public boolean testConnection(String url, final String user, final String password)
	throws Throwable;
	
	/**
	 * Get an IConnectionProfile for the given name
	 * 
	 * @param name String
	 * @return IConnectionProfile
	 */
	public IConnectionProfile getConnectionProfile(String name);
	
	/**
	 * Get list of all IConnectionProfiles
	 * 
	 * @return list of all connection profiles
	 */
	public List<IConnectionProfile> getConnectionProfilesList();
	
	/** 
	 * Get list of all IConnectionProfiles matching the search attributes
	 *  
	 * @param matchCase
	 * @param name
	 * @param providerId
	 * @return list of matching connection profiles
	 */
	public List<IConnectionProfile> getMatchingProfiles(boolean matchCase, String name, String providerId);

	/**
	 * Create an IConnectionProfile for the input Properties containing warehouse credentials,
	 * driver properties or revision log info
	 * 
	 * @param name String
	 * @param description String
	 * @param jdbcDriver String
	 * @param jdbcURL String
	 * @param uid String 
	 * @param pw String
	 * @param providerId String
	 * @param driverName String
	 * @return IConnectionProfile
	 */
	public abstract IConnectionProfile createConnectionProfile(String name,
			String description,
			String jdbcDriver,
			String jdbcURL,
			String uid, String pw,
			String providerId, String driverName);
	
	/**
	 * For the input IConnectionProfile return the Properties object containing warehouse
	 * credentials. These Properties contain db provider's connection profile properties.
	 * Here is a list of the well-known properties of a DB Connection
	 * Profile that can be used with connectivity APIs. To obtain and load the Connection
	 * Profile Regisry into memory, you can use this Eclipse call ProfileManager.getInstance();
	 * 
	 * 
	 * @param profile IConnectionProfile Object
	 * @return Properties defined on given IConnectionProfile 
	 * @see IConnectionProfile
	 */
	public Properties getProfileProperties(IConnectionProfile profile);
	
	/**
	 * Builds a profile from keys such as PROFILE_NAME, URL, USER_NAME and PASSWORD defined above.
	 */
	public IConnectionProfile createProfile(Properties props);

	/**
	 * The addToRegistry flag chooses whether the new profile is also added to the profile
	 * registry.
	 */
	public IConnectionProfile createProfile(Properties props, boolean addToRegistry);

	/**
	 * The createIfMissing flag chooses whether a profile that is not found is created from the
	 * given properties.
	 */
	public IConnectionProfile updateProfile(Properties props, boolean createIfMissing);

	/**
	 * This combines createIfMissing with addToRegistry for a profile that has to be created.
	 */
	public IConnectionProfile updateProfile(Properties props, boolean createIfMissing, boolean addToRegistry);
	
	/**
	 * Deletes a profile by name and returns the profile that was deleted.
	 */
	public IConnectionProfile deleteProfile(String profileName) throws Exception;
	
	/**
	 * Get list of all DriverInstances
	 * 
	 * @return List of DriverInstances
	 */
	public List<DriverInstance> getDriversList();
	
	/**
	 * Get DriverInstance for the given name
	 * 
	 * @param name String
	 * @return DriverInstance
	 */
	public DriverInstance getDriverByName(String name);
	
	/**
	 * Return the Driver instance for a given driver id
	 * 
	 * @param: driverId - Identifier for the driver
	 * @return The DriverInstance for the requested driverId
	 */
	public DriverInstance getDriverByID(String driverId);
	
	/**
	 * Return a map of internally added drivers (those added to Data Tools using this connection management framework).
	 * 
	 * @return Map of String keys to DriverInstance
	 */
	public Map<String, DriverInstance> getInternalDriverInstanceMap();

	/**
	 * Add the driver to the local DriverManager
	 * 
	 * @param provider IDBDriverProvider
	 * @return DriverInstance
	 */
	public DriverInstance addDriver(IDBDriverProvider provider);
	
	/**
	 * Removes the driver that was added for this provider and returns that driver instance.
	 */
	public DriverInstance deleteDriver(IDBDriverProvider provider) throws Exception;
	
	/**
	 * Get the properties of the given DriverInstance
	 * 
	 * @param driver DriverInstance
	 * @return Properties 
	 */
	public Properties getDriverProperties(DriverInstance driver);
	
	/**
	 * Builds a driver from keys such as DRIVER_NAME, DRIVER_CLASS and DRIVER_JAR_LIST defined
	 * above.
	 */
	public DriverInstance createDriver(Properties props);

	/**
	 * The addToRegistry flag chooses whether the new driver is also registered.
	 */
	public DriverInstance createDriver(Properties props, boolean addToRegistry);

	/**
	 * The createIfMissing flag chooses whether a driver that is not found is created.
	 */
	public DriverInstance updateDriver(Properties props, boolean createIfMissing);
	
	/**
	 * Deletes a driver by its id and returns the driver that was deleted.
	 */
	public DriverInstance deleteDriver(String driverId) throws Exception;

	/** Inspection/Access methods
	 */
	
	/**
	 * Gets the EDBType and release for the database that this connection profile points to
	 * 
	 * @param connP the IConnectionProfile
	 * @return String[] array of db vendor's name and version.
	 */
	public String[] getVendorVersion(IConnectionProfile connP);
	
	/**
	 * Gets the UserName that this connection profile points to
	 * 
	 * @param connP the IConnectionProfile
	 * @return Username
	 */
	public String getUserName(IConnectionProfile connP);
	
	/**
	 * Gets the password for the connection profile
	 * 
	 * @param connP the IConnectionProfile
	 * @return Password
	 */
	public String getPassword(IConnectionProfile connP);

	/**
	 * Gets the names of the databases that this connection profile points to
	 * 
	 * @param connP the IConnectionProfile
	 * @return Name of Database
	 */
	public String getDBName(IConnectionProfile connP);

	/**
	 * Gets the database URL that this connection profile points to
	 * 
	 * @param connP the IConnectionProfile
	 * @return DBUrl
	 */
	public String getDBUrl(IConnectionProfile connP);
	
	/**
	 * Gets the name Driver for the connection profile
	 * 
	 * @param connP the IConnectionProfile
	 * @return Driver Name
	 */
	public String getDriverName(IConnectionProfile connP);
	
	/**
	 * Returns a List of all registered trackers.
	 * 
	 * @return List of all registered connectionMgtTrackers 
	 */
	public List<IConnectionMgtTracker> getTrackers();
}

/*
 * Manages database connection profiles and JDBC driver definitions on top of the Eclipse DTP
 * ProfileManager and DriverManager, and hands out JDBC connections and data sources for named
 * profiles. The service object is reached through getInstance, which publishes it as an OSGi
 * IDBConnectionManager service and fills its tracker collection from IConnectionMgtTracker
 * services. Profile and driver lookups, creates, updates and deletes pass their result through
 * each registered tracker in turn, and each tracker receives the previous tracker's return value;
 * tracker references can also block a profile delete. Callers give profile properties under short
 * keys such as user, password, URL, databaseName and dataServerType, and these are copied onto DTP
 * keys before the profile is stored. Connections come from a DBCPDataSource pool when the profile
 * is pooled, and otherwise from a new DBConnectionFactory connection.
 */
package com.ibm.datatools.common.db.connmgt.impl;

import com.ibm.datatools.common.db.connmgt.ConnMgtActivator;
import com.ibm.datatools.common.db.connmgt.IConnectionMgtTracker;
import com.ibm.datatools.common.db.connmgt.IDBConnectionManager;
import com.ibm.datatools.common.db.connmgt.IDBDriverProvider;
import com.ibm.datatools.common.services.util.OSGiServicesUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sql.DataSource;

import org.eclipse.datatools.connectivity.ConnectionProfileConstants;
import org.eclipse.datatools.connectivity.ConnectionProfileException;
import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.eclipse.datatools.connectivity.drivers.DriverManager;
import org.eclipse.datatools.connectivity.drivers.IPropertySet;
import org.eclipse.datatools.connectivity.drivers.PropertySetImpl;

/**
 * Holds no state of its own beyond the tracker queue and the driver and profile maps below, so
 * every lookup ends up consulting DTP's ProfileManager and DriverManager as well.
 */
@SuppressWarnings("restriction")
public class DBConnectionManagementService implements IDBConnectionManager {
	
	/**
	 * Every constructor call overwrites this, so it refers to the most recently built service;
	 * getInstance only builds and registers one while it is still null.
	 */
	protected static IDBConnectionManager INSTANCE = null;
	
	/**
	 * A concurrent queue keeps insertion order, so trackers are consulted in the order the OSGi
	 * listener added them, and iteration tolerates trackers arriving or leaving during a loop.
	 */
	protected Collection<IConnectionMgtTracker> trackers = new ConcurrentLinkedQueue<IConnectionMgtTracker>();
	
	/**
	 * Filled by createProfile under the display name of the profile's driver; a later profile for
	 * the same driver replaces the earlier entry.
	 */
	protected Map<String, IConnectionProfile> connectionProfileByDriverNameMap = new ConcurrentHashMap<String, IConnectionProfile>();
	
	/**
	 * Drivers made through createDriver, keyed by their "name" property; name lookups check this
	 * map before asking DTP's DriverManager.
	 */
	protected Map<String,DriverInstance> driverInstancesByName = new ConcurrentHashMap<String, DriverInstance>();
	
	private int SECOND_TO_WAIT = 60;
	
	/**
	 * Only sets INSTANCE; it does not register the OSGi service or the tracker listener, which
	 * getInstance does.
	 */
	public DBConnectionManagementService() {	
		INSTANCE = this;
	}
	
	/**
	 * Returns a copy, so callers can change the list without altering the live tracker queue.
	 */
	public List<IConnectionMgtTracker>getTrackers() {
		List<IConnectionMgtTracker> ts = new ArrayList<IConnectionMgtTracker>();
		ts.addAll(trackers);
		return ts;
	}
	/**
	 * Returns the live queue itself; getInstance hands this same object to the OSGi listener,
	 * which is how trackers reach the service.
	 */
	public Collection<IConnectionMgtTracker> getTrackersInternal() {
		return trackers;
	}
	/**
	 * A profile whose deletion throws ConnectionProfileException is skipped and the loop goes on
	 * with the rest; pools and trackers are not touched.
	 */
	public static void clearAllProfiles() {
		ProfileManager mgr = ProfileManager.getInstance();
		IConnectionProfile[] profiles = mgr.getProfiles();
		for (int i = 0; i < profiles.length; i++) {
			IConnectionProfile profile = profiles[i];
			try {
				mgr.deleteProfile(profile);
			} catch (ConnectionProfileException e) {
				//fail to delete profile here
			}
		}		
	}
	/**
	 * On first use the new instance is registered as an IDBConnectionManager service in the
	 * connection-management bundle context, and its live tracker collection is passed to
	 * listenForServices so tracker services populate it.
	 */
	public static IDBConnectionManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DBConnectionManagementService();
			OSGiServicesUtil.registerService(
					ConnMgtActivator.CONNMGT_BUNDLE_CONTEXT,
					INSTANCE, IDBConnectionManager.class, null);
			OSGiServicesUtil.listenForServices(
					ConnMgtActivator.CONNMGT_BUNDLE_CONTEXT,
					IConnectionMgtTracker.class, 
					((DBConnectionManagementService)INSTANCE).getTrackersInternal());
		}
		return INSTANCE;
	}
	/**
	 * Drops every pooled data source held by DBCPDataSource; profiles and drivers stay registered.
	 */
	public static void shutdown() {
		DBCPDataSource.removeAllPooledSources();		
	}
	/**
	 * Passing null for both credentials leaves the overrides empty, but as traced in
	 * haveCredentialsChanged this still reports the credentials as changed.
	 */
	public Connection makeNewConnection(IConnectionProfile profile) throws Exception {
		return makeNewConnection(profile, null, null);
	}
	/**
	 * The profile is resolved through getConnectionProfile, so trackers may substitute it before
	 * the connection is made.
	 */
	public Connection makeNewConnection(String conName, String uid, String pwd)
		throws Exception {
		IConnectionProfile profile = getConnectionProfile(conName);
		return makeNewConnection(profile, uid, pwd);
	}
	/**
	 * @param profile connection profile
	 * @param uid database user id
	 * @param pwd database password
	 * @return new database connection
	 * @throws Exception
	 */
	public Connection makeNewConnection(IConnectionProfile profile, String uid, String pwd)
		throws Exception {
		/**
		 * Set up connection parameters if uid or pwd provided
		 */
		Properties overrideProps = new Properties();
		// Only non-null values become overrides; a null uid or pwd leaves the value stored in the
		// profile in effect.
		if (uid != null) {
			overrideProps.put("user", uid);
		}
		if (pwd != null) {
			overrideProps.put("password", pwd);
		}
		// Example: a profile storing user "a" and password "p" called with ("a", "p") gives
		// updateProfile false; called with (null, null) it gives true, because "a".equals(null) is
		// false.
		return makeNewConnection(profile, overrideProps, haveCredentialsChanged(profile, uid, pwd));
	}

	/**
	 * @param profile connection profile
	 * @param overrideProperties = properties to override or add to the profile to build our connection properties
	 * @param updateProfile = true to update profile with user/pass changes
	 * @return new database connection
	 * @throws Exception
	 */
	public Connection makeNewConnection(IConnectionProfile profile, Properties overrideProperties, boolean updateProfile)
			throws Exception {
		
		// For the DB2LUW and DB2Z driver definitions, progressiveStreaming is set to "2" on the
		// profile's base properties before the factory reads the profile.
		String driverID = profile.getBaseProperties().getProperty("org.eclipse.datatools.connectivity.driverDefinitionID");
		if( driverID.equals("DB2LUW") || driverID.equals("DB2Z"))
			profile.getBaseProperties().setProperty("progressiveStreaming", "2");
		Connection conn = null;
		// A new factory is made for each call, and the overrides and update flag are set on it
		// before createConnection so they apply to this attempt only.
		DBConnectionFactory conFac = new DBConnectionFactory();
 		conFac.setOverrideProperties(overrideProperties, updateProfile);
		IConnection cConn = null;
		cConn = conFac.createConnection(profile);
		if (cConn != null) {
			// The DTP connection wraps the JDBC object, which is unwrapped with a cast to
			// java.sql.Connection.
			conn = (Connection) cConn.getRawConnection();
		}
		// When no raw connection is available, the failure recorded on the DTP connection is
		// wrapped in a ConnectionProfileException; testConnection later unwraps that cause.
		if (conn == null) {
			throw new ConnectionProfileException(cConn.getConnectException());
		}		
		return conn;
	}
	
	/**
	 * Stored values that are missing count as "", and the check is an exact, case-sensitive match
	 * on both. Example: stored user absent and password "x", called with ("", "x") gives false;
	 * any null argument never equals a String, so it always gives true.
	 */
	public static boolean haveCredentialsChanged(IConnectionProfile profile,
			String userName, String password)
	{
		Properties connectionProfileProperties = profile.getBaseProperties();

		String originalName = connectionProfileProperties.getProperty("org.eclipse.datatools.connectivity.db.username");
		String originalPassWord = connectionProfileProperties.getProperty("org.eclipse.datatools.connectivity.db.password");

		if (originalName == null) originalName = "";
		if (originalPassWord == null) originalPassWord = "";

		boolean changed = true;

		if (originalName.equals(userName) && originalPassWord.equals(password))
		{
			changed = false;
		}

		return changed;
	}
	
	private Connection createConnectionWithWaiting (DBConnectionFactory conFac,
			IConnectionProfile profile, String uid,
			String pwd) {
		IConnection cConn = null;
		Connection conn = null;
		int secsToWait = 1;
		
		while (secsToWait > 0) { 
			if ((uid != null) && (pwd != null))
				cConn = conFac.createConnection(profile, uid, pwd);
			else
				cConn = conFac.createConnection(profile);
			
			if (cConn != null)
				conn = (Connection) cConn.getRawConnection();
			
			if (conn != null) break;

		    try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }   
			
			secsToWait--;
			
			
			System.out.println("DBConnectionManager: Waiting to create a new connection to "
					+ profile.getName() + ", time = " + secsToWait);
		}
		
		return conn;		
	}

	/**
	 * Get new connection from given connection name.
	 */
	public Connection getConnection(String profileName) throws Exception {
		Connection conn = null;		
		IConnectionProfile profile = getConnectionProfile(profileName);
		Properties props = getProfileProperties(profile);
		
		// A missing property becomes the string "null" through the concatenation, so
		// delayedPooling is false unless the value is "TRUE" in any letter case.
		boolean delayedPooling = "TRUE".equalsIgnoreCase(""+props.get("poolingDelayTillFirstConn"));
		
		boolean isPooled = DBCPDataSource.isPooled(profileName, delayedPooling);
		
		// Pool errors are only printed; the null conn then drives the fallback below, so the
		// caller only sees errors from the direct path.
		if (isPooled)
			try {
				conn = DBCPDataSource.getConnection(profileName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		
		if (conn == null)
			conn = makeNewConnection(profile);
		
		return conn;		
	}
	/**
	 * Override properties are applied only on the direct fallback; a pooled connection comes from
	 * the pool as configured, whatever overrides are passed. The fallback never writes changes
	 * back into the profile.
	 */
	public Connection getConnection(String profileName, Properties overrideProperties)
			throws Exception {
		Connection conn = null;
		IConnectionProfile profile = getConnectionProfile(profileName);
		Properties props = getProfileProperties(profile);
		
		boolean delayedPooling = "TRUE".equalsIgnoreCase(""+props.get("poolingDelayTillFirstConn"));
		
		boolean isPooled = DBCPDataSource.isPooled(profileName, delayedPooling);
		
		if (isPooled)
			try {
				conn = DBCPDataSource.getConnection(profileName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		if (conn == null)
			conn = makeNewConnection(profile, overrideProperties, false);
		
		return conn;		
	}
	/**
	 * Builds the same user and password overrides as makeNewConnection, but routes them through
	 * the pool-aware getConnection, so no profile update is requested.
	 */
	public Connection getConnection(String profileName, String uid, String pwd)
			throws Exception {
		/**
		 * Set up connection parameters if uid or pwd provided
		 */
		Properties overrideProps = new Properties();
		if (uid != null) {
			overrideProps.put("user", uid);
		}
		if (pwd != null) {
			overrideProps.put("password", pwd);
		}
		return getConnection(profileName, overrideProps);
	}
	/* (non-Javadoc)
	 * @see com.ibm.datatools.common.db.connmgt.IDBConnectionManager#testConnection(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean testConnection(String profileName, String userName, String password) throws Throwable {
		Connection c = null;
		boolean failed = false;
		try {
			c = getConnection(profileName, userName, password);
		} catch (Exception e1) {
			failed = true;
			Throwable t = e1;
			// unwrap cpe
			if (e1 instanceof ConnectionProfileException) {
				t = ((ConnectionProfileException)e1).getCause();
			}
			throw t;
		}
		if (c == null) {
			failed = true;
		} else {
			boolean isClosed = false;
			try {
				isClosed = c.isClosed();
			} catch (SQLException e) {
				failed = true;
				throw e;
			}
			if (!isClosed) {
				try {
					c.close();
					isClosed = c.isClosed();
				} catch (SQLException e) {
					failed = true;
					throw e;
				}
			}
		}	
		return failed;
	}
	
	/**
	 * Get Datasource for a given connection name.
	 */
	public DataSource getDataSource(String profileName) {
		DataSource profDS = null;
		
		IConnectionProfile profile = getConnectionProfile(profileName);
		Properties props = getProfileProperties(profile);
		
		boolean delayedPooling = "TRUE".equalsIgnoreCase(""+props.get("poolingDelayTillFirstConn"));
		
		boolean isPooled = DBCPDataSource.isPooled(profileName, delayedPooling);
		
		if (isPooled) {
			DBCPDataSource ds = DBCPDataSource.getPoolSource(profileName, true);
			if (ds != null) {
				profDS = ds.poolingDS;
			}
		}
		return profDS;
	}	
	/**
	 * Trackers run even when DTP knows no such profile, so a tracker can supply one for a null
	 * result. createConnectionProfile, updateProfile and deleteProfile all rely on this lookup to
	 * decide whether a profile exists.
	 */
	public IConnectionProfile getConnectionProfile(String byName) {
		IConnectionProfile profile = ProfileManager.getInstance().getProfileByName(byName);
		Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
		for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
			IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
			profile = connectionMgtTracker.handleGetConnectionProfile(profile, byName);
		}
		return profile;
	}
	/**
	 * Lists every DTP profile in DTP's order, without passing them through the trackers.
	 */
	public List<IConnectionProfile> getConnectionProfilesList() {
		List<IConnectionProfile> namedConnections = new Vector<IConnectionProfile>();
		
		IConnectionProfile[] profiles = ProfileManager.getInstance().getProfiles();
		
		int totalProfiles = profiles.length;
		for (int profileCount = 0; profileCount < totalProfiles; profileCount++) {
			IConnectionProfile profile = profiles[profileCount];			
			namedConnections.add(profile);
		}
		return namedConnections;
	}
	@Override
	public List<IConnectionProfile> getMatchingProfiles(boolean onlyConnectedOnes, String matchVendorRegExp, String matchVersionRegExp ) {
		List<IConnectionProfile> matchingProfiles = new Vector<IConnectionProfile>();
		IConnectionProfile[] profiles = ProfileManager.getInstance().getProfiles();
		int totalProfiles = profiles.length;
		for (int profileCount = 0; profileCount < totalProfiles; profileCount++) {
			IConnectionProfile profile = profiles[profileCount];
			// filter everything that is not currently connected (state 1 = connected)
			if (!onlyConnectedOnes || (1 == profiles[profileCount].getConnectionState())) {
				if (matchVendorRegExp != null) {
					String[] vendorVersion = getVendorVersion(profiles[profileCount]);
					if (vendorVersion[0] == null || !vendorVersion[0].matches(matchVendorRegExp)) {
						continue;
					}
					if ((matchVersionRegExp != null)
							&& (vendorVersion[1] == null || !vendorVersion[1].matches(matchVersionRegExp))) {
						continue;
					}
				}
				matchingProfiles.add(profile);
			}
		}
		return matchingProfiles;
	}	

	//================================================================================================
	// INTERNAL UTILS
	//================================================================================================

	protected void remapDTPProfileProperties(Properties props) {
		Object dsType = props.get("dataServerType");
		if (dsType != null) 
			props.put("org.eclipse.datatools.connectivity.driverDefinitionID", dsType);
		
		Object dbName = props.get("databaseName");
		if (dbName != null) 
			props.put("org.eclipse.datatools.connectivity.db.databaseName", dbName);
		
		Object password = props.get("password");
		if (password != null) 
			props.put("org.eclipse.datatools.connectivity.db.password", password);

		Object url = props.get("URL");
		if (url != null) 
			props.put("org.eclipse.datatools.connectivity.db.URL", url);

		Object user = props.get("user");
		if (user != null) 
			props.put("org.eclipse.datatools.connectivity.db.username", user);		
	}
	
	/**
	 * Not the exact reverse of remapDTPProfileProperties: dataServerType is taken from the DTP
	 * vendor key here, not from the driver definition ID.
	 */
	public void remapFromDTPToProfileProperties(Properties props) {
		Object dsType = props.get("org.eclipse.datatools.connectivity.db.vendor");
		if (dsType != null) 
			props.put("dataServerType", dsType);
		
		Object dbName = props.get("org.eclipse.datatools.connectivity.db.databaseName");
		if (dbName != null) 
			props.put("databaseName", dbName);
		
		Object password = props.get("org.eclipse.datatools.connectivity.db.password");
		if (password != null) 
			props.put("password", password);

		Object url = props.get("org.eclipse.datatools.connectivity.db.URL");
		if (url != null) 
			props.put("URL", url);

		Object user = props.get("org.eclipse.datatools.connectivity.db.username");
		if (user != null) 
			props.put("user", user);		
	}
	/**
	 * If a profile with this name already resolves, it is returned unchanged and the other
	 * arguments are ignored. Properties rejects null values, so dbName, password, url and userName
	 * must be non-null; vendor and version are optional.
	 */
	public IConnectionProfile createConnectionProfile( String driverTemplateID,
			String conName,
			String dbName,
			String url,
			String userName,
			String password,
			String vendor, String version) {
		IConnectionProfile profile = getConnectionProfile(conName);
		if (profile != null) {
			// already exists, profile create suppressed
			return profile;
		}
		Properties props = new Properties();
		props.put("name", conName);
		props.put("dataServerType", driverTemplateID);
		props.put("databaseName", dbName);
		props.put("password", password);
		props.put("URL", url);
		props.put("user", userName);
		// Tries the ID first, then the driver name, which can wait for a driver provider to
		// appear.
		DriverInstance drvInst = getDriverByID(driverTemplateID);
		if ( drvInst != null) {
			// The driver class comes from the driver's DTP driverClass property and is stored
			// under the short key driverClass.
			String driverClassName = (String) this.getDriverProperties(drvInst).get("org.eclipse.datatools.connectivity.db.driverClass");
			props.put("driverClass", driverClassName);
		}
		if(vendor != null)
			props.put("org.eclipse.datatools.connectivity.db.vendor", vendor);
		if(version != null)
			props.put("org.eclipse.datatools.connectivity.db.version", version);
		IConnectionProfile currentProfile =  createProfile(props);
		return currentProfile;
	}
	//================================================================
	// Drivers
	//================================================================
	public List<DriverInstance> getDriversList() {
		Vector<DriverInstance> driversList = new Vector<DriverInstance>();
		driversList.addAll(driverInstancesByName.values());
		return driversList;
	}
	/**
	 * A null driver gives "", which getDriverReferences relies on when comparing names.
	 */
	public String getDriverName(DriverInstance di) {
		String dName = "";
		if (di != null) 
			dName = di.getPropertySet().getName();
		return dName ;
	}
	public DriverInstance getDriverByID(String driverID) {
		DriverInstance dI = DriverManager.getInstance().getDriverInstanceByID(driverID);
		if (dI == null) {
			dI = getDriverByName(driverID);
		}
		return dI;
	}
	/**
	 * If neither the local map nor DTP knows the name, this asks OSGiServicesUtil to wait for an
	 * IDBDriverProvider service whose vendor property equals the name, then looks again. The
	 * wait's return value is not used, so the retry only succeeds if the driver was registered
	 * meanwhile, for example through addDriver. Trackers run even on a null result and may supply
	 * a driver.
	 */
	public DriverInstance getDriverByName(String driverName) {

		DriverInstance dI = getDriverByNameInternal(driverName);
		if (dI == null) {
			Map<String, String> vendorMatch = new HashMap<String, String>();
			vendorMatch.put("vendor", driverName);
			System.out.println ("wait for DB Driver: " + vendorMatch);
			// The limit passed is 64000L; during this call the lookup does not return.
			OSGiServicesUtil.waitAndGetService(IDBDriverProvider.class, vendorMatch, 64000L);
			dI = getDriverByNameInternal(driverName);
		}
		Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
		for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
			IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
			dI = connectionMgtTracker.handleGetDriverByName(dI);
		}
		return dI;
	}
	
	/**
	 * Plain lookup with no waiting and no tracker involvement, local map first and then DTP by
	 * name.
	 */
	public DriverInstance getDriverByNameInternal(String driverName) {

		DriverInstance dI = driverInstancesByName.get(driverName);
		if (dI == null) {
			// try DTP API as well
			dI = DriverManager.getInstance()
					.getDriverInstanceByName(driverName);
		}
		return dI;
	}
	/* (non-Javadoc)
	 * @see com.ibm.datatools.common.db.connmgt.IDBConnectionManager#getInternalDriverInstanceMap()
	 */
	@Override
	public Map<String, DriverInstance> getInternalDriverInstanceMap() {
		return driverInstancesByName ;
	}	
	/**
	 * Index 0 is the vendor, 1 the version, and 2 and 3 are always "". Missing values fall back to
	 * the server.name and server.version entries of DTP's versionInfo property set, and may stay
	 * null when neither source has them, which getMatchingProfiles checks. Any exception resets
	 * both to UNKNOWN_VERSION.
	 */
	public String[] getVendorVersion(IConnectionProfile profile) {
		String[] vendorVersion = new String[4];
		vendorVersion[0] = ConnectionProfileConstants.UNKNOWN_VERSION;
		vendorVersion[1] = ConnectionProfileConstants.UNKNOWN_VERSION;
		vendorVersion[2] = "";
		vendorVersion[3] = "";
		try {
			Properties properties = getProfileProperties(profile);
			vendorVersion[0] = properties
					.getProperty("org.eclipse.datatools.connectivity.db.vendor");
			vendorVersion[1] = properties
					.getProperty("org.eclipse.datatools.connectivity.db.version");
			if (vendorVersion[0] == null) {
				properties = profile
						.getProperties("org.eclipse.datatools.connectivity.versionInfo");
				if (properties != null) {
					vendorVersion[0] = properties.getProperty("server.name");
				}
			}
			if (vendorVersion[1] == null) {
				properties = profile
						.getProperties("org.eclipse.datatools.connectivity.versionInfo");
				if (properties != null) {
					vendorVersion[1] = properties.getProperty("server.version");
				}
			}
		} catch (Exception e) {
			vendorVersion[0] = ConnectionProfileConstants.UNKNOWN_VERSION;
			vendorVersion[1] = ConnectionProfileConstants.UNKNOWN_VERSION;
		}
		return vendorVersion;
	}
	/**
	 * Like the other profile accessors here, reads one DTP key through getProfileProperties and
	 * returns null when the key is absent.
	 */
	public String getUserName(IConnectionProfile profile) {
		String userName = getProfileProperties(profile).
				getProperty("org.eclipse.datatools.connectivity.db.username");
		return userName;
	}
	
	public String getPassword(IConnectionProfile profile) {
		String pwd = getProfileProperties(profile).
				getProperty("org.eclipse.datatools.connectivity.db.password");
		return pwd;
	}
	
	public String getDBName(IConnectionProfile profile) {
		String dbName = getProfileProperties(profile).
				getProperty("org.eclipse.datatools.connectivity.db.databaseName");
		return dbName;
	}
	public String getDBUrl(IConnectionProfile profile) {
		String dbUrl = getProfileProperties(profile).
				getProperty("org.eclipse.datatools.connectivity.db.URL");
		return dbUrl;
	}
	
	/**
	 * Resolves the profile's driver definition ID to a driver, by ID and then by name with
	 * waiting, and returns that driver's display name, or "" when no driver resolves.
	 */
	public String getDriverName(IConnectionProfile profile) {
		String driverTemplateID = getProfileProperties(profile). 
				getProperty("org.eclipse.datatools.connectivity.driverDefinitionID");
		DriverInstance dI = DriverManager.getInstance().getDriverInstanceByID(driverTemplateID);
		if (dI == null) {
			dI = getDriverByName(driverTemplateID);
		}
		return getDriverName(dI);
	}
	/**
	 * Returns the driver's property-set base properties; updateDriver merges new values into this
	 * same object.
	 */
	public Properties getDriverProperties(DriverInstance di) {
		return di.getPropertySet().getBaseProperties();
	}
	public  DriverInstance createDriver(Properties props) {
		return createDriver(props,true);
	}
	/**
	 * Copies the short driverClass key onto the DTP driver class key; the short key stays in props
	 * too.
	 */
	protected void remapDTPDriverProperties(Properties props) {

		String currValue = props.getProperty("driverClass");
		// A missing driverClass leaves any existing DTP driver class value as it is.
		if (currValue != null)
			props.put("org.eclipse.datatools.connectivity.db.driverClass", currValue);
	}
	/**
	 * A blank or missing definition ID falls back to the driver name, so the name also serves as
	 * the type. An existing entry with the same name is replaced. The caller's props object is
	 * changed by the remap and becomes the property set's content.
	 */
	public DriverInstance createDriver(Properties props, boolean notifyTrackers) {
		String driverTypeID = (String) props.get("org.eclipse.datatools.connectivity.driverDefinitionID");
		String driverName = (String) props.get("name");
		if ((driverTypeID == null) || (driverTypeID.trim().length() == 0)) {
			driverTypeID = driverName;
		}
		// push into DTP format
		remapDTPDriverProperties(props);
		PropertySetImpl ps = new PropertySetImpl(driverName, driverTypeID);
		ps.setProperties(driverTypeID, props);
		DriverInstance di = new DBDriverInstance(ps);
		// The map stores the instance from before the tracker loop, so a tracker that returns a
		// different object changes only what this call returns.
		driverInstancesByName.put(driverName, di);
		if (notifyTrackers == false) {
			return di;
		}
		Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
		for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
			IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
			di = connectionMgtTracker.handleAddDriver(di);
		}
		return di;
	}
	/**
	 * Existing driver properties are merged: keys absent from props keep their old values. The
	 * lookup goes through getDriverByName and may wait. A missing driver is created only when
	 * createIfMissing is true; otherwise null is returned.
	 */
	public DriverInstance updateDriver(Properties props, boolean createIfMissing) {
		String driverName = (String) props.get("name");
		DriverInstance di = getDriverByName( driverName);
		// push into DTP format
		if (di != null) {
			remapDTPDriverProperties(props);
			IPropertySet ps = di.getPropertySet();
			Properties existingProps = ps.getBaseProperties();
			existingProps.putAll(props);
			Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
			for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
				IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
				di = connectionMgtTracker.handleUpdateDriver(di);
			}
			return di;
		} else if (createIfMissing){
			di = createDriver(props);
		}				
		return di;
	}
	/**
	 * Adds "name" from the profile's own name when the base properties lack it, so name-based
	 * callers always find one.
	 */
	public Properties getProfileProperties(IConnectionProfile profile) {
		Properties props = profile.getBaseProperties();
		if (props.get("name") == null) {
			props.put("name", profile.getName());
		}		
		return props;
	}
	/**
	 * The driver definition ID is read after the remap, so a dataServerType in props takes
	 * precedence; an unresolvable driver raises IllegalStateException before the profile is
	 * touched.
	 */
	protected void setProfileProperties(IConnectionProfile profile,
			Properties props) {
		// push into DTP format
		remapDTPProfileProperties(props);
		String driverName = (String) props.get("org.eclipse.datatools.connectivity.driverDefinitionID");
		Properties connectionProfileProperties = getProfileProperties(profile);
		DriverInstance di = getDriverByName(driverName);
		if (di == null) {
			throw new IllegalStateException("Driver not initialized: " + driverName);			
		}
		connectionProfileProperties.setProperty("org.eclipse.datatools.connectivity.driverDefinitionID",
				di.getId());
		// clear and replace in order to delete removed properties
		connectionProfileProperties.clear();
		// add a self-adjusting timestamp element
		long currTime = System.currentTimeMillis();
		props.put("lastUpdatedTimeStamp", ""+currTime);

		connectionProfileProperties.putAll(props);
		// Writes the rebuilt set back to the profile object; updateProfile then persists it
		// through modifyProfile.
		profile.setBaseProperties(connectionProfileProperties);
	}	
	public IConnectionProfile createProfile(Properties props) {
		return createProfile(props,  true);
	}
	/**
	 * The dataServerType entry must resolve to a driver, otherwise IllegalStateException is thrown
	 * before anything is created. The caller's props, after remapping and timestamping, is what
	 * DTP receives as the profile's properties.
	 */
	public IConnectionProfile createProfile(Properties props,
			boolean notifyTrackers) {
		// push into DTP format
		remapDTPProfileProperties(props);
		String driverName = (String) props.get("dataServerType");
		DriverInstance di = getDriverByName(driverName);
		if (di == null) {
			throw new IllegalStateException("Driver not initialized: " + driverName);			
		}
		Properties connectionProfileProperties = props;
		// The profile is made with the DTP generic JDBC connection-profile provider, with empty
		// strings and false for the remaining creation arguments.
		String providerID = "org.eclipse.datatools.connectivity.db.generic.connectionProfile";
		String conName = props.getProperty("name");
		
		// Stored as a decimal string of the current epoch milliseconds.
		long currTime = System.currentTimeMillis();
		props.put("lastUpdatedTimeStamp", ""+currTime);		
		
		try {
			// A creation failure is only printed, and the method continues with a fresh lookup by
			// name through the trackers.
			ProfileManager.getInstance()
			.createProfile(conName, "", providerID, connectionProfileProperties, "", false);
		} catch (ConnectionProfileException e) {
			e.printStackTrace();
		}
		IConnectionProfile profile = getConnectionProfile(conName);
		connectionProfileByDriverNameMap.put(getDriverName(di), profile);
		
		String poolingEnabled = (String) props.get("poolingEnabled");
		boolean isPooled = "TRUE".equalsIgnoreCase(poolingEnabled);
		boolean delayPooling = "TRUE".equalsIgnoreCase(""+props.get("poolingDelayTillFirstConn"));
		// A pool is created here only for pooled profiles without delayed pooling; delayed ones
		// are left to the isPooled check in getConnection and getDataSource.
		if (isPooled && !delayPooling) {
			DBCPDataSource.getPoolSource(conName, true);
		}
		
		// With notifyTrackers false, the profile is returned before any handleCreateProfile call.
		if (notifyTrackers == false) {
			return profile;
		}
		Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
		for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
			IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
			profile  = connectionMgtTracker.handleCreateProfile(profile);
		}
		return profile;
		
	}
	/**
	 * Same as the three-argument form with tracker notification on.
	 */
	public IConnectionProfile updateProfile(Properties props,
			boolean createIfMissing) {
		return updateProfile(props, createIfMissing, true);
	}
	/**
	 * For an existing profile, the properties are replaced, saved through DTP, and the pool
	 * rebuilt; a save failure becomes IllegalStateException with the DTP exception as cause. For a
	 * missing profile it creates one when createIfMissing is true, and returns null otherwise.
	 */
	public IConnectionProfile updateProfile(Properties props,
			boolean createIfMissing, boolean notifyTrackers) {
 		String profileName = props.getProperty("name");
		IConnectionProfile profile = getConnectionProfile(profileName);
		if (profile != null) {
			setProfileProperties(profile, props);
			try {
				ProfileManager.getInstance().modifyProfile(profile);
			} catch (ConnectionProfileException e) {
				throw new IllegalStateException("Profile not saved: " + profileName, e);
			}
			
			String poolingEnabled = (String) props.get("poolingEnabled");
			boolean isPooled = "TRUE".equalsIgnoreCase(poolingEnabled);
			boolean delayPooling = "TRUE".equalsIgnoreCase(""+props.get("poolingDelayTillFirstConn"));			
			// refresh: remove and then if pooling, re-add
			DBCPDataSource.removePoolSource(profileName);
			
			if (isPooled && !delayPooling) {
				DBCPDataSource.getPoolSource(profileName, true);
			}
			if (notifyTrackers == false) {
				return profile;
			}
			Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
			for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
				IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
				profile  = connectionMgtTracker.handleUpdateProfile(profile);
			}
			return profile;
		} else if (createIfMissing) {
			// use update to create
			profile = createProfile(props, notifyTrackers); 
		}
		return profile;
	}
	public IConnectionProfile deleteProfile(String conName) throws Exception {
		return deleteProfile(conName, true);
	}
	/**
	 * Nothing happens for an unknown name, and null is returned. Every tracker is asked for
	 * references first, and any reference aborts the delete with an Exception listing them. Then
	 * each tracker's handleDeleteProfile runs; an exception there aborts before DTP deletion, with
	 * its message kept.
	 */
	public IConnectionProfile deleteProfile(String conName, boolean notifyTrackers) throws Exception {
		IConnectionProfile profile = getConnectionProfile(conName);
		if (profile != null) {
        	List<String> refList = new Vector<String>();
    		Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
    		/**
    		 * Check whether profile can be deleted (i.e. references exist)
    		 */
			for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
				IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
				List<String> thisConnProfileRefList = 
						connectionMgtTracker.getProfileReferences(profile);
				if ((thisConnProfileRefList != null) && (thisConnProfileRefList.size() > 0))
					refList.addAll(thisConnProfileRefList);
			}
			if (refList.size() > 0)	{	
				// The first reference stands alone and later ones are joined with ", ". The length
				// check follows each later append, so the text can pass 300 characters. Example:
				// two 200-character references give 402 characters, the loop stops, and " ..." is
				// added; a single long reference is never cut.
				String exMsg = "";
				boolean inComplete = false;
				for (Iterator itr = refList.iterator(); itr.hasNext();) {
					String ref = (String)itr.next();
					if (exMsg.equals("")) 
						exMsg = ref;
					else {
						exMsg += (", " + ref);
						if (exMsg.length() > 300) {
							//Messages are truncated to 300 chars
							inComplete = true;
							break;
						}
					}
				}
				if (inComplete) exMsg += " ...";
				throw new Exception("Reason: Profile cannot be deleted as references exist. " + 
						exMsg);
			}
			try {
				/**
				 * Okay to delete
				 */
				for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
					IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
					// Each tracker receives the previous tracker's result, and the last result is
					// the profile DTP deletes.
					profile  = 
							connectionMgtTracker.handleDeleteProfile(profile);
				}
			} catch (Exception ex) {
				throw new Exception("Profile cannot be deleted. " + ex.getMessage());
			}
			try {
				ProfileManager.getInstance().deleteProfile(profile);
			} catch (ConnectionProfileException e) {
				//fail to delete profile here
			}
			// The pool is removed by name even when DTP's deletion failed silently.
			DBCPDataSource.removePoolSource(conName);
		}
		return profile;		
	}

	/**
	 * A driver counts as referenced when some profile's driver display name equals driverName; the
	 * message is built and cut as in deleteProfile. On success the driver leaves both the local
	 * map and DTP's DriverManager, and trackers are told in order.
	 */
	public DriverInstance deleteDriver(String driverName) throws Exception {
		List<String> refList = getDriverReferences(driverName);
		if ((refList != null) && (refList.size() > 0)) {	
			String exMsg = "";
			boolean inComplete = false;
			for (Iterator itr = refList.iterator(); itr.hasNext();) {
				String ref = (String)itr.next();
				if (exMsg.equals("")) 
					exMsg = ref;
				else {
					exMsg += (", " + ref);
					if (exMsg.length() > 300) {
						//Messages are truncated to 300 chars
						inComplete = true;
						break;
					}
				}
			}
			if (inComplete) exMsg += " ...";
			refList = null;
			throw new Exception("Reason: Driver cannot be deleted as references exist. " + 
					exMsg);
		}
		DriverInstance di = driverInstancesByName.remove(driverName);
		DriverManager.getInstance().removeDriverInstance(di.getId());

		Collection<IConnectionMgtTracker> trackers = getTrackersInternal();
		for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
			IConnectionMgtTracker connectionMgtTracker = (IConnectionMgtTracker) trackerIterator.next();
			di = connectionMgtTracker.handleDeleteDriver(di);
		}
		return di;
	}
	/**
	 * Each profile is checked through getDriverName, which can wait for a provider when its driver
	 * is unknown; a profile whose check throws is skipped so the scan covers the rest.
	 */
	private List<String> getDriverReferences(String driverName) {
		List<String> refList = new Vector<String>();
		List<IConnectionProfile> profilesList = getConnectionProfilesList();
		if (profilesList != null) {
			Iterator<IConnectionProfile> profItr = profilesList.iterator();
			while (profItr.hasNext()) {
				try {
					IConnectionProfile prof = profItr.next();
					String profileDriverName = getDriverName(prof);
					if (profileDriverName.equals(driverName)) {
						refList.add("Connection profile: "+prof.getName());
					}
				} catch (Exception es) {
					//Continue with next profile
				}
			}
		}
		return refList;
	}
	//============================================================
	// CONVENIENCE HELPER
	//============================================================
	public static Map<String, IDBDriverProvider> dbDriverProviders = new ConcurrentHashMap<String, IDBDriverProvider>();
	@Override
	public DriverInstance addDriver(IDBDriverProvider provider) {
		dbDriverProviders.put(provider.getDriverName(), provider);
		return createDriver(provider.getProperties());
	}
	@Override
	public DriverInstance deleteDriver(IDBDriverProvider provider) throws Exception {
		DriverInstance deletedDriver = deleteDriver(provider.getDriverName());
		dbDriverProviders.remove(provider.getDriverName());
		return deletedDriver;
	}
    /**
     * Produces the short-key form that createProfile and updateProfile remap. Properties rejects
     * null values, so every argument must be non-null.
     */
    public static Properties createProfileProperties(
            String driverName, String conName, String dbName, String url,
            String userName, String password) {
        Properties props = new Properties();
        props.put("name", conName);
        props.put("dataServerType", driverName);
        props.put("databaseName", dbName);
        props.put("password", password);
        props.put("URL", url);
        props.put("user", userName);
        return props;    	
    }
    /**
     * Writes DTP driver keys directly, so createDriver needs no remapping beyond driverClass; only
     * version may be null, since Properties rejects null values for the rest.
     */
    public static Properties createDriverProperties(
    		String driverName, String vendor, String version, String driverClassName, 
    		String jarList) {
        Properties props = new Properties();
        props.put("org.eclipse.datatools.connectivity.db.driverClass", driverClassName);
        props.put("jarList", jarList);
        props.put("org.eclipse.datatools.connectivity.db.vendor", vendor);
        if (version != null) {
        	props.put("org.eclipse.datatools.connectivity.db.version", version);
        }
        props.put("name", driverName);
        return props;
    }
	/**
	 * Resolves the name through getConnectionProfile, so trackers can substitute the profile, then
	 * delegates to the profile-based overload with the same overrides and update flag.
	 */
	@Override
	public Connection makeNewConnection(String profileName, Properties overrideProperties, boolean updateProfile)
			throws Exception {
		final IConnectionProfile profile = getConnectionProfile(profileName);
		return this.makeNewConnection(profile, overrideProperties, updateProfile);
	}
}

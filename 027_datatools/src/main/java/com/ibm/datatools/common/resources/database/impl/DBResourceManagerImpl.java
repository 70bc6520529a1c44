/*
 * Manages database resources for the program: it reads the metadata database description from a
 * properties file or a Properties object into a DBResource, waits for that vendor's driver,
 * registers a hidden connection profile under META_DB_CONNECTION_ID, and creates the repository
 * schemas if none exist. Two RepositoryManagers hold stored driver and resource records, which
 * init replays into the connection manager and which add, update, delete and get read or write,
 * encrypting passwords on write and decrypting them on read. As a connection-management tracker,
 * the handle* callbacks copy profile and driver changes into those repositories.
 * setLoggerManagerService, setDbConnMgr and the metadata file name must be set before init;
 * init_ForStandAlone instead routes all connections through DriverManager.
 */
package com.ibm.datatools.common.resources.database.impl;

import com.ibm.datatools.common.db.connmgt.DBClientInfo;
import com.ibm.datatools.common.db.connmgt.DefaultConnectionMgtTracker;
import com.ibm.datatools.common.db.connmgt.IDBConnectionManager;
import com.ibm.datatools.common.db.connmgt.impl.DBConnectionManagementService;
import com.ibm.datatools.common.proprepos.config.RepositoryConstants;
import com.ibm.datatools.common.proprepos.config.RepositoryManager;
import com.ibm.datatools.common.proprepos.config.RepositoryUtils;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStoreFactory;
import com.ibm.datatools.common.resources.core.ResourceMessages;
import com.ibm.datatools.common.resources.core.exception.ResourcesException;
import com.ibm.datatools.common.resources.database.DBResource;
import com.ibm.datatools.common.resources.database.DBResourceManager;
import com.ibm.datatools.common.services.util.OSGiServicesUtil;
import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.datatools.config.cfgutils.ConfigUtils;
import com.ibm.datatools.config.cfgutils.SchemaExistEnum;
import com.ibm.datatools.corehttpservices.util.HttpServicesSystem;
import com.ibm.datatools.corehttpservices.util.HttpServicesSystem.ROLE;
import com.ibm.datatools.dwe.emf.util.SQLUtil;
import com.ibm.datatools.services.log.DSLogger;
import com.ibm.datatools.services.log.DSLoggerManager;
import com.ibm.datatools.services.log.ILoggerManagerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;

/**
 * Extends DefaultConnectionMgtTracker so that the connection manager can call the handle* methods
 * below when profiles or drivers are created, updated, read or deleted.
 */
public class DBResourceManagerImpl extends DefaultConnectionMgtTracker implements DBResourceManager {

	/**
	 * Counts one-second rounds: in init, the number of polls for the metadata driver; in
	 * standalone mode, the number of retries when opening a connection. With 60, each wait lasts
	 * about a minute plus the time spent in the calls.
	 */
	private int SECOND_TO_WAIT = 60;

	private DBResource metadbResource = null;
	private String metadbFilename = null;
	/**
	 * Static, so it is shared by every instance; init sets it to the metadata vendor id, and the
	 * last init to run decides its value. init_ForStandAlone does not set it.
	 */
	public static String metaDBType = null;
	
	/**
	 * Set only by init_ForStandAlone; when true, getMetaDBReposConnection and
	 * getConnection(String, DBClientInfo) open connections through DriverManager instead of the
	 * connection manager.
	 */
	private boolean inStandAloneMode = false;
	
	/**
	 * Holds the profile returned when init registers the metadata profile; it is only stored here,
	 * never read back.
	 */
	private IConnectionProfile metaDBConnProfile = null;

	private IDBConnectionManager dbConnMgr = null;

	public void setDbConnMgr (IDBConnectionManager dbConnMgr)
	{
		this.dbConnMgr = dbConnMgr;
	}
	/**
	 * Sets the metadata database resource.
	 */
	public void setMetadbResource(DBResource metadbResource) {
		this.metadbResource = metadbResource;
	}

	/**
	 * Sets the name of the properties file to be loaded, prefixed with the default config directory.
	 * To supply a custom file location, use setMetaDBFileName instead.
	 * 
	 * @param metadbFileName
	 */
	public void setMetadbFilename(String metadbFileName) {
        // The two strings are joined exactly as given with no separator added, so the config
        // directory value must already end in a separator or the file name must start with one.
        this.metadbFilename = OSGiServicesUtil.getDSConfigDir()+metadbFileName;
     }
	
    /**
     * Set the properties file to be loaded (possibly) with a path argument
     * 
     * Note: if you declare the use of a default path, then the metadbFileName argument will automatically get the default DB config directory prefixed, so please mind not to overlap it with specific paths.
     * 
     * @param metadbFileName file name, optionally preceded by a path (when the default config directory is not used)
     * @param useDefaultConfigDir use prefixed (default) config dir path or not
     */
    protected void setMetaDBFileName(String metadbFileName, boolean useDefaultConfigDir)
    {
    	// With true the name gets the default config directory prefix through setMetadbFilename;
    	// with false it is used exactly as passed, which allows an absolute or relative path.
    	if (useDefaultConfigDir)
    		setMetadbFilename(metadbFileName);
    	else
    		this.metadbFilename=metadbFileName;
     }

	/**
	 * Both repository managers stay null until init or init_ForStandAlone reaches its end, so the
	 * resource and driver methods that use them need a finished initialization;
	 * getDbDriverProperties is the only place that checks for null.
	 */
	private RepositoryManager dbResRepositoryManager = null;
	private RepositoryManager dbDriverRepositoryManager = null;
	
    ILoggerManagerService loggerManagerService = null;
    DSLoggerManager loggerManager = null;
    DSLogger sysLogger = null;

	public ILoggerManagerService getLoggerManagerService() {
		return loggerManagerService;
	}

	/**
	 * Also derives loggerManager and sysLogger from the service, and nearly every method logs
	 * through sysLogger, so this must be called before init or any other method. The service
	 * passed in must not be null, because it is dereferenced at once.
	 */
	public void setLoggerManagerService(
			ILoggerManagerService loggerManagerService) {
		this.loggerManagerService = loggerManagerService;
        loggerManager = this.loggerManagerService.getDefaultLoggerManager();
        sysLogger = loggerManager.getSystemLogger();
	}
	
	/**
	 * Special initialization for stand alone mode operations.
	 *
	 * @throws Exception
	 */
	public void init_ForStandAlone(Properties resProps) throws Exception {
		inStandAloneMode = true;

		sysLogger.logInfo("DBResourceManagerImpl: Initialization start... in Stand Alone way");		

        Boolean useProperties = false;
        if (resProps != null)
        {
        	useProperties = true;
        }
        
        if (useProperties)
        {
    		sysLogger.logInfo("DBResourceManagerImpl: Reading metadb information from properties");
        	metadbResource = getDBResourceFromProperties(resProps);
        }
        else
        {
    		if (metadbFilename == null) {
    			sysLogger.logError("DBResourceManagerImpl: metadbResource property file not set...");			
    			throw new Exception("DBResourceManagerImpl: metadbResource property file not set...");
    		}

    		sysLogger.logInfo("DBResourceManagerImpl: Reading metadb information from " + metadbFilename);			
    		metadbResource = getDBResourceFromFile(metadbFilename);
        }

		if (metadbResource == null) {
			sysLogger.logError("DBResourceManagerImpl: metadbResource not set...");			
			throw new Exception("DBResourceManagerImpl: metadbResource not set...");
		}

		// The fixed id is given before createCoreSchemas runs, and getConnection_ForStandAlone
		// uses it to label error messages as concerning the metadata database.
		metadbResource.setResourceId("META_DB_CONNECTION_ID");
		
		String metaDBInfoStr = "MetaDB Resource details: " + metadbResource.toString();
		sysLogger.logInfo("DBResourceManagerImpl:" + metaDBInfoStr);

        createCoreSchemas();

        dbDriverRepositoryManager = RepositoryUtils.getDBDriverRepositoryManager(this);
		dbResRepositoryManager = RepositoryUtils.getDBResRepositoryManager(this);
		
		sysLogger.logInfo("DBResourceManagerImpl: Initialization complete...");
	}

	
	/**
	 * Steps in order: read the file into the metadata resource, wait a fixed time, poll for the
	 * vendor's driver, register the hidden metadata profile, check or create the core schemas,
	 * obtain the repository managers, and replay stored drivers and profiles. Any failure before
	 * the replay step stops initialization with an exception; failures while replaying are only
	 * logged as warnings.
	 */
	public void init() throws Exception {
		sysLogger.logInfo("DBResourceManagerImpl: Initialization start...");

		if (metadbFilename == null) {
			sysLogger.logError("DBResourceManagerImpl: metadbResource property file not set...");			
			throw new Exception("DBResourceManagerImpl: metadbResource property file not set...");
		}

		sysLogger.logInfo("DBResourceManagerImpl: Reading metadb information from " + metadbFilename);			
		metadbResource = getDBResourceFromFile(metadbFilename);
		
		if (metadbResource == null) {
			throw new Exception("DBResourceManagerImpl: metadbResource not resolved...");
		}
		
		String metaDBInfoStr = "MetaDB Resource details: " + metadbResource.toString();
		sysLogger.logInfo("DBResourceManagerImpl:" + metaDBInfoStr);

		metadbResource.setResourceId("META_DB_CONNECTION_ID");
		
		// The vendor value (dataServerType) is also the driver id used by getDriverByID below, so
		// a vendor without a driver of that id fails the poll loop.
		String metaDBVendor = metadbResource.getDbVendor();
		metaDBType = metaDBVendor;
		
		sysLogger.logInfo("DBResourceManagerImpl: Waiting for database driver with ID: " + metaDBVendor + " to get loaded... ");
		
		List<DriverInstance> drvInstanceList=null;
		// An unconditional pause: 5 seconds, or 12 when fewer than 3 drivers are listed. An
		// interrupted sleep still counts as one round, so an interrupt only shortens the pause.
		int secsToWait1 =5 ;
		drvInstanceList = dbConnMgr.getDriversList();
		if (drvInstanceList.size() < 3)
		{
			sysLogger.logInfo("DBResourceManagerImpl: Required drivers not loaded in system...delaying start.");
			secsToWait1 = 12;
		}
		else
			sysLogger.logInfo("DBResourceManagerImpl: Number of drivers in system: " + drvInstanceList.size());
		
		while (secsToWait1 > 0)
		{
			try { Thread.sleep(1000);}
			catch (InterruptedException ex) { /* do nothing*/}
			secsToWait1--;
		}
		
		drvInstanceList = dbConnMgr.getDriversList();
		Iterator drvInstItr = drvInstanceList.iterator();
		while(drvInstItr.hasNext()){
			DriverInstance drvInst = (DriverInstance)drvInstItr.next();
			sysLogger.logInfo("DBResourceManagerImpl: Driver " + drvInst.getId() + " loaded in system");  
		}
		
		DriverInstance metaDrvInstance = null;
		int secsToWait = SECOND_TO_WAIT;
		// Each miss sleeps one second and decrements the counter. Example: if the driver appears
		// on the fourth call, three misses have run and secsToWait ends at 57; if it never
		// appears, 60 calls are made before the loop ends with the counter at 0.
		while (secsToWait > 0)
		{
			metaDrvInstance = dbConnMgr.getDriverByID(metaDBVendor);
			if (metaDrvInstance != null)
			{
				sysLogger.logInfo("DBResourceManagerImpl: Found database driver with ID: " + metaDBVendor);
				break;
			}
			else
			{
				try { Thread.sleep(1000);}
				catch (InterruptedException ex) { ex.printStackTrace(); }
				secsToWait--;
				sysLogger.logInfo("DBResourceManagerImpl: Waiting for database driver with ID: " + metaDBVendor + " to get loaded... ");
			}
		}

		// After the loop either break found the driver or the counter reached 0 with no driver, so
		// this throws only in the second case.
		if (secsToWait < 1 && metaDrvInstance == null)
		{
			String errMsg = "DBResourceManagerImpl: Waited too long for database driver with ID " + metaDBVendor + " to get loaded";
			sysLogger.logError(errMsg);
			throw new Exception(errMsg);
		}

		// The metadata connection profile is used to load the core schema,
		// so it has to be created irrespective of the existence of the core DB schema.
		Properties metaDBProfileProps = new Properties();
		// The file's own properties are copied first and the values from createProfileProperties
		// are put over them, so for any key both define, the generated value wins.
		metaDBProfileProps.putAll(metadbResource.getProperties());

		//Override the properties specified in the metadb properties file
		Properties profileProps = DBConnectionManagementService.createProfileProperties(
				metadbResource.getDbVendor(), metadbResource.getResourceId(), metadbResource.getDbName(),
				metadbResource.getDbURL(), metadbResource.getUser(), metadbResource.getPassword());

		metaDBProfileProps.putAll(profileProps);
		metaDBProfileProps.put("hidden", "true");
		// Pooling stays on unless the file says FALSE, in any letter case. Example: no
		// poolingEnabled key gives TRUE with poolingInitialSize 15, or the file's own size if
		// given. With FALSE no pooling keys are added here, and the file's value stays in the
		// copied properties unless profileProps replaced it.
		String poolingEnabledOverrideSetting = metadbResource.getProperties().getProperty("poolingEnabled", "TRUE");
 		if (!"FALSE".equalsIgnoreCase(poolingEnabledOverrideSetting))
 		{
 			metaDBProfileProps.put("poolingEnabled", "TRUE");
 			String poolingInitSize = metadbResource.getProperties().getProperty("poolingInitialSize", "15");
 			metaDBProfileProps.put("poolingInitialSize", poolingInitSize );			
		}                
		
		// Called before the metadata profile is registered and before the stored profiles are
		// replayed at the end of init.
		DBConnectionManagementService.clearAllProfiles();

		// createProfileProperties was given META_DB_CONNECTION_ID as the resource id, which is the
		// id getMetaDBReposConnection later asks the connection manager for.
		metaDBConnProfile = dbConnMgr.updateProfile(metaDBProfileProps, true, false);

		// Runs after the profile is registered, because outside standalone mode
		// getMetaDBReposConnection takes its connection from that profile.
		createCoreSchemas();
		
		dbDriverRepositoryManager = RepositoryUtils.getDBDriverRepositoryManager (this);
		dbResRepositoryManager = RepositoryUtils.getDBResRepositoryManager(this);
		
		loadAllRepositoryDriversAndProfiles();

		sysLogger.logInfo("DBResourceManagerImpl: Initialization complete...");
	}

	/**
	 * Uses the connection from getMetaDBReposConnection, so it works in both modes. ConfigUtils
	 * reports whether all, none or only some of the repository schema objects exist. Only the none
	 * case creates them, by running the vendor-specific DDL file from the bundle. A partial schema
	 * stops startup with an exception.
	 */
	private void createCoreSchemas() throws Exception {
		sysLogger.logInfo("DBResourceManagerImpl: Checking for core schema presence...");
		Connection metaDBConn = getMetaDBReposConnection();
				
		/*
		 * Create Repository schemas
		 */
		SchemaExistEnum schEnum = ConfigUtils.checkIfSchemaExists(RepositoryConstants.REPOSITORY_SCHEMA_QUERIES, metaDBConn);
		
		if (schEnum == SchemaExistEnum.ALL){
			sysLogger.logInfo("DBResourceManagerImpl: Core schema exists...");
		} else if (schEnum == SchemaExistEnum.NONE) {		
			/*
			 * When if nothing in the schema
			 */
			sysLogger.logInfo("DBResourceManagerImpl: Core schema does not exist. Creating...");
			try {	
				String dbVendor = metadbResource.getDbVendor();				
				//filename is built as: <schema prefix><vendor name up to the first '_'>/<schema file name>
				String middlePath = null;
				int index = dbVendor.indexOf("_");
				if (index != -1){
					middlePath = dbVendor.substring(0, index);
				}else {
					middlePath = dbVendor;
				}
				String filename = RepositoryConstants.REPOSITORY_SCHEMA_PREFIX + middlePath + "/" + RepositoryConstants.REPOSITORY_SCHEMA_FILENAME;
				InputStream is = ConfigUtils.getStreamFromBundle(RepositoryConstants.REPOSITORY_SCHEMA_BUNDLE_NAME, filename);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                	ConfigUtils.runDDlsWithDBName(reader, metaDBConn, metadbResource.getDbName(), null); 
				System.out.println("--------- DBResourceManagerImpl: Create core schema successfully --------");
				sysLogger.logTrace("DBResourceManagerImpl: Core schemas created successfully...");
			
			} catch (Exception e) {
				// Construct error messages
				List errMsgs = new Vector();
				List sqlStates = new Vector();
				List sqlExceptionInfo  = new Vector();
				SQLUtil.handleJDBCExceptions(e, 0, 0, errMsgs, sqlStates, sqlExceptionInfo);
				ConfigUtils.printException(e);
				sysLogger.logError(errMsgs.toString());
				sysLogger.logError("DBResourceManagerImpl: Error setting up repository schemas...", e);						
				throw new Exception("DBResourceManagerImpl: Error setting up repository schemas...", e);
			} finally {
				// In this branch the connection is closed whether DDL creation succeeded or
				// failed; a failure to close is swallowed so it cannot hide the DDL outcome.
				try {
					if (metaDBConn != null) {
						returnConnection(metaDBConn);
					}
				} catch (Exception e) {
					// Ignore this
					e.getMessage();				
				}
			}
		} else { // only part of the schemas exist
			// Some repository tables are present and others are missing; the metadata schemas have
			// to be dropped before the next start so that they can be recreated.
			sysLogger.logError("DBResourceManagerImpl: Inconsistent schemas exist in metadata DB...");						
			throw new Exception("Schema inconsistent. Please drop metadata schemas.");
		}
	}



	/**
	 * Drivers are replayed before profiles. A record that fails is logged as a warning and
	 * skipped, so one bad driver or profile record does not stop the rest or abort init.
	 */
	private void loadAllRepositoryDriversAndProfiles ()
	{
		Collection dbDrvConfigCompColl = dbDriverRepositoryManager.getAllConfigComponents();
		Iterator dbDrvItr = dbDrvConfigCompColl.iterator();
		while (dbDrvItr.hasNext()){
			ConfigComponent dbDrvConfigComp = (ConfigComponent) dbDrvItr.next();
			Map<String, String> drvPropsMap = dbDrvConfigComp.getPropertyMap();
			Properties drvProfileProps = convertMapToProperties(drvPropsMap);
			try
			{
				dbConnMgr.createDriver(drvProfileProps, false);
			}
			catch (Exception ex)
			{
				String msg = "DBResourceManagerImpl: Unable to load driver " + dbDrvConfigComp.getCompId() + ". " + ex.getMessage();
				sysLogger.logWarning(msg);
			}
		}
		
		Collection dbConfigCompColl = dbResRepositoryManager.getAllConfigComponents();
		Iterator dbResItr = dbConfigCompColl.iterator();
		while (dbResItr.hasNext()){
			ConfigComponent dbResConfigComp = (ConfigComponent) dbResItr.next();
			Map<String, String> resProfilePropsMap = dbResConfigComp.getPropertyMap();
			Properties resProfileProps = convertMapToProperties(resProfilePropsMap);
			// Stored profile passwords are encrypted by addDBResourceFromProperties and
			// updateDBResourceFromProperties, so they are decrypted here before the connection
			// manager receives them.
			handlePasswordDecryption(resProfileProps);
			try
			{
				dbConnMgr.createProfile(resProfileProps, false);
			}
			catch (Exception ex)
			{
				String msg = "DBResourceManagerImpl: Unable to load connection profile " + dbResConfigComp.getCompId() + ". " + ex.getMessage();
				sysLogger.logWarning(msg);
			}
		}

	}
		
	/**
	 * Decrypts both password keys in place. If decrypting the first key throws, the second is not
	 * attempted and the Properties are left partly decrypted; the error is logged and never
	 * rethrown, so createProfile still runs with whatever values remain.
	 */
	private void handlePasswordDecryption(Properties resProps) {
		try
		{
			// decrypt the password (in the property that it is used in for the DB Connection Management Service)
			if (resProps.get("org.eclipse.datatools.connectivity.db.password") != null)
			{
				String encryptedPassword = (String)resProps.get("org.eclipse.datatools.connectivity.db.password");
				String plainTextPassword = CryptUtils.decryptString(encryptedPassword);
				resProps.remove("org.eclipse.datatools.connectivity.db.password");
				resProps.put("org.eclipse.datatools.connectivity.db.password", plainTextPassword);
			}
			if (resProps.get("password") != null)
			{
				String encryptedPassword = (String)resProps.get("password");
				String plainTextPassword = CryptUtils.decryptString(encryptedPassword);
				resProps.remove("password");
				resProps.put("password", plainTextPassword);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); sysLogger.logError("Password decryption problem.", ex); }
	}

	/**
	 * With no pooling, a specific getConnection logic.
	 * 
	 * @param dbResource
	 * @return
	 * @throws ResourcesException 
	 */
	private Connection getConnection_ForStandAlone(DBResource dbResource) throws ResourcesException{
		// Loads the driver class and retries the connection once per second. The counter is
		// checked only after a failure: an attempt with the counter at 60 fails, sleeps and drops
		// it to 59, and so on, so the attempt made at 0 throws. That gives at most 61 attempts
		// before a ResourcesException.
		sysLogger.logTrace("DBResourceManagerImpl: Getting connection in standalone way for " + dbResource.getResourceId());
		
		Connection conn = null;
		
		int secsToWait = SECOND_TO_WAIT;
		while (conn == null){
			try{
				Class.forName(dbResource.getDbDriverName());
				conn = DriverManager.getConnection(dbResource.getDbURL(), dbResource.getUser(), dbResource.getPassword());
			}catch(Exception ex){
				if (secsToWait <= 0)
				{
					ex.printStackTrace();
					String[] args = new String[2];
					if (dbResource.getResourceId().equals("META_DB_CONNECTION_ID"))
						args[0] = "Metadata database (" + dbResource.getResourceId() + ")"; // called from META_DB_CONNECTION_ID
					else
						args[0] = dbResource.getResourceId();
					args[1] = ex.getLocalizedMessage();
					String errMsg = ResourceMessages.getFormattedMessage(
							"ERROR.GET_CONNECTION",args);
					sysLogger.logError(errMsg, ex);
					throw new ResourcesException(errMsg, ex);
				}
			}
			// Success leaves at once, before the sleep, so a first-try connection costs no wait.
			if (conn != null) return conn;
			
			try { Thread.sleep(1000);}
			catch (InterruptedException e) { e.printStackTrace();}
			secsToWait--;
			System.out.println("DBResourceManagerImpl: Waiting to create a new connection to " + dbResource.getDbName() +", time = " + secsToWait);
		}
		
		return conn;
	}

	/*
	 * Opens a connection through the DB2 JCC driver to a fixed Informix URL
	 */
	private Connection getConnectionFromJDBC(DBResource dbResource) throws ResourcesException{
		Connection conn = null;

		try {
			String driver = "com.ibm.db2.jcc.DB2Driver";
			Class.forName(driver);

			String URL = "jdbc:ids://localhost:9089/TESTMD:DELIMIDENT=TRUE;";
			
			conn = DriverManager.getConnection(URL, dbResource
					.getUser(), dbResource.getPassword());
			return conn;
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = dbResource.getResourceId();
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.GET_CONNECTION",args);
			System.out.println("URL = " + dbResource.getDbURL());
			System.out.println("JDBC Error: " + errMsg);
			throw new ResourcesException(errMsg, ex);
		}
	}
	
	/**
	 * Gets a connection to the database for the database that has the given id.
	 */
	public Connection getConnection(String resourceId) throws ResourcesException {
		return getConnection(resourceId, null);
	}

	/**
	 * Gets a connection to the metadata repository database.
	 * @throws ResourcesException
	 */
	public Connection getMetaDBReposConnection()
	throws ResourcesException {
		// Standalone mode opens a fresh DriverManager connection from metadbResource. Otherwise it
		// gets the connection registered for META_DB_CONNECTION_ID from the connection manager and
		// applies setLockMode to each connection handed out. Callers close it with
		// returnConnection.
		if (inStandAloneMode)
			return getConnection_ForStandAlone(metadbResource); 

		Connection conn = null;
		try {
			conn = dbConnMgr.getConnection("META_DB_CONNECTION_ID");
			setLockMode(conn);
			return conn;
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = ResourceMessages.getFormattedMessage(
					"METADATA.DB");
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.GET_CONNECTION",args);
			sysLogger.logError(errMsg, ex);
			throw new ResourcesException(errMsg, ex);
		}
	}

	/**
	 * Both checks compare vendor and driver class exactly and case-sensitively, so any other
	 * combination is returned unchanged. The isolation level is changed only when it is not
	 * already READ_UNCOMMITTED.
	 */
	private void setLockMode(Connection conn) throws Exception {
		// Informix metadata databases: read uncommitted with the Informix driver, lock mode wait with the DB2 JCC driver
		if (metadbResource.getDbVendor().equals("INFORMIX_JDBC") && 
			metadbResource.getDbDriverName().equals("com.informix.jdbc.IfxDriver") &&
			conn.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED)
		{
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		
		if (metadbResource.getDbVendor().equals("INFORMIX") && 
			metadbResource.getDbDriverName().equals("com.ibm.db2.jcc.DB2Driver")){
			Statement stmt = conn.createStatement();
			stmt.execute("SET LOCK MODE TO WAIT");
			conn.commit();
		}
	}

	/**
	 * Returns the live object, not a copy, so changes a caller makes to it affect later
	 * connections in standalone mode.
	 */
	public DBResource getMetaDBResource() {
		return metadbResource;
	}

	/**
	 * The resource is empty and not stored anywhere; it must be passed to addResource or another
	 * method to have any effect.
	 */
	public DBResource getNewResource() {
		DBResourceImpl dbResource = new DBResourceImpl();
		return dbResource;
	}

	/**
	 * Only user and password are taken from the argument. They are set on the in-memory resource
	 * before the file checks, so memory changes even when the file is missing or the write fails.
	 * The whole file is reloaded and written back with the password encrypted; Properties.store
	 * does not keep the file's comments. The registered connection profile is not touched here.
	 */
	public void modifyMetaDBReposResource(DBResource dbResource) throws ResourcesException {
		if (metadbFilename == null) {
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.UPDATE_METADB_RESOURCE_FILE_NULL");
			sysLogger.logError(errMsg);
			throw new ResourcesException(errMsg, new Exception());
		}
		
		/**
		 * Updating the username and password only.
		 */
		metadbResource.setUser(dbResource.getUser());
		metadbResource.setPassword(dbResource.getPassword());
		
		try {
			File metadbFile = new File(metadbFilename);
			
			if (!metadbFile.exists()) {
				String errMsg = ResourceMessages.getFormattedMessage("ERROR.UPDATE_METADB_RESOURCE_FILE_MISSING");
				sysLogger.logError(errMsg);
				throw new ResourcesException(errMsg, new Exception());					
			}
			
			InputStream is = new FileInputStream(metadbFilename);
 			
			Properties props = new Properties();
 			props.load(is);
 			
 			props.setProperty("user",metadbResource.getUser());
 			props.setProperty("password", CryptUtils.encryptString(metadbResource.getPassword()));
 			
 			props.store(new FileOutputStream(metadbFilename), null);
 			
		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[1];
			args[0] = e.getLocalizedMessage();			
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.UPDATE_METADB_EXCEPTION",args);
			sysLogger.logError(errMsg, e);
			throw new ResourcesException(errMsg, e);
		}
	}

	/**
	 * A null connection is ignored and a close failure is swallowed, so callers can call this
	 * unconditionally in finally blocks.
	 */
	public void returnConnection(Connection conn) {
		if (conn == null) return;
		try {
			conn.close();
		} catch (SQLException e) {
			// Ignore
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.common.resources.database.DBResourceManager#addResource(java.lang.String, java.util.Properties)
	 */
	public void addResource(String resourceId, Properties resourceProperties) throws ResourcesException {

		if (resourceProperties == null){
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.NULL_PROPS");
			sysLogger.logError(errMsg);
			throw new ResourcesException(errMsg, new Exception());
		}

		ConfigComponent dbProfConfigComp = dbResRepositoryManager.getConfigComponent(resourceId);
		if (dbProfConfigComp != null){
			String[] args = new String[1];
			args[0] = resourceId;			
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.DUPLICATE_RESOURCE", args);
			sysLogger.logError(errMsg);
			throw new ResourcesException(errMsg, new Exception());					
		}

		try {
			resourceProperties.setProperty("name", resourceId);
			addDBResourceFromProperties(resourceId, resourceProperties);
		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[2];
			args[0] = resourceId;
			args[1] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.ADD_RESOURCE",args);
			sysLogger.logError(errMsg, e);
			throw new ResourcesException(errMsg, new Exception());
		}
	}

	/**
	 * A null or empty id returns without any change; otherwise the repository manager's delete
	 * decides what happens for an unknown id, and its failure is wrapped in a ResourcesException.
	 */
	public void deleteResource(String resourceId) throws ResourcesException {
		if (resourceId == null || resourceId.equals("")) {
			return;
		}
		
		try {
			dbResRepositoryManager.deleteConfigComponent(resourceId);
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = resourceId;
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.DELETE_RESOURCE",args);
			sysLogger.logError(errMsg, ex);
			throw new ResourcesException(errMsg, new Exception());
		}
	}

	/**
	 * Returns silently, with no error, for a null or empty id, null properties or an unknown id.
	 * Updating replaces the whole property set, so keys not passed in are removed from the stored
	 * record.
	 */
	public void updateResource(String resourceId, Properties resourceProperties) throws ResourcesException {
		if (resourceId == null || resourceId.equals("") || resourceProperties == null) {
			return;
		}
		
		ConfigComponent dbProfConfigComp = dbResRepositoryManager.getConfigComponent(resourceId);
		if (dbProfConfigComp == null){
			return;
		}
		
		try {
			resourceProperties.setProperty("name", resourceId);
			updateDBResourceFromProperties(dbProfConfigComp, resourceProperties);
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = resourceId;
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.UPDATE_RESOURCE",args);
			throw new ResourcesException(errMsg, new Exception());
		}		
	}

	/**
	 * Each stored record goes through mapDBResConfigCompToDBRes, so the returned resources carry
	 * decrypted passwords. Any single failure aborts the whole call.
	 */
	public Collection<DBResource> getAllResources() throws ResourcesException {
		try {

			Collection<DBResource> dbResColl = new Vector<DBResource>();
			Collection dbConfigCompColl = dbResRepositoryManager.getAllConfigComponents();

			Iterator dbResItr = dbConfigCompColl.iterator();
			while (dbResItr.hasNext()){
				ConfigComponent dbResConfigComp = (ConfigComponent) dbResItr.next();

				DBResourceImpl dbRes = new DBResourceImpl();
				mapDBResConfigCompToDBRes(dbResConfigComp,dbRes);
				dbResColl.add(dbRes);
			}
			return dbResColl;
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[1];
			args[0] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.GET_ALL_RESOURCES", args);
			sysLogger.logError(errMsg, ex);
			throw new ResourcesException(errMsg, new Exception());
		}
	}

	/**
	 * Returns null, not an exception, when no record has the id. A NullPointerException's message
	 * is left out of the error text.
	 */
	public DBResource getResource(String resourceId) throws ResourcesException {
		try {
			ConfigComponent dbResConfigComp = dbResRepositoryManager.getConfigComponent(resourceId);
			if (dbResConfigComp == null) return null;

			DBResourceImpl dbRes = new DBResourceImpl();
			mapDBResConfigCompToDBRes(dbResConfigComp,dbRes);
			return dbRes;
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[1];
			String msg = "Exception getting properties of " + resourceId;
			if (!(ex instanceof NullPointerException))
				msg += ". " + ex.getMessage();
			args[0] = msg;
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.GET_DB_RESOURCE",args);
			sysLogger.logError(errMsg, ex);
			throw new ResourcesException(errMsg, new Exception());
		}
	}

	/**
	 * Maps the given config info to database resource properties
	 * @param dbResConfigComp
	 * @param dbRes
	 */
	private void mapDBResConfigCompToDBRes(ConfigComponent dbResConfigComp,
			DBResourceImpl dbRes) {
		dbRes.setResourceId(dbResConfigComp.getCompId());

		Map<String, String> dbResPropsMap = dbResConfigComp.getPropertyMap();
		String dbVendor = dbResPropsMap.get("dataServerType");
		dbRes.setDbVendor(dbVendor);

		dbRes.setDbDriverName(dbResPropsMap.get("driverClass"));
		Properties drvProps = getDbDriverProperties(dbVendor);
		if (drvProps != null)
		{
			dbRes.setDbDriverName(drvProps.getProperty("driverClass"));
		}

		if (dbConnMgr != null)
		{

			DriverInstance drvInstance = this.dbConnMgr.getDriverByID(dbVendor);
			//Properly set the driver class name.
			if (drvInstance != null)
			{
				String drvClassName = drvInstance.getProperty("driverClass");
				dbRes.setDbDriverName(drvClassName);
			}
		}

		// Use the URL stored in the repository
		dbRes.setDbURL(dbResPropsMap.get("URL"));
		dbRes.setDbName(dbResPropsMap.get("databaseName"));
		dbRes.setDbVendor(dbResPropsMap.get("dataServerType"));
		dbRes.setUser(dbResPropsMap.get("user"));
		dbRes.setHostName(dbResPropsMap.get("host"));

		// "password" is preferred over the connectivity password key. The decrypted value is
		// written back into the map from getPropertyMap, so the Properties set on the resource
		// hold plaintext. With neither key present, or when decryption throws IOException, the
		// password is the empty string.
		String decryptedPassword = "";
		try {
			if (dbResPropsMap.get("password") != null)
			{
				decryptedPassword = CryptUtils.decryptString(dbResPropsMap.get("password"));
				dbResPropsMap.put("password", decryptedPassword);
			}
			else if (dbResPropsMap.get("org.eclipse.datatools.connectivity.db.password") != null)
			{
				decryptedPassword = CryptUtils.decryptString(dbResPropsMap.get("org.eclipse.datatools.connectivity.db.password"));
				dbResPropsMap.put("org.eclipse.datatools.connectivity.db.password", decryptedPassword);
			}
			else
				sysLogger.logWarning("No key for password found in repository for " + dbRes.getResourceId());
		} catch (IOException e) {
			sysLogger.logTrace("DBResourceManagerImpl: Error decrypting password for " + dbRes.getResourceId());
			e.printStackTrace();
		}
		dbRes.setPassword(decryptedPassword);
		dbRes.setDescription("");
		dbRes.setDisplayName(dbRes.getResourceId());
		dbRes.setEnabled(dbResConfigComp.isConfigured());
		dbRes.setCreatedByUser(dbResConfigComp.getConfigUser());
		dbRes.setCreatedTime(dbResConfigComp.getConfigTime());
		dbRes.setLastUpdatedUser(dbResConfigComp.getUpdateUser());
		dbRes.setLastUpdatedTime(dbResConfigComp.getUpdateTime());
		dbRes.setProperties(convertMapToProperties(dbResPropsMap));
	}
	/**
	 * @param driverId
	 * @return
	 */
	private Properties getDbDriverProperties(String driverId) {
		if (dbDriverRepositoryManager == null) return null;

		ConfigComponent dbDriverConfigComp = dbDriverRepositoryManager.getConfigComponent(driverId);
		if (dbDriverConfigComp == null) return null;

		Map <String, String> propsMap = dbDriverConfigComp.getPropertyMap();
		Properties driverProps = convertMapToProperties(propsMap);
		return driverProps;
	}
	/**
	 * Not implemented; does nothing.
	 * @param dbRes
	 * @param dbResConfigComp
	 */
	private void mapDBResToDBResConfigComp(DBResourceImpl dbRes,
			ConfigComponent dbResConfigComp) {

	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.common.resources.database.DBResourceManager#validateResource(com.ibm.datatools.common.resources.database.DBResource)
	 */
	public void validateResource(DBResource resource) throws ResourcesException {
		Connection conn = null;
		try {
			conn = getConnection(resource.getResourceId());
		} catch ( Exception ex ) {
			String[] args = new String[2];
			args[0] = resource.getResourceId();
			args[1] =  ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.VALIDATE_DB_RESOURCE",args);
			sysLogger.logError(errMsg, ex);
			throw new ResourcesException(errMsg, ex);
		} finally {
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param resourceProperties
	 * @throws Exception 
	 */
	private void addDBResourceFromProperties(String dbResourceId,
			Properties resourceProperties) throws Exception {

		ConfigComponent dbProfConfigComp = dbResRepositoryManager.getNewConfigComponent();
		dbProfConfigComp.setCompId(dbResourceId);

		Map <String,String> propertyMap = convertPropertiesToMap(resourceProperties);
		//Encrypt the password
		if (propertyMap.get("org.eclipse.datatools.connectivity.db.password") != null)
		{
			String encryptedPassword = CryptUtils.encryptString(propertyMap.get("org.eclipse.datatools.connectivity.db.password"));
			propertyMap.remove("org.eclipse.datatools.connectivity.db.password");
			propertyMap.put("org.eclipse.datatools.connectivity.db.password", encryptedPassword);
		}
		if (propertyMap.get("password") != null)
		{
			String encryptedPassword = CryptUtils.encryptString(propertyMap.get("password"));
			propertyMap.remove("password");
			propertyMap.put("password", encryptedPassword);
		}
		
		dbProfConfigComp.getPropertyMap().putAll(propertyMap);
		dbProfConfigComp.setConfigTime(System.currentTimeMillis());
		dbProfConfigComp.setConfigured(true);
		dbProfConfigComp.setConfigUser(System.getProperty("user.name"));
		dbProfConfigComp.setVersion("1");

		dbResRepositoryManager.insertConfigComponent(dbProfConfigComp);
	}

	/**
	 * @param dbProfConfigComp
	 * @param resourceProperties
	 * @throws Exception 
	 */
	private void updateDBResourceFromProperties(
			ConfigComponent dbProfConfigComp, Properties resourceProperties) throws Exception {

		/** Cleanup all properties.*/
		dbProfConfigComp.getPropertyMap().clear();

		Map <String,String> propertyMap = convertPropertiesToMap(resourceProperties);
		//Encrypt the password
		if (propertyMap.get("org.eclipse.datatools.connectivity.db.password") != null)
		{
			String encryptedPassword = CryptUtils.encryptString(propertyMap.get("org.eclipse.datatools.connectivity.db.password"));
			propertyMap.remove("org.eclipse.datatools.connectivity.db.password");
			propertyMap.put("org.eclipse.datatools.connectivity.db.password", encryptedPassword);
		}
		if (propertyMap.get("password") != null)
		{
			String encryptedPassword = CryptUtils.encryptString(propertyMap.get("password"));
			propertyMap.remove("password");
			propertyMap.put("password", encryptedPassword);
		}

		dbProfConfigComp.getPropertyMap().putAll(propertyMap);
		dbProfConfigComp.setUpdateTime(System.currentTimeMillis());
		dbProfConfigComp.setConfigured(true);
		dbProfConfigComp.setUpdateUser(System.getProperty("user.name"));
		dbProfConfigComp.setVersion("1");

		dbResRepositoryManager.updateConfigComponent(dbProfConfigComp);
	}

	/**
	 * Connection-manager callback. A profile with no stored record is handed to
	 * handleCreateProfile; the two methods call each other only when the record's presence is the
	 * opposite of what each expects, so the handoff ends after one step. Returns null when storing
	 * fails, otherwise the profile unchanged.
	 */
	@Override
	public IConnectionProfile handleUpdateProfile(
			IConnectionProfile currentProfile) {

		ConfigComponent dbProfConfigComp = dbResRepositoryManager.getConfigComponent(currentProfile.getName());
		if (dbProfConfigComp == null){
			return handleCreateProfile(currentProfile);
		}

		//Copy the properties of profile to the properties object
		Properties profileProperties = dbConnMgr.getProfileProperties(currentProfile);

		try {
			updateDBResourceFromProperties(dbProfConfigComp,profileProperties);
		} catch ( Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = currentProfile.getName();
			args[1] =  ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.UPDATE_DB_PROFILE",args);
			sysLogger.logError(errMsg, ex);
			Exception ne = new Exception(errMsg);
			ne.initCause(ex);
			return null;
		}
		return currentProfile;
	}

	/**
	 * Mirror of handleUpdateProfile: an existing record is sent to the update path, otherwise a
	 * new record is inserted under the profile's name, with passwords encrypted by
	 * addDBResourceFromProperties.
	 */
	@Override
	public IConnectionProfile handleCreateProfile(
			IConnectionProfile currentProfile) {

		ConfigComponent dbProfConfigComp = dbResRepositoryManager.getConfigComponent(currentProfile.getName());
		if (dbProfConfigComp != null){
			return handleUpdateProfile(currentProfile);
		}

		//Copy the properties of profile to the properties object
		Properties profileProperties = dbConnMgr.getProfileProperties(currentProfile);

		try {
			addDBResourceFromProperties(currentProfile.getName(), profileProperties);
		} catch ( Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = currentProfile.getName();
			args[1] =  ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.CREATE_DB_PROFILE", args);
			sysLogger.logError(errMsg, ex);
			Exception ne = new Exception(errMsg);
			ne.initCause(ex);
			return null;
		}
		return currentProfile;
	}

	/**
	 * Removes the stored record named after the profile; returns null for a null profile or when
	 * deletion fails.
	 */
	@Override
	public IConnectionProfile handleDeleteProfile(
			IConnectionProfile currentProfile) {
		if (currentProfile == null) {
			return null;
		}

		try {
			dbResRepositoryManager.deleteConfigComponent(currentProfile.getName());	
		} catch ( Exception ex ) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = currentProfile.getName();			
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.DELETE_DB_PROFILE", args);
			sysLogger.logError(errMsg, ex);
			Exception ne = new Exception(errMsg);
			ne.initCause(ex);
			return null;
		}

		return currentProfile;
	}

	/**
	 * Pass-through: profiles are returned unchanged and no repository lookup is made.
	 */
	@Override
	public IConnectionProfile handleGetConnectionProfile(
			IConnectionProfile currentProfile, String byName) {
		return currentProfile;
	}

	/**
	 * Same add-or-update handoff as for profiles, keyed by driver id. Driver properties are stored
	 * as given, with no password encryption.
	 */
	@Override
	public DriverInstance handleAddDriver(DriverInstance currentDriver) {
		currentDriver.getId();

		ConfigComponent dbDriverConfigComp = dbDriverRepositoryManager.getConfigComponent(currentDriver.getId());
		if (dbDriverConfigComp != null){
			return handleUpdateDriver(currentDriver);
		}

		dbDriverConfigComp = dbDriverRepositoryManager.getNewConfigComponent();
		dbDriverConfigComp.setCompId(currentDriver.getId());

		//Copy the properties of driver to the properties object
		Properties driverProperties = dbConnMgr.getDriverProperties(currentDriver);
		Map <String,String> driverPropsMap = convertPropertiesToMap(driverProperties);

		dbDriverConfigComp.getPropertyMap().putAll(driverPropsMap);
		dbDriverConfigComp.setConfigTime(System.currentTimeMillis());
		dbDriverConfigComp.setConfigured(true);
		dbDriverConfigComp.setConfigUser(System.getProperty("user.name"));
		dbDriverConfigComp.setVersion("1");

		try{
			dbDriverRepositoryManager.insertConfigComponent(dbDriverConfigComp);
		} catch ( Exception ex ) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = currentDriver.getId();
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.ADD_DRIVER",args);
			sysLogger.logError(errMsg, ex);
			//The current driver is returned even when the repository insert fails
		}
		return currentDriver;
	}

	/**
	 * Pass-through: the driver is returned unchanged.
	 */
	@Override
	public DriverInstance handleGetDriverByName(DriverInstance currentDriver) {
		return currentDriver;
	}

	/**
	 * Replaces the stored driver properties as a whole. A repository failure is only logged, and
	 * the driver is still returned.
	 */
	@Override
	public DriverInstance handleUpdateDriver(DriverInstance currentDriver) {

		ConfigComponent dbDriverConfigComp = dbDriverRepositoryManager.getConfigComponent(currentDriver.getId());
		if (dbDriverConfigComp == null){
			return handleAddDriver(currentDriver);
		}

		/** Cleanup all properties.*/
		dbDriverConfigComp.getPropertyMap().clear();

		//Copy the properties of driver to the properties object
		Properties driverProperties = dbConnMgr.getDriverProperties(currentDriver);
		Map <String,String> driverPropsMap = convertPropertiesToMap(driverProperties);

		dbDriverConfigComp.getPropertyMap().putAll(driverPropsMap);
		dbDriverConfigComp.setUpdateTime(System.currentTimeMillis());
		dbDriverConfigComp.setConfigured(true);
		dbDriverConfigComp.setUpdateUser(System.getProperty("user.name"));
		dbDriverConfigComp.setVersion("1");

		try {
			dbDriverRepositoryManager.updateConfigComponent(dbDriverConfigComp);
		} catch ( Exception ex ) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = currentDriver.getId();
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.UPDATE_DRIVER",args);
			sysLogger.logError(errMsg, ex);
		}
		return currentDriver;
	}

	/**
	 * Unlike add and update, a repository failure here returns null instead of the driver.
	 */
	@Override
	public DriverInstance handleDeleteDriver(DriverInstance currentDriver) {
		if (currentDriver == null) {
			return null;
		}
		
		try {
			dbDriverRepositoryManager.deleteConfigComponent(currentDriver.getId());
		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[2];
			args[0] = currentDriver.getId();
			args[1] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage("ERROR.DELETE_DRIVER",args);
			sysLogger.logError(errMsg, e);
			return null;
		}

		return currentDriver;
	}

	/**
	 * A null map gives empty Properties. Properties, being a Hashtable, rejects null values, so a
	 * map entry with a null value makes put throw NullPointerException.
	 */
	private Properties convertMapToProperties(Map<String,String> propMap){
		Properties props = new Properties();
		if (propMap == null) return props;
		Set keySet = propMap.keySet();
		Iterator itr = keySet.iterator();
		while (itr.hasNext()){
			String key = (String)itr.next();
			String value = propMap.get(key);
			props.put(key, value);
		}
		return props;
	}

	/**
	 * Only entries stored directly in the table are copied, since keySet does not include
	 * Properties defaults. Keys and values are cast to String, so a non-String entry throws
	 * ClassCastException; null props throws NullPointerException.
	 */
	private Map<String,String> convertPropertiesToMap(Properties props){
		Map<String,String> propsMap = new HashMap<String, String>();
		Set keySet = props.keySet();
		Iterator itr = keySet.iterator();
		while (itr.hasNext()){
			String key = (String)itr.next();
			String value = (String)props.get(key);
			propsMap.put(key, value);
		}
		return propsMap;
	}

	/**
	 * Any failure, including a missing file, is logged and rethrown as a ResourcesException.
	 */
	protected DBResourceImpl getDBResourceFromFile(String dbResFileName)  throws ResourcesException {	
		try {
			File metaDBFile = new File(dbResFileName);
			Properties properties = new Properties();
			properties.load(new FileInputStream(metaDBFile));

			return getDBResourceFromProperties(properties);

		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[1];
			args[0] = e.getLocalizedMessage();			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.GETTING_RESOURCE_FROM_FILE",args);
			sysLogger.logError(errMsg);
			throw new ResourcesException(errMsg, e);
		}
	}

	/**
	 * Builds an in-memory record with the id DUMMY and placeholder metadata only so that
	 * mapDBResConfigCompToDBRes can turn loose properties into a resource; callers then replace
	 * the id. An empty Properties object is rejected. The caller's Properties are changed when
	 * password.decrypted is present.
	 */
	protected DBResourceImpl getDBResourceFromProperties(Properties resProperties) throws ResourcesException {
		
		try {

			if (resProperties.size() < 1) {
				throw new Exception (
						"No properties exists in file");				
			}

			ConfigComponent dummyDBResConfigComp = PropertyStoreFactory.eINSTANCE.createConfigComponent();
			dummyDBResConfigComp.setCompId("DUMMY");
			dummyDBResConfigComp.setConfigTime(System.currentTimeMillis());
			dummyDBResConfigComp.setConfigured(true);
			dummyDBResConfigComp.setConfigurerURL("DUMMY_URL");
			dummyDBResConfigComp.setConfigUser(System.getProperty("user.name"));
			dummyDBResConfigComp.setUpdateTime(System.currentTimeMillis());
			dummyDBResConfigComp.setUpdateUser(System.getProperty("user.name"));
			dummyDBResConfigComp.setVersion("1");

			checkForRequiredProperties(resProperties);

			/*
			 * How to pass a "decrypted" property in a properties file:

user=<user>
password.decrypted=<plain-text password>
			 */
			if (resProperties.containsKey("password.decrypted"))
			{
   				// The plain password is encrypted into "password" so that
   				// mapDBResConfigCompToDBRes can decrypt every source the same way;
   				// password.decrypted itself stays in the properties.
   				String encryptedPassword = CryptUtils.encryptString(resProperties.getProperty("password.decrypted"));
				resProperties.remove("password");
				resProperties.put("password", encryptedPassword);
				System.out.println(">>>>>>>>>>>>> Found password.decrypted. Will override password");
			}
			
			Map <String,String> propsMap = convertPropertiesToMap(resProperties);
			dummyDBResConfigComp.getPropertyMap().putAll(propsMap);

			DBResourceImpl metaDBRes = new DBResourceImpl();
			mapDBResConfigCompToDBRes(dummyDBResConfigComp,metaDBRes);

			return metaDBRes;

		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[1];
			args[0] = e.getLocalizedMessage();			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.GETTING_RESOURCE_FROM_PROPS",args);
			sysLogger.logError(errMsg);
			throw new ResourcesException(errMsg, e);
		}
	}

	/**
	 * @param resProps
	 * @throws Exception
	 */
	private void checkForRequiredProperties(Properties resProps) throws Exception {
		if (resProps.get("dataServerType") == null) {
			String[] args = new String[1];
			args[0] = "dataServerType";			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.MISSING_KEY_FOR_METADB_INFO",args);
			sysLogger.logError(errMsg);
			throw new Exception (errMsg);
		} if (resProps.get("driverClass") == null) {
			String[] args = new String[1];
			args[0] = "driverClass";			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.MISSING_KEY_FOR_METADB_INFO",args);
			sysLogger.logError(errMsg);
			throw new Exception (errMsg);			
		} if (resProps.get("URL") == null) {
			String[] args = new String[1];
			args[0] = "URL";			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.MISSING_KEY_FOR_METADB_INFO",args);
			sysLogger.logError(errMsg);
			throw new Exception (errMsg);
		} if (resProps.get("databaseName") == null) {
			String[] args = new String[1];
			args[0] = "databaseName";			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.MISSING_KEY_FOR_METADB_INFO",args);
			sysLogger.logError(errMsg);
			throw new Exception (errMsg);
		} if (resProps.get("user") == null) {
			String[] args = new String[1];
			args[0] = "user";			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.MISSING_KEY_FOR_METADB_INFO",args);
			sysLogger.logError(errMsg);
			throw new Exception (errMsg);
		} if (resProps.get("password") == null &&
					resProps.get("password.decrypted") == null) {
			String[] args = new String[1];
			args[0] = "password / password.decrypted";			
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.MISSING_KEY_FOR_METADB_INFO",args);
			sysLogger.logError(errMsg);
			throw new Exception (errMsg);
		}
	}

	@Override
	public List<String> getProfileReferences(IConnectionProfile currentProfile) {
		return null;
	}  
	/**
	 * Gets resources that match the given roles and userID.
	 */
	public Collection<DBResource>getMatchedDBResources(Collection<ROLE> roles, String userID) throws ResourcesException {
		Collection<DBResource> allResources = getAllResources();
		Collection<DBResource> matchedResource = new Vector<DBResource>();
		Iterator iter = allResources.iterator();
		while(iter.hasNext()){
			DBResource dbRes = (DBResource)iter.next();
			Properties props = dbRes.getProperties();
			boolean match = HttpServicesSystem.isUserOrRoleMatch(props, userID, roles);
			if(match) matchedResource.add(dbRes);
		}
		return matchedResource;
	}
	/**
	 * @param resourceId
	 * @param clientInfo
	 * @return
	 * @throws ResourcesException
	 */
	public Connection getConnection(String resourceId, DBClientInfo clientInfo)
			throws ResourcesException {
		if (resourceId == null || resourceId.equals(""))
			return null;

		DBResource dbResource = getResource(resourceId);
		if (dbResource == null) {
			String[] args = new String[2];
			args[0] = resourceId;
			args[1] = "Resource does not exist.";
			String errMsg = ResourceMessages
					.getFormattedMessage("ERROR.GET_CONNECTION", args);
			throw new ResourcesException(errMsg, new Exception());
		}

		if (inStandAloneMode)
			return getConnection_ForStandAlone(dbResource);

		Connection conn = null;
		try {
			/**
			 * A new connection is made for each request instead of
			 * taking one from the connection manager's pool.
			 */
			if (clientInfo != null && clientInfo.isEnable())
				conn = dbConnMgr.makeNewConnection(resourceId, clientInfo
						.getClientInfo(), false);

			else
				conn = dbConnMgr.makeNewConnection(resourceId, null, null);
			return conn;
		} catch (Exception ex) {
			ex.printStackTrace();
			String[] args = new String[2];
			args[0] = resourceId;
			args[1] = ex.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.GET_CONNECTION", args);
			sysLogger.logError(errMsg, ex);
			throw new ResourcesException(errMsg, ex);
		}

	}

}

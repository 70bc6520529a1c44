package com.ibm.cubeservices.repository.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.metadata.api.MetaMessageListener;
import com.ibm.jndisp.zalnenex.ClientInfo;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;

/**
* JNDI provider for a repository stored in a database.
*
* A simple instance of MessageListener is created only if no listener
* is passed to the constructor.
**/
public class DatabaseServiceProvider extends JNDIProvider
{
	/**
	 * The directory that holds the command file. init requires it to exist, and setupEnvironment
	 * passes its canonical path as "fileroot".
	 */
	private File mDmlSqlFiles  = null;
	private String mUrl        = null;
	private String mUsername   = null;
	private String mPassword   = null;
	private String mSchema     = null;
	private String mJDBCDriver = null;
	private String mCommandFile= null;
	private MessageListener messageListener  = null;
	private MetaMessageListener clientListener = null;
	
	// Client info and resource id used with WAS connection pooling
	private ClientInfo clientInfo = null; 
	/**
	 * This is non-null only when the WebSphere pooling constructor was used. setupEnvironment then
	 * sends ClientInfo and the pool name instead of the user name and password.
	 */
	private String resourceId = null; 
	
	// Command files that indicate the type of database being used
	public static final String COMMANDFILE_DB2V9="db2v9.dmlsql";
	/**
	 * getMetaDBProperties compares mCommandFile against these names. Any other command file name
	 * is reported as DB2LUW.
	 */
	public static final String COMMANDFILE_DB2_ZOS="db2_zos.dmlsql";
	
	/**
	 * Constructor.
	 *
	 * @param url -- The JDBC URL
	 * @param uname -- Username
	 * @param pwd -- Password
	 *
	 **/
	public DatabaseServiceProvider(String url, String uname, String pwd, String driver, String commandfile)

	throws Exception
	{
		// Call other constructor, with no schema specified.
		this(url, uname, pwd, null, driver, commandfile);
	}
	
	/**
	 * Constructor.
	 *
	 * @param url -- The JDBC URL
	 * @param uname -- Username
	 * @param pwd -- Password
	 * @param schema -- Schema used in tables that store repository entries.
	 * @param driver -- JDBC class name
	 *
	 **/
	public DatabaseServiceProvider(String url, String uname, String pwd, String schema, String driver, String commandfile)

	throws Exception
	{
		String sqldirname = null;
		File sqlDirectory = null;
				// The SQL script directory is always "dmlsqlfiles" under the repository home. init
				// throws if it does not exist.
				sqldirname = ServerInfo.getRepositoryHome() + File.separator + "dmlsqlfiles";
				/**
				* NOTE: This call to init() will cause CSLocalRepository
				* to no longer be null!
				**/
				sqlDirectory = new File(sqldirname);
								// No listener is passed, so setupEnvironment creates a default
								// MessageListener. No DWE repository is passed, so init builds a
								// database-backed one from the same settings.
								init(url, uname, pwd, schema, driver, commandfile, sqlDirectory, null, null);

	}
		
	/**
	 * Constructor.
	 *
	 * @param url -- The JDBC URL
	 * @param uname -- Username
	 * @param pwd -- Password
	 * @param driver -- JDBC class name
	 * @param sqlDirectory -- Directory that contains SQL script file
	 *
	 **/
	public DatabaseServiceProvider(String url, String uname, String pwd, String driver, String commandfile, File sqlDirectory)

	throws Exception
	{
		// This delegates to the constructor that takes a listener; the schema and the listener are
		// both null.
		this(url, uname, pwd, null, driver, commandfile, sqlDirectory, null);
	}
	
	/**
	 * Constructor.
	 *
	 * @param url -- The JDBC URL
	 * @param uname -- Username
	 * @param pwd -- Password
	 * @param driver -- JDBC class name
	 * @param sqlDirectory -- Directory that contains SQL script file
	 * @param lstnr -- A message listener
	 *
	 **/
	public DatabaseServiceProvider(String url, String uname, String pwd, String driver, String commandfile, File sqlDirectory, MetaMessageListener lstnr)

	throws Exception
	{
		/**
		* NOTE: This call to init() will cause CSLocalRepository
		* to no longer be null!
		**/
						init(url, uname, pwd, null, driver, commandfile, sqlDirectory, lstnr, null);
	}
	
	/**
	 * Constructor.
	 *
	 * @param url -- The JDBC URL
	 * @param uname -- Username
	 * @param pwd -- Password
	 * @param schema -- Schema used in tables that store repository entries.
	 * @param driver -- JDBC class name
	 * @param sqlDirectory -- Directory that contains SQL script file
	 * @param lstnr -- A message listener
	 *
	 **/
	public DatabaseServiceProvider(String url, String uname, String pwd, String schema, String driver, String commandfile, File sqlDirectory, MetaMessageListener lstnr)

	throws Exception
	{
		/**
		* NOTE: This call to init() will cause CSLocalRepository
		* to no longer be null!
		**/
        init(url, uname, pwd, schema, driver, commandfile, sqlDirectory, lstnr, null);
	}

	/**
	 * Constructor that supports WebSphere connection pooling.
	 * @param wasResourceJndiName
	 * @throws Exception
	 */
	public DatabaseServiceProvider(String wasResourceJndiName, boolean useWasConnectionPool, String url, String uname, String pwd, String schema, String driver, File commandFile, MetaMessageListener lstnr, com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider dweCommonRepos)
			throws Exception {  
		// commandFile is split into a name and a parent directory. A null here would otherwise
		// fail inside init with a less clear error.
		if (commandFile == null) {
			throw new Exception("commandFile cannot be null");
		}
		// Pooling needs a resource name. A null name without pooling is accepted and leaves
		// resourceId null, so the user name and password are used instead.
		if (useWasConnectionPool && wasResourceJndiName == null) {
			throw new Exception("WAS resource JNDI name cannot be null");
		} 
		// resourceId is stored only when useWasConnectionPool is true, so setupEnvironment uses
		// the user name and password otherwise.
		resourceId = useWasConnectionPool ? wasResourceJndiName : null; 
		// A bare file name has a null parent. init would then fail when it checks whether the
		// directory exists.
		init(url, uname, pwd, schema, driver, commandFile.getName(), commandFile.getParentFile(), lstnr, dweCommonRepos);
	}
	
	/*
	 * Stores the connection settings and registers this provider and the
	 * DWE common repository with the data source manager.
	 */
	private void init(String url, String uname, String pwd, String schema, String driver, String commandfile, File sqlDirectory, MetaMessageListener lstnr, com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider dweCommonRepos) throws Exception {
		/**
		* NOTE: This call to init() will cause CSLocalRepository
		* to no longer be null!
		**/
		mUrl        = url;
		mUsername   = uname;
		mPassword   = pwd;
		mSchema     = schema;
		mJDBCDriver = driver;
		mCommandFile= commandfile;
		mDmlSqlFiles = sqlDirectory;
		clientListener = lstnr;
		// The directory check comes after the fields are assigned but before any registration. On
		// failure nothing is registered with mDsManager.
		if (!mDmlSqlFiles.exists()) {
			throw new Exception("JNDIProvider.DatabaseServiceProvider: dmlsqlfiles dir not found!");
		}

		// Registration happens in every constructor except the no-argument one. The most recently
		// constructed provider replaces the previous one.
		mDsManager.setCSLocalRepository(this);
		if (dweCommonRepos != null) {
			mDsManager.setDWECommonRepository(dweCommonRepos);	
		} else { 
			// The DWE repository receives the canonical path, so a missing or unreadable directory
			// can throw IOException here.
			mDsManager.setDWECommonRepository(new com.ibm.datatools.dwe.jndiprovider.api.DatabaseServiceProvider(url, uname, pwd, schema, sqlDirectory.getCanonicalPath()));
		}
		// This runs last because it reads the fields assigned above. mCommandFile and mUrl must be
		// non-null or the property derivation throws.
		mDsManager.setMetaDBProperties(getMetaDBProperties());
	}

	private Properties getMetaDBProperties() {
		// use the config params to derive remaining parms
		Properties props = new Properties();
		props.setProperty( MetaDBProperties.DRIVER_CLASS, mJDBCDriver );
		props.setProperty( MetaDBProperties.URL, mUrl );
		props.setProperty( MetaDBProperties.USER_NAME, mUsername );
		props.setProperty( MetaDBProperties.PASSWORD_DECRYPTED, mPassword );
		// The default also covers any unrecognized command file, not only db2v9.
		String dataServerType = "DB2LUW";
		if ( mCommandFile.equals(COMMANDFILE_DB2V9) ) {
			dataServerType = "DB2LUW";
		} else if ( mCommandFile.equals(COMMANDFILE_DB2_ZOS) ) {
			dataServerType = "DB2Z";
		}
		props.setProperty( MetaDBProperties.DATA_SERVER_TYPE, dataServerType );
		// Database name is the part after the first slash of a "host:port/db" URL
		String url = mUrl;
		String dbname = "";
		url = url.replace( "jdbc:db2://", "");
		int colon = url.indexOf(":");
		int slash = url.indexOf("/");
		if (colon != -1 && slash != -1) {
			// Everything after the first slash is kept, up to any trailing URL attributes.
			dbname = url.substring( slash + 1 );
			int attr = dbname.indexOf(":");
			if (attr != -1) {
				dbname = dbname.substring( 0, attr );
			}
		}
		props.setProperty( MetaDBProperties.DATABASE_NAME, dbname );
		return props;
	}

	/**
	 * No-argument constructor.
	 *
	 **/
	public DatabaseServiceProvider() {}

	/**
	 * Return the message listener
	 *
	 * @return messageListener -- The message listener
	 *
	 **/
	@Override
	public MessageListener getMessageListener()
	{
		return messageListener;
	}

	/**
	 * Return the server locale.
	 * @return Locale
	 */
	@Override
	public Locale getServerLocale() {
		MessageListener listener = (messageListener != null) ? messageListener : new MessageListener();
		return listener.getServerLocale();
	}

	/**
	 * Return the JNDI locale.
	 * @return Locale
	 */
	@Override
	public Locale getJNDILocale() {
		MessageListener listener = (messageListener != null) ? messageListener : new MessageListener();
		return listener.getJNDILocale();
	}

	/**
	 * Setup the environment.
	 *
	 * @throws Exception -- Exceptions are thrown up the stack
	 *
	 **/
	@Override
	public void setupEnvironment()

	throws Exception
	{
		// A listener is created here, not in the constructor. getMessageListener and the locale
		// getters return null-based results until this runs, and remain so when a client listener
		// was given.
		if (clientListener == null) {
			messageListener = new MessageListener();
		}
		mEnvironment.put(Context.INITIAL_CONTEXT_FACTORY,
		"com.ibm.jndisp.JNDIContextFactory");
		mEnvironment.put("encoding", "UTF-8");
		mEnvironment.put("database_driver", mJDBCDriver);
		// This throws IOException if the path cannot be resolved.
		mEnvironment.put("fileroot", mDmlSqlFiles.getCanonicalPath());
		mEnvironment.put("commandfile", mCommandFile);

		mEnvironment.put("dbisolationlevel", "default");		
		mEnvironment.put(Context.PROVIDER_URL, mUrl);
		
		// The pool and the explicit credentials are mutually exclusive. The user name and password
		// are not put into the environment when a pool is used.
		if (resourceId != null) { // Use connection pool if defined
			mEnvironment.put("ClientInfo", clientInfo);
			mEnvironment.put("connectionpoolingdatasourcename", resourceId);
		} else {
			mEnvironment.put("user", mUsername);
			mEnvironment.put("password", mPassword);
		} 
		
		if (mSchema != null) {
			mEnvironment.put("schema", mSchema);
		}
		// The created default listener takes priority. The client listener is used only when none
		// was created.
		if (messageListener != null) {
			mEnvironment.put("JNDIMessages", messageListener);
		} else {
			mEnvironment.put("JNDIMessages", clientListener);
		}
		mEnvironment.put("serviceprovider.debug", "off");
		mEnvironment.put("jndimapclass", PropertyMap.class);
	}
	
	/**
	 * Sets the client info used with a connection pool resource.
	 * @param clientInfo
	 */
	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
	
	/**
	 * Static class containing keys for MetaDB property values.
	 */

	private static class MetaDBProperties {
	    public static final String DATA_SERVER_TYPE = "dataServerType";
	    public static final String DRIVER_CLASS = "driverClass";
	    public static final String URL = "URL";
	    public static final String DATABASE_NAME = "databaseName";
	    public static final String USER_NAME = "user";
	    public static final String PASSWORD = "password";
	    public static final String PASSWORD_DECRYPTED = "password.decrypted";
	}
}

package com.ibm.datatools.dwe.jndiprovider.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;
import com.ibm.jndisp.zalnenex.ClientInfo;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.naming.Context;

/**
 * 
 * This class initialize the parameters for JNDI database provider.
 * It configures information to allow JNDI provider to access the repository in database
 * It can configure various repository with diffrent repository schema
 * 
 */
public class DatabaseServiceProvider extends JNDIProvider {
	private File mDmlSqlDir = null;
	private String mUrl = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mJDBCDriver = null;
	private String mCommandFile = null;
	private String mSchema = null;
	/**
	 * Default command file, used by every constructor that does not take a command file or name.
	 */
	private static final String COMMAND_FILE = "db2v9.dmlsql";
	private static final String COMMAND_ROOT_DIR = "/com/ibm/datatools/dwe/jndiprovider/dmlsqlfiles";
	private static final String DB2_JDBC_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	private ClientInfo mWasConnectionPoolInfo = new WASConnectionPoolInfo();
	private String mWasResourceId = null;	// WAS resource JNDI name

	/**
	 * Use <code>DatabaseServiceProvider</code> to retrieve and change class
	 * values before calling start()
	 * 
	 * @param url
	 *            e.g. jdbc:db2://localhost:50003/ALF4
	 * 
	 * @throws Exception
	 */
	public DatabaseServiceProvider(String url, String uname, String pwd,
			String driver, String commandFile, File sqlDir) throws Exception {
		// Schema is passed as null here, so setupEnvironment never sets a "schema" entry.
		init(url, uname, pwd, null, driver, commandFile, sqlDir);
	}

	/**
	 * Use <code>DatabaseServiceProvider</code> to retrieve and change class
	 * values before calling start()
	 * 
	 * @param repositoryProps:
	 *            object that contains db specific values
	 * @param sqlDir :
	 *            file path of dmlsql
	 * @throws Exception
	 */
	public DatabaseServiceProvider(RepositoryProperties repositoryProps,
			File sqlDir) throws Exception {
		init(repositoryProps.getDBUrl(), repositoryProps.getDBUsername(),
				repositoryProps.getDBPassword(), repositoryProps.getDBSchema(),
				DB2_JDBC_DRIVER, COMMAND_FILE, sqlDir);
	}

	/**
	 * Action point for WAS connection pool
	 * @param wasResourceJndiName : WAS resource JNDI name 
	 * @param useWasConnectionPool : whether WAS connection pool is used or not
	 * @param url : JDBC URL for repository, e.g. jdbc:db2://localhost:50003/ALF4
	 * @param schema : database schema for repository
	 * @param commandFile : DML/SQL command file
	 * @throws Exception
	 */
	public DatabaseServiceProvider(String wasResourceJndiName, boolean useWasConnectionPool, 
			String url, String schema, File commandFile) throws Exception {
		// Checked first because the name and parent directory are read from this file below.
		if (commandFile == null) {
			throw new Exception("commandFile cannot be null");
		}
		
		// A null JNDI name is only rejected when pooling is requested; with pooling off and a name
		// given, the name is still stored and selects the pooled branch in setupEnvironment.
		if (useWasConnectionPool) {
			if (wasResourceJndiName == null) {
				throw new Exception("WAS resource JNDI name cannot be null");
			}
		}
		
		// User name and password are passed as null below, so without a resource name the
		// environment gets null credentials.
		mWasResourceId = wasResourceJndiName;
		
		// use the DB2_JDBC_DRIVER for WAS
		init(url, null, null, schema, DB2_JDBC_DRIVER, commandFile.getName(), commandFile.getParentFile());
	}

	/**
	 * Action point for WAS connection pool
	 * @param wasResourceJndiName : WAS resource JNDI name 
	 * @param useWasConnectionPool : whether WAS connection pool is used or not
	 * @param schema : database schema for repository
	 * @param sqlDir : DML/SQL command file's parent directory
	 * @throws Exception
	 */
	public DatabaseServiceProvider(String wasResourceJndiName, boolean useWasConnectionPool, 
			String schema, String sqlDir) throws Exception {
		if (useWasConnectionPool) {
			if (wasResourceJndiName == null) {
				throw new Exception("WAS resource JNDI name cannot be null");
			}
		}
		
		mWasResourceId = wasResourceJndiName;
		
		// use the DB2_JDBC_DRIVER for WAS
		init(null, null, null, schema, DB2_JDBC_DRIVER, COMMAND_FILE, new File(sqlDir));
	}

	/**
	 * Use <code>DatabaseServiceProvider</code> to retrieve and change class
	 * values before calling start()
	 * 
	 * @param url
	 *            e.g. jdbc:db2://localhost:50003/ALF4
	 * @param schema
	 *            : schema name. If it is null, schema name will not be attached
	 * 
	 * @throws Exception
	 */
	public DatabaseServiceProvider(String url, String uname, String pwd,
			String schema, String sqlDir) throws Exception {
		// Rejected here because new File(null) would throw a NullPointerException rather than this
		// message.
		if (sqlDir == null) {
			throw new Exception("SQL dir cannot be null");

		}
		
		init(url, uname, pwd, schema, DB2_JDBC_DRIVER, COMMAND_FILE, new File(
				sqlDir));
	}

	/**
	 * Initialize <code>DatabaseServiceProvider</code> with the dmlsql
	 * directory found on the class path
	 * 
	 */
	public DatabaseServiceProvider(String url, String uname, String pwd,
			String schema) throws Exception {

		// Resolved against the class path; the URI only gives a usable directory when the resource
		// is a plain directory, not an entry inside a jar.
		URL sqlDirUrl = this.getClass().getResource(COMMAND_ROOT_DIR);
		if (sqlDirUrl == null) {
			throw new Exception("Cannot find SQL dir: "+COMMAND_ROOT_DIR);
		}
		String sqlDir = new File(sqlDirUrl.toURI()).getPath();
		init(url, uname, pwd, schema, DB2_JDBC_DRIVER, COMMAND_FILE, new File(
				sqlDir));
	}

	/**
	 * Use <code>DatabaseServiceProvider</code> to retrieve and change class
	 * values before calling start()
	 * 
	 * @param url
	 *            e.g. jdbc:db2://localhost:50003/ALF4
	 * @param schema
	 *            : schema name. If it is null, schema name will not be attached
	 * 
	 * @throws Exception
	 */
	public DatabaseServiceProvider(String url, String uname, String pwd,
			String schema, String driver, String commandfile, File sqlDir)
			throws Exception {
		this.init(url, uname, pwd, schema, driver, commandfile, sqlDir);
	}

	/**
	 * Stores every setting, then fails fast if the dmlsql directory or the command file inside it
	 * is missing, so a constructed instance always had both present at construction time.
	 */
	protected void init(String url, String uname, String pwd, String schema,
			String driver, String commandFile, File sqlDir) throws Exception {
		this.mUrl = url;
		this.mUsername = uname;
		this.mPassword = pwd;
		this.mSchema = schema;
		this.mJDBCDriver = driver;
		this.mCommandFile = commandFile;
		this.mDmlSqlDir = sqlDir;

		if (this.mDmlSqlDir.exists() == false) {
			throw new Exception("Cannot find the dmlsql directory: "
					+ this.mDmlSqlDir.getCanonicalPath());
		}
		// File.toString plus separator gives the same path as new File(dir, name), e.g.
		// "/x/dmlsqlfiles" and "db2v9.dmlsql" give "/x/dmlsqlfiles/db2v9.dmlsql".
		String cmdfilename = this.mDmlSqlDir + File.separator + this.mCommandFile;
		File commandFilePath = new File(cmdfilename);
		if (commandFilePath.exists() == false) {
			throw new Exception("Cannot find the dmlsql command file: "
					+ commandFilePath.getCanonicalPath());
		}
	}

	/**
	 * Configure the parameters to allow JNDI provider to access the db2
	 * repository. Do not call this function directly. Use
	 * <code>DatabaseServiceProvider</code> and then start().
	 * 
	 * @throws Exception
	 */
	@Override
	public void setupEnvironment() throws Exception {
		// init msg listener
		MessageListener messageListener = new MessageListener(Locale.ENGLISH, 3);

		// Called from start() before the InitialContext is built; every key set here must be in
		// place by then.
		mEnvironment
				.put(Context.INITIAL_CONTEXT_FACTORY,
						"com.ibm.jndisp.JNDIContextFactory");
		mEnvironment.put("encoding", "UTF-8");
		mEnvironment.put("database_driver", mJDBCDriver);

		// This specifies the root directory under which all dmlsql objects
		// should be searched for.
		mEnvironment.put("fileroot", mDmlSqlDir.getCanonicalPath());

		// The following line specifies the dmlsql file that JDBC should use to
		// access dbfs.
		// If you want to use different dmlsql, just new a file of different
		// dmlsql under
		// /com/ibm/datatools/dwe/jndiprovider/dmlsqlfiles, and change value of
		// "commandfile" to it
		mEnvironment.put("commandfile", mCommandFile);

		mEnvironment.put("dbisolationlevel", "default");

		mEnvironment.put(Context.PROVIDER_URL, mUrl);
		
		// Exactly one login mode is configured: plain credentials when no WAS resource name was
		// given, otherwise the client info plus the pooled data source name.
		if (mWasResourceId == null) {
			mEnvironment.put("user", mUsername);
			mEnvironment.put("password", mPassword);
		} else {
			mEnvironment.put("ClientInfo", mWasConnectionPoolInfo);
			mEnvironment.put("connectionpoolingdatasourcename", mWasResourceId);
		}

		// Left out entirely when null so the provider applies no schema prefix.
		if (mSchema != null) {
			mEnvironment.put("schema", mSchema);
		}

		mEnvironment.put("JNDIMessages", messageListener);

		// debug output of the zalnenex JNDI provider on the backend
		mEnvironment.put("serviceprovider.debug", "off");

		@SuppressWarnings("unchecked")
		Class mapClass = PropertyMap.class;
		// Passes the class object itself, not an instance, as the map type the provider should
		// use.
		mEnvironment.put("jndimapclass", mapClass);
	}

	/**
	 * Action point for WAS connection pool
	 * 
	 * @param clientInfo
	 */
	public void setClientInfo(ClientInfo clientInfo) {
		// Only affects the next call to setupEnvironment; an already started context keeps the
		// previous value.
		mWasConnectionPoolInfo = clientInfo;
	}	
}

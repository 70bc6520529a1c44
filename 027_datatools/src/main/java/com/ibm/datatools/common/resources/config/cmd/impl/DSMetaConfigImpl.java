package com.ibm.datatools.common.resources.config.cmd.impl;

import com.ibm.datatools.common.resources.config.ConfigCmdMessages;
import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.datatools.dwe.jndiprovider.util.ConfigFileUtil;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is the implementation class for the configuration utility that sets up
 * metadata for the metdb database in which Cubing Services Metadata is stored.
 *
 * @see <code>README.txt</code> file
 */
public class DSMetaConfigImpl
{

	/**
	 * Dataserver type property name constant
	 */
	public final static String DATA_SERVER_TYPE = "dataServerType"; //$NON-NLS-1$
	/**
	 * Database user name property name constant
	 */
	public final static String USER_NAME = "user"; //$NON-NLS-1$
	/**
	 * Password property name constant
	 */
	public final static String PASSWORD = "password"; //$NON-NLS-1$
	/**
	 * Decrypted password property name constant, if this property exists,
	 * its value will be used instead of the 'password' property, which
	 * in this case may or may be available in its encrypted form
	 */
	public final static String PASSWORD_DECRYPT = "password.decrypted"; //$NON-NLS-1$
	/**
	 * Database URL property name constant
	 */
	public final static String URL = "URL"; //$NON-NLS-1$
	/**
	 * Database name property name constant
	 */
	public final static String DATABASE_NAME = "databaseName"; //$NON-NLS-1$

	//type-specific constants

	/**
	 * Profile Name - Specific to type of database
	 */
	public final static String PROFILE_NAME = "name"; //$NON-NLS-1$
	/**
	 * Server Name - Specific to type of database
	 */
	public final static String SERVER_NAME = "serverName"; //$NON-NLS-1$
	/**
	 * Port Number - Specific to type of database
	 */
	public final static String PORT_NUMBER = "portNumber"; //$NON-NLS-1$

	/**
	 * Name of default tablespace for tables created in the metadb database
	 */
	public final static String TABLE_SPACE_NAME = "tablespaceName"; //$NON-NLS-1$
	/**
	 * Driver name property
	 */
	public final static String DRIVER_NAME = "name"; //$NON-NLS-1$
	/**
	 * Driver label property
	 */
	public final static String DRIVER_LABEL = "driverLabel"; //$NON-NLS-1$
	/**
	 * Driver class property
	 */
	public final static String DRIVER_CLASS = "driverClass"; //$NON-NLS-1$
	/**
	 * Driver jar list property
	 */
	public final static String DRIVER_JAR_LIST = "jarList"; //$NON-NLS-1$

	//end type-specific constants

	private int exitCode = 0;

	/*
	 * constants for file and properties
	 */
	/**
	 * Name of file containing metadata needed to access Cubing Services Metadata
	 * database for reading/writing.   
	 */
	public final static String METADB_FILE_NAME = "metadb.properties"; //$NON-NLS-1$

	/**
	 * Path of the metadb.properties file, relative to the working directory
	 * of the calling java process: the file is expected in the parent directory.
	 */
	public final static String META_FILE_RELATIVE_PATH = ".." + File.separator + METADB_FILE_NAME; //$NON-NLS-1$

	/**
	 * Name of the XML-based Cubing main config file name
	 */
	public final static String CUBESERVER_CONFIG_FILE_NAME = "cubeserver.xml"; //$NON-NLS-1$

	/**
	 * Name of the system property containing the Cubing Services install directory
	 */
	public final static String CUBINGSERVICES_HOME_ENV_VAR_NAME = "CUBINGSERVICES_HOME"; //$NON-NLS-1$

	/**
	 * Absolute path to the Cubing Config file
	 */
	public final static String CUBESERVER_CONFIG_FILE_PATH = System.getProperty(CUBINGSERVICES_HOME_ENV_VAR_NAME) + File.separatorChar + CUBESERVER_CONFIG_FILE_NAME;

	/**
	 * Constant identifying dataServerType DB2 for Unix, Windows
	 */
	public final static String DATA_SERVER_TYPE_DB2LUW = "DB2LUW"; //$NON-NLS-1$

	/**
	 * Constant identifying dataServerType DB2 for zOS
	 */
	public final static String DATA_SERVER_TYPE_DB2Z = "DB2Z"; //$NON-NLS-1$

	/*
	 * Default constructor
	 */
	public DSMetaConfigImpl() {
		this.initMap();
	}
	
	/**
	 * Flag that controls whether caught exceptions are
	 * printed to stderr via the Exception.printStackTrace() method.
	 */
	private boolean print_ex_trace = false;
	
	/**
	 * Prints the stack trace of an exception if the
	 * print_ex_trace flag is true
	 * @param ex Exception to trace
	 */
	private void printExStackTrace(Exception ex) {
		if (ex != null && this.print_ex_trace)
			ex.printStackTrace();		
	}

	/**
	 * Flag controlling whether the Cubing Services install folder
	 * exists on the local machine
	 */
	private boolean cubing_services_dir_exists = false;

	/**
	 * Determines if Cubing Services installation directory exists.
	 */
	private void setCubingServicesDirExists() {

		// With the property unset the flag stays false and no cubeserver.xml work is done.
		if ((System.getProperty(CUBINGSERVICES_HOME_ENV_VAR_NAME)) == null)
			return;
		else {
			try {
				String cubingDirStr =  System.getProperty(CUBINGSERVICES_HOME_ENV_VAR_NAME);
				File cubingDir = new File (cubingDirStr);
				if (cubingDir != null && cubingDir.exists()) {
					this.cubing_services_dir_exists = true;
				}
			}
			catch (RuntimeException rx) {
				//ignore
			}
		}

	}

	/**
	 * Main "switch" that determines what kind of action to take based on passed command line args
	 * @param args Command line args
	 */
	public int doConfig(String[] args)
	{
		// Any value of this system property, even empty, turns on stack trace printing.
		if (System.getProperty("PRINT_STACK_TRACE") != null) //$NON-NLS-1$
			this.print_ex_trace = true;
		
		// Evaluated on every call so the install directory is checked when the command runs.
		this.setCubingServicesDirExists();
		this.exitCode = 0;
		if (args.length > 0)
		{			
			String msg = ConfigCmdMessages.getFormattedMessage("PASSED_ARGUMENTS"); //$NON-NLS-1$
			System.out.println("\n" + msg); //$NON-NLS-1$

			for (int i = 0; i < args.length; i++)
			{
				int displayInd = i+1;
				String argValue = (i > 0 && args[i-1].equals("-"+PASSWORD)) ? "********" : args[i]; //$NON-NLS-1$ //$NON-NLS-2$
				String argStr = "[" + displayInd + "] - [" + argValue + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				System.out.println(argStr);
			}

			// Help is checked only as the first argument and exits with 0.
			if (args[0].equals("-help")) //$NON-NLS-1$
			{
				System.out.println(getPrintUsageStr());
				this.exitCode = 0;
				return this.exitCode;
			}
			//end if args[0] == -help

			//first argument will be one of the main actions
			//call down to one of do_ methods based on that
			//remaining argument will be dependent on the action

			try
			{
				String firstArg = args[0];
				if (firstArg.equals("-create")) //$NON-NLS-1$
				{
					doCreate(args);
				} 
				else if (firstArg.equals("-update")) //$NON-NLS-1$
				{
					doUpdate(args);
				}
				else if (firstArg.equals("-show")) //$NON-NLS-1$
				{
					this.doShow();
				}
				else if (firstArg.equals("-test")) //$NON-NLS-1$
				{
					this.doTest();
				}
				else 
				{
					System.out.println(getPrintUsageStr());
					this.exitCode = 1;
					return this.exitCode;
				}
			}
			catch (ConfigResourceException rex)
			{
				printExStackTrace(rex);
				msg = ConfigCmdMessages.getFormattedMessage("ERROR.EXCEPTION", //$NON-NLS-1$
						new String[]{args[0],rex.getLocalizedMessage()});
				System.out.println("\n" + msg); //$NON-NLS-1$
				this.exitCode = 2;
				return this.exitCode;
			}
			catch (Exception ex)
			{
				printExStackTrace(ex);
				msg = ConfigCmdMessages.getFormattedMessage("ERROR.EXCEPTION", //$NON-NLS-1$
						new String[]{args[0],ex.getLocalizedMessage()});
				System.out.println("\n" + msg); //$NON-NLS-1$
				this.exitCode = 3;
				return this.exitCode;
			}
		} 
		else 
		{
			System.out.println(getPrintUsageStr());
			this.exitCode = 1;
			return this.exitCode;
		}

		// Returns the code left by the action method, which may have set a nonzero value without
		// throwing.
		return this.exitCode;


	}

	private static String getPrintUsageStr()
	{
		StringBuffer strBuf = new StringBuffer("\nUsage:\n\n");  //$NON-NLS-1$

		strBuf.append("To create new metadb.properties file\n\n");  //$NON-NLS-1$
		strBuf.append("metadbconfig -create" //$NON-NLS-1$
				+" -"+DATA_SERVER_TYPE+" <"+DATA_SERVER_TYPE+">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+" -"+DRIVER_CLASS+" <driver class>" //$NON-NLS-1$ //$NON-NLS-2$
				+" -"+URL+" <db url>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+" -"+DATABASE_NAME+" <database name>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+" -"+USER_NAME+" <userName>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+" -"+PASSWORD+" <password>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		strBuf.append("\n\n"); //$NON-NLS-1$

		strBuf.append("To update metadb.properties file\n\n");  //$NON-NLS-1$
		strBuf.append("metadbconfig -update" //$NON-NLS-1$
				+" -"+DATA_SERVER_TYPE+" <"+DATA_SERVER_TYPE+">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+" -"+DRIVER_CLASS+" <driver class>" //$NON-NLS-1$ //$NON-NLS-2$
				+" -"+URL+" <db url>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+" -"+DATABASE_NAME+" <database name>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+" -"+USER_NAME+" <userName>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+" -"+PASSWORD+" <password>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		strBuf.append("\n\n"); //$NON-NLS-1$

		strBuf.append("To test metadb connection\n\n"); //$NON-NLS-1$
		strBuf.append("metadbconfig -test"); //$NON-NLS-1$
		strBuf.append("\n\n"); //$NON-NLS-1$

		strBuf.append("To show information from metadb.properties file\n\n"); //$NON-NLS-1$
		strBuf.append("metadbconfig -show"); //$NON-NLS-1$
		strBuf.append("\n\n"); //$NON-NLS-1$

		strBuf.append("Please see README.txt file in the same directory for more details.\n\n"); //$NON-NLS-1$

		return strBuf.toString();
	}
	//end getPrintUsageStr()


	/**
	 * Gets the main Cubing Server properties file in which database
	 * connection info is stored
	 * @throws ConfigResourceException
	 */
	private Properties getMetaDBProperties() throws ConfigResourceException
	{
		try
		{
			// The path is relative to the current working directory, so the tool must be started
			// from a folder directly under the one holding metadb.properties.
			File metaDBFile = new File(META_FILE_RELATIVE_PATH);
			Properties properties = new Properties();
			// Any failure, including a missing file, is printed and rethrown as a config error.
			FileInputStream propsStream = new FileInputStream(metaDBFile);
			properties.load(propsStream);
			return properties;
		}
		catch (Exception ex)
		{
			printExStackTrace(ex);
			String msg = ConfigCmdMessages.getFormattedMessage("ERROR.EXCEPTION.METADB_PROPS", //$NON-NLS-1$
					new String[]{META_FILE_RELATIVE_PATH, ex.getLocalizedMessage()});
			System.out.println(msg);
			throw new ConfigResourceException(msg,ex);
		}

	}
	//end getMetaDBProperties()

	/**
	 * Show the contents of the metadb.properties file
	 * @throws ConfigResourceException
	 */
	private void doShow() throws ConfigResourceException
	{
		Properties metaDBProps = getMetaDBProperties();
		// An empty or blank file is treated as an error, same as in the test action.
		if (metaDBProps.size() < 1)
		{
			String msg = ConfigCmdMessages.getFormattedMessage(
					"ERROR.EXCEPTION.METADB_PROPS_ZERO",new String[]{META_FILE_RELATIVE_PATH} //$NON-NLS-1$
			);
			System.out.println(msg);
			throw new ConfigResourceException(msg,new Exception()); //$NON-NLS-1$
		}

		//print all the props as key=value
		
		//show metadb.properties first
		showMetaDBProps(metaDBProps);
		
		//then, show props in cubeserver.xml
		if (this.cubing_services_dir_exists) {
			// The cubeserver.xml part is shown only when the install directory exists; its failure
			// turns the whole show into an error after the file contents were printed.
			try {
				showCubeServerConfig();
			} 
			catch (Exception e) {
				this.printExStackTrace(e);
				throw new ConfigResourceException(e);
			}
		}

	}
	//end doShow()
	
	
	/**
	 * Shows current contents of the metadb.properties file
	 * Flags any property that is null
	 * @param metaDBProps Properties corresponding to exported properties in metadb.properties
	 */
	private void showMetaDBProps(Properties metaDBProps) {
		//first check for anything null - print warning if so

		String driverClass = metaDBProps.getProperty(DRIVER_CLASS);
		String dbURL = metaDBProps.getProperty(URL);
		String dbUser = metaDBProps.getProperty(USER_NAME);
		String dbPassword = metaDBProps.getProperty(PASSWORD);
		String databaseName = metaDBProps.getProperty(DATABASE_NAME);
		String dataServerType = metaDBProps.getProperty(DATA_SERVER_TYPE);
		
		// Missing values only warn; all stored keys are still printed below, in hash table order.
		this.nullCheckPrintWarn(DATA_SERVER_TYPE, dataServerType);
		this.nullCheckPrintWarn(DRIVER_CLASS, driverClass);
		this.nullCheckPrintWarn(DATABASE_NAME, databaseName);
		this.nullCheckPrintWarn(URL, dbURL);
		this.nullCheckPrintWarn(USER_NAME, dbUser);
		this.nullCheckPrintWarn(PASSWORD, dbPassword);

		String msg = ConfigCmdMessages.getFormattedMessage(
				"INFO.CONTENTS_HEADER", new String[]{META_FILE_RELATIVE_PATH} //$NON-NLS-1$
		);
		System.out.println("\n" + msg);		 //$NON-NLS-1$

		Set keySet = metaDBProps.keySet();
		Iterator itr = keySet.iterator();
		while (itr.hasNext())
		{
			String key = (String)itr.next();
			String value = (String) metaDBProps.get(key);
			System.out.println(key + "=" + value);  //$NON-NLS-1$
		}

		
	}

	private void nullCheckPrintWarn(String key, String value) {
		if( value == null) {
				String msg = ConfigCmdMessages.getFormattedMessage(
						"WARN.VALUE_NULL", new String[]{key} //$NON-NLS-1$
				);
				System.out.println(msg);
		}

	}

	/**
	 * Attemps to establish a connection to the Cubing Services Metadata
	 * database using meta-data directly from the metadb.properties file. 
	 */
	private void doTest() throws ConfigResourceException
	{
		Properties metaDBProps = getMetaDBProperties();
		if (metaDBProps.size() < 1)
		{
			String msg = ConfigCmdMessages.getFormattedMessage(
					"ERROR.EXCEPTION.METADB_PROPS_ZERO",new String[]{META_FILE_RELATIVE_PATH} //$NON-NLS-1$
			);
			System.out.println(msg);
			throw new ConfigResourceException(msg,new Exception()); //$NON-NLS-1$
		}

		Connection conn = null;
		try
		{
			String driverClass = metaDBProps.getProperty(DRIVER_CLASS);
			String dbURL = metaDBProps.getProperty(URL);
			String dbUser = metaDBProps.getProperty(USER_NAME);
			String dbPassword = metaDBProps.getProperty(PASSWORD);
			String databaseName = metaDBProps.getProperty(DATABASE_NAME);
			String dataServerType = metaDBProps.getProperty(DATA_SERVER_TYPE);
			String password_decrypt = metaDBProps.getProperty(PASSWORD_DECRYPT);
			
			if (driverClass == null)
				throw new ConfigResourceException("driverClass is null"); //$NON-NLS-1$

			if (dbURL == null)
				throw new ConfigResourceException("URL is null"); //$NON-NLS-1$

			if (dbUser == null)
				throw new ConfigResourceException("user is null"); //$NON-NLS-1$

			if (dbPassword == null)
				throw new ConfigResourceException("password is null"); //$NON-NLS-1$

			// Type and database name are not needed to connect, so their absence only warns.
			if (dataServerType == null) {
				String msg = ConfigCmdMessages.getFormattedMessage("WARN.VALUE_NULL", //$NON-NLS-1$
						new String [] {DATA_SERVER_TYPE});
				System.out.println(msg);
			}

			if (databaseName == null) {
				String msg = ConfigCmdMessages.getFormattedMessage("WARN.VALUE_NULL", //$NON-NLS-1$
						new String [] {DATABASE_NAME});
				System.out.println(msg);
			}

			// The stored password is expected in encrypted form and is decrypted before
			// connecting.
			String decryptPassword = CryptUtils.decryptString(dbPassword);

			/*
			 * see if not null 'password_decrypt' property in metadb.properties,
			 * if so, we will use this password instead of the encrypted 'password' property
			 */
			if (password_decrypt != null) {
				String msg = ConfigCmdMessages.getFormattedMessage("WARN.USING_DECRYPT_PSWD");  //$NON-NLS-1$
				System.out.println(msg);
				// A plain "password.decrypted" entry wins over the decrypted "password" value, but
				// "password" must still be present because of the null check above.
				decryptPassword = password_decrypt;
			}


			//establish connection here
			Class.forName(driverClass);
			
			conn = DriverManager.getConnection(dbURL, dbUser, decryptPassword);
		}
		catch (ConfigResourceException crx)
		{
			printExStackTrace(crx);
			throw crx;
		}
		catch (IOException iox)
		{
			printExStackTrace(iox);
			String msg = ConfigCmdMessages.getFormattedMessage(
					"ERROR.TEST_FAIL",new String[]{iox.getLocalizedMessage()} //$NON-NLS-1$
			);
			System.out.println(msg);

			throw new ConfigResourceException(msg,iox);
		}
		catch (SQLException sqlex)
		{
			printExStackTrace(sqlex);
			String msg = ConfigCmdMessages.getFormattedMessage(
					"ERROR.TEST_FAIL",new String[]{sqlex.getLocalizedMessage()} //$NON-NLS-1$
			);
			System.out.println(msg);

			throw new ConfigResourceException(msg,sqlex);
		}
		catch (ClassNotFoundException cex)
		{
			printExStackTrace(cex);
			String msg = ConfigCmdMessages.getFormattedMessage(
					"ERROR.TEST_FAIL",new String[]{"Class not found: "+cex.getLocalizedMessage()} //$NON-NLS-1$ //$NON-NLS-2$
			);
			System.out.println(msg);

			throw new ConfigResourceException(msg,cex);
		}
		catch (Exception ex)
		{
			printExStackTrace(ex);
			String msg = ConfigCmdMessages.getFormattedMessage(
					"ERROR.TEST_FAIL",new String[]{ex.getLocalizedMessage()} //$NON-NLS-1$
			);
			System.out.println(msg);
			throw new ConfigResourceException(msg,ex);
		}

		// Reached only when the connection succeeded; it is closed at once since the test needs
		// only to open it.
		if (conn != null)
		{
			try {
				conn.close();
			} catch (SQLException e) {
				// ignore
			}
			String msg = ConfigCmdMessages.getFormattedMessage(
					"INFO.TEST_SUCCESS" //$NON-NLS-1$
			);
			System.out.println(msg);
		}

	}
	//end doTest()

	public String readPassword()
	{
		BufferedReader in = new BufferedReader(
				new InputStreamReader(System.in));

		// Stays empty if reading fails; end of input yields null from readLine, which the create
		// step then rejects as unset.
		String password = ""; //$NON-NLS-1$
		try {
			password = in.readLine();
		} 
		catch (IOException ioe) 
		{
			printExStackTrace(ioe);
		}
		return password;
	}
	//end readPassword()


	/**
	 * Creates a new metadb.properties file based on passed command line args
	 * @param args Command line args including -create, which should create
	 * the new metadb.properties file
	 * @throws ConfigResourceException 
	 */
	private void doCreate(String[] args) throws ConfigResourceException
	{
		String dataServerType = null;
		String driverClass = null;
		String dbURL = null;
		String databaseName = null;
		String user = null;
		String password = null;

		//additional props are stored as an name/value pair
		Map<String,String> additionalProps = new HashMap<String,String>();

		/*
		 * Start at 1 since args[0] is -create
		 */

		for (int i=1;i<args.length;)
		{
			boolean argResolved = false;
			//check if one of the main arguments
			//if none of them matches, the argument is reported as unresolved
			if (i >= args.length)
				break;
			
			// A token that is not an option is rejected here only when it is a single character;
			// longer tokens reach the option checks and are reported there as unresolved.
			if (!args[i].startsWith("-") && args[i].length() < 2) { //$NON-NLS-1$
				String msg = ConfigCmdMessages.getFormattedMessage("ERROR.UNRESOLVED_ARGUMENT",  //$NON-NLS-1$
						new String[]{args[i]});
				System.out.println(msg);
				System.out.println(getPrintUsageStr());
				this.exitCode = 3;
				return;
			}

			if (args[i].equals("-"+DATA_SERVER_TYPE)) //$NON-NLS-1$
			{
				checkIfAlreadySet(DATA_SERVER_TYPE,dataServerType);
				// The index is advanced past the option name to its value; a missing value throws
				// instead of reading past the array.
				if (++i < args.length)
					dataServerType = args[i];
				else
				{
					String msg = ConfigCmdMessages.getFormattedMessage("ERROR.INSUFFICIENT_ARGS"); //$NON-NLS-1$
					throw new ConfigResourceException(msg);
				}
				argResolved = true;
				// Moves past the consumed value so the next iteration sees the next option name.
				i++;				
			}
			else if (args[i].equals("-"+DRIVER_CLASS))  //$NON-NLS-1$
			{
				checkIfAlreadySet(DRIVER_CLASS,driverClass);
				if (++i < args.length) {
					driverClass = args[i];					
				} else {
					String msg = ConfigCmdMessages.getFormattedMessage("ERROR.INSUFFICIENT_ARGS"); //$NON-NLS-1$
					throw new ConfigResourceException(msg);					
				}
				argResolved = true;
				i++;				
			}
			else if (args[i].equals("-"+URL)) //$NON-NLS-1$
			{
				checkIfAlreadySet(URL,dbURL);
				if (++i < args.length) {
					dbURL = args[i];					
				} else {
					String msg = ConfigCmdMessages.getFormattedMessage("ERROR.INSUFFICIENT_ARGS"); //$NON-NLS-1$
					throw new ConfigResourceException(msg);
				}
				argResolved = true;
				i++;				
			}
			else if (args[i].equals("-"+DATABASE_NAME)) //$NON-NLS-1$
			{
				checkIfAlreadySet(DATABASE_NAME,databaseName);
				if (++i < args.length) {
					databaseName = args[i];					
				} else {
					String msg = ConfigCmdMessages.getFormattedMessage("ERROR.INSUFFICIENT_ARGS"); //$NON-NLS-1$
					throw new ConfigResourceException(msg);
				}
				argResolved = true;
				i++;				
			}
			else if (args[i].equals("-"+USER_NAME)) //$NON-NLS-1$
			{
				checkIfAlreadySet(USER_NAME,user);
				if (++i < args.length) {
					user = args[i];					
				} else {
					String msg = ConfigCmdMessages.getFormattedMessage("ERROR.INSUFFICIENT_ARGS"); //$NON-NLS-1$
					throw new ConfigResourceException(msg);
				}
				argResolved = true;
				i++;				
			}
			else if (args[i].equals("-"+PASSWORD)) //$NON-NLS-1$
			{
				checkIfAlreadySet(PASSWORD,password);
				if (++i < args.length) {
					// Unlike the other options, a value is consumed only when present, so
					// "-password" given last falls through to reading from standard input.
					password = args[i];				
					i++;
				} else {
					//no value given on the command line, read it from stdin
					password = this.readPassword();
				}
				argResolved = true;
				// The index was already advanced in both branches, so the loop restarts without
				// the shared argResolved check.
				continue;
			}
			if (!argResolved) {
				String msg = ConfigCmdMessages.getFormattedMessage("ERROR.UNRESOLVED_ARGUMENT",  //$NON-NLS-1$
						new String[]{args[i]});
				System.out.println(msg);
				System.out.println(getPrintUsageStr());
				this.exitCode = 2;
				return;
			}
		}


		// All six values are required; a missing one throws and no file is written.
		checkIfSet(DATA_SERVER_TYPE,dataServerType);
		checkIfSet(DRIVER_CLASS,driverClass);
		checkIfSet(URL,dbURL);
		checkIfSet(DATABASE_NAME,databaseName);
		checkIfSet(USER_NAME,user);
		checkIfSet(PASSWORD,password);

		// The password is always stored encrypted; a null result from the encryptor aborts before
		// the file is created.
		String encryptedPassword = CryptUtils.encryptString(password);

		if (encryptedPassword == null)
		{
			throw new ConfigResourceException("Error encrypting password",new Exception()); //$NON-NLS-1$
		}
		else
			password = encryptedPassword;

		Properties props = new Properties();
		props.put(DATA_SERVER_TYPE,dataServerType);
		props.put(DRIVER_CLASS,driverClass);
		props.put(URL,dbURL);
		props.put(DATABASE_NAME,databaseName);
		props.put(USER_NAME,user);
		props.put(PASSWORD,password);

		// The map is never filled during parsing, so this adds nothing unless entries are put in
		// above.
		props.putAll(additionalProps);

		try
		{
			//save to the metadb.properties file
			props.store(new FileOutputStream(META_FILE_RELATIVE_PATH), ""); //$NON-NLS-1$

			String msg = ConfigCmdMessages.getFormattedMessage("INFO.STORED_SUCCESS_METADATA"); //$NON-NLS-1$
			System.out.println("\n" + msg); //$NON-NLS-1$
		}
		catch (FileNotFoundException e)
		{
			printExStackTrace(e);
			throw new ConfigResourceException(e);
		}
		catch (IOException e)
		{
			printExStackTrace(e);
			throw new ConfigResourceException(e);
		}
		
		// Writing cubeserver.xml happens only after metadb.properties is saved, so a failure here
		// leaves the new properties file in place.
		if (this.cubing_services_dir_exists) {
			//try to save to the cubeserver.xml as well, if the CUBINGSERVICES_HOME directory exists
			try {
				this.storeCubeServerConfig(props,true);
				String msg = ConfigCmdMessages.getFormattedMessage("INFO.STORED_SUCCESS_METADATA_FOR_CUBING"); //$NON-NLS-1$
				System.out.println("\n" + msg); //$NON-NLS-1$

			} catch (Exception e) {
				this.printExStackTrace(e);
				throw new ConfigResourceException(e);
			}
		}

		//finish with showing config from metadb.properties file
		this.doShow();
		
		// Reached only on success; early returns above leave their own exit codes.
		this.exitCode = 0;
	}
	//end doCreate()


	/**
	 * Updates one or more entries in the metadb.properties file
	 * @param args Arguments contained 1 or more key/value pairs
	 * @throws ConfigResourceException 
	 */
	private void doUpdate(String[] args) throws ConfigResourceException
	{
		int i = 1;

		Map<String, String> updateMap = new HashMap<String, String>();

		String key = null;
		do {
			if (i >= args.length)
				break;
			
			if (!args[i].startsWith("-") && args[i].length() < 2) { //$NON-NLS-1$
				String msg = ConfigCmdMessages.getFormattedMessage("ERROR.UNRESOLVED_ARGUMENT",  //$NON-NLS-1$
						new String[]{args[i]});
				System.out.println(msg);
				System.out.println(getPrintUsageStr());
				this.exitCode = 3;
				return;
			}
			// The first character is dropped without checking it is a dash, so "-URL" and "xURL"
			// both give the key "URL".
			key = args[i].substring(1);
			String value = null;
			i++;
			if (key.equals(PASSWORD)) {
				value = args[i];
				// The password is encrypted before it goes into the map, so the file never gets a
				// plain password through -update.
				String encryptedPassword = CryptUtils.encryptString(value);

				if (encryptedPassword == null)
				{
					throw new ConfigResourceException("Error encrypting password",new Exception()); //$NON-NLS-1$
				}
				else
					updateMap.put(key, encryptedPassword );
				
				i++;
			} else {
				// A key as the last argument with no value aborts with exit code 4 before anything
				// is written.
				if (i < args.length) {
					value = args[i];	
					updateMap.put(key, value );
					i++;
				}
				else
				{					
					String msg = ConfigCmdMessages.getFormattedMessage("ERROR.UNRESOLVED_ARGUMENT",  //$NON-NLS-1$
							new String[]{key});
					System.out.println(msg);
					System.out.println(getPrintUsageStr());
					this.exitCode = 4;
					return;
				}
			}
		} while (true);
		// With only "-update" and no pairs the file is left unchanged and no cubeserver.xml update
		// happens.
		if (updateMap.size() < 1) {
			System.out.println("Nothing to update");
			return;
		}
		// The existing file is read only after all arguments parse, so a bad argument leaves
		// metadb.properties untouched.
		Properties originalProps = this.getMetaDBProperties();
		
		// Updated keys overwrite existing ones and any key not named on the command line keeps its
		// stored value; keys need not be among the known constants.
		originalProps.putAll(updateMap);
		
		//save to the metadb.properties file
		try
		{
			originalProps.store(new FileOutputStream(META_FILE_RELATIVE_PATH), ""); //$NON-NLS-1$
			String msg = ConfigCmdMessages.getFormattedMessage("INFO.SUCCESS_MESSAGE"); //$NON-NLS-1$
			System.out.println(msg);

		}
		catch (FileNotFoundException e)
		{
			this.printExStackTrace(e);
			throw new ConfigResourceException(e);
		}
		catch (IOException e)
		{
			this.printExStackTrace(e);
			throw new ConfigResourceException(e);
		}

		if (this.cubing_services_dir_exists) {
			//try to save to the cubeserver.xml as well, if the CUBINGSERVICES_HOME directory exists
			try {
				// The merged properties, not only the changed keys, are pushed to cubeserver.xml,
				// so every mapped key is rewritten there.
				this.storeCubeServerConfig(originalProps,false);
				System.out.println("Successfully updated Cubing Services configuration properties."); //$NON-NLS-1$
			} catch (Exception e) {
				throw new ConfigResourceException(e);
			}
		}

		//finish with showing config from metadb.properties file
		this.doShow();
		
		this.exitCode = 0;
	}	


	/**
	 * Checks if a "value" string is set
	 * @param member ConfigValueType to map to the "value" String parameter
	 * @param value String that is assumed to relate to a member
	 * @throws ConfigResourceException
	 */
	private void checkIfSet(String member, String value) throws ConfigResourceException
	{
		// Only null counts as unset; an empty string passes.
		if (value == null)
			throw new ConfigResourceException("Value not set for: "+member,new Exception()); //$NON-NLS-1$
	}

	/**
	 * Checks if Config value is set.   If already set, it is being reset
	 * and message is printed
	 * 
	 * @param member ConfigValueType to map to the "value" String parameter
	 * @param value String that is assumed to relate to a member
	 * @throws ConfigResourceException
	 */
	private void checkIfAlreadySet(String member, String value) throws ConfigResourceException
	{
		// A repeated option only warns; the later value replaces the earlier one.
		if (value != null) {
			String msg = ConfigCmdMessages.getFormattedMessage(
					"WARN.VALUE_OVERRIDE",new String[]{member} //$NON-NLS-1$
			);
			System.out.println(msg);
		}
	}

	/**
	 * Map implementation used to map metadb.properties values to cubeserver.xml values
	 */
	private HashMap<String,String> mapMetaConfigToCubeServerConfig = null;

	/**
	 * Initializes Map that are used to store value mappings between metadb.properties file
	 * and cubeserver.xml file
	 */
	private void initMap() {

		this.mapMetaConfigToCubeServerConfig = new HashMap<String,String>();

		//metadb key to cubeserver key
		this.mapMetaConfigToCubeServerConfig.put(DATA_SERVER_TYPE,"db_id"); //$NON-NLS-1$

		//data source type: DB2LUW -> db2v9, DB2Z -> db2_zos
		this.mapMetaConfigToCubeServerConfig.put(DATA_SERVER_TYPE_DB2LUW,"db2v9"); //$NON-NLS-1$
		this.mapMetaConfigToCubeServerConfig.put(DATA_SERVER_TYPE_DB2Z,"db2_zos"); //$NON-NLS-1$
		//end data source types

		//data source properties
		this.mapMetaConfigToCubeServerConfig.put(DRIVER_CLASS,"db_jdbc_driver"); //$NON-NLS-1$
		this.mapMetaConfigToCubeServerConfig.put(URL,"db_url"); //$NON-NLS-1$
		this.mapMetaConfigToCubeServerConfig.put(USER_NAME,"db_username"); //$NON-NLS-1$
		// The password stored here is the already encrypted value from metadb.properties, so
		// cubeserver.xml receives the encrypted form under a ".protected" key.
		this.mapMetaConfigToCubeServerConfig.put(PASSWORD,"db_password.protected"); //$NON-NLS-1$
		//end data source properties

	}

	/**
	 * Stores primary database connection properties to the cubeserver.xml
	 * master configuration file
	 * @param props Properties from the metadb.properties file
	 * @param create if true, this is creation of the file
	 * @throws Exception
	 */
	private void storeCubeServerConfig(Properties props, boolean create) throws Exception {

		//read into memory as a DOM
		Document configDoc;
		// On create the file is touched first and a fresh DOM replaces any existing content; on
		// update the current XML is parsed so unrelated settings survive.
		if (create) {
			File f = new File(CUBESERVER_CONFIG_FILE_PATH);
			f.createNewFile();
			configDoc = ConfigFileUtil.getDummyDOM();
		} else {
			configDoc = ConfigFileUtil.getDOMFromXML(CUBESERVER_CONFIG_FILE_PATH);
		}


		Node dbreposNode = ConfigFileUtil.getRepositoryNode(configDoc);

		if (dbreposNode != null) {

			//make changes to nodes based on Map of values
			Iterator itr = props.keySet().iterator();
			while (itr.hasNext()) {
				String metakey = (String)itr.next();
				String csvalue = (String)props.get(metakey);
				String cskey = this.mapMetaConfigToCubeServerConfig.get(metakey);

				// Only keys present in the mapping are copied to cubeserver.xml; databaseName and
				// any additional properties have no entry and are skipped.
				if (cskey == null) continue;

				//check for data source type

				if (cskey.equals("db_id")) { //$NON-NLS-1$
					// The data server type value is looked up a second time in the same map, so
					// "DB2LUW" becomes "db2v9" and "DB2Z" becomes "db2_zos"; any other or empty
					// type falls back to "db2v9".
					csvalue = this.mapMetaConfigToCubeServerConfig.get(csvalue);

					if (csvalue == null || csvalue.length() == 0)
						csvalue = "db2v9"; //$NON-NLS-1$
				}

				ConfigFileUtil.updateNodeParams(dbreposNode, cskey, csvalue);				
			}

			//make sure the enabled value is set to true
			ConfigFileUtil.updateNodeParams(dbreposNode, "enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		}

		Node filereposNode = ConfigFileUtil.getFileRepositoryNode(configDoc);

		//make sure the file repository enabled value is set to false
		if (filereposNode != null)
			ConfigFileUtil.updateNodeParams(filereposNode, "enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$

		//now update jdbcdriver node
		Node jdbcdriverNode = ConfigFileUtil.getJDBCDriverNode(configDoc);

		if (jdbcdriverNode != null) {

			//get the database id
			String dataServerType = (String)props.get(DATA_SERVER_TYPE);

			// This id must match the db_id written to the repository node above, since both use
			// the same lookup and the same "db2v9" fallback.
			String csvalue = this.mapMetaConfigToCubeServerConfig.get(dataServerType);

			if (csvalue == null || csvalue.length() == 0)
				csvalue = "db2v9"; //$NON-NLS-1$

			//need to provide the ID that corresponds to the dbid in db node
			ConfigFileUtil.updateNodeParams(jdbcdriverNode, "id", csvalue); //$NON-NLS-1$

			//use driver class in metadb.properties file
			String driverClass = (String)props.get("driverClass"); //$NON-NLS-1$
			ConfigFileUtil.updateNodeParams(jdbcdriverNode, "classname", driverClass); //$NON-NLS-1$

			ConfigFileUtil.updateNodeParams(jdbcdriverNode, "enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$


		}

		// The DOM is written back even when none of the three nodes was found, in which case the
		// file content is whatever the DOM held.
		ConfigFileUtil.saveDOMToXML(configDoc, CUBESERVER_CONFIG_FILE_PATH);

	}

	/**
	 * Prints the repository properties stored in the cubeserver.xml file
	 * @throws Exception 
	 */
	private void showCubeServerConfig() throws Exception {


		RepositoryProperties reposProps = ConfigFileUtil.getRepositoryProperties(CUBESERVER_CONFIG_FILE_PATH);

		System.out.println("Cube Server configuration properties: "+reposProps.toString()); //$NON-NLS-1$

	}

	//end showCubeServerConfig()

}

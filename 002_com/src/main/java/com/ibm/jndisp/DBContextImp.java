package com.ibm.jndisp;

import com.ibm.jndisp.exception.JNDICommunicationException;
import com.ibm.jndisp.exception.JNDIConfigurationException;
import com.ibm.jndisp.exception.JNDIContextNotEmptyException;
import com.ibm.jndisp.exception.JNDIInvalidNameException;
import com.ibm.jndisp.exception.JNDILimitExceededException;
import com.ibm.jndisp.exception.JNDINameAlreadyBoundException;
import com.ibm.jndisp.exception.JNDINameNotFoundException;
import com.ibm.jndisp.exception.JNDINamingException;
import com.ibm.jndisp.exception.JNDINotContextException;
import com.ibm.jndisp.exception.JNDIOperationNotSupportedException;
import com.ibm.jndisp.exception.JNDIServiceUnavailableException;
import com.ibm.jndisp.util.ByteArrayRef;
import com.ibm.jndisp.util.StringSplitter;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DBContextImp extends JNDICommonUtils implements Context
{
	
	protected static final String CONNECTION_POOL_DSNAME_PROP = "connectionpoolingdatasourcename";
	protected static final String APPSERVERDATASOURCEFRAGMENT = "appserver_dataSource:";
	protected static final String MAX_CONTEXTTYPECACHE_SIZE = "contextcachemaxsize";
	protected static final String CACHE_STATEMENTS = "cachestatements";
	protected static final int MAX_CONTEXTTYPECACHE_SIZE_DEFAULT = 500;
	
	protected static final int TYPE_UNKNOWN = 0;
	protected static final int TYPE_PROPMAP = 1;
	protected static final int TYPE_CONTAINER = 2;
	protected static final int TYPE_TEXTFILE = 3;
	protected static final int TYPE_BINARY = 4;
	
	private static final String REPOSITORY_VERSION = "Repository";
	
	private SPMap SQLStatements;

	private Driver driver;
	private Connection selectConnection;
	private Connection newLookupIDConnection;
	private Connection modifyConnection;

	/**
	 * These locks are static, so every context in the JVM shares them, including sub contexts and
	 * separate root contexts. Each one guards the connection with the matching name.
	 */
	private static final Object selectSyncObject = new Object();
	private static final Object createLookupIdSyncObject = new Object();
	private static final Object modifySyncObject = new Object();
	private static final Object sqlFileSyncObject = new Object();
	protected String dbName;
	private int lookupContextSize = 0;
	private int lookupNameSize = 0;
	private int MapPropertySize = 0;
	private int mapValueSize = 0;
	private int objectsValueSize = 0;
	private int newLookupRetries = 0;

	private Map contextTypeCache;
	private int contextTypeCacheMaxSize;
	
	private DBContextUtil dbUtil = null;
	
	// Constructor taking a HashMap environment, used for testing
	protected DBContextImp(HashMap testingEnv) throws NamingException
	{
		// Create a Hashtable out of the HashMap

		Hashtable newEnv = new Hashtable();
		// Iterate through HashMap and place into Hashtable
		if(testingEnv != null)
		{
			Iterator iter = testingEnv.keySet().iterator();
			while(iter.hasNext())
			{
				String key = (String) iter.next();
				newEnv.put(key,testingEnv.get(key));
			}
		}
		
		init(newEnv);
	}
	
	
	public DBContextImp(Hashtable newEnv) throws NamingException
	{
		
		init(newEnv); // sets up the environment
		
		try
		{
			synchronized(selectSyncObject)
			{
				selectConnection = createConnection(true);
			}

			synchronized(createLookupIdSyncObject)
			{
				newLookupIDConnection = createConnection(false);
			}

			synchronized(modifySyncObject)
			{
				modifyConnection = createConnection(false);
			}
		}
		catch(NamingException ne)
		{
			// A setup exception has occurred
			if(selectConnection != null)
			{
				try{ selectConnection.close(); }
				catch(SQLException sqle) { msg.send(6,DBContextUtil.getSPName(), sqle); }
			}

			if(newLookupIDConnection != null)
			{
				try{ newLookupIDConnection.close(); }
				catch(SQLException sqle) { msg.send(6,DBContextUtil.getSPName(), sqle); }
			}

			if(modifyConnection != null)
			{
				try{ modifyConnection.close(); }
				catch(SQLException sqle) { msg.send(6,DBContextUtil.getSPName(), sqle); }
			}
			throw ne;
		}
		rootLevel = new CompositeName();
	}

	// Private constructor to pass references down to sub contexts
	private DBContextImp(DBContextImp previousContext,Name newLevel)
	{
		env = (Hashtable)(previousContext.env.clone());
		driver = previousContext.driver;
		selectConnection = previousContext.selectConnection;
		newLookupIDConnection = previousContext.newLookupIDConnection;
		modifyConnection = previousContext.modifyConnection;
		contextTypeCache = previousContext.contextTypeCache;

		// rootLevel is the absolute path of this context. Every relative name is prefixed with it
		// in getFullContext.
		rootLevel = (CompositeName)(newLevel.clone());

		if(SQLStatements != null)
			SQLStatements = (SPMap) previousContext.SQLStatements.clone();

		lookupContextSize = previousContext.lookupContextSize;
		lookupNameSize = previousContext.lookupNameSize;
		MapPropertySize = previousContext.MapPropertySize;
		mapValueSize = previousContext.mapValueSize;
		objectsValueSize = previousContext.objectsValueSize;
		dbUtil = previousContext.dbUtil;

		previousContext = null;
	}

	private synchronized void init(Hashtable newEnv) throws NamingException
	{
		dbUtil = new DBContextUtil();
		
		if (newEnv == null)
		{
			throw new JNDINamingException(-916 , messageHandler);
		}
		else
		{
			// Clone environment Hashtable to prevent external modifications
			this.env = (Hashtable)(newEnv.clone());
		}

		super.init();


		dbUtil.initUtil(cacheStatements(), env);
		
		// Add context type cache
		contextTypeCacheMaxSize = getContexTypeCacheMaxSize();
	}

	
	/**
	 * Whether the client would like to cache all the prepared statements
	 * @return true if prepared statements should be cached
	 */
	protected boolean cacheStatements()
	{
		// Statements are never cached when a pooled data source is configured. Otherwise caching
		// is on unless the property is "false" in any case.
		if( useConnectionPooling() || "false".equalsIgnoreCase((String)env.get(CACHE_STATEMENTS))){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * A value of zero or below falls back to 500. A value that is not a number throws
	 * NumberFormatException from init.
	 */
	private int getContexTypeCacheMaxSize()
	{
		int result = MAX_CONTEXTTYPECACHE_SIZE_DEFAULT;
		String maxSize = (String) env.get(MAX_CONTEXTTYPECACHE_SIZE);
		if (maxSize != null)
		{
			result = Integer.valueOf(maxSize);
		}
		if (result <= 0)
		{
			result = MAX_CONTEXTTYPECACHE_SIZE_DEFAULT;
		}
		return result;
	}
	
	protected boolean useConnectionPooling()
	{
		String connectionPoolingDataSourceName = (String) env.get(CONNECTION_POOL_DSNAME_PROP);
		if(connectionPoolingDataSourceName == null)
			return false;
		else
			return true;
	}
	
	/**
	 * When pooling is configured, the URL becomes "appserver_dataSource:" followed by the data
	 * source name, and the provider URL is ignored.
	 */
	private Connection getConnection(String connectionURL, Properties properties)
	throws NamingException
	{
		String dataSourceUrl;
		if(useConnectionPooling())
		{
			String connectionPoolingDataSourceName = (String) env.get(CONNECTION_POOL_DSNAME_PROP);
			dataSourceUrl = connectionPoolingDataSourceName;
			if(useConnectionPooling())
			{
				dataSourceUrl = new StringBuffer().append(APPSERVERDATASOURCEFRAGMENT)
				.append(connectionPoolingDataSourceName).toString();
			}
		}else{
			dataSourceUrl = connectionURL;
		}
			try {
				properties = getJDBCProperties(dataSourceUrl,properties);
				// Outside the application server, even a pooled name goes to the DriverManager.
				// Inside it, only pooled names use the server adapter.
				if (!client.isRunning()) 
				{
					return getConnectionFromDriverManager(dataSourceUrl,properties);
				}
				// otherwise we are running under WAS
				else 
				{
					if (useConnectionPooling())
						return client.getWASAdapterJDBCConnection(dataSourceUrl, properties);
					else
						return getConnectionFromDriverManager(dataSourceUrl, properties);
				}

			} catch (SQLException sqle) {	
				// The SQL error is reported as a communication problem if the configured host and
				// port answer, and as service unavailable otherwise.
				if (isDatabaseRunning())
				{
					NamingException ne = new JNDICommunicationException(-967,	
							messageHandler);
					ne.setRootCause(sqle);
					throw ne;
				}
				else 
				{
					// DB not running
					NamingException ne = new JNDIServiceUnavailableException(-967,	
							messageHandler);
					ne.setRootCause(sqle);
					throw ne;
				}
			}
	}
	
	/**
	 * Keeps only the caller's properties whose names the driver reports as supported. An Oracle
	 * URL, a missing driver, or a failed property query returns the caller's properties unchanged.
	 */
	protected Properties getJDBCProperties(String dataSourceURL, Properties props)
	{
		
		if(dataSourceURL.toLowerCase(Locale.ENGLISH).indexOf("oracle") >= 0)
			return props;
				
		// Look up the driver using the DriverManager
		Driver sqlDriver;
		try
		{
			sqlDriver = DriverManager.getDriver(dataSourceURL);
		}
		catch(SQLException sqle)
		{
			return props;
		}
		
		if(sqlDriver == null)
			return props;
		
		// Get properties from the Driver
		DriverPropertyInfo[] driverProps;
		try
		{
			driverProps = sqlDriver.getPropertyInfo(dataSourceURL, new Properties());
		}
		catch(SQLException e)
		{
			return props;
		}
		
		if(driverProps == null)
			return props;
		
		// The properties objects we return
		Properties newProps = new Properties();
		
		// Go through each property object from the sql driver
		for( int i = 0; i < driverProps.length; i++ )
		{
			// Get the current property
			DriverPropertyInfo driverProp = driverProps[ i ];
			if( driverProp == null )
				continue;
			
			// Get the name of the property
			String name = driverProp.name;
			if( name == null )
				continue;
			
			// Get the value for this value from the props we have
			String value = props.getProperty( name );
			// Driver properties the caller did not set are left out rather than sent empty.
			if( value == null )
				continue;
			
			// Put is ok to call and will overwrite if already set
			newProps.put( name, value );
		}
		

		return newProps;
	}
	
	/**
	 * For a db2 URL the connection is retried once under a different thread name. Any other URL
	 * that fails falls through to return null, which createConnection reports as error -941.
	 */
	private Connection getConnectionFromDriverManager(String URLConn,Properties props) throws SQLException
	{
		try {
			return DriverManager.getConnection(URLConn, props);
		} catch (SQLException sqle) {
			// Check if we are using db2, if so retry with a different thread name
			if (URLConn.startsWith("jdbc:db2")) {
				// Switch the thread to ZalnenexDatabaseRepository then attempt connection
				String currentThreadName = Thread.currentThread().getName();
				Thread.currentThread().setName("ZalnenexDatabaseRepository");
				try {
					return DriverManager.getConnection(URLConn, props);
				} catch (SQLException sqle2) {
					Thread.currentThread().setName(currentThreadName);
					// It is the first exception that is rethrown, not the error from the retry.
					throw sqle;
				}
			}			
		}
		return null;
	}

	/**
	 * Returns false, meaning "not running", when the host or port is missing or the port is not a
	 * number.
	 */
	private boolean isDatabaseRunning()
	{
		String host = (String) env.get("java.naming.provider.url.server");
		String portStr = (String) env.get("java.naming.provider.url.port");
		int port;

		if (host == null || portStr == null)
			return false;

		try
		{
			port = Integer.valueOf(portStr);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}

		return dbUtil.isDatabaseRunning(host,port);
	}

	/**
	 * Only the first connection loads the driver class, creates the type cache, checks the tables,
	 * sets the column limits and writes the repository version. Later connections only get
	 * isolation and autocommit set up.
	 */
	private Connection createConnection(boolean firstConnection) throws NamingException
	{
		try
		{
		// ////// STEP 1 //////
		//  Create the Properties object
		Properties props = new Properties();
		String currentElement;
		Enumeration en = env.keys();
		String driverName = null;
		String URLConn = null;
		Properties displayProps;

		// Iterate through the hashtable of properties
		while(en.hasMoreElements())
		{
			// Keys are compared ignoring case. The provider URL and driver name are taken out, and
			// every other entry goes to the driver as a connection property.
			currentElement = (String)en.nextElement();
			if(currentElement.equalsIgnoreCase(Context.PROVIDER_URL))
				URLConn = (String) env.get(currentElement);
			else if (currentElement.equalsIgnoreCase("database_driver"))
				driverName = (String) env.get(currentElement);
			else
				props.put(currentElement,env.get(currentElement)); // Add to props
		}


		// ////// STEP 2 //////
		// Load the database driver class
		Connection thisConnection;

		//		 Remove the password from the props for display
		displayProps = (Properties)props.clone();
		// The password is removed only from the copy used in messages. The real properties still
		// carry it.
		displayProps.remove("password");

		if (!useConnectionPooling()){
			// Without pooling, both a driver class name and a URL are required. The driver name is
			// checked first.
			if(driverName == null)
			{
				// No Driver name - throw Configuration Exception
				throw new JNDIConfigurationException(-910, new Object[] {displayProps.toString()}, messageHandler);
			}
			else if(URLConn == null)
			{
				// No URL - throw a Configuration Exception
				throw new JNDIConfigurationException(-911,new Object[] {displayProps.toString()}, messageHandler);
			}
	
	
			if(firstConnection)
			{
	
				// Load driver
				try
				{
					Class.forName(driverName);
				}
				catch(ClassNotFoundException cnfe)
				{
					// Unable to load the driver class
					NamingException ne =new JNDIConfigurationException(-930,
							new Object[] {driverName}, messageHandler);
					ne.setRootCause(cnfe);
					throw ne;
				}
	
			}
		}


	    // ////// STEP 3 //////
		// Make the database connection

		thisConnection = getConnection(URLConn, props);

		

		if(thisConnection == null)
		{
			// Invalid URL, not available to connect
			throw new JNDIConfigurationException(-941, messageHandler);
		}


		// Get a metadata object to check attributes of the connection
		DatabaseMetaData dbMetaData = thisConnection.getMetaData();
		
		

		// Name of the database we are connecting to
		try
		{
			dbName = dbMetaData.getDatabaseProductName();
		}
		catch(Exception e)
		{
			dbName = "unknown";
			msg.send(6, DBContextUtil.getSPName(),e);
		}


		// Verify that the database supports transactions
		if(!dbMetaData.supportsTransactions())
		{
			// Throw an unchecked OperationNotSupportedException
			throw new JNDIOperationNotSupportedException(-923,	messageHandler);
		}

		// Check for any warnings
		dbUtil.showWarnings(thisConnection.getWarnings());
		thisConnection.clearWarnings();


		if(firstConnection)
		{
			// Since this is the first connection, initialize the context type cache
			contextTypeCache = Collections.synchronizedMap(new HashMap());
			

			// Get the version of the JDBC Driver and show to user
			try
			{
				Driver d = DriverManager.getDriver(URLConn);
				int major = d.getMajorVersion();
				int minor = d.getMinorVersion();
				msg.send(4 , DBContextUtil.getSPName(), 191,
						new String[] {Integer.toString(major),Integer.toString(minor)});

			}
			catch(SQLException sqle)
			{
				// Unable to get version of driver - not fatal
			}

			// ////// STEP 5 //////
			// Check the table structures

			// Let the user know that we are connecting
			msg.send(4 , DBContextUtil.getSPName(), 158, new Object[] {dbName});

			// Show the connection details to the user
			int debugLevel = dbUtil.getServerDebugLevel(1);
			msg.send(debugLevel , DBContextUtil.getSPName(), 159, new Object[] {dbName,URLConn, driverName, displayProps.toString()});

			// Structure to save the table details in to
			HashMap tableStruct = new HashMap();

			// Get the schema name associated with this user
			String schema = dbUtil.getSchema(thisConnection,dbName,props);

			// Verify that the tables exist
			dbUtil.verifyZalneNexTables(dbMetaData,dbName,schema);

			// Verify the columns in the tables contain enough space
			dbUtil.verifyTableStructures(dbMetaData,tableStruct,schema);

			// Update limits to maximum number of characters allowed
			setColumnLimits(tableStruct);

			// Check that any columns in table are properly set up for storing
			// unicode values if using MSSQL server
			checkMSSQLNVarchar(tableStruct,URLConn,props);
			
			String version = (String)env.get(REPOSITORY_VERSION.toLowerCase(Locale.ENGLISH));
			
			//init zalnenex data type
			dbUtil.getTypes();

			setRepositoryVersion(thisConnection,version);
			
		}

		// ////// STEP 4 //////
		// Setup the DBContext on the connection....


		// Set Transaction Isolation Level

		setTransactionIsolationLevel(thisConnection);

		// Turn on autocommit
		thisConnection.setAutoCommit(true);

		return thisConnection;
		}
		catch(NamingException ne)
		{
			// Catch and rethrow naming exception
			throw ne;
		}
		catch(Exception e)
		{
			// If any other exception occurs set the causing exception and rethrow
			NamingException ne = new NamingException(e.getLocalizedMessage());
			ne.setRootCause(e);
			throw ne;
		}


	}

	/**
	 * An integer level is passed to the util object, and a failure there is only logged. Any other
	 * text, including "default", keeps the driver's current level; only values other than
	 * "default" are logged as a warning.
	 */
	private void setTransactionIsolationLevel(Connection thisConnection) throws SQLException
	{
		// Set the transaction isolation level
		String level = (String) env.get("dbisolationlevel");
		if (level != null)
		{
			// Attempt to set the level if the method exists
			try
			{
				// See if we can turn level string in to a integer
				int iLevel =  Integer.parseInt(level);

				// It is an integer let's try and use it
				try
				{
					dbUtil.setTransactionIsolationLevel(thisConnection,iLevel);
				}
				catch(SQLException sqle)
				{
					// Driver does not support the specified transaction
					msg.send(6 , DBContextUtil.getSPName(),-927,null,sqle);
				}
				catch(NamingException ne)
				{
					// The level could not be set
					msg.send(6 , DBContextUtil.getSPName(),ne);
				}
			}
			catch(Throwable t)
			{
				// It is not an integer
				String defaultLevel = DBContextUtil.getLevelString(thisConnection.
						getTransactionIsolation());

				int debugLevel = dbUtil.getServerDebugLevel(1);

				if(!level.equalsIgnoreCase("default"))
					msg.send(6 , DBContextUtil.getSPName(),
							-913,new Object[] {defaultLevel});
				else
					msg.send(debugLevel , DBContextUtil.getSPName() ,
							162,new Object[] {defaultLevel});

			}


		}
	}

	public Object lookup(String path) throws NamingException
	{
		// Simple one liner that passes off to the complicated lookup below
		// New name created from path...
		return lookup(new CompositeName(path));
	}

	/**
	 * An empty name returns a new context at this same level rather than looking anything up;
	 * empty leading parts of a longer name are skipped.
	 */
	public Object lookup(Name name) throws NamingException
	{

		// Leading empty components are skipped so the rest of the name is still resolved
		while(name.size() > 1 && name.get(0).equals(""))
			name = name.getSuffix(1);
		// Check that the name is not empty or refers to the current context
		if(name.size() == 0 || name.get(0).equals(""))
		{
			// Return a reference to the current context
			return new DBContextImp(this,rootLevel);
		}

		// Name passed to us is relative to the current context.  Make it relative
		// to the root context and store...
		NameEx lookupName = getFullContext(name);
		String lookupNameString = lookupName.toString();

		// Get the size of the lookup name and split 1st into contexts 2nd name
		// Name you're looking for = ...context/lookupName
		int lookupSize = lookupName.size();
		// The last part of the name is the binding, and everything before it is its context. For
		// example, "a/b/c" splits into context "a/b" and name "c".
		String context = lookupName.getPrefixString(lookupSize -1);  // context
		String contextName = lookupName.getSuffixString(lookupSize -1); // name to find

		int objectType;

		try
		{
			// Get the type of the object to know how to retrieve the data

			objectType = getTypeFromContextName(context,contextName);

			Map properties;

			switch(objectType)
			{
			case TYPE_PROPMAP:
				// Requested object is a Property Map
				String SQL;
				
				Object[] propertyParams;
				// Root-level entries have an empty context, so they need the _ROOT statements,
				// which take one parameter instead of two.
				if(context.length() == 0)
				{
					SQL = getSQL("GET_PROPERTY_MAP_ROOT");
					propertyParams = new Object[] {contextName};
				}
				else
				{
					SQL = getSQL("GET_PROPERTY_MAP");
					propertyParams = new Object[] {context, contextName};
				}
				SQLResultSet result;

				properties = null;
				
				synchronized(selectSyncObject)
				{
					result = dbUtil.executeSQLQuery(selectConnection, SQL,propertyParams);
					try
					{
						properties = dbUtil.recordToMap(result.resultSet);
					}
					finally
					{				
						dbUtil.closeSQLStatement(result);
					}
				}
				return unprotectPasswordKeys(properties);


			case TYPE_CONTAINER:
				// Requested object is a container - return a reference to the current context
				// Before we do that, do a check to make sure it is still there

				// Which statement is requested
				boolean isRoot = false;
				String SQL2;
				if(context.length() == 0)
				{
					SQL2 = getSQL("CHECK_VALID_CONTEXT_ROOT");
					isRoot = true;
				}
				else
					SQL2 = getSQL("CHECK_VALID_CONTEXT");

				Object[] contextParams;

				// Query parameters
				if(!isRoot)
					contextParams = new Object[] {context,contextName};
				else
					contextParams = new Object[] {contextName};

				synchronized(selectSyncObject)
				{
					result = dbUtil.executeSQLQuery(selectConnection, SQL2, contextParams);

					try
					{
						if(!result.resultSet.next())
							throw new JNDINameNotFoundException(-976, new String[]{lookupNameString}, messageHandler);

						String contextValue = result.resultSet.getString(1);


						if(contextValue == null)
							throw new JNDINamingException(-909,
									messageHandler);

						// The stored name is compared ignoring case, so a container lookup matches
						// names that differ only in case.
						if(contextName.equalsIgnoreCase(contextValue))
						{
							return new DBContextImp(this,lookupName);
						}

						throw new JNDINameNotFoundException(-976, new String[]{lookupNameString}, messageHandler);
					}
					catch(SQLException sqle2)
					{
						throw new JNDINameNotFoundException(-976, new String[]{lookupNameString}, messageHandler);				
					}
					finally
					{
						dbUtil.closeSQLStatement(result);				
					}
				}

			case TYPE_TEXTFILE:
			case TYPE_BINARY:
				// Requested object is either a Binary or Text Object
				String textString = null;
				
				String SQL3;
				
				Object[] params;

				// Query parameters
				if(context.length() == 0)
				{			
					SQL3 = getSQL("GET_OBJECT_ROOT");
					params = new Object[] {contextName};				
				}
				else
				{
					SQL3 = getSQL("GET_OBJECT");
					params = new Object[] {context,contextName};			
				}

				synchronized(selectSyncObject)
				{
					result = dbUtil.executeSQLQuery(selectConnection, SQL3, params);

					try
					{
						textString = dbUtil.resultSetToString(result);
					}
					finally
					{
						dbUtil.closeSQLStatement(result);
					}
				}
				// A stored null or empty value is returned as null, not as an empty reference.
				if(textString != null)
				{
					// OK.  We have some kind of result that is not null.
					if(objectType == TYPE_TEXTFILE)
						return new TextArrayRef(textString);
					else
						return new ByteArrayRef(dbUtil.fromHex(textString));
				}
				else
				{
					// Null reference found
					return null;
				}

			default:
				// Return a Not Supported Exception
				throw new JNDIOperationNotSupportedException(-905,
						messageHandler);
			}
		}
		catch(SQLException sqle)
		{
			// catchException always throws, so this return is never reached.
			catchException(sqle);
			return null;
		}
		catch(NameNotFoundException nnfe)
		{
			throw nnfe;
		}
		catch(Exception e)
		{
			NamingException ne = new NamingException(e.getLocalizedMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	public void bind(String path, Object obj) throws NamingException
	{
		// Simple one liner that passes off to the complicated bind below
		// CompositeName is created from path parameter
		bind(new CompositeName(path),obj);
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		// The name must not be empty
		if(name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		// Name passed to us is relative to the current DBContext.  Convert
		// it into something relative to the root context
		NameEx bindName = getFullContext(name);

		try
		{
			// Check type to see if binding already exists
			getTypeFromContextName(bindName);

			// The name is already bound, throw NameAlreadyBoundException
			throw new JNDINameAlreadyBoundException(-975, new String[]{name.toString()}, messageHandler);

		}
		catch(JNDINameNotFoundException nnfe)
		{
			try
			{
				// Name is available to bind

				// Get context path (ie almost all but the last element of name) and 2 parts separately

				// Name to use is made absolute relative to the root naming context
				int bindSize = bindName.size();
				String context = bindName.getPrefixString(bindSize -1);
				String contextName = bindName.getSuffixString(bindSize -1);


				// Verify context path exists

				// Check context passed is a valid container to hold bindings
				getTypeFromContextName(new NameEx(bindName.getPrefix(bindSize -1)));

				// A root-level binding stores a null context in the lookup row.
				if(context.length() == 0)
					context = null;

				int newID = createNewLookupID(newLookupIDConnection,
						createLookupIdSyncObject);

				// Add the new entry to the lookup table
				Object[] propertyParams = new Object[] {new Integer(newID),context,contextName,null};

				// The type is chosen before any row is written, so an unsupported object leaves no
				// lookup row behind. The only types accepted are Map, ByteArrayRef and
				// TextArrayRef.
				if(obj instanceof Map)
					propertyParams[3] = new Integer(TYPE_PROPMAP);
				else if (obj instanceof ByteArrayRef)
					propertyParams[3] = new Integer(TYPE_BINARY);
				else if (obj instanceof TextArrayRef)
					propertyParams[3] = new Integer(TYPE_TEXTFILE);
				else
					throw new JNDIOperationNotSupportedException(-905, messageHandler);
					
				String SQL = getSQL("INSERT_LOOKUP_ID");

				SQLResultSet result;
				synchronized(modifySyncObject)
				{
					// The lookup row and the data rows are written in separate statements. If the
					// data insert fails, the lookup row stays.
					result = dbUtil.executeSQLQuery(modifyConnection, SQL,propertyParams);
					dbUtil.closeSQLStatement(result);
				}

				// Store the object's data according to its type
				if(obj instanceof Map)
				{
					Map props = (Map)obj;
					insertProperties(props,newID);
				}
				else if (obj instanceof ByteArrayRef)
				{
					ByteArrayRef byteArrayRef = (ByteArrayRef) obj;
					putStringInTable(dbUtil.toHex(byteArrayRef.getByteArray()),newID);
				}
				else if (obj instanceof TextArrayRef)
				{
					TextArrayRef textArrayRef = (TextArrayRef) obj;
					putStringInTable(textArrayRef.getText(),newID);
				}
			}
			catch(SQLException sqle)
			{
				catchException(sqle);
			}
			catch(NamingException ne)
			{
				// We have a nested exception
				throw ne;
			}
			catch(Exception e)
			{
				// Some other exception has occurred
				NamingException ne = new NamingException(e.getLocalizedMessage());
				ne.setRootCause(e);
				throw ne;
			}

		}
	}

	public void rebind(String path, Object obj) throws NamingException
	{
		// Simple one liner that passes off to the next complicated rebind below
		// Converts the path name parameter in to CompositeName class
		rebind(new CompositeName(path),obj);
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);


		try
		{
			int currentID;

			try
			{
				// Name passed to us is relative to the current DBContext, convert
				// it to something relative to the root context
				Name fullName = getFullContext(name);
				// Throws nameNotFoundException if name does not exist
				currentID = getIDFromContext(fullName, true);
			}
			catch(JNDINameNotFoundException nnfe)
			{
				// An unbound name is passed to bind. That path checks the parent and type again.
				bind(name,obj); // Ok we do not have an object already to replace - use bind
				return;
			}

			// Delete the data currently associated with the name and rebind

			if(obj instanceof Map)
			{
				// Delete the old maps properties
				Object[] deleteParams = new Object[]{new Integer(currentID)};
				SQLResultSet result;
				
				synchronized(modifySyncObject)
				{
					result = dbUtil.executeSQLQuery(modifyConnection, getSQL("DELETE_PROPERTY_BY_ID"), deleteParams);
					dbUtil.closeSQLStatement(result);				
				}
				
				Map props = (Map)obj;
				insertProperties(props,currentID);
			}
			else if (obj instanceof ByteArrayRef || obj instanceof TextArrayRef)
			{
				// Delete the old object's text
				
				Object[] deleteParams = new Object[]{new Integer(currentID)};
				SQLResultSet result;
				synchronized(modifySyncObject)
				{
					
					result = dbUtil.executeSQLQuery(modifyConnection, getSQL("DELETE_OBJECT_BY_ID"), deleteParams);
					dbUtil.closeSQLStatement(result);				
				}

				// Insert the new binding
				if (obj instanceof ByteArrayRef)
				{
					ByteArrayRef byteArrayRef = (ByteArrayRef) obj;
					putStringInTable(dbUtil.toHex(byteArrayRef.getByteArray()),currentID);
				}
				else
				{
					TextArrayRef textArrayRef = (TextArrayRef) obj;
					putStringInTable(textArrayRef.getText(),currentID);
				}

			}
			else
			{
				// Unsupported object type - return a Not Supported Exception
				throw new JNDIOperationNotSupportedException(-905, messageHandler);
			}

		}
		catch(SQLException sqle)
		{
			catchException(sqle);
		}
		catch(NamingException ne)
		{
			throw ne;
		}
		catch(Exception e)
		{
			NamingException ne = new NamingException(e.getLocalizedMessage());
			ne.setRootCause(e);
			throw ne;
		}

	}

	public void unbind(String path) throws NamingException
	{
		// Simple one liner that passes off to the real unbind
		unbind(new CompositeName(path));
	}

	public void unbind(Name name) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		SQLResultSet result;
		int objectType;

		// Complete name to be used
		// Try and delete the data, look up the type first
		NameEx deleteName = getFullContext(name);

		int deleteSize = deleteName.size();
		String context = deleteName.getPrefixString(deleteSize -1);  // context for name
		String contextName = deleteName.getSuffixString(deleteSize -1); // name to find

		try
		{
			try
			{
				objectType = getTypeFromContextName(context,contextName);
			}
			catch(JNDINameNotFoundException nnfe)
			{
				// Name is not bound!
				return;
			}

			// Containers must be removed with destroySubcontext, which first checks that they are
			// empty.
			if(objectType == TYPE_CONTAINER)
			{
				throw new JNDIOperationNotSupportedException(-906,new Object[] {deleteName.toString()}, messageHandler);
			}

			// ContextType cache no longer valid
			contextTypeCache.clear();
			
			synchronized(modifySyncObject)
			{

				String SQL;
				Object[] deleteParams;

				if(objectType == TYPE_PROPMAP)
				{
					if(context.length() == 0)
					{
						SQL = getSQL("DELETE_ITEMS_ROOT");

						deleteParams = new Object[] {contextName};
					}
					else
					{
						SQL = getSQL("DELETE_ITEMS");

						deleteParams = new Object[] {context, contextName};
					}
					result = dbUtil.executeSQLQuery(modifyConnection, SQL,deleteParams);
				}
				else
				{
					// Delete stored object data
					if(context.length() == 0)
					{
						SQL = getSQL("DELETE_OBJECTS_ROOT");

						deleteParams = new Object[] {contextName};
					}
					else
					{
						SQL = getSQL("DELETE_OBJECTS");

						deleteParams = new Object[] {context, contextName};
					}
					result = dbUtil.executeSQLQuery(modifyConnection, SQL,deleteParams);
				}

				// The data rows are deleted before the lookup row, each under the modify lock.
				// There is no transaction, so a failure in between leaves the lookup row in place.
				dbUtil.closeSQLStatement(result);

				// Delete the reference in the lookup table
				if(context.length() == 0)
				{
					SQL = getSQL("DELETE_LOOKUP_ROOT");

					deleteParams = new Object[] {contextName};
				}
				else
				{
					SQL = getSQL("DELETE_LOOKUP");

					deleteParams = new Object[] {context, contextName};
				}
				result = dbUtil.executeSQLQuery(modifyConnection, SQL, deleteParams);

				dbUtil.closeSQLStatement(result);
				
			}
		}
		catch(SQLException sqle)
		{
			catchException(sqle);
		}
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		// Using a CompositeName class made from the string passed in, call
		// the detailed rename below
		rename(new CompositeName(oldName),new CompositeName(newName));
	}

	public void rename(Name oldName, Name newName) throws NamingException
	{
		// Check to see if they are empty
		if (oldName.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		if (newName.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		// complete name to be used
		NameEx fullOldName = getFullContext(oldName);
		NameEx fullNewName = getFullContext(newName);

		int oldObjectType;
		int oldSize = fullOldName.size();
		int newSize = fullNewName.size();

		// Only renames within the same context are supported, so the paths must have the same
		// depth and the same prefix.
		if(oldSize != newSize)
		{
			throw new JNDIOperationNotSupportedException(-902,
					messageHandler);
		}

		String oldContext = fullOldName.getPrefix(oldSize - 1).toString();
		String oldBinding = fullOldName.getSuffix(oldSize -1).toString();
		String newContext = fullNewName.getPrefix(newSize - 1).toString();
		String newBinding = fullNewName.getSuffix(newSize -1).toString();

		// Make sure that we are not being asked to rename a full context name (both have
		//the same prefix)
		if(!oldContext.equals(newContext))
		{
			throw new JNDIOperationNotSupportedException(-902,
					messageHandler);
		}


		try
		{
			// Check for existence of old name
			try
			{
				oldObjectType = getTypeFromContextName(oldContext,oldBinding);
			}
			catch(JNDINameNotFoundException nnfe)
			{
				NamingException ne = new JNDINameNotFoundException(-976, new String[]{fullOldName.toString()}, messageHandler);
				ne.setRootCause(nnfe);
				throw ne;
			}

			// Throw name not found exception if it is a container since we do not support renames of containers
			if(oldObjectType == TYPE_CONTAINER)
			{
				throw new JNDINameNotFoundException(-976, new String[]{fullOldName.toString()}, messageHandler);
			}

			// Check for existence of new name
			try
			{
				getTypeFromContextName(newContext,newBinding);
				// Old name is found and new name is found!
				throw new JNDINameAlreadyBoundException(-975, new String[]{fullNewName.toString()}, messageHandler);
			}
			catch(JNDINameNotFoundException nnfe)
			{
				// Let's do the rename.  The only thing that we have to change is the lookup
				// table.

				String SQL = getSQL("RENAME_BINDING");

				// Only the lookup table changes, so the bound data keeps its ID.
				Object[] renameParams = new Object[] {newBinding,oldContext,oldBinding};
				SQLResultSet result;
				synchronized(modifySyncObject)
				{
					result = dbUtil.executeSQLQuery(modifyConnection, SQL, renameParams);

					try
					{
						if(result.getRecordsEffectedCount() > 1)
							msg.send(5, DBContextUtil.getSPName(),-901);
						else if(result.getRecordsEffectedCount() == 0)
							msg.send(5, DBContextUtil.getSPName(), -900);
						else
						{
							
							// we exist in the contextType Cache
							contextTypeCache.remove(oldContext + "/" + oldBinding);
							
							contextTypeCache.put(newContext + "/" + newBinding,new Integer(oldObjectType));
						}
					}
					finally
					{
						dbUtil.closeSQLStatement(result);
					}
				}
			}
		}
		catch(SQLException sqle)
		{
			catchException(sqle);
		}
	}

	public NamingEnumeration list(String path) throws NamingException
	{
		// Simple one liner that passes off to the real list
		return list(new CompositeName(path));
	}

	public NamingEnumeration list(Name name) throws NamingException
	{
		NamingEnumeration en = null;

		// Name is relative to current DBContext, need it relative to the root
		NameEx listName = getFullContext(name);

		// Check to make sure that the name is an valid context
		if(getTypeFromContextName(listName) != TYPE_CONTAINER)
		{
			throw new JNDINotContextException(-970, new String[]{name.toString()}, messageHandler);
		}

		try
		{
			String listString = listName.toString();
			synchronized(selectSyncObject)
			{
				SQLResultSet result;
				// The empty root path uses a statement with no parameters.
				if(listString == null || listString.equals(""))
				{
					String SQL = getSQL("GET_LIST_STRING_ROOT");
					result = dbUtil.executeSQLQuery(selectConnection, SQL, null);
				}
				else
				{
					String SQL = getSQL("GET_LIST_STRING");

					Object[] params = new Object[] {listString};
					result = dbUtil.executeSQLQuery(selectConnection, SQL, params);
				}

				try
				{
					en = dbUtil.recordToNamingEnumeration(result);
				}
				finally
				{
					dbUtil.closeSQLStatement(result);
				}
			}
		}
		catch(SQLException sqle)
		{
			catchException(sqle);
		}


		return en;
	}

	public NamingEnumeration listBindings(String path) throws NamingException
	{
		// Simple one liner
		return listBindings(new CompositeName(path));
	}

	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		// parse the name and call the correct sub method
		// is this a bookmark request?
		if(name.isEmpty()) {
			// Throw an exception
			throw new JNDIInvalidNameException(-907, messageHandler);
		}

		NamingEnumeration enumeration;
		// Only these two fixed first parts are understood. Any other name fails with -903.
		if(name.get(0).equals("zalnenex_optimized_jndi_bookmark_search"))
		{
			enumeration = processBookmarkLookup(name);
		}
		else if (name.get(0).equals("zalnenex_optimized_jndi_application_search"))
		{
			enumeration = processApplicationLookup(name);
		}
		// other types of lookup go here
		else {

			throw new JNDINamingException(-903, messageHandler);
		}

		return enumeration;	
	}
	
	
	private NamingEnumeration processBookmarkLookup(Name name) throws NamingException
	{
		NamingEnumeration en = null;

		String SQL = getSQL("GET_BOOKMARKS_BY_VIS");
		SQLResultSet result = null;

		// Queries strip the search prefix
		Name bookmarkArea = name.getSuffix(1);
		String bookmarkAreaStr = bookmarkArea.toString();
		// An empty statement means it could not be loaded, and this is reported as an invalid
		// name.
		if("".equals(SQL)) {
			// Throw an exception
			throw new JNDIInvalidNameException(-907, messageHandler);
		}

		// This is a prefix pattern over everything below the area. For example, area "x/y" gives
		// "x/y/%".
		Object propertyParams[] = {bookmarkAreaStr+"/%"};
		synchronized(selectSyncObject)
		{
			try
			{
				result = dbUtil.executeSQLQuery(selectConnection, SQL,propertyParams);
				en = dbUtil.bookmarkRecordToNamingEnumeration(result);
			}
			catch(SQLException sqle)
			{

				catchException(sqle);
			}	
			finally
			{
				dbUtil.closeSQLStatement(result);
			}
		}
		return en;
	}
	
	private NamingEnumeration processApplicationLookup(Name name) throws NamingException
	{
		NamingEnumeration en = null;

		String SQL = getSQL("GET_APPLICATIONS_BY_VIS");
		SQLResultSet result = null;

		// Queries strip the search prefix
		Name bookmarkArea = name.getSuffix(1);
		String bookmarkAreaStr = bookmarkArea.toString();
		if("".equals(SQL)) {
			// Throw an exception
			throw new JNDIInvalidNameException(-907, messageHandler);
		}

		Object propertyParams[] = {bookmarkAreaStr+"/%"};
		synchronized(selectSyncObject)
		{
			try
			{
				result = dbUtil.executeSQLQuery(selectConnection, SQL,propertyParams);
				en = dbUtil.applicationRecordToNamingEnumeration(result, bookmarkArea);
			}
			catch(SQLException sqle)
			{

				catchException(sqle);
			}	
			finally
			{
				dbUtil.closeSQLStatement(result);
			}
		}
		return en;
	}
	

	public void destroySubcontext(String path) throws NamingException
	{
		// Simple one liner calls the Name based destroySubcontext
		destroySubcontext(new CompositeName(path));
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);


		// Name to use is made absolute relative to the root naming context
		NameEx destroyName = getFullContext(name);

		// Verify that the context is empty
		if(getContextBindCount(destroyName) > 0)
		{
			throw new JNDIContextNotEmptyException(-971, new String[]{destroyName.toString()}, messageHandler);
		}
		
		// ContextType cache no longer valid
		contextTypeCache.clear();

		// Delete any reference in the look up table
		String SQL;
		int destroySize = destroyName.size();
		String context = destroyName.getPrefixString(destroySize -1);  // context for name
		String contextName = destroyName.getSuffixString(destroySize -1); // name to find

		Object[] deleteParams;
		if(context.length() == 0)
		{
			SQL = getSQL("DELETE_PROPERTY_LOOKUP_CONTEXT_ROOT");

			deleteParams = new Object[] {contextName};
		}
		else
		{
			SQL = getSQL("DELETE_PROPERTY_LOOKUP_CONTEXT");

			deleteParams = new Object[] {context, contextName};
		}
		try
		{
			SQLResultSet result;
			
			synchronized(modifySyncObject)
			{
				result = dbUtil.executeSQLQuery(modifyConnection, SQL,deleteParams);
	
				dbUtil.closeSQLStatement(result);
			}
		}
		catch(SQLException sqle)
		{
			catchException(sqle);
		}
	}

	public Context createSubcontext(String path) throws NamingException
	{
		// Simple one liner calls the real createSubContext

		return createSubcontext(new CompositeName(path));
	}

	public Context createSubcontext(Name name) throws NamingException
	{
		// Check that the name is not empty
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		// Name to use is made absolute relative to the root naming context
		NameEx newContext = getFullContext(name);

		// Put the new context in to the table if it does not already exist
		int newContextSize = newContext.size();
		Name subContext = newContext.getPrefix(newContextSize -1);
		// This checks that the parent context exists. Name-not-found reaches the caller directly.
		getIDFromContext(subContext,false); // Check to see if the parent exists

		try
		{
			// Check to see if the new name already exists
			getIDFromContext(newContext,false);

			// The NameNotFoundException has not been thrown
			// Throw the name already bound exception
			throw new JNDINameAlreadyBoundException(-975, new String[]{newContext.toString()}, messageHandler);

		}
		catch(JNDINameNotFoundException nnfe)
		{
			// Good this is the exception we want to get in the situation
			// There is not an existing context with this name
			// Context can be added
			String context = newContext.getPrefixString(newContextSize -1);  // context for name
				String contextName = newContext.getSuffixString(newContextSize -1); // name to add
				if(context.length() == 0)
					context = null;
				else if(context.length() > lookupContextSize)
				{
					throw new JNDILimitExceededException(-963,new Object[] { new Integer(lookupContextSize), context , new Integer(context.length())}, messageHandler);

				}
				
				// Check name against naming limits
				if(contextName.length() > lookupNameSize)
				{
					throw new JNDILimitExceededException(-963,
							new Object[] {new Integer(lookupNameSize), contextName,new Integer(contextName.length())}, messageHandler);
				}
	
				try
				{
				int newID = createNewLookupID(newLookupIDConnection,
						createLookupIdSyncObject);
	
				// Add the context to the lookup table
				Object[] lookupParams = new Object[] {new Integer(newID),context, contextName, new Integer(TYPE_CONTAINER)};
				String SQL = getSQL("INSERT_LOOKUP_ID");

				SQLResultSet result;
				
				synchronized(modifySyncObject)
				{
					result = dbUtil.executeSQLQuery(modifyConnection, SQL,lookupParams);
					
					dbUtil.closeSQLStatement(result);
				}
				}
				catch(SQLException sqle)
				{
					catchException(sqle);
				}
		}
		// This runs even after a SQL error is rethrown by catchException. Only the normal path
		// gets here.
		return new DBContextImp(this,newContext);
	}

	/**
	 * The locks are taken in the order select, lookup-ID, modify. Any other code that nests them
	 * should keep this order so it cannot deadlock against close.
	 */
	public void close() throws NamingException
	{
		// Close cached prepared statements
		synchronized(selectSyncObject)
		{
			synchronized(createLookupIdSyncObject)
			{			
				synchronized(modifySyncObject)
				{
					super.close();
					
						dbUtil.closePreparedStatements();
						
						// Close the connections and clear the context type cache
						closeConnection(selectConnection);
						closeConnection(newLookupIDConnection);
						closeConnection(modifyConnection);
						// The connections and cache are shared with every sub context made from
						// this one, so closing any of them closes them for all.
						contextTypeCache.clear();
				}
			}
		}

		
	}

	public Hashtable getEnvironment() throws NamingException
	{
		Hashtable clonedEnv = super.getEnvironment();
		
		// Add a few extra properties that give the client information about the 
		// underlying JNDI service
		
		try {
		String schema = dbUtil.getSchema(selectConnection,dbName,env);
		
		clonedEnv.put("schema", schema);
		clonedEnv.put("newLookupRetries",new Integer(newLookupRetries));
		
			String cacheStr = "none";
			if( dbUtil.preparedStatements != null){
				cacheStr = new StringBuffer().append("Object: ").append(dbUtil.preparedStatements.hashCode()).append("; size: ").append(dbUtil.preparedStatements.size()).toString();
			}
			clonedEnv.put("cachestatements",cacheStr);
		
		} catch (SQLException e) {
			msg.send(6,DBContextUtil.getSPName(), e);
		}
		return clonedEnv;
	}

	private void closeConnection(Connection aConnection)
	{
		// close the passed in connection
		try
		{
			aConnection.close();
		}
		catch(SQLException sqle)
		{
			int level = dbUtil.getServerDebugLevel(1);
			msg.send(level, DBContextUtil.getSPName(), -927, null, sqle);
		}
		catch(Throwable t)
		{
			msg.send(6, DBContextUtil.getSPName(), t);
		}
	}

	private void insertProperties(Map properties, int propertyID) throws SQLException,
	NamingException
	{

		// Check for password keys and substitute if any were found
		properties = protectPasswordKeys(properties);

		synchronized(modifySyncObject)
		{
			// Check that the properties in the map are valid
			if(properties == null || properties.size() == 0)
				return;

			// Convert the key into an integer for the table
			Integer propertyIDString =  new Integer(propertyID);

			// Insert each property as a separate tuple in table
			Iterator iter = properties.keySet().iterator();
			String property;
			String value;
			SQLResultSet result = null;
			Object[] insertParams = new Object[4];
			// Disable auto commit on modify connection so all updates are done
			// within a single commit
			modifyConnection.setAutoCommit(false);

			try 
			{
				while(iter.hasNext()) 
				{
					property = (String) iter.next();
					// Null keys are skipped. A key longer than the PROPERTY column aborts the
					// whole map.
					if (property == null) 
					{
						continue;
					}
	
					// Check length of property against naming cap
					if(property.length() > MapPropertySize)
					{
						throw new JNDILimitExceededException(-963, new Object[] {new Integer(MapPropertySize),property,new Integer(property.length())}, messageHandler);
					}
	
					// Values must be Strings, or the cast fails. Escaping happens before
					// splitting, so chunk sizes count the escaped text.
					value = (String) properties.get(property);
	
					// Encode the data so it can be inserted into the database without problems
					if(value != null)
					{
						value = dbUtil.escape(value);
					}
	
					// Split string in to smaller strings for inserting in chunks as applicable
					String[] values = null;
					// Values are split to fit the VALUE column in the repository's encoding. If
					// the encoding is not supported, the exception is swallowed and whatever the
					// splitter produced is used.
					StringSplitter split = new StringSplitter(value, getEncoding(), mapValueSize);
					try {
						split.processString();
					} catch (UnsupportedEncodingException e) {
					}
					values = split.getStrings();
	
					for(int i=0; i< values.length; i++)
					{
						String propValue = values[i];
						String insertSQL;
	
						// Consolidate parameters in to a array to be handed off to executeSQLQuery
						insertParams[0] = propertyIDString;
						insertParams[1] = property;
						// The chunk index orders the pieces so they can be joined again. For
						// example, a value split in 3 gives rows 0, 1 and 2 under the same key.
						insertParams[2] = new Integer(i);
						// Empty chunks are stored as SQL NULL.
						if(propValue.length() == 0)
						{
							insertParams[3] = null;
						}
						else
							insertParams[3] = propValue;
						try
						{
							insertSQL = getSQL("INSERT_PROPERTY_MAP");
							result = dbUtil.executeSQLQuery(modifyConnection, insertSQL, insertParams);
						}
						finally
						{
							dbUtil.closeSQLStatement(result);
						}
					}
				}
				// Commit all the updates
				modifyConnection.commit();
			}
			catch(SQLException sqle)
			{
				// A sql exception occurred - rollback the property map updates
				try
				{
					modifyConnection.rollback();
				}
				catch(SQLException sqle2)
				{
					// Nothing to do
				}
	
				// rethrow the exception
				throw sqle;
			}
			finally
			{
				// Reenable auto commit
				modifyConnection.setAutoCommit(true);
			}
		}
	}

	/**
	 * A null or empty string writes no rows, so a lookup of it gives null.
	 */
	private void putStringInTable(String theString, int propertyID) throws SQLException,NamingException
	{
		if(theString == null || theString.length() == 0)
			return;

		Integer propertyIDString = new Integer(propertyID);
		String SQL;
		String[] values = new String[0];
		StringSplitter split = new StringSplitter(theString, getEncoding(), objectsValueSize);
		try {
			split.processString();
		} catch (UnsupportedEncodingException e) {
		}
		values = split.getStrings();
		
		// Consolidate parameters in to a array to be handed off to executeSQLQuery
		Object[] insertParams = new Object[3];
		SQLResultSet result = null;
		for(int i=0; i< values.length; i++)
		{
			String propValue = values[i];
			insertParams[0] = propertyIDString;
			insertParams[1] = new Integer(i);
			if(propValue.equals(""))
			{
				insertParams[2] = null;
			}
			else
				insertParams[2] = propValue;

			SQL = getSQL("INSERT_OBJECT");

			// Each chunk is written under autocommit. Unlike property maps, a failure here leaves
			// the earlier chunks stored.
			synchronized(modifySyncObject)
			{
				try
				{
					result = dbUtil.executeSQLQuery(modifyConnection,SQL,insertParams);
				}
				finally
				{
					dbUtil.closeSQLStatement(result);
				}
			}
		}
	}

	private NameEx getFullContext(Name context)
	{
		// Returns the complete path for a name including root context
		// This is done by creating a composite name based on the parameter
		// prepending the root level to it.


		CompositeName newBinding = (CompositeName)(context.clone());

		try
		{
			// The context does not include the root binding
			newBinding.addAll(0,rootLevel);
		}
		catch(InvalidNameException ine)
		{
			// We can safely ignore this because we cloned the original binding
			// and rootLevel is a valid name

			// This exception should never happen
			msg.send(6, DBContextUtil.getSPName(), -977, null, ine);

		}
		// Return a NameEx version of the merged name
		return new NameEx(newBinding);
	}

	/**
	 * Hands out lookup IDs by reading the stored counter and writing counter + 1 in one
	 * serializable transaction. The caller's lock is held for the whole loop, so only one thread
	 * in this JVM reserves an ID at a time.
	 */
	protected int createNewLookupID(Connection conn, Object lockObject) throws NamingException
	{
		synchronized (lockObject)
		{
			NamingException e = null;

			// The isolation level is saved before switching to SERIALIZABLE with autocommit off,
			// so that the finally block can put the connection back the way other callers expect
			// it.
			int currentLevel = createNewLookupID_prepareTransactionIsolation(conn);

			try
			{
				// Up to 100 tries to get a new lookup id
				for(int i = 0;i < 100;i++)
				{

					// Sequel statements
					try
					{
						int returnValue = createNewLookupID_getCurrentValue(conn);

						// The value returned to the caller is the one read, and the stored counter
						// becomes one higher. For example, a read of 41 binds ID 41 and leaves 42
						// for the next caller.
						createNewLookupID_updateValue(conn, returnValue);

						// return the new value
						return returnValue;
					}
					catch(NamingException ne)
					{
						// A naming exception occurred - no current lookup value was found
						// So that our finally executes we catch the exception and raise it later
						createNewLookupID_waitAndRollback(conn);

						newLookupRetries++;

						e = ne;
					}
					catch(SQLException ex)
					{
						// A SQL error has occurred
						// Was unable to get a new value
						// Wait a short time and roll back before retrying
						createNewLookupID_waitAndRollback(conn);

						newLookupRetries++;

						// Convert the exception
						NamingException ne = new NamingException(ex.getClass().getName() + ": " +  ex.getLocalizedMessage() );
						ne.setRootCause(ex);

						e = ne;
					}
				}
			}
			finally
			{
				// This runs on every exit path, including the successful return inside the loop,
				// so autocommit is always turned back on.
				createNewLookupID_revertTransactionIsolation(conn, currentLevel);
			}

			// We have tried 100 times and have been unable to get a new value
			// Something bad has happened
			if(e != null)
			{
				throw e;
			}
		}

		// We have tried 100 times and have been unable to get a new value
		// raise a generic NamingException
		throw new NamingException();

	}

	private void createNewLookupID_revertTransactionIsolation(Connection conn, int currentLevel)
	{
		// Finally block to reset the transaction isolation level and database auto commit
		// in case we throw an exception

		// re-enable autocommit
		try
		{
			conn.setAutoCommit(true);
		}
		catch(SQLException sqle2)
		{
			int level = dbUtil.getServerDebugLevel(6);
			msg.send(level, DBContextUtil.getSPName(), -927, null, sqle2);
		}

		// Change isolation level to the 'usual' level
		try
		{
			dbUtil.setTransactionIsolationLevel(conn,currentLevel);
		}
		catch(SQLException sqle2)
		{
			int level = dbUtil.getServerDebugLevel(6);
			msg.send(level, DBContextUtil.getSPName(), -927, null, sqle2);
		}
		catch(NamingException ne)
		{
			int level = dbUtil.getServerDebugLevel(6);
			msg.send(level, DBContextUtil.getSPName(), ne);
		}
	}

	private int createNewLookupID_prepareTransactionIsolation(Connection conn) throws NamingException
	{
		try
		{
			// Save the current transaction isolation level
			int currentLevel = conn.getTransactionIsolation();

			// Disable autocommit
			conn.setAutoCommit(false);

			dbUtil.setTransactionIsolationLevel(conn,Connection.TRANSACTION_SERIALIZABLE);

			return currentLevel;
		}
		catch(SQLException sqle)
		{
			// A db Error has occurred trying to change the transaction isolation level
			// Return a naming exception
			NamingException ne =  new NamingException(sqle.getClass().getName() + ": " + sqle.getLocalizedMessage());
			ne.setRootCause(sqle);
			throw ne;
		}

	}

	private void createNewLookupID_updateValue(Connection conn, int returnValue) throws SQLException
	{
		// we have a legit return value from the get new lookup id
		// now we have to update it

		// SQL to update the current lookup id value
		String updateLookup = getSQL("UPDATE_LOOKUP_VALUE_ID");

		int level = dbUtil.getServerDebugLevel(1);
		msg.send(level, DBContextUtil.getSPName(), 163, new Object[] {updateLookup});

		PreparedStatement pUpdateIdStatement = conn.prepareStatement(updateLookup);

		// Set the next value as first parameter
		pUpdateIdStatement.setInt(1,returnValue + 1);

		// Update the database
		pUpdateIdStatement.executeUpdate();

		// Cleanup SQL
		pUpdateIdStatement.close();

		// We have the new lookup id
		// Commit the changes
		conn.commit();

	}

	private int createNewLookupID_getCurrentValue(Connection conn) throws SQLException, JNDIConfigurationException
	{
		// Get the current lookup id from the table
		int level = dbUtil.getServerDebugLevel(1);
		msg.send(level, DBContextUtil.getSPName(), 163, new Object[] {getSQL("GET_NEW_LOOKUP_ID")});

		PreparedStatement pGetLookupIdStatement = conn.prepareStatement(getSQL("GET_NEW_LOOKUP_ID"));

		// Return retrieved number
		// If there is nothing there we have a problem -
		// We are at a critical error - throw a configuration exception
		ResultSet rs = pGetLookupIdStatement.executeQuery();
		// No row in the counter table means the repository is not initialised. This raises a
		// naming exception, which the retry loop treats like any other failure.
		if(!rs.next())
		{
			// no information found - get ready to throw an exception
			// Throw configuration exception
			throw new JNDIConfigurationException(-920, new String[]{"abx_lookup_values"}, messageHandler);
		}

		int returnValue = rs.getInt(1);

		rs.close();

		pGetLookupIdStatement.close();

		return returnValue;
	}

	/**
	 * Failures here are swallowed so that the retry loop keeps going. An interrupted sleep also
	 * skips the rollback.
	 */
	private void createNewLookupID_waitAndRollback(Connection conn)
	{
		// Was unable to get a new value
		// Wait a short time, then roll back
		try
		{
			Thread.sleep(2000);
			conn.rollback();
		}
		catch(Exception t)
		{
			// ignore
		}
	}

	private int getTypeFromContextName(NameEx name) throws JNDINameNotFoundException
	{
		int size = name.size();

		// A name of size zero is the root, which is always a container.
		if (size == 0)
		{
			// Original name passed in was blank - special case handled here specifically
			return getTypeFromContextName("","");
		}
		else
		{
			String context = name.getPrefixString(size -1);
			String contextName = name.getSuffixString(size -1);

			return getTypeFromContextName(context,contextName);
		}
	}

	/**
	 * Results are cached under the key "context/name". For example, context "a/b" and name "c"
	 * give the key "a/b/c". Callers that clear or edit the cache must use the same key form.
	 */
	private int getTypeFromContextName(String context, String contextName) throws JNDINameNotFoundException
	{
		// Determine the type of context passed in - used when we are wanting
		// to return just data type of context
		if(context.equals("") && contextName.equals(""))
			return TYPE_CONTAINER;  // Special case - find root

		StringBuffer sb = new StringBuffer(300);
		sb.append(context);
		sb.append('/');
		sb.append(contextName);
		String contextKey = sb.toString();
		Integer typeInt;

		// look for context type in cache
		if((typeInt = (Integer) contextTypeCache.get(contextKey)) != null)
		{
			return typeInt.intValue();
		}
		else
		{
			int type;

			try
			{
				boolean isRoot = false;
				PreparedStatement pTypeStatement;
				String SQL;

				// Optimize lookups based on the fact that a context
				// has been supplied or not

				if(context == null || context.equals(""))
				{
					// root level lookup
					SQL = getSQL("GET_LOOKUP_TYPE_ROOT");

					isRoot = true;
				}
				else
					SQL= getSQL("GET_LOOKUP_TYPE");

				// Let the user know what sql command is being executed
				int level = dbUtil.getServerDebugLevel(1);
				msg.send(level, DBContextUtil.getSPName(), 163, new Object[] {SQL});

				// Lock the select connection
				synchronized(selectSyncObject)
				{
					// Create a prepared statement
					pTypeStatement = selectConnection.prepareStatement(SQL);

					if(!isRoot)
					{
					// Put the string to insert in question mark
					pTypeStatement.setString(1, context);
					pTypeStatement.setString(2, contextName);
					}
					else
					{
						// root
						pTypeStatement.setString(1, contextName);
					}

					
					ResultSet rs = pTypeStatement.executeQuery();

					// Return retrieved number or throw a missing name found exception
					try
					{
						if(!rs.next())
							throw new JNDINameNotFoundException(-976, new String[]{context + "/" + contextName}, messageHandler);

						type = rs.getInt(1);
					}
					finally
					{
						// Clean things up
						rs.close();
						// Close statement
						pTypeStatement.close();
					}
				}
			}
			catch(SQLException sqle)
			{
				// A SQL failure is reported as name-not-found. Callers such as bind and
				// createSubcontext therefore treat a database error as "free to use".
				msg.send(0, DBContextUtil.getSPName(),
						-927,null,sqle);
				throw new JNDINameNotFoundException(-976, new String[]{context + "/" + contextName}, messageHandler);
			}
			
			// add to cache - we build cache on the fly as we encounter questions as opposed to loading
			// it all on startup
			if(contextTypeCache.size() >= contextTypeCacheMaxSize)
			{
				// Delete all references to contexts in the cache as we do not want to worry about aging
				contextTypeCache.clear();
			}
			contextTypeCache.put(contextKey,new Integer(type));



			return type;
		}
	}

	/**
	 * With isBinding true, the ID of the last part is looked up as a binding. With false, the
	 * _CONTEXT_ statements are used to look it up as a context.
	 */
	private int getIDFromContext(Name context, boolean isBinding) throws JNDINameNotFoundException
	{
		// Get the type of an item passed to us and return the ID for the
		// given value or throw a NameNotFoundException

		// the isBinding parameter determines if we are looking for the ID of
		// the name at the tail of the name(true) or the list of contexts in the
		// prefix of the tail should we only be searching one level deep (false)

		// Return a context only if it is a valid context
		if(context.size() == 0)
			return TYPE_CONTAINER;

		try
		{
			int ID;
			PreparedStatement pLookupIdStatement;
			boolean isRoot = false;

			int lookupSize;
			String contexts;
			String contextsName;

			lookupSize = context.size();
			contexts = context.getPrefix(lookupSize - 1).toString();
			contextsName = context.getSuffix(lookupSize - 1).toString();


			// Pick the appropriate search string for the object being looked up
			String SQL;
			if(isBinding)
			{
				// Name being searched for is at the end of the list
				if(contexts == null || contexts.equals(""))
				{
					// root level lookup
					SQL = getSQL("GET_LOOKUP_ID_ROOT");

					isRoot = true;
				}
				else
					SQL = getSQL("GET_LOOKUP_ID");

			}
			else
			{
				// Name being searched for is in the list of contexts
				if(contexts == null || contexts.equals(""))
				{
					// root level lookup
					SQL = getSQL("GET_CONTEXT_ID_ROOT");

					isRoot = true;
				}
				else
					SQL = getSQL("GET_CONTEXT_ID");

			}

			// Lock the select connection
			synchronized(selectSyncObject)
			{
				// Create a prepared statement
				pLookupIdStatement = selectConnection.prepareStatement(SQL);

				// Let the user know what sql command is being executed
				int level = dbUtil.getServerDebugLevel(1);
				msg.send(level, DBContextUtil.getSPName(), 163, new Object[] {SQL});

				if(!isRoot)
				{
				// Put the string to insert in question mark
				pLookupIdStatement.setString(1, contexts);
				pLookupIdStatement.setString(2, contextsName);
				}
				else
				{
					// root
					pLookupIdStatement.setString(1, contextsName);
				}
				msg.send(level,DBContextUtil.getSPName(),164,new Object[] {"1",contexts});
				msg.send(level,DBContextUtil.getSPName(),164,new Object[] {"2",contextsName});

				ResultSet rs = pLookupIdStatement.executeQuery();

				// Return retrieved number or throw a missing name found exception
				try
				{
					if(!rs.next())
					{
						throw new JNDINameNotFoundException(
								-976,
								new String[]{context.toString()},
								messageHandler);
					}
					ID = rs.getInt(1);
				}
				finally
				{
					// Clean things up
					rs.close();
					// Close statement
					pLookupIdStatement.close();
				}
			}
			return ID;
		}
		catch(SQLException sqle)
		{
			msg.send(0, DBContextUtil.getSPName(),-927,null,sqle);
			throw new JNDINameNotFoundException(-976, new String[]{context.toString()}, messageHandler);
		}

	}

	private int getContextBindCount(Name context)
	{
		int ID = -1;
		try
		{
			PreparedStatement pBindCountStatement;
			String SQL = getSQL("CHECK_CONTEXT_CONTENTS");

			// Let the user know what sql command is being executed
			int level = dbUtil.getServerDebugLevel(1);
			msg.send(level, DBContextUtil.getSPName(),
					163, new Object[] {SQL});

			// Lock the select connection
			synchronized(selectSyncObject)
			{
				// Create a prepared statement and insert the string
				pBindCountStatement = selectConnection.prepareStatement(SQL);

				pBindCountStatement.setString(1,context.toString());

				ResultSet rs = pBindCountStatement.executeQuery();

				// Return retrieved number
				try
				{
					if(rs.next())
						ID = rs.getInt(1);
				}
				finally
				{
					// Clean things up
					rs.close();
					pBindCountStatement.close();
				}
			}
		}
		catch(SQLException sqle)
		{
			// An exception did occur
			int level = dbUtil.getServerDebugLevel(1);
			msg.send(level, DBContextUtil.getSPName(),
					-927, null, sqle);

		}
		return ID;
	}

	/**
	 * This always throws. A SQL or other exception is wrapped with its root cause kept, and a
	 * naming exception is rethrown as it is.
	 */
	private void catchException(Exception e) throws NamingException
	{
		// Catch a SQLException or other exception that occurred
		int level = dbUtil.getServerDebugLevel(1);
		if(e instanceof SQLException)
		{	
			msg.send(level, DBContextUtil.getSPName(), -927,null,e);
			
			NamingException ne = new NamingException(e.getLocalizedMessage());
			ne.setRootCause(e);
			throw ne;
		}
		else if (e instanceof NamingException)
		{
			// A nested exception occurred
			msg.send(level, DBContextUtil.getSPName(), -977,null,e);
			
			throw (NamingException) e;
		}
		else
		{
			// Some other exception has occurred
			msg.send(level, DBContextUtil.getSPName(), -977,null,e);
			
			NamingException ne = new NamingException(e.getLocalizedMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * The statement file is loaded only once. Its path is "fileroot", with a separator added if it
	 * has none, followed by "commandfile".
	 */
	private synchronized void getSQLFile() throws NamingException
	{
		// Only get it once - it can get reinitialized later
		if(SQLStatements != null)
			return;

		// Get the list of commands from the configured command file

		String fileName = (String) env.get("fileroot");

		// Verify that the directory is configured
		if(fileName == null)
		{
			// throw a configuration exception that we cannot get the property file
			throw new JNDIConfigurationException(-917, new Object[] {fileName} ,messageHandler);
		}

		// Let's make sure we have a trailing separator on the directory
		if (!fileName.endsWith(File.separator))
			// No trailing separator - add it
			fileName = fileName + File.separator;

			// Build the file name
			fileName = fileName + (String) env.get("commandfile");

			// Load the SQL statements from the file
			try
			{
				// Load the file
				SQLStatements = new SPMap(fileName,getEncoding());

				prependSchema();
				// file easily loaded;
				return;
			}
			catch(FileNotFoundException fnfe)
			{
				// We were unable to find the file for some reason
				NamingException ne = new JNDIConfigurationException(-917, new Object[] {fileName},messageHandler);
				ne.setRootCause(fnfe);
				throw ne;
			}
			catch(Exception e)
			{
				// We may have a nested exception lets thrown that
				NamingException ne = new NamingException(e.getLocalizedMessage());
				ne.setRootCause(e);
				throw ne;
			}
	}

	/**
	 * Each table name that follows a space gets the schema prefixed. For example, " ABX_LOOKUP"
	 * becomes " S.ABX_LOOKUP" when the schema is S.
	 */
	private void prependSchema()
	{
		if(SQLStatements == null)
			return;

		SPMap newMap;

		String value;
		String table;
		String key;
		String schema = (String)env.get("schema");

		// Don't add a schema if we don't have a name
		if(schema == null || schema.length() == 0)
			return;

		newMap = new SPMap();

		Iterator iter = SQLStatements.keySet().iterator();

		while(iter.hasNext())
		{
			key = (String)iter.next();
			value = (String)SQLStatements.get(key);

			for(int i=0; i<dbUtil.zalnenexTables.length; i++ )
			{
				table = dbUtil.zalnenexTables[i];
				
				
				value = SPMap.replace(value," " + table," " + schema + "." + table);
			}

			newMap.put(key,value);
		}
		SQLStatements = newMap;
		return;
	}

	/**
	 * Every failure, whether a load error, a missing key or an empty statement, returns "" after
	 * logging. Callers see it only when the query fails or when they test for "".
	 */
	private String getSQL(String sqlConst)
	{
		synchronized(sqlFileSyncObject)
		{
			if(SQLStatements == null)
			{
				try
				{
					getSQLFile();
				}
				catch(NamingException e)
				{
					// bad.
					msg.send(6,DBContextUtil.getSPName(), -918);
					return "";
				}
			}
		}

		String SQL;
		try {
			SQL = (String)SQLStatements.get(sqlConst);
		} catch (Exception e) {
			return "";
		}

		if(SQL == null || SQL.length() == 0)
		{
			msg.send(6, DBContextUtil.getSPName(), -919);
			return "";
		}

		return SQL;
	}

	/**
	 * These column sizes set the length limits and the chunk sizes for the whole session.
	 */
	private void setColumnLimits(Map columns)
	{

		TableStructure struct;

		// Context space
		struct = (TableStructure) columns.get("ABX_LOOKUP.CONTEXT");
		lookupContextSize = struct.getColumnSize();

		// Name space
		struct = (TableStructure) columns.get("ABX_LOOKUP.NAME");
		lookupNameSize = struct.getColumnSize();

		// Property space
		struct = (TableStructure) columns.get("ABX_PROPERTY_MAP.PROPERTY");
		MapPropertySize = struct.getColumnSize();

		// Property value space
		struct = (TableStructure) columns.get("ABX_PROPERTY_MAP.VALUE");
		mapValueSize = struct.getColumnSize();

		// Object value space
		struct = (TableStructure) columns.get("ABX_OBJECTS.VALUE");
		objectsValueSize = struct.getColumnSize();
	}



	/**
	 * Checks on MSSQL whether the column types (varchar or nvarchar) match
	 * the sendStringParametersAsUnicode setting.
	 */
	protected void checkMSSQLNVarchar(Map columns, String URLConn, Properties props)
	{

		// Check to see if we are not on MSSQL - if not return - no problems;
		if(dbName.indexOf("Microsoft") < 0)
			return;

		// try and get the sendStringParametersAsUnicode setting
		boolean paramsAsUnicode = true;

		String param;

		// An explicit connection property wins over the URL. Parameters are treated as Unicode
		// unless one of them says false.
		if(props.getProperty("sendStringParametersAsUnicode")!=null)
		{
			paramsAsUnicode = Boolean.valueOf(props.getProperty("sendStringParametersAsUnicode")).booleanValue();

		}
		else
		{

			// try and find the sendStringParametersAsUnicode in the URLConn property
			try
			{
				Pattern p = Pattern.compile("(?i)sendStringParametersAsUnicode=(\\w+)");
				Matcher m = p.matcher(URLConn);

				if(m.find())
				{
					// Group 1 should be the return value
					param = m.group(1);

					if(Boolean.valueOf(param).booleanValue() == false)
						paramsAsUnicode = false;
				}

			}
			catch(Exception e)
			{
				// bad.
				msg.send(6,DBContextUtil.getSPName(), e);
			}
		}

		TableStructure struct;

		// Check column types in turn

		struct = (TableStructure) columns.get("ABX_LOOKUP.CONTEXT");
		checkMSSQLNVarcharColumn(struct,"ABX_LOOKUP.CONTEXT",paramsAsUnicode);

		// Name space
		struct = (TableStructure) columns.get("ABX_LOOKUP.NAME");
		checkMSSQLNVarcharColumn(struct,"ABX_LOOKUP.NAME",paramsAsUnicode);

		// Property space
		struct = (TableStructure) columns.get("ABX_PROPERTY_MAP.PROPERTY");
		checkMSSQLNVarcharColumn(struct,"ABX_PROPERTY_MAP.PROPERTY",paramsAsUnicode);

		// Property value space
		struct = (TableStructure) columns.get("ABX_PROPERTY_MAP.VALUE");
		checkMSSQLNVarcharColumn(struct,"ABX_PROPERTY_MAP.VALUE",paramsAsUnicode);

		// Object value space
		struct = (TableStructure) columns.get("ABX_OBJECTS.VALUE");
		checkMSSQLNVarcharColumn(struct,"ABX_OBJECTS.VALUE",paramsAsUnicode);

	}

	protected void checkMSSQLNVarcharColumn(TableStructure struct, String tableColumn, boolean paramsAsUnicode)
	{
		// varchar columns with Unicode parameters, and nvarchar columns without them, only produce
		// warnings. Startup goes on.
		String typeName = struct.getColumnTypeName();
		if(typeName.equalsIgnoreCase("varchar"))
		{
			if(paramsAsUnicode)
				msg.send(5, DBContextUtil.getSPName(), -979,new String[] {tableColumn});
		}
		else if (typeName.equalsIgnoreCase("nvarchar"))
		{
			// check to make sure we are turning on sendStringParametersAsUnicode
			if(! paramsAsUnicode)
				msg.send(5, DBContextUtil.getSPName(), -980,new String[] {tableColumn});
		}
		else
		{
			// unexpected column type
			msg.send(5, DBContextUtil.getSPName(), -981,
					new String[] {typeName,tableColumn});
		}
	}	
	

	/**
	 * Compares the configured repository version with the stored one and updates or inserts it
	 * when they differ. No configured version means nothing is written, and errors are only
	 * logged.
	 */
	private void setRepositoryVersion(Connection connection, String versionString){
		// no version , return
		if(versionString== null)
			return;
		
		java.lang.Object[] propertyParams = new java.lang.Object[] {REPOSITORY_VERSION};
		
		try{
			// check if a record exists
			String getSQL = getSQL("GET_VERSION");
			SQLResultSet result = dbUtil.executeSQLQuery(connection, getSQL, propertyParams);
			ResultSet rs = result.resultSet;
			if(rs != null && rs.next())
			{
				// have existing record, check if version match
				String dbVersion = rs.getString(1);
				if(!dbVersion.equals(versionString)){
					// version does not match, update it
					String updateSQL = getSQL("UPDATE_VERSION");
					java.lang.Object[] updateParams = new java.lang.Object[] {versionString, REPOSITORY_VERSION};
					result = dbUtil.executeSQLQuery(connection, updateSQL, updateParams);
					dbUtil.closeSQLStatement(result);
				}
			}
			else
			{
				// insert new record
				dbUtil.closeSQLStatement(result);
				String insertSQL = getSQL("INSERT_VERSION");
				java.lang.Object[] insertParams = new java.lang.Object[] {REPOSITORY_VERSION, versionString};
				result = dbUtil.executeSQLQuery(connection, insertSQL, insertParams);
				dbUtil.closeSQLStatement(result);
			}
		}catch(Exception e){
			msg.send(5,DBContextUtil.getSPName(), e);
		}
		
	}
}

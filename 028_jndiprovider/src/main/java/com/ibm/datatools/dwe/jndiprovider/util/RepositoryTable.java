package com.ibm.datatools.dwe.jndiprovider.util;

import com.zalnenex.util.PropertyMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Drops and recreates the repository tables, indexes and seed rows from a DDL/DML property file on
 * the classpath, optionally qualifying names with a schema and placing tables in a tablespace.
 */
public class RepositoryTable {

	private String[] tables = null;
	private String[] indexes = null;
	private String[] dropSQL = null;
	private String[] createSQL = null;
	private String[] insertSQL = null;
	private String[] indexSQL = null;
	private com.zalnenex.util.PropertyMap dmlddlSQLProps = null;

	private String database_url;
	private String database_user;
	private String database_password;
	private String database_driver;
	private String commandFilePath;//The user should input the command file path
	public String logFilePath; //This is the file path for repos log


	private Hashtable contextHashtable = null;
	/**
	 * The log is static, so the path given to the first instance in the JVM is used by every later
	 * instance.
	 */
	private static Log log = null;
	public static boolean debug = true;

	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String SCHEMA = "schema";
	public static final String TABLESPACE = "tablespace";
	public static final String DATABASE_DRIVER = "database_driver";
	public static final String PROVIDER_URL = "java.naming.provider.url";
	public static final String COMMANDFILE_PATH = "commandfilepath";
	public static final String LOGFILE_PATH = "logpath";

	public static final String DB2_COMMAND_FILE = "db2v9.dmlsql"; 
	public static final String DB2_DATABASE_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	public static final String DEFAULT_LOG_FILE ="repos.log"; 

	/**
	 * This is the utility main method to drop or create the repository tables
	 * and indexes
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		if (args.length == 0){
			System.err.println("Usage: RepositoryTable <connection properties file>");
			System.exit(1);
		}

		String connFileName = args[0];
		Properties connProps = new Properties();

		loadConnProperties(connFileName, connProps);
		String logfilepath = connProps.getProperty(LOGFILE_PATH);
		RepositoryTable repositoryTable = new RepositoryTable(logfilepath);			
		Hashtable cntxTable = repositoryTable.getContextTable();

		String schema = null;
		String url = null;

		String username = null;
		// The USER, PASSWORD, SCHEMA and URL keys are all required; TABLESPACE is optional. URL is
		// stored under the JNDI provider URL key, because init() reads it from there.
		if ((username= connProps.getProperty(USER)) != null)
		{

			cntxTable.put(USER, username);
		}

		String password;
		if ((password= connProps.getProperty(PASSWORD)) != null)
		{

			cntxTable.put(PASSWORD, password);    		 
		}

		if ((schema= connProps.getProperty(SCHEMA)) != null)
		{
			cntxTable.put(SCHEMA, connProps.get(SCHEMA));    		 
		}

		if (connProps.getProperty(TABLESPACE) != null) {
			cntxTable.put(TABLESPACE, connProps.get(TABLESPACE));    		 
		}

		if ( (url = connProps.getProperty(URL)) != null)
		{
			cntxTable.put(PROVIDER_URL, connProps.get(URL));
		}
		if (username== null || password== null || schema== null || url== null) {
			System.err.println("One or more of the parameters " + USER + ", " + PASSWORD + ", " + SCHEMA
					+ " or " + URL + " was not specified");
			System.exit(1);
		} 

		cntxTable.put(DATABASE_DRIVER, DB2_DATABASE_DRIVER);
		try {
			// Load the driver
			Class.forName (DB2_DATABASE_DRIVER);
			// Drop runs before create; drop errors are only logged, so the same sequence also
			// works against an empty database.
			repositoryTable .delete();
			repositoryTable .create();

		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public RepositoryTable (String logFilePath )
	{
		// The default command file is a classpath resource path, which loadDDLSQLFile resolves
		// with getResourceAsStream.
		String commandFilePath = "/com/ibm/datatools/dwe/jndiprovider/dmlsqlfiles/" + DB2_COMMAND_FILE;
		init(commandFilePath, logFilePath);			
	}

	public RepositoryTable (String commandFilePath, String logFilePath )
	{
		init(commandFilePath, logFilePath);
	}

	private void init(String commandFilePath, String logFilePath )
	{
		assert(commandFilePath != null) ;		

		if( logFilePath != null)
		{
			this.logFilePath = logFilePath;
		}
		else
		{
			// Without a log path, the log goes to repos.log in the working directory.
			this.logFilePath = "./" +DEFAULT_LOG_FILE ;
		}

		this.commandFilePath = commandFilePath; 
		createLog();

		contextHashtable = new Hashtable();		
	}

	public static void loadConnProperties(String connFileName, Properties connProps) throws IOException {
		File connFile = new File(connFileName);
		if (!connFile.exists())
			throw new FileNotFoundException("Cannot find connection file: " + connFileName);
		connProps.load(new FileInputStream(connFileName));
	}

	public Hashtable getContextTable()
	{
		return this.contextHashtable ;		
	}

	private void createLog()
	{				
		if (log == null){
			try{
				log = new Log(logFilePath);
			}
			catch(Exception e){	
				System.out.println("Can not create repository log file... fatal error");
				e.printStackTrace();
				// A log that cannot be created ends the JVM.
				System.exit(0);	
			}			
		}
	}


	public void create() throws Exception {
		init();

		Connection conn = null;

		if (debug) {
			log.println("Attempting connection to: " + database_url + "; user: " + database_user);
		}

		try {
			conn = DriverManager.getConnection(database_url, database_user, database_password);

			conn.setAutoCommit(true);
			createTables(conn);
			createIndexes(conn);
			populateTables(conn);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (null != conn)
				conn.close();
		}
	}


	public void delete() throws Exception {
		init();

		Connection conn = null;

		if (debug) {
			log.println("Attempting connection to: " + database_url + "; user: " + database_user);
		}

		try {
			conn = DriverManager.getConnection(database_url, database_user, database_password);

			conn.setAutoCommit(true);
			dropTables(conn);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (null != conn)
				conn.close();
		}
	}

	/**
	 * Lazy setup shared by create() and delete(). database_url is assigned only after the SQL has
	 * been loaded, so a failure before that point makes the next call reload everything.
	 */
	private void init() throws Exception {

		// This is called once, on the first call to the create or delete method
		if (database_url != null) {
			return;
		}

		LoadRepositorySchema();
		// Must run after LoadRepositorySchema, because it needs the table names that call fills
		// in.
		dmlddlSQLProps = prependSchema(dmlddlSQLProps);

		database_url = (String)contextHashtable.get(PROVIDER_URL);
		database_user = (String)contextHashtable.get(USER);
		database_password = (String)contextHashtable.get(PASSWORD);
		database_driver = (String)contextHashtable.get(DATABASE_DRIVER);

		if (database_url == null) {
			throw new Exception("JDBC database URL is missing");
		}
		if (database_driver == null) {
			throw new Exception ("JDBC database driver is missing");
		}
		if (database_user == null) {
			throw new Exception ("JDBC database user is missing");
		}
		if (database_password == null) {
			throw new Exception ("JDBC database password is missing");
		}


		try {
			// Instantiating the driver class and registering it lets DriverManager resolve the
			// URL.
			DriverManager.registerDriver((Driver)Class.forName(database_driver).newInstance());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void LoadRepositorySchema() throws Exception {
		try {  

			String commandFile = commandFilePath;     


			//	get table names (to optionally preface them with a schema)
			List tableList = getTableNamesFromCommandFile(commandFile);

			List indexList = getIndexNamesFromCommandFile(commandFile);

			// Table and index names must be set before the prepend calls below, which replace
			// every occurrence of them.
			tables = (String[])tableList.toArray(new String[tableList.size()]);
			indexes = (String[])indexList.toArray(new String[indexList.size()]);

			List dropTableList = getDDLSQL(commandFile, "DDL.DROP");

			dropTableList = prependTableSchema(dropTableList);
			dropSQL = (String[])dropTableList.toArray(new String[dropTableList.size()]);

			List createTableList = getDDLSQL(commandFile, "DDL.CREATE");

			createTableList = prependTableSchema(createTableList);
			// The tablespace is appended after schema qualification, giving for example "CREATE
			// TABLE S.T (...) IN TS".
			createTableList = appendTableSpace(createTableList);
			createSQL = (String[])createTableList.toArray(new String[createTableList.size()]);

			List insertTableList = getDDLSQL(commandFile, "DDL.INSERT");

			insertTableList = prependTableSchema(insertTableList);
			insertSQL = (String[])insertTableList.toArray(new String[insertTableList.size()]);

			List indexTableList = getDDLSQL(commandFile, "DDL.INDEX");

			// Index statements are qualified for both table names and index names.
			indexTableList = prependIndexAndTableSchema(indexTableList);
			indexSQL = (String[])indexTableList.toArray(new String[indexTableList.size()]);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Populates the table rows with basic values.
	 * 
	 * @param conn
	 *            a Connection to the repository database
	 */
	public void populateTables(Connection conn) throws Exception {

		Statement stmt = conn.createStatement();
		for (int i = 0; i < insertSQL.length; i++) {
			String insert = insertSQL[i];
			log.println(insert);
			try {
				stmt.executeUpdate(insert);
			} catch (SQLException se) {
				// exclude logging of errors for population
			}

		}
		stmt.close();
	}


	/**
	 * Drops the JDBC repository tables.
	 * 
	 * @param conn
	 *            a Connection to the repository database
	 * @throws SQLException
	 */
	private void dropTables(Connection conn) throws SQLException {
		Statement stmt = conn.createStatement();
		for (int i = 0; i < dropSQL.length; i++) {
			String drop = dropSQL[i];
			log.println(drop);
			try {
				stmt.executeUpdate(drop);
			} catch (SQLException se) {
				if (debug) {
					log.println("Error executing SQL: " + drop + "\nReason: " + se.getLocalizedMessage());
				}
			}
		}
		stmt.close();
	}

	/**
	 * Creates the JDBC repository tables.
	 * 
	 * @param conn
	 *            a Connection to the repository database
	 */
	private void createTables(Connection conn) throws Exception {
		Statement stmt = conn.createStatement();
		for (int i = 0; i < createSQL.length; i++) {
			String create = createSQL[i];
			log.println(create);
			try {
				stmt.executeUpdate(create);
			} catch (SQLException se) {
				log.println("Could not execute SQL: " + create);
				se.printStackTrace();
				stmt.close();
				throw se;
			}
		}
		stmt.close();
	}

	/**
	 * Creates additional indexes on JDBC repository tables.
	 * 
	 * @param conn
	 *            a Connection to the repository database
	 */
	private void createIndexes(Connection conn) throws Exception{
		Statement stmt = conn.createStatement();
		for (int i = 0; i < indexSQL.length; i++) {
			String index = indexSQL[i];
			log.println(index);
			try {
				stmt.executeUpdate(index);
			} catch (SQLException se) {
				log.println("Create Index Error: " + se.getLocalizedMessage());
				se.printStackTrace();
				stmt.close();
				throw se;
			}
		}
		stmt.close();
	}

	/**
	 * Gets and returns the table names that comprise the JDBC repository.
	 * 
	 * @param fileName the file name of the command file for repository 
	 * @return a List containing the table names that were found
	 */
	private List getTableNamesFromCommandFile(String fileName) throws Exception{
		List SQL = getDDLSQL(fileName, "DDL.CREATE");

		List tableNames = new ArrayList();

		for (int i = 0; i < SQL.size(); i++) {
			String SQLValue = ((String)SQL.get(i)).toUpperCase(Locale.ENGLISH);
			getObjects(SQLValue, "CREATE TABLE ", tableNames);
		}
		return tableNames;
	}

	/**
	 * Gets and returns the index names that comprise the JDBC repository.
	 * 
	 * @param fileName the file name of the command file for repository 
	 * @return a List containing the index names that were found
	 */
	private List getIndexNamesFromCommandFile(String fileName) throws Exception {
		List SQL = getDDLSQL(fileName, "DDL.INDEX");

		List indexNames = new ArrayList();
		for (int i = 0; i < SQL.size(); i++) {
			String SQLValue = ((String)SQL.get(i)).toUpperCase(Locale.ENGLISH);
			if (SQLValue.startsWith("CREATE UNIQUE INDEX ")) {
				getObjects(SQLValue, "CREATE UNIQUE INDEX ", indexNames);
			} else if (SQLValue.startsWith("CREATE INDEX ")) {
				getObjects(SQLValue, "CREATE INDEX ", indexNames);
			}
		}
		return indexNames;
	}

	/**
	 * Returns objects names from a given SQL statement.
	 * 
	 * @param SQLValue the SQL statement
	 * @param searchKey the search string that you're using to look for the object name
	 * @param objList List object to add a found object name to
	 */
	private void getObjects(String SQLValue, String searchKey, List objList) {
		assert (objList != null);

		// Find the last index of the searchKey string 
		int keyIndex = SQLValue.indexOf(searchKey) + searchKey.length();
		// Get the string after the "searchKey" string
		SQLValue = SQLValue.substring(keyIndex);
		// Find the first index of the " " string in the rest of the substring
		keyIndex = SQLValue.indexOf(" ");
		// Substring up to the first index of " " - this should give the object name
		SQLValue = SQLValue.substring(0, keyIndex);
		// add the object name to the list
		objList.add(SQLValue);
	}

	/**
	 * Gets and returns the SQL for the desired type of object from a command file.
	 * 
	 * @param fileName
	 *            the file name of the command file from which you want the SQL
	 * @param prefix
	 *            the "DDL.CREATE", "DDL.DROP", "DDL.INSERT" or "DDL.INDEX" prefix
	 */
	private List getDDLSQL(String fileName, String prefix) throws Exception {
		List items = new ArrayList();

		if (dmlddlSQLProps == null){    		
			loadDDLSQLFile(fileName);    		
		}

		com.zalnenex.util.PropertyMap selectedProps = dmlddlSQLProps.getPropertyPrefixSet(prefix);

		for (int i = 1; i < 1000; i++) {
			String key = String.valueOf(i);
			String value = selectedProps.get(key);
			if (value == null) break;
			items.add(value);
		}

		return items;
	}

	/**
	 * Prepending table names in the SQL statements with database schema name 
	 * 
	 * @param SQLStatements - List containing the SQLs in the command file
	 * @return a List containing the table names with schema modification
	 */
	private List prependTableSchema(List SQLStatements) {
		if (SQLStatements == null || SQLStatements.size() == 0) {
			return SQLStatements;
		}

		String database_schema = (String) contextHashtable.get(SCHEMA);

		if (database_schema == null || database_schema.length() == 0) {
			return SQLStatements;
		}
		ArrayList stmtsWithSchema = new ArrayList();
		String stmt;

		Iterator iter = SQLStatements.iterator();

		while (iter.hasNext()) {
			stmt = (String) iter.next();       

			for (int i=0; i<tables.length; i++) {      
				String table = tables[i];
				// Matching on a leading space qualifies the name only where a space precedes it.
				// For example, with schema S and table T1, " T1" becomes " S.T1".
				stmt = replace(stmt, " " + table, " " + database_schema + "." + table);
			}

			//Add to the new modified list
			stmtsWithSchema.add(stmt);
		}

		return stmtsWithSchema;
	}

	/**
	 * Prepending the index and table names in the SQL statements with database schema name 
	 * 
	 * @param SQLStatements - List containing the SQLs in the command file
	 * @return a List containing the index and table names with schema modification
	 */
	private List prependIndexAndTableSchema(List SQLStatements) {
		if (SQLStatements == null || SQLStatements.size() == 0) {
			return SQLStatements;
		}

		String database_schema = (String) contextHashtable.get(SCHEMA);
		if (database_schema == null || database_schema.length() == 0) {
			return SQLStatements;
		}

		// Tables are qualified first, and then index names within the already-qualified text.
		List tempSQLStatements = prependTableSchema(SQLStatements);

		ArrayList stmtsWithSchema = new ArrayList();
		String stmt;

		Iterator iter = tempSQLStatements.iterator();
		while (iter.hasNext()) {
			stmt = (String) iter.next();
			for (int i=0; i<indexes.length; i++) {      
				String index = indexes[i];
				stmt = replace(stmt, " " + index, " " + database_schema + "." + index);
			}

			//Add to the new modified list
			stmtsWithSchema.add(stmt);
		}
		return stmtsWithSchema;
	}

	/**
	 * Prepending table names in the SQL statements with database schema name 
	 * 
	 * @param SQLStatements - PropertyMap containing the SQLs in the command file
	 * @return a PropertMap containing the table names with schema modification
	 */
	private com.zalnenex.util.PropertyMap prependSchema(com.zalnenex.util.PropertyMap SQLStatements) {
		if (SQLStatements == null) {
			return SQLStatements;
		}
		String database_schema = (String) contextHashtable.get(SCHEMA);
		if (database_schema == null || database_schema.length() == 0) {
			return SQLStatements; 
		}
		com.zalnenex.util.PropertyMap newMap = new com.zalnenex.util.PropertyMap();

		Iterator iter = SQLStatements.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = SQLStatements.get(key);
			for (int i=0; i<tables.length; i++) {
				String table = tables[i];
				value = replace(value, " " + table, " " + database_schema + "." + table);
			}
			newMap.put(key, value);
		}

		return newMap;
	}

	/**
	 * Appending tablespace for create SQL statements with database tablespace name 
	 * 
	 * @param SQLStatements List containing the create SQLs in the command file
	 * @return a List containing the table with tablespace modification
	 */
	private List appendTableSpace(List SQLStatements) {
		if (SQLStatements == null || SQLStatements.size() == 0) {
			return SQLStatements;
		}

		String tablespace = (String) contextHashtable.get(TABLESPACE);
		if (tablespace == null || tablespace.length() == 0) {
			return SQLStatements;
		}
		ArrayList stmtsWithTableSpace = new ArrayList();
		String stmt;

		Iterator iter = SQLStatements.iterator();
		while (iter.hasNext()) {
			stmt = (String) iter.next();
			stmt = stmt + " IN " + tablespace;
			//Add to the new modified list
			stmtsWithTableSpace.add(stmt);
		}
		return stmtsWithTableSpace;
	}

	private void loadDDLSQLFile(String fileName) throws Exception {
		String file = fileName;

		java.io.InputStream input = this.getClass().getResourceAsStream(file);		

		if (null == input) {
			throw new Exception("File does not exist: " + file);
		}

		dmlddlSQLProps = new com.zalnenex.util.PropertyMap();
		dmlddlSQLProps.readFromStream(input);
		input.close();
	}

	/**
	 * Replace all occurrences of a string with another string.
	 * 
	 * @param source
	 *            the String to perform replacements on
	 * @param oldText
	 *            the String to be replaced
	 * @param newText
	 *            the String to be included in place of oldText
	 * @return the String with replacements
	 */
	public static String replace(String source, String oldText, String newText) {
		// Scans left to right without overlap, and the inserted text is not rescanned. For
		// example, replace("a T T", " T", " S.T") gives "a S.T S.T".
		StringBuffer output = new StringBuffer(oldText.length() * 2);
		int oldLen = oldText.length();
		int index = 0;
		int next;

		while (index < source.length()) {
			next = source.indexOf(oldText, index);
			if (next == -1) {
				output.append(source.substring(index));
				break;
			}
			output.append(source.substring(index, next));
			output.append(newText);
			index = next + oldLen;
		}

		return output.toString();
	}

}

/*
 * Abstract base for DB2 helpers that work over one JDBC connection. The static factory reads the
 * product version string, picks the LUW or z/OS subclass, and the constructor records the same
 * type plus the z/OS major version. Shared methods split SQL scripts into statements, run them
 * with per-statement timings printed to standard output, time query workloads with or without
 * materialized query tables, count rows, read dependent MQTs from the catalog and rebuild index
 * descriptions from JDBC metadata. Subclasses supply explain handling, aggregate functions and
 * measure rules. runCommandScript changes the connection's auto-commit and sets the starting value
 * back after its final COMMIT.
 */
package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseUtils
{
	/**
	 * Flag for runQueryWorkload: USE_MQTS lets the optimizer consider all maintained tables, and
	 * any other value sets the register to none.
	 */
	public static final int USE_MQTS    = 1;
	public static final int IGNORE_MQTS = 2;

	/**
	 * Database type codes; DB2_ZOS_V8 and DB2_ZOS_V9 equal the major version numbers, so they can
	 * be compared directly with mZOSVersion.
	 */
	public static final int UNKNOWN			=1;
	public static final int DB2_LUW			=2;
	public static final int DB2_ZOS			=3;
	public static final int DB2_ZOS_V8		=8;
	public static final int DB2_ZOS_V9      =9;

	
	/**
	 * Compared against the start of the upper-cased product version string to tell LUW from z/OS.
	 */
	private static final String DB2_LUW_PREFIX = "SQL";
	private static final String DB2_ZOS_PREFIX = "DSN";

	

	protected Connection mConnection;
	
	private DatabaseMetaData mDatabaseMetaData;
	private int mDatabaseType	= UNKNOWN;
	/**
	 * Filled only for z/OS from getDatabaseMajorVersion; for LUW it stays UNKNOWN.
	 */
	protected int				mZOSVersion = UNKNOWN;

	/**
	 * The quoted suffix is literal text, so 1.23456 formats as "1.235 seconds".
	 */
	private DecimalFormat ElapsedTime = new DecimalFormat("0.000 seconds");
	protected DWELogger mLogger;

	
	///////////////////////////////////////////////////////////////////////////////	
	// returns the utilities matching the database behind the connection
	///////////////////////////////////////////////////////////////////////////////	

	public static DatabaseUtils getDatabaseUtils(Connection pConnection) throws SQLException
	{
		DatabaseMetaData databaseMetaData = pConnection.getMetaData();
		// A version that matches neither prefix gives UNKNOWN and falls through to the
		// IllegalArgumentException.
		int databaseType = determineDatabaseType(databaseMetaData.getDatabaseProductVersion());
		
		if (databaseType == DB2_LUW)
		{
			DatabaseUtilsDB2LUW db2luw = new DatabaseUtilsDB2LUW(pConnection);
			return db2luw;
		}
		if (databaseType == DB2_ZOS)
		{
			DatabaseUtilsDB2ZOS db2zos = new DatabaseUtilsDB2ZOS(pConnection);
			return db2zos;
		}
		throw new IllegalArgumentException("Database must be DB2 LUW or DB2 z/OS");
	}

	
	public DatabaseUtils(Connection pConnection) throws SQLException
	{
		mConnection = pConnection;
		mDatabaseMetaData = mConnection.getMetaData();
		mDatabaseType = determineDatabaseType(mDatabaseMetaData.getDatabaseProductVersion());
		if (mDatabaseType == DatabaseUtils.DB2_ZOS)
			mZOSVersion = mDatabaseMetaData.getDatabaseMajorVersion();
	}
	

	
	/**
	 * For example "SQL09050" gives DB2_LUW and "dsn09015" gives DB2_ZOS, because the test runs on
	 * the upper-cased string.
	 */
	private static int determineDatabaseType(String databaseProduct)
	{
		int databaseType = UNKNOWN;
		if (databaseProduct.toUpperCase().startsWith(DB2_LUW_PREFIX))
			databaseType = DB2_LUW;
		else if (databaseProduct.toUpperCase().startsWith(DB2_ZOS_PREFIX))
			databaseType = DB2_ZOS;
		else
			databaseType = UNKNOWN;

		return databaseType;
	}

	
	public int getDatabaseType()
	{
		return mDatabaseType;
	}
	
	public void setLogger(DWELogger pLogger)
	{
		mLogger = pLogger;
	}


	public int getMaxColumnNameLength() throws SQLException
	{
		return mDatabaseMetaData.getMaxColumnNameLength();
	}


	/**
	 * Expects "SCHEMA.TABLE". Without a dot, indexOf returns -1 and substring(0,-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getTableType(String pTableName) throws SQLException
	{
		int dot = pTableName.indexOf('.');
		String schema = pTableName.substring(0,dot);
		String table = pTableName.substring(dot+1,pTableName.length());
		
		// Schema and table are passed as metadata patterns, so '_' and '%' in the names act as
		// wildcards, and only the first matching row is read.
		ResultSet rs = mDatabaseMetaData.getTables(null, schema, table, null);
		
		// If nothing matches, next() returns false and the getString that follows throws
		// SQLException.
		rs.next();
		String tableType = rs.getString("TABLE_TYPE");
		
		try
		{		
			rs.close();
		}
		catch (Exception ex) { }
		
		return tableType;
		
	}

	
	///////////////////////////////////////////////////////////////////////////////	
	// runCommand - run a command
	///////////////////////////////////////////////////////////////////////////////	

	public void runCommand(String pCommand) throws SQLException
	{
		Statement stmt;
		
		stmt = mConnection.createStatement();
		try
		{
			stmt.executeUpdate(pCommand);
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Exception ex) { }
		}
	}	

	
	///////////////////////////////////////////////////////////////////////////////	
	// executes a query
	///////////////////////////////////////////////////////////////////////////////	

	public ResultSet executeQuery(String pSql) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Executes the sql statement.  Gets returned a ResultSet
			// which contains the results
			stmt = mConnection.createStatement();
			rs = stmt.executeQuery(pSql);
			rs.next();
			return rs;
		}
		
		// --------------------
		// ...All exceptions.
		// --------------------
		catch (Throwable e)
		{
			// Rethrowing the caught Throwable compiles with only SQLException declared, because
			// the try block can throw no other checked type.
			throw e;
		}
		
	}


	///////////////////////////////////////////////////////////////////////////////	
	// runs a workload of queries and records performance information
	///////////////////////////////////////////////////////////////////////////////	

	public List<QueryExecutionData> runQueryWorkload(BufferedReader pQueries, int pUseMQTs) throws IOException, SQLException
	{
		List<String> queries = transformScriptToListOfStatements(pQueries);
		
		// One statement runs the register setting and then every query, so the setting applies to
		// the whole workload.
		Statement stmt = mConnection.createStatement();
		
		if (pUseMQTs == USE_MQTS)
			stmt.execute("set current maintained table types for optimization = all");
		else
			stmt.execute("set current maintained table types for optimization = none");
		
		List<QueryExecutionData> queryDataCol = new ArrayList<QueryExecutionData> ();
		
		for (int i=0; i<queries.size(); i++)
		{
			String query = queries.get(i);
			StopWatch watch = new StopWatch();
			watch.start();
			try
			{
				// A failing query is printed and still gets an entry, with the time taken to fail.
				stmt.execute(query);
			}
			catch (SQLException ex)
			{
				System.out.println(ex);
			}
			watch.stop();
			double elapsed = watch.getElapsedTime();
			QueryExecutionData queryData = new QueryExecutionData();
			queryData.setElapsedTime(elapsed);

			// get explain plan
			ExplainPlan plan = new ExplainPlan();
			
			// A failed explain leaves the freshly constructed plan in place, and the MQT fields
			// are copied only when that plan reports an MQT.
			try
			{
				plan = explainQueryForTesting(query);
			}
			catch (SQLException ex)
			{
				;
			}
			if (plan.getMQTUsed())
			{
				queryData.setMQTUsed(true);
				queryData.setNameOfMQTUsed(plan.getNameOfMQTUsed());
			}
 
			// One entry per query, in script order, so results line up with the input statements.
			queryDataCol.add(queryData);
			
		}
		
		stmt.close();
		
		return queryDataCol;
	}

	public void runCommandScript(BufferedReader pCommands) throws SQLException, IOException
	{

		List<String> commandsList = transformScriptToListOfStatements(pCommands);
		// The script is split into statements first, then run through the list-based overload.
		runCommandScript(commandsList);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////	
	// runs a command script, logs timing information
	///////////////////////////////////////////////////////////////////////////////	

	public void runCommandScript(final List<String> pCommands) throws SQLException
	{
		// DECLARE, LOAD and ECHO lines are dropped, and each SET INTEGRITY becomes two statements
		// before anything runs.
		List<String> commands = transformCommandScriptToExecutable(pCommands);
		
		Statement stmt = mConnection.createStatement();
		 
		// Saved here and reapplied at the end, because the option lines in the script may switch
		// auto-commit.
		boolean autoCommit = mConnection.getAutoCommit();
		
		StopWatch totalTime = new StopWatch();
		totalTime.start();

		StopWatch commandTime;
		double totalElapsed = 0;
		for (int i=0; i<commands.size(); i++)
		{
			String sql = commands.get(i);
			
			System.out.println( (i+1) + ": " + sql);
			
			// Command-line option lines toggle auto-commit and are not sent to the server. The
			// match is case-sensitive and needs the lowercase "c".
			if (sql.startsWith("UPDATE COMMAND OPTIONS USING c OFF"))
				mConnection.setAutoCommit(false);
			else if (sql.startsWith("UPDATE COMMAND OPTIONS USING c ON"))
				mConnection.setAutoCommit(true);

			else
			{
				// If it's a runstats statement, make it a stored procedure call	
				if (sql.toUpperCase().startsWith("RUNSTATS"))
					sql = "CALL ADMIN_CMD('" + sql + "')";

				commandTime = new StopWatch();
				commandTime.start();
				
				try
				{
					stmt.executeUpdate(sql);
				}
				catch (SQLException ex)
				{
					// -204: undefined name, not reported
					if (ex.getErrorCode() != -204)
						System.out.println(ex.getMessage());

				}
				commandTime.stop();
				
				System.out.println("Elapsed time = " + ElapsedTime.format(commandTime.getElapsedTime()));
				// Sums only execution times, while totalTime also covers printing, option toggles
				// and the final COMMIT, so the two "Script time" lines can differ.
				totalElapsed = totalElapsed + commandTime.getElapsedTime();

			}

		}
		
		// Just to make sure...
		stmt.executeUpdate("COMMIT");

		System.out.println("Script time: " + ElapsedTime.format(totalElapsed));

		totalTime.stop();
		
		System.out.println("Script time: " + ElapsedTime.format(totalTime.getElapsedTime()));

		mConnection.setAutoCommit(autoCommit);		

		stmt.close();
			
	}

	
	///////////////////////////////////////////////////////////////////////////////	
	// splits a SQL script into a list of statements
	///////////////////////////////////////////////////////////////////////////////	

	List<String> transformScriptToListOfStatements(BufferedReader pScript) throws IOException
	{
		List<String> newScript = new ArrayList<String>();

		String line;
		String sql = "";
		
		line = pScript.readLine();
		while (line != null)
		{
			
			line = line.trim();
		
			// Ignore empty lines
			if (line.compareTo("") != 0)
			{
				// Ignore comments
				if (!line.startsWith("--"))
				{
					if (line.endsWith(";"))
					{
						sql = sql + line.substring(0, line.length()-1);	
						
						newScript.add(sql);

						sql = "";
					}
					else
						sql = sql + line + ' ';
				}

			}

			line = pScript.readLine();

		}
		return newScript;
		
	}


	///////////////////////////////////////////////////////////////////////////////	
	// transforms a SQL script
	///////////////////////////////////////////////////////////////////////////////	

	List<String> transformCommandScriptToExecutable(final List<String> pScript)
	{
		List<String> newScript = new ArrayList<String>();
		
		for (int i=0; i< pScript.size(); i++)
		{
			String sql = pScript.get(i);
			
			//
			// Skip DECLAREs, LOADs and ECHOs; replace SET INTEGRITY with direct statements
			//

			if (sql.startsWith("DECLARE C_MQT"))
				;
			else if (sql.startsWith("LOAD FROM"))
				;

			else if (sql.startsWith("SET INTEGRITY"))
			{
				// The MQT name runs from the first "DB2INFO" to the next space. "SET INTEGRITY FOR
				// DB2INFO.M1 ALL ..." yields "ALTER TABLE DB2INFO.M1 ACTIVATE NOT LOGGED
				// INITIALLY" and "REFRESH TABLE DB2INFO.M1". A missing "DB2INFO" or missing
				// trailing space gives -1 and substring throws.
				int start = sql.indexOf("DB2INFO");
				int end = sql.indexOf(" ",start);
				String mqtname = sql.substring(start,end);
				sql = "ALTER TABLE " + mqtname + " ACTIVATE NOT LOGGED INITIALLY";
				newScript.add(sql);
				sql = "REFRESH TABLE " + mqtname;
				newScript.add(sql);
			}
			else if (sql.toUpperCase().startsWith("ECHO "))
				;
			else
			{
				newScript.add(sql);
			}
			
		}

		return newScript;
		
	}


	///////////////////////////////////////////////////////////////////////////////	
	// returns the number of rows in a table or result set
	///////////////////////////////////////////////////////////////////////////////	

	public double calculateTableRowCount(String pTableName) throws SQLException
	{
		// Counts through the derived-table wrapper below, so the count comes from the server and
		// rows are not fetched.
		double rows = calculateSqlQueryRowCount("SELECT * FROM " + pTableName);
		
		return rows;
	}	
	
	public double calculateSqlQueryRowCount(String pQuery) throws SQLException
	{
		double rows = 0;
		
		String sql = "" ;
		// "SELECT * FROM S.T" becomes "SELECT CAST(COUNT_BIG(*) AS DOUBLE) ROW_COUNT FROM (SELECT
		// * FROM S.T) AS SQL_STMT". The query must be valid as a nested select, so it needs no
		// trailing semicolon.
		sql = "SELECT CAST(COUNT_BIG(*) AS DOUBLE) ROW_COUNT FROM (";
		sql = sql + pQuery;
		sql = sql + ") AS SQL_STMT";
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = mConnection.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();

			rows = rs.getDouble("ROW_COUNT");
			
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
		
		return rows;
		
	}

	/**
	 * The base versions of these three lookups return 0 without querying the database.
	 */
	public long getTableCardinality(String pTableId) throws SQLException
	{
		return 0;
	}

	public long getTableSize(String pTableId) throws SQLException
	{
		return 0;
	}

	public int getTablespacePartitionCount(String pTablespaceName) throws SQLException
	{
		return 0;
	}
	


	///////////////////////////////////////////////////////////////////////////////	
	// returns whether a measure is incrementably maintainable
	///////////////////////////////////////////////////////////////////////////////	

	public abstract boolean isMeasureIncMaintainable(Measure pMeasure);

	
	///////////////////////////////////////////////////////////////////////////////	
	// returns whether a measure is queryable with DISTINCT summary tables
	///////////////////////////////////////////////////////////////////////////////	

	public abstract boolean isMeasureDistQueryable(Measure pMeasure);

	
	///////////////////////////////////////////////////////////////////////////////	
	// returns a list of aggregate functions that are valid for this database
	///////////////////////////////////////////////////////////////////////////////	

	public abstract List <String> getAggFunctions();
	
	public String getCurrentTimestamp() throws SQLException
	{
		
		String ts = "";
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = mConnection.createStatement();
						
			// The DB2 character form of a timestamp is 26 characters, and sysibm.sysdummy1 has one
			// row, so exactly one value comes back.
			String sql = "select cast(current timestamp as char(26)) as timestamp from sysibm.sysdummy1";
			
			rs = stmt.executeQuery(sql);
			rs.next();
		 	ts = rs.getString("timestamp");
		 	
		}
		finally
		{
			// Each close has its own try, so a null statement or result set, left by an earlier
			// failure, does not stop the other close or hide the original exception.
			try
			{
				stmt.close();
			}
			catch (Exception ex) { }
			
			try
			{
				rs.close();
			}
			catch (Exception ex) { }
			
		}
		return ts;
	}

	public String getDatabaseUser() throws SQLException
	{
		return mDatabaseMetaData.getUserName();
	}



	///////////////////////////////////////////////////////////////////////////////	
	// runs an explain in advisor mode
	///////////////////////////////////////////////////////////////////////////////	

	public abstract ExplainPlan explainQueryForAdvisor(String pQuery) throws SQLException;


	///////////////////////////////////////////////////////////////////////////////	
	// runs an explain in testing mode
	///////////////////////////////////////////////////////////////////////////////	

	public abstract ExplainPlan explainQueryForTesting(String query) throws SQLException;


	///////////////////////////////////////////////////////////////////////////////	
	// manages the explain table(s)
	///////////////////////////////////////////////////////////////////////////////	

	abstract void dropExplainTables() throws SQLException;
	abstract void createExplainTables() throws SQLException;
	abstract List <String> getExplainTables();	

	/**
	 * Deletes every row from each table the subclass names and keeps the tables, so later explains
	 * start from empty tables.
	 */
	void clearExplainTables() throws SQLException
	{
		Statement stmt = mConnection.createStatement();
		List<String> explainTableCol = getExplainTables();
		for (String explainTable: explainTableCol)
		{
			stmt.execute("DELETE FROM " + explainTable);
		}
		stmt.close();
	}

	
	///////////////////////////////////////////////////////////////////////////////	
	// Returns, or drops the MQTs that depend on a table
	///////////////////////////////////////////////////////////////////////////////	

	public void dropDependentMQTs(String pTableId) throws SQLException
	{
		// Drops the MQTs found in the catalog, one DROP TABLE per name, in the order the query
		// returned them.
		List<String> mqtNameCol = getDependentMQTs(pTableId);
		Statement stmt = mConnection.createStatement();
		for (String mqtName: mqtNameCol)
		{
			String dropSql = "DROP TABLE " + mqtName;
			stmt.executeUpdate(dropSql);
		}
		stmt.close();
	}

	public List <String> getDependentMQTs(String pTableId) throws SQLException
	{
		List <String> mqtNames = new ArrayList<String>();
		
		String baseSchema = pTableId.substring(0,pTableId.indexOf("."));
		String baseName = pTableId.substring(pTableId.indexOf(".")+1);
						   
		
		String select = "";
		String where = "";
		
		// LUW lists summary tables (DTYPE 'S') in SYSCAT.TABDEP. z/OS lists MQTs (DTYPE 'M') in
		// SYSIBM.SYSVIEWDEP, with the columns aliased so the reading loop below uses the same
		// names.
		if (mDatabaseType == DB2_LUW)
		{
			select= "SELECT TABSCHEMA, TABNAME FROM SYSCAT.TABDEP";
			where = " WHERE DTYPE = 'S' AND BSCHEMA = ? AND BNAME = ?";
		}
		else if (mDatabaseType == DB2_ZOS)
		{
			select= "SELECT DCREATOR AS TABSCHEMA, DNAME AS TABNAME FROM SYSIBM.SYSVIEWDEP";
			where = " WHERE DTYPE = 'M' AND BCREATOR = ? AND BNAME = ?";
		}
	
		String sql = select + where;
		PreparedStatement stmt = mConnection.prepareStatement(sql);
		if (where.length() > 0)
		{
			stmt.setString(1, baseSchema);
			stmt.setString(2, baseName);
		}
		ResultSet rs = stmt.executeQuery();
		 
		while (rs.next())
		{
			String  mqtSchema =  rs.getString("TABSCHEMA");
			String  mqtName   =  rs.getString("TABNAME");
			
			// Catalog names are trimmed because fixed-length columns can carry trailing blanks.
			// Each result reads as "SCHEMA.NAME".
			String mqtTableId = mqtSchema.trim() + "." + mqtName.trim();
			mqtNames.add(mqtTableId);
		}
		rs.close();
		stmt.close();
		 
		return mqtNames;	
	}

	///
	/// Make a hypothetical table look huge
	///
	
	public abstract void makeTableAppearHuge(String pTableSchema, String pTableName) throws SQLException;

	
	///
	/// Get index information
	///
	
	public List <Index> getIndexes(String pTableSchema, String pTableName) throws SQLException
	{
		List <Index> indexCol = new ArrayList<Index> ();
		Index anIndex = null;
		
		// With unique=false every index is returned. The JDBC ordering by NON_UNIQUE, TYPE,
		// INDEX_NAME and ORDINAL_POSITION keeps one index's columns together in consecutive rows.
		ResultSet rs = mDatabaseMetaData.getIndexInfo(null, pTableSchema, pTableName, false, true);
		
		while (rs.next())
		{
			short type              = rs.getShort("TYPE");
			short position          = rs.getShort("ORDINAL_POSITION");
			String tableSchema      = rs.getString("TABLE_SCHEM");
			String tableName        = rs.getString("TABLE_NAME");
			String indexQualifier   = rs.getString("INDEX_QUALIFIER");
			String indexName        = rs.getString("INDEX_NAME");
			String columnName       = rs.getString("COLUMN_NAME");
			boolean nonUnique       = rs.getBoolean("NON_UNIQUE");
			
			// Its a real index
			
			if (type != DatabaseMetaData.tableIndexStatistic)
			{
				// A new index begins
				
				if (position == 1)
				{
					// Save the last one
					
					if (anIndex != null)
					{
						indexCol.add(anIndex);
					}
					
					// Create a new one
					
					anIndex = new Index();
					anIndex.setTableSchema(tableSchema);
					anIndex.setTableName (tableName);
					anIndex.setSchema(indexQualifier);
					anIndex.setName(indexName);
					anIndex.setUnique(!nonUnique);
					
					List <String> columnCol = new ArrayList<String>();
				}
				
				// Continue the index
				
				List <String> columnCol = anIndex.getColumns();
				// The column is appended to the current index's list, which is then stored back on
				// the index.
				columnCol.add(columnName);
				anIndex.setColumns(columnCol);
				
			}

		}
		
		// The last index has no following ordinal-1 row to flush it, so it is added here.
		if (anIndex != null)
		{
			indexCol.add(anIndex);
		}
			
		rs.close();

		return indexCol;
	}
	

}

/*
 * Wraps a database connection for the ZIPI tables. It checks for and creates the schema, runs SQL
 * batches, and resolves single-value lookups. dbTables starts as a null-object table set until
 * connectToDb replaces it, so ID and table queries return defaults before configuration. Single
 * statements and default batches commit in a finally block, and query helpers commit after closing
 * their result set. Lookups return NOT_FOUND for no row or SQL NULL, and getIndexFromLookupTable
 * allocates a fresh ID from dbTables when nothing exists. initialize connects, prepares the tables
 * and always disconnects.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.collector.LookupSQLBuilder;
import com.ibm.norbevia.pogo.zipi.impl.collector.SQLSelectBuilder;
import com.ibm.norbevia.pogo.zipi.impl.collector.impl.SQLSelectMaxBuilderImpl;
import com.ibm.norbevia.pogo.zipi.impl.tables.ZipiTable;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log.Priority;

public class ZipiDatabase {

    /**
     * Sentinel returned for no matching row, a NULL id column or an invalid lookup builder.
     */
    public static final long NOT_FOUND = -1;
    private static final PogoLogger staticLog = PogoLogger.getLogger();
    private static final String FOUND_MULTIPLE = "Should only ever find one row.  Found multiple rows of: ";
    private static final String FOLLOWING_SQL = " for the following sql: ";
    private static final String SQL_FAILED = " failed  for the following sql: ";
    private static final String SELECT_FAILED = "Select failed  for the following sql: ";
    private static final String USING_VALUE = " Using following value: ";
    /**
     * Passed by initialize to createDatabaseTables, which populates the time and date tables with
     * these sizes.
     */
    private static final int DEFAULT_NUMBER_OF_HOURS_IN_TIME_TABLE = 24;
	private static final int DEFAULT_NUMBER_OF_YEARS_IN_DATE_TABLE = 20;
    private final PogoLogger log;
    /**
     * Placeholder tables until connectToDb runs; reset restores the placeholder.
     */
    private ZipiDatabaseTables dbTables;
    private ZipiConfig config;
    private DatabaseConnection databaseConnection;
	/**
	 * Counts committed batches run through executeBatchSQL. A failing batch throws before the
	 * increment, and the no-commit variant never counts.
	 */
	private int sqlCount;

    public ZipiDatabase() {
        this(staticLog);
    }
    
    public ZipiDatabase(PogoLogger log) {
        this(ZipiFactory.getConfig(), log, new DatabaseConnection());
    }

    public ZipiDatabase(ZipiConfig config) {
        this(config, staticLog, new DatabaseConnection());
    }

    public ZipiDatabase(ZipiConfig config, PogoLogger log,
                        DatabaseConnection databaseConnection) {
        this.config = config;
        this.log = log;
        this.databaseConnection = databaseConnection;
        // Null-object tables make getNextID return 0 and getZipiTable return null until
        // connectToDb runs.
        this.dbTables = new NullZipiDatabaseTables();
    }

    /**
     * Swaps in a fresh connection and placeholder tables; the old connection object is not closed
     * here.
     */
    void reset() {
        this.databaseConnection = new DatabaseConnection();
        this.dbTables = new NullZipiDatabaseTables();
    }

    protected ZipiDatabaseConfiguration getConfig() {
        return config.getDatabaseConfig();
    }

    /**
     * The tables are rebuilt from the current database config each time; connect is called only
     * when those tables report being configured.
     */
    public void connectToDb() throws SQLException, ClassNotFoundException {
        dbTables = new ZipiDatabaseTables(getConfig());
        if (dbTables.isConfigured()) {
            databaseConnection.connect(getConfig());
        }
    }

    /**
     * The table check is skipped, and no statement is created, when there is no connection.
     */
    boolean hasAllDatabaseTables() throws SQLException {
    	return isConnectedToDb() && hasDatabaseTables(dbTables.getAllTableNames());
    }

    boolean hasDatabaseTable(String tableName) throws SQLException {
    	return isConnectedToDb() && hasDatabaseTables(toList(tableName));   	
    }
    
    public List<String> toList(String tableName) {
        List<String> tables = new ArrayList<String>();
        tables.add(tableName);
        return tables;
    }

    /**
     * The listing query runs and its results are read on the same statement, which is closed in
     * finally. A failed listing counts as tables not found.
     */
    private boolean hasDatabaseTables(List<String> tableNames) throws SQLException {
        Statement statement = createStatement();
        try {
            return retrieveTableNames(statement) && allTablesFound(statement, tableNames);
        } finally {
            statement.close();
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return getDatabaseConnection().createStatement(resultSetType, resultSetConcurrency);
    }
    
    private boolean retrieveTableNames(Statement statement) {
        return tryToExecuteStatement(statement, dbTables.getSqlForListingTables());
    }

    /**
     * Turns a failed statement into false after logging. Through initTables, a failed listing
     * therefore leads to table creation.
     */
    private boolean tryToExecuteStatement(Statement statement, String sqlStatement) {
    	try {
    		return executeSQL(statement, sqlStatement);
    	} catch (SQLException ex) {
    		log.warn("Error running " + sqlStatement, ex);
    		return false;
    	}
    }
    
    /**
     * Commits in finally, so a commit happens even when the statement fails. The return value
     * follows JDBC execute: true when the first result is a ResultSet.
     */
    private boolean executeSQL(Statement statement, String sqlStatement) throws SQLException {
    		log.debug(new Object[]{"SQL: ", sqlStatement});
			try {
    		    return statement.execute(sqlStatement);
    	    } catch (SQLException ex) {
    	        throw handleException(sqlStatement, ex);
    	    } finally {
            	commitTransactions();
    	    }	
    }
    
    /**
     * Logs the whole getNextException chain and returns the original exception so the caller can
     * throw it.
     */
    private SQLException handleException(String sqlStatement, SQLException ex) {
    	log.warn("Error running " + sqlStatement, ex);
	    SQLException nested = ex.getNextException();
	    while (nested != null) {
	        log.warn("Nested exception: ", nested);
	        nested = nested.getNextException();
	    }
	    return ex;
    }

    /**
     * Only containment is tested, so extra tables in the database do not matter. Names must match
     * exactly, because a HashSet is used.
     */
    private boolean allTablesFound(Statement statement, List<String> tableNames) throws SQLException {
        Set<String> dbTables = getResult(statement);
        boolean allTablesFound = dbTables.containsAll(tableNames);
        log.debug(new Object[]{allTablesFound ? "Found" : "Did not find",
                  " all the tables in the database:  ", dbTables});
        return allTablesFound;
    }
    
    /**
     * Collects column 1 of every row. With no result set the set is empty, so any requested table
     * counts as missing.
     */
    private Set<String> getResult(Statement statement) throws SQLException {
        Set<String> resultValues = new HashSet<String>();
        ResultSet resultSet = statement.getResultSet();
        if (resultSet != null) {
            while (resultSet.next()) {
                resultValues.add(resultSet.getString(1));
            }
        }
        return resultValues;
    }

    public void dropDatabaseTables() throws SQLException {
        Statement statement = createStatement();
        try {
            dropDatabaseTables(statement);
        } finally {
            statement.close();
        }
    }

    /**
     * All drop commands are queued on one statement and executed as a single committed batch.
     */
    private void dropDatabaseTables(Statement statement) throws SQLException {
        for (String[] dropTable : dbTables.getSqlForDroppingAllTables()) {
            addBatchSQL(statement, dropTable);
        }
        executeBatchSQL(statement);
    }

    private void createEmptyDatabaseTables() throws SQLException {
        Statement statement = createStatement();
        try {
            createEmptyDatabaseTables(statement);
        } finally {
            statement.close();
        }
    }

    public Statement createStatement() throws SQLException {
        return getDatabaseConnection().createStatement();
    }
    
    private void createEmptyDatabaseTables(Statement statement) throws SQLException {
        for (String[] createTables : dbTables.getSqlForCreatingAllTables()) {
            addBatchSQL(statement, createTables);
        }
        executeBatchSQL(statement);
    }

    /**
     * Queues each command of one table definition in array order.
     */
    private void addBatchSQL(Statement statement, String[] sqlCommands) throws SQLException {
        for (String sqlCommand : sqlCommands) {
            addBatchSQL(statement, sqlCommand);
        }
    }
    
    private void addBatchSQL(Statement statement, String sqlCommand) throws SQLException {
        log.debug(new Object[]{"SQL: (batch) ", sqlCommand});
        statement.addBatch(sqlCommand);
    }

    /**
     * Empty tables are created and committed first; the table set then fills them, receiving this
     * object so it can use the batch and ID methods.
     */
    private void createDatabaseTables(int hours, int years) throws SQLException {
        log.debug(new Object[]{"createDatabaseTables"});
        createEmptyDatabaseTables();
        dbTables.populateDatabaseTables(this, hours, years);
    }

    /**
     * Neither commits nor increments sqlCount; the caller must commit.
     */
    public void executeBatchSQL_NoCommit(PreparedStatement statement) throws SQLException {
        log.debug(new Object[]{"Executing SQL Batch with PreparedStatement No Commit"});
    	executeBatchStatement(statement, false);
    }
    
    public void executeBatchSQL(Statement statement) throws SQLException {
        log.debug(new Object[]{"Executing SQL Batch with Statement"});
        executeBatchStatement(statement, true);
        sqlCount++;
    }

    /**
     * On a BatchUpdateException, every 1-based position whose update count is not 1 is listed, so
     * counts {1,0,1} give "index: 2 ". The finally block commits when asked and always clears the
     * batch, leaving the statement reusable after a failure.
     */
    private void executeBatchStatement(Statement statement, boolean commit) throws SQLException {
        try {
            statement.executeBatch();
        } catch (BatchUpdateException ex) {
            int[] updateCounts = ex.getUpdateCounts();
            StringBuilder batchException = new StringBuilder();
            batchException.append("Batch statement exception at index: ");
            for (int i = 0; i < updateCounts.length; i++) {
                if (updateCounts[i] != 1) {
                	batchException.append(i+1);
                	batchException.append(" ");
                }
            }
            log.warn(new Object[]{batchException.toString()});
            throw handleException("BatchUpdateException during batch execution", ex);
        } catch (SQLException ex) {
        	throw handleException("SQLException during batch execution", ex);
        } finally {
        	if (commit) {
        		commitTransactions();
        	}
        	statement.clearBatch();
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
    	return getDatabaseConnection().prepareStatement(sql);
    }

    protected DatabaseConnection getDatabaseConnection() {
        return databaseConnection;
    }

    /**
     * Closes only when connected, so repeated calls are harmless.
     */
    public void disconnectFromDb() throws SQLException {
        if (isConnectedToDb()) {
            closeDatabaseConnection();
        }
    }

    public boolean isConnectedToDb() {
        return getDatabaseConnection().isConnected();
    }

    /**
     * Pending work is committed first; the connection is closed in finally even if that commit
     * throws.
     */
    private void closeDatabaseConnection() throws SQLException {
        try {
            commitTransactions();
        } finally {
            getDatabaseConnection().closeConnection();
        }
    }

    public void commitTransactions() throws SQLException {
        getDatabaseConnection().commitTransactions();
    }
    
    List<String> getAllTableNamesForTesting() {
        return dbTables.getAllTableNames();
    }

    public static void setLogPriority(Priority priority) {
        staticLog.setPriority(priority);
    }

    /**
     * Returns 0 instead of an ID while the tables are unconfigured.
     */
    public long getNextID(String tableName, String columnId) {
        return dbTables.isConfigured() ? dbTables.getNextID(tableName, columnId) : 0;
    }
    
    public long getNextID(String tableName) {
    	return dbTables.isConfigured() ? dbTables.getNextID(tableName) : 0;
    }
    
    public ZipiTable getZipiTable(String tableName) {
    	return dbTables.isConfigured() ? dbTables.getZipiTable(tableName) : null;
    }

    /**
     * The connection is held only for table setup and is closed even when setup fails.
     */
    public void initialize() throws SQLException, ClassNotFoundException {
        connectToDb();
        try {
            initTables(DEFAULT_NUMBER_OF_HOURS_IN_TIME_TABLE, DEFAULT_NUMBER_OF_YEARS_IN_DATE_TABLE);
        } finally {
            disconnectFromDb();
        }
    }

    /**
     * Existing tables only load their next IDs. Missing tables are created and populated, but only
     * while connected; with no connection nothing happens.
     */
    protected void initTables(int hours, int years) throws SQLException {
        if (hasAllDatabaseTables()) {
            dbTables.initializeNextIDs(this);
        } else if (isConnectedToDb()) {
        	createDatabaseTables(hours, years);
        }
    }
    
	/**
	 * The builder's statement is closed whether or not the query succeeds.
	 */
	public long getMaxValue(String table, String column) throws SQLException {
		SQLSelectMaxBuilderImpl sql = new SQLSelectMaxBuilderImpl(table, column, this);
		try {
			return queryDB(sql);
		} finally {
			sql.closeStatement();
		}
	}

	public long lookup(LookupSQLBuilder lsb) throws SQLException {
		return queryDB(lsb.getSQLSelectBuilder());
	}

	/**
	 * The timer records the SQL as its object path and is stopped in finally, so failed queries
	 * are timed too.
	 */
	private long queryDB(SQLSelectBuilder sb) throws SQLException {
		ZipiTimer timer = ZipiFactory.startTimer("ZIPI.queryDB");
		timer.setTargetService("zipiService");
		timer.setObjectPath(sb.getString());
		try {
			ResultSet resultSet = executeQuery(sb);
			return getResult(resultSet, sb);
		} finally {
			timer.stop();
		}
	}

	/**
	 * The result set is closed and the transaction committed whether id extraction succeeds or
	 * throws.
	 */
	private long getResult(ResultSet resultSet, SQLSelectBuilder sb) throws SQLException {
		try {
			return getID(resultSet, sb);
		} catch (SQLException ex) {
			log.warn("Exception caught while trying to retrieve an id from a result set: ", ex);
			throw ex;
		} finally {
			closeResultSet(resultSet);
		}
	}

	/**
	 * Close and commit errors are logged at debug level and swallowed, so they never replace the
	 * query's result or exception.
	 */
	private void closeResultSet(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
			commitTransactions();
		} catch (SQLException ex) {
			log.debug("Exception caught while trying to close a result set: ", ex);
		}
	}

	/**
	 * Reads column 1 of the first row, mapping SQL NULL to NOT_FOUND, then checks for a second
	 * row.
	 */
	private long getID(ResultSet resultSet, SQLSelectBuilder sql) throws SQLException {
		long returnValue = NOT_FOUND;
		try {
			if (hasResult(resultSet)) {
				returnValue = resultSet.getLong(1); // ID is first column of result.
				if (resultSet.wasNull()) {
					returnValue = NOT_FOUND;
				}
			}
		} finally {
			logWarningIfResultSetHasMultipleRows(resultSet, sql);
		}
		return returnValue;
	}
	
    /**
     * Calling this advances the cursor one row, so each call consumes a row.
     */
    public boolean hasResult(ResultSet resultSet) throws SQLException {
    	return resultSet != null && !resultSet.isClosed() && resultSet.next();
    }
    
	/**
	 * Runs after the first row has been read, so a true hasResult means a second row exists; it
	 * only warns and never fails the lookup.
	 */
	private void logWarningIfResultSetHasMultipleRows(ResultSet resultSet, SQLSelectBuilder sql) throws SQLException {
		try {
			if (hasResult(resultSet)) {
				log.warn(new Object[]{FOUND_MULTIPLE, sql.getValue(), FOLLOWING_SQL, sql.getString()});
			}
		} catch (SQLException ex) {
			log.debug("Exception caught while trying to validate if result set has multiple rows: ", ex);
		}
	}
	
	/**
	 * On failure, logs the SQL and its bound value, then rethrows.
	 */
	private ResultSet executeQuery(SQLSelectBuilder sb) throws SQLException {
    	try {
    	    PreparedStatement ps = sb.getPreparedStatement();
    	    return ps.executeQuery();
    	} catch (SQLException e) {
    		log.warn(new Object[]{SELECT_FAILED, sb.getString(), USING_VALUE, sb.getValue()});
    		throw e;
    	}
  	}

	public int getSqlCount() {
	  return sqlCount;
	}

	public void resetSqlCount() {
	  this.sqlCount = 0;
	}

    /* Returns NOT_FOUND when not connected or the builder is invalid; otherwise looks up the id, */
    /* inserting a new entry when none exists. */
    public long getIndexFromLookupTable(LookupSQLBuilder lsb) throws SQLException {
    	return isValid(lsb) ? getOrInsertIntoLookupTable(lsb) : NOT_FOUND;
    }
    
    /**
     * When lookup returns NOT_FOUND, a new ID is allocated and returned immediately after being
     * handed to the builder's batch.
     */
    private long getOrInsertIntoLookupTable(LookupSQLBuilder lsb) throws SQLException {
		long id = lookup(lsb);
		if (id == NOT_FOUND) {
			id = insertIntoLookupTable(lsb);
		}    
		return id;
    }

    /**
     * getNextID gives 0 while tables are unconfigured, so 0 is passed to the builder in that case.
     */
    public long insertIntoLookupTable(LookupSQLBuilder lsb) throws SQLException {
        long nextID = getNextID(lsb.getTable());
        lsb.addBatch(nextID);
        return nextID;
    }

    /**
     * A null builder is accepted and treated as invalid.
     */
    private boolean isValid(LookupSQLBuilder lsb) {
        return isConnectedToDb() && lsb != null && lsb.isValid();
    }
   
	public void checkConnection() { databaseConnection.checkConnection(); }
    
	public void reconfigure() { databaseConnection.reconfigure(getConfig()); }

}

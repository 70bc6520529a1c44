package com.ibm.jndisp;

import com.ibm.jndisp.exception.JNDIConfigurationException;
import com.ibm.jndisp.exception.JNDINamingException;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DBContextUtil extends JNDICommonUtils {

  protected static final String ESCAPED_EQUALS_SIGN = "&#061;";
  protected static final String ESCAPED_NEWLINE = "&#010;";
  protected static final String ESCAPED_RETURN = "&#013;";
  // database table names and table name column constants
  private final String TABLE_LOOKUP = "ABX_LOOKUP";
  private final String TABLE_LOOKUP_VALUES = "ABX_LOOKUP_VALUES";
  private final String TABLE_PROPERTY_MAP = "ABX_PROPERTY_MAP";
  private final String TABLE_OBJECTS = "ABX_OBJECTS";
  private final String TABLE_VERSION = "ABX_VERSION";
  /**
   * All five tables must exist; verifyZalneNexTables reports any that are missing.
   */
  protected final String zalnenexTables[]  = {TABLE_LOOKUP, TABLE_PROPERTY_MAP, TABLE_OBJECTS, TABLE_VERSION, TABLE_LOOKUP_VALUES};
  /**
   * A LIKE pattern for catalog lookups. '_' also matches any single character, so tables not
   * starting with "ABX_" literally may also be returned.
   */
  private final String ZALNENEX_TABLE_SEARCH_STRING = "ABX_%";

  // mapping of integer to string types for storing objects into the database
  // integer values are converted to Integers for storing into the Hashmap
  private Map dataTypes = new HashMap(5);
  // this map will contain the prepared statements for the SP for all sql jndi operations
  // the key will be the sql used to create the query
  // in case of an exception, the prepared statement must be re-created and executed to attempt to resolve the exception
  protected Map preparedStatements = null;

  // the SP debug setting: "off", "low" or "high"
  private String debugLevel = null;

  /**
   * Initializes the debug level and, if requested, the prepared statements cache.
   *
   */
  protected void initUtil(boolean cachePreparedStatements, Hashtable env) {
    setServerDebugLevel(env);
    if (cachePreparedStatements) {
      // The map is synchronized because the same cached statements may be reached from several
      // threads; its key is the SQL text.
      preparedStatements = Collections.synchronizedMap(new HashMap(32));
    }
  }

  /**
   * Get the name of this JNDI SP.
   *
   * @return the name of the service provider.
   */
  protected static String getSPName() {
    return "JDBC Service Provider";
  }

  /**
   * Ensure the Zalnenex tables exist.
   *
   * @param dbMeta the DatabaseMetaData to use to query the database catalog and tables
   * @param dbName the name of the database platform
   * @throws SQLException
   */
  protected void verifyZalneNexTables(DatabaseMetaData dbMeta, String dbName, String schema) throws SQLException, NamingException {
    String currentTable;
    List notFoundTables = new ArrayList();
    List allTables = new ArrayList();

    // get all of the tables from the Zalnenex database
    ResultSet rs = dbMeta.getTables(null, schema, ZALNENEX_TABLE_SEARCH_STRING, null);

    while (rs.next()) {
      currentTable = rs.getString(3);
      // Informix can report table names in lower case, so they are upper-cased to match the
      // expected names.
      if(dbName.toLowerCase(Locale.ENGLISH).indexOf("informix") >= 0) {
        currentTable = currentTable.toUpperCase(Locale.ENGLISH);
      }
      allTables.add(currentTable);
    }
    rs.close();
    // compare the list of retrieved tables with the tables we expect
    // to see any tables that are not found
    for (int i = 0; i < zalnenexTables.length; i++) {
      if (!allTables.contains(zalnenexTables[i])) {
        notFoundTables.add(zalnenexTables[i]);
      }
    }
    // All missing tables are reported together in one -920 error.
    if (notFoundTables.size() > 0)
      throw new JNDIConfigurationException(-920, new String[] { notFoundTables.toString() }, messageHandler);
  }

  /**
   * Populates the hash map with structure information from the
   * blox tables. Checks if the required columns are available in these tables.
   * 
   * @param dbMeta the DatabaseMetaData to use to query the table structure
   * @param tableStruct the Map to be populated with the structure information
   * @throws SQLException
   */
  protected void verifyTableStructures(DatabaseMetaData dbMeta, Map tableStruct, String schema) throws SQLException, NamingException {
    ResultSet rs = dbMeta.getColumns(null, schema, ZALNENEX_TABLE_SEARCH_STRING, null);
    while (rs.next()) {
      // store info into a structure, add the structure to a map
      // map will be keyed by table name, column name
      // value will contain the TableStructure object
      TableStructure struct = new TableStructure(rs.getInt(5), rs.getString(6), rs.getInt(7));
      // Keys have the form "TABLE.COLUMN" in upper case, for example "ABX_LOOKUP.ID".
      tableStruct.put(rs.getString(3).toUpperCase(Locale.ENGLISH)+ "." + rs.getString(4).toUpperCase(Locale.ENGLISH), struct);
    }
    rs.close();
    // Each required column must be present, or a -921 error names the first missing one.
    if (tableStruct.get("ABX_LOOKUP.ID") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_LOOKUP.ID" }, messageHandler);
    }
    if (tableStruct.get("ABX_LOOKUP.CONTEXT") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_LOOKUP.CONTEXT" }, messageHandler);
    }
    if (tableStruct.get("ABX_LOOKUP.NAME") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_LOOKUP.NAME" }, messageHandler);
    }
    if (tableStruct.get("ABX_LOOKUP.TYPE") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_LOOKUP.TYPE" }, messageHandler);
    }
    if (tableStruct.get("ABX_PROPERTY_MAP.ID") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_PROPERTY_MAP.ID" }, messageHandler);
    }
    if (tableStruct.get("ABX_PROPERTY_MAP.PROPERTY") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_PROPERTY_MAP.PROPERTY" }, messageHandler);
    }
    if (tableStruct.get("ABX_PROPERTY_MAP.SEQUENCE") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_PROPERTY_MAP.SEQUENCE" }, messageHandler);
    }
    if (tableStruct.get("ABX_PROPERTY_MAP.VALUE") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_PROPERTY_MAP.VALUE" }, messageHandler);
    }
    if (tableStruct.get("ABX_OBJECTS.ID") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_OBJECTS.ID" }, messageHandler);
    }
    if (tableStruct.get("ABX_OBJECTS.SEQUENCE") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_OBJECTS.SEQUENCE" }, messageHandler);
    }
    if (tableStruct.get("ABX_OBJECTS.VALUE") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_OBJECTS.VALUE" }, messageHandler);
    }
    if (tableStruct.get("ABX_LOOKUP_VALUES.DESCRIPTION") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_LOOKUP_VALUES.DESCRIPTION" }, messageHandler);
    }
    if (tableStruct.get("ABX_LOOKUP_VALUES.VALUE") == null) {
      throw new JNDIConfigurationException(-921, new String[] { "ABX_LOOKUP_VALUES.VALUE" }, messageHandler);
    }
  }

  /**
   * Checks to see if the database is running.
   * 
   * @return true or false
   */
  protected boolean isDatabaseRunning(String host, int port) {
    // Only checks that a TCP connection to host:port can be opened; any failure counts as not
    // running.
    try {
      Socket s = new Socket(host, port);
      try {
        s.close();
      } catch (Exception ignore) {
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the SQLException as a String.
   *
   * @param SQLException sqle
   * @return String of abbreviated SQLException
   */
  protected String sqlExceptionToString(SQLException sqle) {
    StringBuffer sqlmsg = new StringBuffer(1024);

    SQLException sqlenext = sqle;
    int lastErrorCode = 0;
    int count = 0;
    while (true) {
      // Stops when a chained exception repeats the previous vendor code, so a chain that repeats
      // one error is reported only once.
      if ((lastErrorCode == sqlenext.getErrorCode()) && (count > 0)) {
        break;
      }
      lastErrorCode = sqlenext.getErrorCode();
      sqlmsg.append("\r\nSQL Exception: " + sqlenext.getLocalizedMessage());
      sqlmsg.append("\r\n  SQLState: " + sqlenext.getSQLState());
      sqlmsg.append("\r\n  Vendor Error Code: " + lastErrorCode);
      sqlenext = sqlenext.getNextException();
      count++;
      if (sqlenext == null) {
        break;
      }
    } // while (true)
    return sqlmsg.toString();
  } // sqlExceptionToString

  /**
   * Show SQL warnings.
   */
  protected void showWarnings(SQLWarning sqlw) {
    if (sqlw==null)
      return;
    StringBuffer sqlmsg = new StringBuffer(1000);
    SQLWarning sqlwnext = sqlw;
    String lastWarning = "";
    // The loop ends on a null next warning or on a repeated message.
    while (true) {
      // Stops when a warning repeats the previous message. Because lastWarning starts empty, a
      // first warning with an empty message ends the loop before anything is appended.
      if (lastWarning.equals(sqlwnext.getLocalizedMessage()))
        break;
      lastWarning = sqlwnext.getLocalizedMessage();
      sqlmsg.append("\r\nSQL Warning: ");
      sqlmsg.append(lastWarning);
      sqlmsg.append("\r\n  SQLState: ");
      sqlmsg.append(sqlwnext.getSQLState());
      sqlmsg.append("\r\n  Vendor Error Code: ");
      sqlmsg.append(Integer.toString(sqlwnext.getErrorCode()));
      sqlwnext = sqlwnext.getNextWarning();
      if (sqlwnext == null)
        break;
    } // while (true)
    msg.send(5, getSPName(), 165, new Object[]{sqlmsg.toString()});
  } // showWarnings

  /**
   * Creates a new Map of values of type Object
   *
   * @param ResultSet sqlrs
   * @return Map newMap
   */
  protected Map recordToMap(ResultSet sqlrs) throws SQLException {
    Map map = getNewMap();
    while (true) {
      if (sqlrs.next() == false) {
        break;
      }
      String property = sqlrs.getString(1);
      String value = sqlrs.getString(3);
      // A null value column counts as empty text, so a property with a null row still gets an
      // entry.
      if (value == null) {
        value = "";
      }
      // A property may span several rows; the first row is unescaped and stored as is.
      if (map.get(property) == null) { // first record
        map.put(property, unescape(value));
		continue;
      } 
      // there will be more than one, concatenate them together
      String existingValue = (String) map.get(property);
      map.put(property, unescape(existingValue + value));

    } // while
    return map;

  } // recordToMap

  protected String resultSetToString(SQLResultSet sqlrs) throws SQLException {
    StringBuffer strBuf = new StringBuffer(5000);
    ResultSet rs = sqlrs.resultSet;
    int count = 0;
    while (true) {
      boolean didNext = rs.next();
      if (didNext == false) {
        break;
      }
      String recordBuffer = rs.getString(1);
      strBuf.append(recordBuffer);
      count++;
    } // while

    // If there were no recordes found, return null, otherwise return the string.
    if (count == 0)
      return null;
    else
      return strBuf.toString();
  } // conversion to string


  /**
   *
   * Creates a new NamingEnumeration with the values in the contents of the JDBC ResultSet column of children:
   *
   * (1) children of context
   * (2) children of dir context
   * (3) environment keys/value pairs
   *
   * @param ResultSet sqlrs
   * @return NamingEnumeration
   */
  protected NamingEnumeration recordToNamingEnumeration(SQLResultSet sqlrs) throws SQLException {
	List results, classes;
	ResultSet rs;
	String item,className;

	// Get the metadata and see how many columns were returned.
	rs = sqlrs.resultSet;
	ResultSetMetaData rsmd = rs.getMetaData();
	int columnCount = rsmd.getColumnCount();

	// If one column is returned, create a list of strings and return the NamingEnumeration.
	if (columnCount==1) {

		// Move through the records, adding them to the list.
		results = new ArrayList();
		while (true) {
			boolean didNext = rs.next();
			if (didNext == false) {
	            break;
    	    }

        	// add the next attribute name to the list
       		item = rs.getString(1);
			results.add(item);
		} // while

		return new ListOfNames(results.iterator());
	}

	// More than one column is returned.  Create an ArrayList of ListOfNames items.
	results = new ArrayList();
	classes = new ArrayList();
	while (true) {
		boolean didNext = rs.next();
		if (didNext == false) {
            break;
		}

    	// add the next attribute name to the list
    	item = rs.getString(1);

        // Get the object type, this may not be present if a user set up tables
        // without the type.  In this case, the class name stays null.
        className = null;
        try {
    		int classType = rs.getInt(2);
   			className = getTypeNameFromType(classType);
        } catch (Throwable t) {} // forget about it if it cannot be determined

		// add to the list
		results.add(item);
		classes.add(className);
	} // while

	return new ListOfNames(results.iterator(), classes.iterator());
  } // recordToNamingEnumeration

  /**
   * Converts a result set from the blox by jndi state view to a naming enumeration.
   */
  protected NamingEnumeration bookmarkRecordToNamingEnumeration(SQLResultSet sqlrs) throws SQLException {
    // the result set contains one line for each column, so there are several entries with the same id
    // that describe one bookmark. with the code below, we collect all entries with the same id
    // in one BookmarkRecord object.
    Map bookmarkRecords = new HashMap();
    // Rows that share an id describe one bookmark, so each row fills one field of the record for
    // its id. The output order follows the HashMap and is not stable.
    while ( sqlrs.resultSet.next() ) {
      int id = sqlrs.resultSet.getInt(1);
      String type = sqlrs.resultSet.getString(2);
      String value = sqlrs.resultSet.getString(3);
      BookmarkRecord bookmark = (BookmarkRecord) bookmarkRecords.get(new Integer(id));
      if ( null == bookmark ) {
        bookmark = new BookmarkRecord();
      }
      bookmark.set(type, value);
      bookmarkRecords.put(new Integer(id), bookmark);
    }

    // we found all ids, now get all bookmarks for each id and fill it up into our naming enumeration
    Iterator iter = bookmarkRecords.values().iterator();
    List results = new ArrayList();
    while ( iter.hasNext() ) {
      BookmarkRecord bookmark = (BookmarkRecord) iter.next();
      Map map = new HashMap();
      map.put("_StateName", bookmark.getName());
      map.put("_Description", bookmark.getDescription());
      map.put("_HideFromUser", bookmark.getHideFromUser());
      results.add(map);
    }
    return new ListNamingEnumeration(results);
  }
  
  protected NamingEnumeration applicationRecordToNamingEnumeration(SQLResultSet sqlrs, Name name) throws SQLException, InvalidNameException {
  	Name ctxName;
  	List results;
  	ResultSet rs;
  	String context, stateName, description;
  	boolean isGroup;
  	Map item;
  	
  	isGroup = false;
  	results = new ArrayList();
  	rs = sqlrs.resultSet;
    
    // see if we're looking for "user", or getting groups
    if (name.size() >= 3) {
      if (name.get(2).endsWith("_group")) {
            isGroup = true;
       }
    }
    
    // The records must be filtered depending on whether a user entry
    // or a "_group" entry was requested, based on the context name.
    
    while (true) {
      boolean didNext = rs.next();
      if (didNext == false) {
    	break;
      }
      
      // Get the context name, state name and next description for the entry.
      context = rs.getString(1);
      stateName = rs.getString(2);
      
      // We create our item as a hash table (may hold other things later).
      item = new HashMap();

      // The description is on the following record.
      didNext = rs.next();
      description = rs.getString(2);
      if (description==null) {
      	description = "";
      }
    	  
      if (isGroup) {
      	// Looking for _groups entries only.
      	item.put("_StateName", stateName);
      	item.put("_Description", description);
      	item.put("_HideFromUser", new Boolean(false));
      	results.add(item);
      }
      else {
      	// Looking for users entries; these must not be a _group entry.
      	ctxName = new CompositeName(context);
      	
      	// Contexts with fewer than three components are never returned as user entries.
      	if (ctxName.size()>=3) {
      		if (!ctxName.get(2).endsWith("_group")) {
		      	item.put("_StateName", stateName);
		      	item.put("_Description", description);
		      	item.put("_HideFromUser", new Boolean(false));
		      	results.add(item);
			} 	
      	}
      }
    } // while
    
    return new ListNamingEnumeration(results);

  } // applicationRecordToNamingEnumeration

  /**
   * Get describe transaction isolation levels
   *
   * @param int level the level to describe
   * @return String the description
   */
  protected static String getLevelString(int level) {
    if (level == Connection.TRANSACTION_NONE) {
      return "None";
    } else if (level == Connection.TRANSACTION_READ_COMMITTED) {
      return "Read Committed";
    } else if (level == Connection.TRANSACTION_READ_UNCOMMITTED) {
      return "Read Uncommitted";
    } else if (level == Connection.TRANSACTION_REPEATABLE_READ) {
      return "Repeatable Read";
    } else if (level == Connection.TRANSACTION_SERIALIZABLE) {
      return "Serializable";
    }
    return "Unkonwn";
  }

  /**
   * Sets up the transaction isolation level of the connection.
   *
   * @param Connection conn
   * @param int level
   */
  protected void setTransactionIsolationLevel(Connection conn, int level) throws SQLException,NamingException {
    DatabaseMetaData dbMeta = conn.getMetaData();
    if ( !dbMeta.supportsTransactions() ) {
      throw new JNDIConfigurationException(-923, messageHandler);
    }

    // attempt to set to the passed in level
    if (level == conn.getTransactionIsolation()) {
      // We're at the level requested, no need to take actions
      msg.send(0, getSPName(), 161, new Object[]{getLevelString(level)});
      return;
    }
    // ---
    // the setting did not match, find a supported level to set it to
    short tries = 1;
    // Walks down the isolation levels until the driver reports support for a standard level, for
    // example SERIALIZABLE to REPEATABLE_READ to READ_COMMITTED to READ_UNCOMMITTED to NONE. A
    // value between two standard levels is moved to the next standard one first. After five tries
    // the method gives up.
    while (true) {
      // some databases will report support, but blow up if you try to set it to that default support level
      // for example write uncommitted only, but an attempt to set it to a read committed will raise a
      // SQLException, also attempt to set to the default level generally will raise a SQLException
      // but other drivers report no support but throw no exception when it is set
      if (dbMeta.supportsTransactionIsolationLevel(level) && (level == Connection.TRANSACTION_NONE || level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE)) {
        // set it to that level
        break;
      } else {
        // The tries counter bounds the loop, because an unsupported NONE maps to no other level
        // and would repeat forever.
        if (tries >= 5) {
          throw new JNDIConfigurationException(-926, messageHandler);
        }
        // reset to the next level
        if (level == Connection.TRANSACTION_READ_UNCOMMITTED) {
          level = Connection.TRANSACTION_NONE;
        } else if (level == Connection.TRANSACTION_READ_COMMITTED) {
          level = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (level == Connection.TRANSACTION_REPEATABLE_READ) {
          level = Connection.TRANSACTION_READ_COMMITTED;
        } else if (level == Connection.TRANSACTION_SERIALIZABLE) {
          level = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (level < Connection.TRANSACTION_NONE) {
          level = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (level > Connection.TRANSACTION_READ_COMMITTED && level < Connection.TRANSACTION_REPEATABLE_READ) {
          level = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (level > Connection.TRANSACTION_REPEATABLE_READ && level < Connection.TRANSACTION_SERIALIZABLE) {
          level = Connection.TRANSACTION_SERIALIZABLE;
        } else if (level > Connection.TRANSACTION_SERIALIZABLE) {
          level = Connection.TRANSACTION_SERIALIZABLE;
        }
        // next loop
        tries++;
      }
    } // while true
    // ---
    // verify that it happened as expected
    conn.setTransactionIsolation(level);
    int setLevel = conn.getTransactionIsolation();
    if (setLevel != level) {
      throw new JNDIConfigurationException(-925, messageHandler);
    }
    msg.send(0, getSPName(), 161, new Object[]{getLevelString(setLevel)});
    return;
  }

  /**
   * Closes all prepared statements.
   */
   protected void closePreparedStatements() {
    if (preparedStatements == null) {
      return;
    }
    // loop over them all
    Iterator iter = preparedStatements.values().iterator();
    PreparedStatement pstmt;
    while (iter.hasNext()) {
      pstmt = (PreparedStatement) iter.next();
      try {
        pstmt.close();
      } catch (Throwable t) {
      }
    }
    preparedStatements.clear();
   }

 /**
  * Executes the sql with the array of args
  * The args contains Objects, if the Object is null,
  * the null value is set to the parameter.
  * Strings, Integers, Shorts and Longs are set with their own type,
  * for any other type the toString of the value is set
  *
  * @param Connection conn
  * @param String SQL
  * @param Object[] params
  * @return SQLResultSet
  */
  protected SQLResultSet executeSQLQuery(Connection conn, String SQL, Object params[]) throws SQLException,NamingException {
    // Only SQL starting with select, update, insert, delete or set is accepted; any other SQL
    // throws before anything runs. Leading whitespace is not trimmed.
    boolean selectStatement = isSelectStatement(SQL);
    int level = getServerDebugLevel(1);

    msg.send(level, getSPName(), 163, new Object[]{SQL});
    long start = System.currentTimeMillis();
    try {

      // With parameters, the statement comes from the cache when caching is on. Without
      // parameters, a plain Statement is created each time.
      if (params != null) {
        PreparedStatement pstmt = getPreparedStatement(conn, SQL);
        setupSQLArguments(pstmt, params);

        if (selectStatement)
          return executeSQLSelectQuery(pstmt, conn, SQL);
        else
          return executeSQLNonSelectQuery(pstmt, conn, SQL);
      }

      // if no args, just execute the sql
      Statement stmt = conn.createStatement();
      if (selectStatement)
        return new SQLResultSet(stmt.executeQuery(SQL), stmt);

      int recordsEffected = stmt.executeUpdate(SQL);
      msg.send(level, getSPName(), 166, new Object[] {new Integer(recordsEffected)});
      return new SQLResultSet(null, stmt,recordsEffected);
    } finally {
      String diff = getTimeDifference(start);
      msg.send(level, getSPName(), 190, new String[] {diff});
    }
  }

  /**
   * @param pstmt
   * @param conn
   * @param SQL
   * @return
   * @throws SQLException
   */
  private SQLResultSet executeSQLNonSelectQuery(PreparedStatement pstmt, Connection conn, String SQL) throws SQLException
  {
    int recordsEffected;
    try {
      recordsEffected = pstmt.executeUpdate();
    }
    catch (SQLException sqle) {
      // The cached statement may no longer be usable, so it is prepared again and replaces the
      // cache entry. If the retry also fails, the original exception is rethrown.
      try {
        pstmt = conn.prepareStatement(SQL);
        if (preparedStatements != null) {
          preparedStatements.put(SQL, pstmt); // add again
        }
        recordsEffected = pstmt.executeUpdate();
      }
      catch (SQLException sqle2) {
        // second failed, just throw the first exception
        throw sqle;
      }
    }
    msg.send(getServerDebugLevel(1), getSPName(), 166, new Object[] {new Integer(recordsEffected)});
    return new SQLResultSet(null, pstmt, recordsEffected);
  }

  /**
   * @param pstmt
   * @param conn
   * @param SQL
   * @return
   * @throws SQLException
   */
  private SQLResultSet executeSQLSelectQuery(PreparedStatement pstmt, Connection conn, String SQL) throws SQLException
  {
    ResultSet rs = null;
    try {
      rs = pstmt.executeQuery();
    }
    catch (SQLException sqle) {
      // Same retry as for updates. The rebuilt statement has no parameters bound, so it succeeds
      // only when the SQL has no '?' placeholders.
      try {
        pstmt = conn.prepareStatement(SQL);
        if (preparedStatements != null) {
          preparedStatements.put(SQL, pstmt); // add again
        }
        rs = pstmt.executeQuery();
      }
      catch (SQLException sqle2) {
        // second failed, just throw the first exception
        throw sqle;
      }
    }
    return new SQLResultSet(rs, pstmt);
  }

  /**
   * Returns whether or not this statement is just returning records, or making some other changes.
   *
   * @param String SQL
   * @return boolean selectStatement
   */
  protected boolean isSelectStatement(String SQL) throws NamingException {
    if (SQL == null) {
      throw new JNDINamingException(-928, messageHandler);
    }
    boolean selectStatement;
    SQL = SQL.toLowerCase(Locale.ENGLISH);
    // check to see what kind of statement it is
    if (SQL.startsWith("select")) {
      selectStatement = true;
    } else if (SQL.startsWith("update")) {
      selectStatement = false;
    } else if (SQL.startsWith("insert")) {
      selectStatement = false;
    } else if (SQL.startsWith("delete")) {
      selectStatement = false;
    } else if (SQL.startsWith("set")) {
      selectStatement = false;
    } else {
      throw new JNDINamingException(-928, messageHandler);
    }
    return selectStatement;
  }

  /**
   * Sets the next statement arguments, setting the values for each ? in the statement.
   *
   * @param PreparedStatement pstmt
   * @param Object[] params
   */
  private void setupSQLArguments(PreparedStatement pstmt, Object[] params) throws SQLException {
    Object currentParam;

    // JDBC parameter indexes start at 1, so params[i - 1] is bound to the i-th '?'.
    for (int i = 1; i <= params.length; i++) {
      currentParam = params[i - 1];
      setStatementParameter(pstmt, i, currentParam);
      int level = getServerDebugLevel(1);
      msg.send(level, getSPName(), 164, new Object[]{new Integer(i), currentParam});
    }
  }

  /**
   * Gets a prepared statement for the given sql.
   *
   * @param Connection conn
   * @param String SQL
   * @return PreparedStatement pstmt
   */
  private PreparedStatement getPreparedStatement(Connection conn, String SQL) throws SQLException {
    PreparedStatement pstmt = null;
    if (preparedStatements != null) {
      pstmt = (PreparedStatement) preparedStatements.get(SQL);
    }
    if (pstmt != null) // reuse the old one
      return pstmt;

    // otherwise just re-create and add
    pstmt = conn.prepareStatement(SQL);
    if (preparedStatements != null) {
      preparedStatements.put(SQL, pstmt);
    }

    return pstmt;
  }

  /**
   * Sets the parameter at the given column with the given Object.
   *
   * @param PreparedStatement pstmt
   * @param int column
   * @param Object value
   */
  private void setStatementParameter(PreparedStatement pstmt, int column, Object value) throws SQLException {
    if (value == null) {
      // A null value is bound through setString with null rather than setNull.
      pstmt.setString(column, null);
    }
    else if (value instanceof String) {
      pstmt.setString(column, (String) value);
    }
    else if (value instanceof Integer) {
      pstmt.setInt(column, ((Integer) value).intValue());
    }
    else if (value instanceof Short) {
      pstmt.setShort(column, ((Short) value).shortValue());
    }
    else if (value instanceof Long) {
      pstmt.setLong(column, ((Long) value).longValue());
    }
    else {
      pstmt.setString(column, value.toString());
    }
  }

  /**
   * Properly closes the result set and statement.
   *
   * @param sqlrs
   */
  protected void closeSQLStatement(SQLResultSet sqlrs) {
    if (sqlrs == null) {
      return;
    }

    // close the result set and the statment
    try {
      // Can only close the result set if there is one.
      if (sqlrs.resultSet != null) {
        sqlrs.resultSet.close();
      }
      // if prepared statements is null, we do not pool them
      if (sqlrs.stmt != null && (preparedStatements == null || !preparedStatements.containsValue(sqlrs.stmt))) {
        sqlrs.stmt.close();
      }
    }
    catch (Throwable t) {
    } // ignore all errors on close
  }

  /**
   * Determines the SP logging level for the current environment.
   */
  protected void setServerDebugLevel(Hashtable env) {
    // Any value other than "low" or "high", case-insensitive, means "off".
    String server = (String) env.get("serviceprovider.debug");
    if (server == null)
      debugLevel = "off";
    else if (server.equalsIgnoreCase("low"))
      debugLevel = "low";
    else if (server.equalsIgnoreCase("high"))
      debugLevel = "high";
    else
      debugLevel = "off";
  }

  /**
   * Adjusts the message level according to the SP debug setting.
   * @param originalLevel the original level the messager wants to send at.
   */
  protected int getServerDebugLevel(int originalLevel) {

    // Under "low", levels 1 and 2 are raised by one, for example 1 becomes 2. Under "high", they
    // become 3. Level 0 and levels above 2 are never changed.
    if (debugLevel == null)
      return originalLevel;
  else if (debugLevel.equalsIgnoreCase("off"))
    return originalLevel;
  else if (debugLevel.equalsIgnoreCase("low")) {
    // we'll just up the info level by one
    if ((originalLevel != 0) && (originalLevel <= 2))
      return originalLevel + 1;
    return originalLevel;
  }
  else if (debugLevel.equalsIgnoreCase("high")) {
    // raise the level to 3
      if ((originalLevel != 0) && (originalLevel <= 2))
        return 3;
    return originalLevel;
  }
  return originalLevel;
  }

  /**
   * Fills the mapping of integers to strings used for storing objects into the db.
   */
  protected void getTypes() {
    dataTypes.put(new Integer(0), "Unknown");
    dataTypes.put(new Integer(1), "java.util.Map");
    dataTypes.put(new Integer(2), "javax.naming.Context");
    dataTypes.put(new Integer(3), TEXTREF_CLASS_STRING);
    dataTypes.put(new Integer(4), BYTEREF_CLASS_STRING);
  }

  /**
   * Returns the type string related to the int.
   *
   * @param int type
   * @return
   */
  protected String getTypeNameFromType(int type) {
    String typeStr;

    try {
      Integer typeInt = new Integer(type);
      // A type with no mapping gives null, not "Unknown"; the catch covers only exceptions.
      typeStr = (String) dataTypes.get(typeInt);
    } catch (Exception e) {
      // let's not crash the system if we can't find the type
      typeStr = "Unknown";
    }

    return typeStr;
  }

  /**
   * Trys to just return the schema we are using.  If it is not found, it auto assigns.
   *
   * @param Connection conn
   * @param String databaseName
   * @param Hashtable props
   * @return String discoveredSchema
   */
  protected String getSchema(Connection conn, String dbName, Hashtable props) throws SQLException {
    // Any null argument yields an empty schema.
    if ((conn == null) || (dbName == null) || (props == null)) {
        return "";
    }

    // Check if we have the schema configured.
    String schema = (String)props.get("schema");
    if (schema != null) {
        return schema;
    }

    // SQL Server can report the current schema itself
    String spSchema;
    // Only driver names containing "microsoft" are asked for the current schema over SQL.
    if (dbName.toLowerCase(Locale.ENGLISH).indexOf("microsoft") >= 0) {
        spSchema = getSchemaFromSQLServer(conn);
        if (spSchema != null) {
            return spSchema;
        }
    } 

    // If that didn't work, just get it from the configured user name
    String userName = getSchemaFromUserName(props);
    return userName;
  }

  /**
   * Tries to retrieve the current schema from SQL Server.
   *
   * @param Connection connection
   * @return String schema
   */
  protected String getSchemaFromSQLServer(Connection conn) throws SQLException {
    // Only can do if we're SQL Server
    Statement stmt = conn.createStatement();
    ResultSet rs = null;
    String user = null;
    try {
      // Try and get the schema
      rs = stmt.executeQuery("select SCHEMA_NAME()");
    } catch (SQLException selectSchemaEx) {
      // Something else may be at the other end.  Setup to try and get
      // the user another way.  Yes, this is a hack.

      // Try and get the user instead
      rs = stmt.executeQuery("select USER");
    } // catch

    // Read out the results.
    try {
      // With an empty result, getString fails here, and the finally block still closes the result
      // set and statement.
      rs.next();
      user = rs.getString(1);
    } 

    // We expect this to work.
    finally {
      try {
        if(rs!=null) {
          rs.close();
        }
        stmt.close();
      } catch (SQLException sqle) {
      } // ignore --- close non critical
    } // finally ignore errors
    return user;
  }

  /*
   * 
   * Tries to get the schema from the username configuration
   *
   * @param Hashtable props -- connection properties
   * @return String schema
   */
   protected String getSchemaFromUserName(Hashtable props) {
      String user = (String) props.get("user");
      if (user==null)
        user=(String)props.get("username");
      // The user name is upper-cased with the default locale to form the schema.
      if (user!=null)
        user = user.toUpperCase();
      return user;
   }
   
  protected String getTimeDifference(long start) {
    long end = System.currentTimeMillis();
    long difference = end - start;

    // Splits the elapsed milliseconds into parts; 125300 ms gives "2m 5s 300ms".
    long minutes = difference / (60 * 1000);
    if (minutes >= 1) {
      difference = difference - (minutes * 60 * 1000);
    }
    long seconds = (difference / 1000);
    if (seconds >= 1) {
      difference = difference - (seconds * 1000);
    }
    long milliseconds = difference;
    
	return new StringBuffer().append(minutes).append("m ").append(seconds).append("s ").append(milliseconds).append("ms").toString();
  }
  
  
	/**
	*  Escapes certain ASCII characters (10), (13), (61).
	*/
	public String escape (String value) {
	
	  if (value==null)
	    return null;
	
	  StringBuffer out = new StringBuffer(value.length()+100);
	  char in[] = value.toCharArray();

	  out.setLength(0);

	  for (int i = 0; i < in.length; i++) {
	    // Newline, carriage return and '=' become numeric character entities, so "a=b\n" is stored
	    // as "a&#061;b&#010;".
	    switch (in[i]) {
	      case '\n':
	        out.append(ESCAPED_NEWLINE);
	        break;
	      case '\r':
	        out.append(ESCAPED_RETURN);
	        break;
	      case '=':
	        out.append(ESCAPED_EQUALS_SIGN);
	        break;
	      default:
	        out.append(in[i]);
	        break;
	    } // switch
	  } // for
	  return out.toString();
	}

	/**
	 * Unescapes certain ASCII characters (10), (13), (61).
	 */
	public String unescape(String value) {
	  // Returns the input itself when it is null or holds no '&', since no entity can be present.
	  if (value == null || value.indexOf('&')==-1)
	    return value;

	  int i;
	  char in[], c;
	  StringBuffer out = new StringBuffer(0);
	  in = value.toCharArray();
      // Decodes only the three entities written by escape; any other '&' sequence passes through
      // unchanged. The index jumps past the matched entity, so "a&#061;b" becomes "a=b".
      for (i = 0 ; i < in.length ; i++) {
    	c = in[i];
        if (c == '&') {
          if (value.regionMatches(false, i, ESCAPED_EQUALS_SIGN, 0, ESCAPED_EQUALS_SIGN.length())) {
            c = '=';
            i += ESCAPED_EQUALS_SIGN.length()-1;
          } else if (value.regionMatches(false, i, ESCAPED_NEWLINE, 0, ESCAPED_NEWLINE.length())) {
            c = '\n';
            i += ESCAPED_NEWLINE.length()-1;
          } else if (value.regionMatches(false, i, ESCAPED_RETURN, 0, ESCAPED_RETURN.length())) {
            c = '\r';
            i += ESCAPED_RETURN.length()-1;
          }
        }

        // append that character
        out.append(c);

      } // for i

      return out.toString();
      
    }
    
    public byte[] fromHex(String hex) throws Exception {
      if (hex==null)
        return null;
      // Each byte takes two hex digits, so odd lengths are rejected. Input is case-insensitive,
      // for example "0aFF" gives {0x0A, 0xFF}.
      if ((hex.length() % 2) != 0)
        throw new Exception("Hex String length must be a multiple of 2.");
      int length = hex.length()/2;
      byte[] result = new byte[length];
      String hits = "0123456789ABCDEF";
      int i,j,index;
      char c;
      String h = hex.toUpperCase(Locale.ENGLISH);
      for (i=0;i<length;i++) {
        c = h.charAt(2*i);
        index = hits.indexOf(c);
        if (index==-1)
          throw new Exception("Hex String can't contain '"+c+"'");
        j = 16*index;
        c = h.charAt(2*i+1);
        index = hits.indexOf(c);
        if (index==-1)
          throw new Exception("Hex String can't contain '"+c+"'");
        j += index;
        result[i] = (byte)(j & 0xFF);
      }
      return result;
    }

    public String toHex(byte[] b){
      if (b==null)
        return null;
      String hits = "0123456789ABCDEF";
      StringBuffer sb = new StringBuffer();
      int j;
      char first,second;
      for (int i = 0 ;i< b.length ;i++) {
        // Masking with 0xFF maps negative bytes to 0..255, so -1 becomes "FF". Output is always
        // upper case, two characters per byte.
        j = b[i]&0xFF;
        first = hits.charAt(j/16);
        second = hits.charAt(j % 16);
        sb.append(first);
        sb.append(second);
      }
      return sb.toString();
    }

}

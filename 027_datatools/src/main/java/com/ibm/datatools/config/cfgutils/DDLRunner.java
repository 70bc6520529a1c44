/*
 * Turns DDL scripts into individual SQL statements and runs them as one JDBC batch per script, and
 * probes whether schema objects exist by running queries. Text flows from a file or reader through
 * readFromSimpleScript, which splits on ';', then through modifyDDLs or modifyDDLsWithDBName,
 * which fill the @TBLSPACE and @DATABASE placeholders in place, and finally into execute, which
 * turns off auto-commit, batches every statement via parseAndRunDDL and commits. No state is kept
 * between calls; progress and errors go to standard output.
 */
package com.ibm.datatools.config.cfgutils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

class DDLRunner {
	/**
	 * Terminator matched only at the start or end of a trimmed line; a ';' in the middle of a line
	 * does not split a statement.
	 */
	public static final String DELIM = ";";
	
	/** Reads in a DDL file and returns its individual SQL statements with the
     * tablespace placeholder replaced.
     * @param	String fileName
     * @throws	Exception
     */

    public static String[] readDDLFromFile(String file, String tablespace) throws Exception {
        // Placeholders are filled through modifyDDLs, so '@TBLSPACE' becomes 'IN ' plus the
        // tablespace.
        String[] ddls = readFromSimpleScript(new BufferedReader(new FileReader(file)));
        return modifyDDLs(ddls, tablespace);
    }
    
    public static String[] readDDLFromFile(String file) throws Exception {
        return readDDLFromReader(new BufferedReader(new FileReader(file)));
    }
                 
    /**Method to read in a single script and generate the individual SQL
     * statements to be passed back to a JDBC based loader. Each SQL command is
     * expected to be terminated by a ;. A statement may span several lines.
     * Comment lines, which start with - -, and blank lines are ignored.
     * @param	BufferedReader
     * @return	String[]
     * @throws	Exception
     */

    public static String[] readDDLFromReader(BufferedReader reader) throws Exception {
        return modifyDDLs(readFromSimpleScript(reader), null);
    }
    
    public static String[] readDDLFromReader(BufferedReader reader, String tablespace) throws Exception {
        return modifyDDLs(readFromSimpleScript(reader), tablespace);
    }
    
    /**
     * Each statement is built by joining its lines with a single space, so results carry a leading
     * space; for example the lines 'CREATE TABLE T (' and 'A INT);' yield ' CREATE TABLE T ( A
     * INT)'. Text left without a terminator at end of input is still returned as a final
     * statement.
     */
    public static String[] readFromSimpleScript(BufferedReader buf) throws Exception {
        Vector<String> vec = new Vector<String>();
        boolean more = true;
        String inLine = null;
        String cmd = ""; //$NON-NLS-1$
        String separator = " "; //$NON-NLS-1$
        
        while (more) {
            inLine = buf.readLine();
            if (inLine == null)
            {
                more = false;
                if (cmd.length() > 0)
                {
                    vec.add(cmd);
                }
            } else if (inLine.matches("^\\s*--.*") == true) {
                // skip comments line, comments starts with --
            	continue;
            } else if (inLine.trim().length() == 0)
            {
            	continue;
            } 
            else if (inLine.trim().startsWith(DELIM) == true)
            {
                // A line starting with ';' closes the pending statement, keeping any text before
                // its last ';'; with nothing pending the line is dropped.
                if (cmd.length() > 0)
                {
                	vec.add(cmd + separator + inLine.substring(0, inLine.lastIndexOf(DELIM)));
                	cmd = ""; //$NON-NLS-1$
                }
            }else if( inLine.trim().endsWith(DELIM)) {
                	// A line ending in ';' is added even when nothing is pending, so a one-line
                	// statement such as 'DROP TABLE T;' yields ' DROP TABLE T'.
                	vec.add(cmd + separator + inLine.substring(0, inLine.lastIndexOf(DELIM)));
                	cmd = ""; //$NON-NLS-1$
            }else
            {
            	cmd += separator + inLine;
            }
        }
        String[] codeArray = new String[vec.size()];
        vec.copyInto(codeArray);
        return codeArray;
    }

    public static String[] modifyDDLs (String[] ddls, String tablespace) {
    	for ( int i = 0; i < ddls.length; i++){
    		if (tablespace != null && tablespace.trim().length() >0 ){
    			ddls[i] = ddls[i].replaceAll("@TBLSPACE", "IN " + tablespace);
    		} else ddls[i] = ddls[i].replaceAll("@TBLSPACE", "");
    	}
    	
    	return ddls;
    }
    
    public static String[] modifyDDLsWithDBName (String[] ddls, String tablespace, String DBName) {
    	for ( int i = 0; i < ddls.length; i++){
    		if (tablespace != null && tablespace.trim().length() >0 ){
    			ddls[i] = ddls[i].replaceAll("@TBLSPACE", tablespace);
    		} else ddls[i] = ddls[i].replaceAll("@TBLSPACE", "");
    		if (DBName != null && DBName.trim().length() >0 ){
    			ddls[i] = ddls[i].replaceAll("@DATABASE", DBName);
    		} else ddls[i] = ddls[i].replaceAll("@DATABASE", "");
    	}
    	
    	return ddls;
    }

	public static void runDDls(String[] scriptFilenames, String tablespace, Connection connection) throws Exception  {
		
		// Each file is read and committed on its own, so a failure in a later file leaves the
		// earlier files' changes in place.
		for (String scriptFilename : scriptFilenames) {

			String[] sqlCmds = readDDLFromFile(scriptFilename, tablespace) ;
			
			execute(sqlCmds, connection);
		}
	}

	public static void runDDls(String[] scriptFilenames, Connection connection) throws Exception  {
		runDDls(scriptFilenames, null, connection) ;
	}
	

	public static void runDDls(BufferedReader reader, Connection connection) throws Exception  {
		String[] sqlCmds =  modifyDDLs(readFromSimpleScript(reader), null);
		execute(sqlCmds, connection ) ;
	}
	
	public static void runDDlsWithDBName(BufferedReader reader, Connection connection, String DBName, String tableSpace) throws Exception  {
		String[] sqlCmds =  modifyDDLsWithDBName(readFromSimpleScript(reader), tableSpace, DBName);
		execute(sqlCmds, connection ) ;
	}
	
	public static void runDDlsWithDBName(String[] ddls, Connection connection, String DBName, String tableSpace) throws Exception  {
		String[] sqlCmds =  modifyDDLsWithDBName(ddls, tableSpace, DBName);
		execute(sqlCmds, connection ) ;
	}
	
	public static void runDDls(BufferedReader reader, String tablespace, Connection connection) throws Exception {
		String[] sqlCmds =  modifyDDLs(readFromSimpleScript(reader), tablespace);
		execute(sqlCmds, connection ) ;			
	}	
	
	/**
	 * Auto-commit is turned off so the whole batch commits together, and it stays off after
	 * return. The statement is closed even when the batch fails.
	 */
	public static void execute(String[] sqlCmds, Connection connection) throws SQLException {
		Statement stmt = null;
		
		try {
			connection.setAutoCommit(false);
			stmt = connection.createStatement();
			parseAndRunDDL(sqlCmds,stmt);
			if (!connection.getAutoCommit())
			{
				connection.commit();
			}
			
		}//end try block
		finally
		{
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Method to run the individual SQL statements.
	 * 
	 * It adds each SQL statement to the given JDBC statement as a batch,
	 * finally executes the batch.
	 * 
	 * @param sqlStmts String[] - array containing the individual SQL statements
	 * @param stmt java.sql.Statement - statement to run the batch with
	 * @return void
	 * 
	 */
	public static void parseAndRunDDL(String[] sqlStmts, Statement stmt) throws SQLException
	{
		// Null or empty input only prints a message and leaves the statement untouched.
		if ( sqlStmts== null || sqlStmts.length==0) {
			System.out.println("ParseAndRunDDL=>No SQL commands to process");
			return;
		}
		try {
			stmt.clearBatch();
			for (String sqlStmt: sqlStmts)
			{
			    // Only the logged copy is upper-cased; the batch receives the statement unchanged.
			    System.out.println("SQLStmt: " + sqlStmt.toUpperCase()); 
				stmt.addBatch(sqlStmt);
			}
			stmt.executeBatch(); 
	         System.out.println("--------- executeBatch() returns successfully ----------");
	      
		}
		catch (SQLException sqle) {
			 String lastWarning = "";
			 SQLException sqlnext = sqle;
			 System.out.println("--------- executeBatch() returns a sqle exception ----------");
			 // Walks the chain from getNextException, printing each link, and stops at the end of
			 // the chain or when a link repeats the previous message; the first exception is then
			 // rethrown.
			 while (!lastWarning.equals(sqlnext.getLocalizedMessage())) {
				 lastWarning = sqlnext.getLocalizedMessage();
                 String errInfo = "SQL Error: " + lastWarning + ";  SQLState: " + sqlnext.getSQLState() +
                 ";  Vendor Error Code: " + Integer.toString(sqlnext.getErrorCode())+".";
                 System.out.println(errInfo);
                 System.err.println(errInfo);
                 sqlnext.printStackTrace();
                 sqlnext = sqlnext.getNextException();
                 if (sqlnext == null)
                     break;
             }
             throw sqle;
		}
		catch (Exception e)
		{
			System.out.println("--------- executeBatch() returns an exception ----------");
			String errInfo = "Error: " + e.getLocalizedMessage() ;
            System.out.println(errInfo);

			return;
		}
	}   
	
	/**
	 * Same result as ConfigUtils.printException: the full stack trace as one string.
	 */
	public static String printException(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		return sw.toString();
	}
	
	/**
	 * Any SQLException from the query counts as the schema being absent and gives false; a query
	 * that runs gives true whatever rows it returns. Closing the statement also closes its result
	 * set under JDBC.
	 */
	public static boolean checkIfSchemaExists(String query, Connection connection){
		Statement stmt = null;
		try{
			stmt = connection.createStatement();
			stmt.executeQuery(query);
		}
		catch (SQLException e){
			System.out.println(e.getMessage());
			System.out.println(query + " threw SQL exception, schema does not exist!!!");
			return false;
		}
		finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * All queries run on one statement even after failures. For example, three queries with one
	 * failing give SOME; no failures give ALL, including for an empty array; all failing gives
	 * NONE.
	 */
	public static SchemaExistEnum checkIfSchemaExists(String[] queries, Connection connection){
		int failedQueryCount = 0;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			for (String query: queries) {
				try {
					stmt.executeQuery(query);
				} catch (SQLException e) {
					failedQueryCount++;
				}
			}
			if (failedQueryCount == 0 ) return SchemaExistEnum.ALL;
			else {
				if (failedQueryCount == queries.length)
					return SchemaExistEnum.NONE;
				else 
					return SchemaExistEnum.SOME;
			}
		}
		catch (SQLException e){
			System.out.println(e.getMessage());
		}
		finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}
			catch (SQLException e)
			{
				System.out.println(e.getMessage());
			}
		}
		
		// Reached only when the statement cannot be created, so that case also reports NONE.
		return SchemaExistEnum.NONE;
	}
	
}

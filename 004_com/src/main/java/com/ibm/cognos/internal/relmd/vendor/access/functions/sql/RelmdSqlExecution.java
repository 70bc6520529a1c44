/*
 * Runs one SQL query on the JDBC connection held by a VendorAccessConnection and wraps the outcome
 * in a RelmdResultSet. Both constructors end up with a VendorAccessConnection; the second builds
 * one from a raw JDBC connection and handler through the gateway's vendor toolkit. run() first
 * announces the SQL to the handler's begin-SQL handler, then executes it, and passes any
 * SQLException message to the execution-error handler instead of throwing. Null, empty or "TBD"
 * SQL skips execution, but a RelmdResultSet is still returned, holding a null statement and
 * result.
 */
package com.ibm.cognos.internal.relmd.vendor.access.functions.sql;

import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlExecution;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RelmdSqlExecution implements SqlExecution
{
	public final VendorAccessConnection m_vendorAccessConnection;
    
    /**
    *
    *   Constructor
    *
    */
    public RelmdSqlExecution(VendorAccessConnection vendorAccessConnection)
    {
    	m_vendorAccessConnection = vendorAccessConnection;
    }
	
    /**
    *
    *   Constructor
    *
    */
    public RelmdSqlExecution(Connection jdbcConnection, VendorAccessHandler vendorAccessHandler)
    {
   	    final Relmd relmom = RelmdGateway.relmd();
   	    final VendorToolkit vendorToolkit = relmom.vendorToolkit();
    	// The third argument is null, so no session query rules go into this connection.
    	m_vendorAccessConnection = vendorToolkit.vendorAccessConnection(jdbcConnection, vendorAccessHandler, null);
    }
	
    /**
    *
    *   method to execute the sql statement
    *
    */
     public VendorAccessResultSet run(String sqlVal)
     {
     	    // statements aren't opened until we have an execute
     	    final Relmd relmom = RelmdGateway.relmd();
     	    final VendorToolkit vendorToolkit = relmom.vendorToolkit();
    	    ResultSet sqlRes = null;
    	    Statement statement = null;
    	    // The handler may be null; every use of it below is guarded.
    	    final VendorAccessHandler vendorAccessHandler = m_vendorAccessConnection.vendorAccessHandler();
     	    final VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit(); 
    	    
    	    
    	    // The "TBD" check ignores case, so "tbd" is skipped too.
    	    if ( null != sqlVal && sqlVal.length() > 0 && !sqlVal.equalsIgnoreCase("TBD")) 
    	    {
    	    	if (null != vendorAccessHandler)
    	    	{
		    	    // The begin-SQL notice goes out before the statement is created, so the
		    	    // handler sees the SQL even when execution then fails.
		    	    BeginSql beginSQL = vendorAccessToolkit.beginSql( sqlVal );
		    	    Handler<BeginSql> beginSQLHandler = vendorAccessHandler.beginSqlHandler();
		    	    beginSQLHandler.handle( beginSQL );
    	    	}
    	    	final Connection jdbcConnection = m_vendorAccessConnection.jdbcConnection();
                try {
                    statement = jdbcConnection.createStatement();
                   if (null != statement) {
                       sqlRes = statement.executeQuery( sqlVal );
                   }
                // report the exception message to the handler
                } catch ( SQLException sqle ) {
                	// The exception is not rethrown: sqlRes stays null, while statement is already
                	// set if only executeQuery failed.
                	String logExceptionMsg = sqle.getMessage();
                	if (vendorAccessHandler != null)
                	{

                		Handler<ExecutionError> executionErrorHandler = vendorAccessHandler.executionErrorHandler();
                		ExecutionError executionError = vendorAccessToolkit.executionError(logExceptionMsg);
                		executionErrorHandler.handle(executionError);
                	}
                }
                
    	    }
    	    
    	    // The wrapper receives the statement, the result and the handler, and any of them may
    	    // be null.
    	    RelmdResultSet relmdResultSet = new RelmdResultSet( statement, sqlRes, vendorAccessHandler );
    	    return relmdResultSet;
    }

}

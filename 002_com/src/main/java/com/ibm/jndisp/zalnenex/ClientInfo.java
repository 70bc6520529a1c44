/*
 * Contract for a client that reports whether it is running and supplies JDBC connections for a
 * data source URL and properties.
 */
package com.ibm.jndisp.zalnenex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;

public interface ClientInfo {

    public boolean isRunning();
    
    public Connection getWASAdapterJDBCConnection(String dataSourceUrl, Properties properties) 
    throws SQLException, NamingException;    
}

package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Support creating new connections
 * 
 * 
 */
public class ConnectionFactory {

    /**
     * 1) it is possible that the configured URL uses a custom driver.
     * If so, use that driver to get the connection.
     * 2) otherwise, go directly to the driver manager to get a connection
     */
    public Connection createSqlConnection(ZipiDatabaseConfiguration config) throws SQLException {
        String url = config.getUrl();
        Properties credentials = config.getCredentials();
        // With no credentials the plain URL overload is used.
        if (credentials.size() > 0) {
            Connection connection = null;
            Driver driver = java.sql.DriverManager.getDriver(url);
            // A driver that claims the URL is given the whole properties set directly.
            if (driver != null && driver.acceptsURL(url)) {
                connection = driver.connect(url, credentials);
            } else {
                try {
                    connection = DriverManager.getConnection(url, credentials);
                } catch( Exception e ) {
                    // try again - having user/username and password as separate params
                    String username = (String)credentials.get("user");
                    if( username == null || username.isEmpty() ) {
                        username = (String)credentials.get("username");
                    }
                    String password = (String)credentials.get("password");
                    connection = DriverManager.getConnection(url, username, password);
                }
            }
            return connection;
        } else {
            return DriverManager.getConnection(url);
        }
    }
}

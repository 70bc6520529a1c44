/*
 * Adapts a named connection profile to the Apache Commons DBCP ConnectionFactory interface, so
 * each connection a pool requests is opened fresh through DBConnectionManagementService using only
 * the profile name.
 */
package com.ibm.datatools.common.db.connmgt.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.ConnectionFactory;

public class DBCPConnectionFactory implements ConnectionFactory {

    public DBCPConnectionFactory(String profileName) {
	this.profileName = profileName;
    }

    protected String profileName = null;

    public String getProfileName() {
	return profileName;
    }

    public void setProfileName(String profileName) {
	this.profileName = profileName;
    }

    public java.sql.Connection createConnection() throws SQLException {
	Connection conn = null;
	try {
	    conn = DBConnectionManagementService.INSTANCE
		    .makeNewConnection(this.profileName, null, null);
	} catch (Exception e) {
	    // Any failure is rethrown as an SQLException that carries only the message text, and the
	    // original exception is not attached as its cause.
	    throw new SQLException(e.getMessage());
	}
	return conn;
    }
}

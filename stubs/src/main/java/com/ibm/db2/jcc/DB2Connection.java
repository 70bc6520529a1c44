/*
 * Stand-in for the DB2 JDBC driver's connection type (IBM's driver is not served by Maven
 * Central). Only the members the cube server calls; the client settings go to the standard JDBC
 * client info properties of the connection.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.SQLException;

public interface DB2Connection extends Connection {

	/** The client user name reported to the server. */
	default void setDB2ClientUser(String user) throws SQLException {
		setClientInfo("ClientUser", user);
	}

	/** The client application information reported to the server. */
	default void setDB2ClientApplicationInformation(String info) throws SQLException {
		setClientInfo("ApplicationName", info);
	}
}

/*
 * Stand-in for the DB2 JDBC driver's SQL communication area (IBM's driver is not served by Maven
 * Central): the fields of the SQLCA the server returns with an error.
 */
package com.ibm.db2.jcc;

import java.sql.SQLException;

public interface DB2Sqlca {

	public int getSqlCode();

	public String getSqlErrmc();

	public String[] getSqlErrmcTokens();

	public String getSqlErrp();

	public int[] getSqlErrd();

	public char[] getSqlWarn();

	public String getSqlState();

	/** The server's message text for this SQLCA. */
	public String getMessage() throws SQLException;
}

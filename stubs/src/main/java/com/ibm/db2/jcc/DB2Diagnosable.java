/*
 * Stand-in for the DB2 JDBC driver's diagnosable exception type (IBM's driver is not served by
 * Maven Central): an SQLException of the driver that carries the server's SQLCA.
 */
package com.ibm.db2.jcc;

public interface DB2Diagnosable {

	/** The exception this diagnosable stands for (or wraps). */
	public Throwable getThrowable();

	/** The SQL communication area the server returned, or null. */
	public DB2Sqlca getSqlca();
}

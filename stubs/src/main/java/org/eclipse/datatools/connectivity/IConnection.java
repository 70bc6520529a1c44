// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity;

/** A connection opened for a profile: the raw connection, or the failure that prevented it. */
public interface IConnection {
	/** The underlying connection object (a java.sql.Connection for JDBC), or null if opening failed. */
	Object getRawConnection();

	/** Why opening failed, or null. */
	Throwable getConnectException();

	void close();

	IConnectionProfile getConnectionProfile();
}

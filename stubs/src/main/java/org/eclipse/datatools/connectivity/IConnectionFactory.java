// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity;

/** Opens connections for connection profiles. */
public interface IConnectionFactory {
	IConnection createConnection(IConnectionProfile profile);

	IConnection createConnection(IConnectionProfile profile, String userName, String password);
}

// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity;

/** A connection profile could not be created, changed, deleted or connected. */
public class ConnectionProfileException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionProfileException(String message) {
		super(message);
	}

	public ConnectionProfileException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}

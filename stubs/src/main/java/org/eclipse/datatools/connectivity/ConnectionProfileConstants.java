// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity;

/** Constants of connection profiles. */
public class ConnectionProfileConstants {
	/** Vendor or version of a server that could not be determined. */
	public static final String UNKNOWN_VERSION = "Unknown"; //$NON-NLS-1$
}

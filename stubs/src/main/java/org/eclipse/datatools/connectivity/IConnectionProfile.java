// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity;

import java.util.Properties;

/** A named set of connection properties, kept by the {@link ProfileManager}. */
public interface IConnectionProfile {
	int DISCONNECTED_STATE = 0;
	int CONNECTED_STATE = 1;

	String getName();

	/** The profile's own properties (URL, user, driver definition id, ...); the live object. */
	Properties getBaseProperties();

	void setBaseProperties(Properties props);

	/** Properties kept under another id (such as the server version information); empty if none. */
	Properties getProperties(String propertiesID);

	/** {@link #CONNECTED_STATE} or {@link #DISCONNECTED_STATE}. */
	int getConnectionState();
}

// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity.drivers;

import java.util.Properties;

/** The named, identified properties of a driver definition. */
public interface IPropertySet {
	String getID();

	String getName();

	/** The properties kept under this set's own id; the live object. */
	Properties getBaseProperties();

	void setBaseProperties(Properties props);
}

// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity.drivers;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Properties of a driver definition, kept by id; the base properties are those under the set's own id. */
public class PropertySetImpl implements IPropertySet {
	private final String name;
	private final String id;
	private final Map<String, Properties> properties = new HashMap<String, Properties>();

	public PropertySetImpl(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setProperties(String propertySetID, Properties props) {
		properties.put(propertySetID, props);
	}

	public Properties getBaseProperties() {
		Properties p = properties.get(id);
		if (p == null) {
			p = new Properties();
			properties.put(id, p);
		}
		return p;
	}

	public void setBaseProperties(Properties props) {
		properties.put(id, props);
	}
}

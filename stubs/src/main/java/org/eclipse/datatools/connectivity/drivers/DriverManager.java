// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
// Without an Eclipse workspace there are no stored driver definitions: the registry starts empty.
package org.eclipse.datatools.connectivity.drivers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of driver definitions, by id. */
public class DriverManager {
	private static final DriverManager INSTANCE = new DriverManager();

	private final Map<String, DriverInstance> byId = new ConcurrentHashMap<String, DriverInstance>();

	public static DriverManager getInstance() {
		return INSTANCE;
	}

	public DriverInstance getDriverInstanceByID(String id) {
		return id == null ? null : byId.get(id);
	}

	public DriverInstance getDriverInstanceByName(String name) {
		for (DriverInstance di : byId.values()) {
			if (di.getName() != null && di.getName().equals(name))
				return di;
		}
		return null;
	}

	public boolean removeDriverInstance(String id) {
		return id != null && byId.remove(id) != null;
	}
}

// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity.drivers;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC driver definition: its property set, and a class loader over the driver jars named in
 * its "jarList" property (separated by ';').
 */
public class DriverInstance {
	public static final String JAR_LIST_PROPERTY = "jarList"; //$NON-NLS-1$

	private final IPropertySet propertySet;

	public DriverInstance(IPropertySet instance) {
		this.propertySet = instance;
	}

	public IPropertySet getPropertySet() {
		return propertySet;
	}

	public String getId() {
		return propertySet.getID();
	}

	public String getName() {
		return propertySet.getName();
	}

	public String getProperty(String key) {
		return propertySet.getBaseProperties().getProperty(key);
	}

	/**
	 * A loader over the driver's jars, delegating to <code>parent</code> (this class's loader when
	 * null); with no jars listed, the parent itself.
	 */
	protected ClassLoader createClassLoader(ClassLoader parent) throws Exception {
		if (parent == null)
			parent = DriverInstance.class.getClassLoader();
		String jars = getProperty(JAR_LIST_PROPERTY);
		List<URL> urls = new ArrayList<URL>();
		if (jars != null) {
			for (String jar : jars.split(";")) { //$NON-NLS-1$
				if (jar.trim().length() > 0)
					urls.add(new File(jar.trim()).toURI().toURL());
			}
		}
		if (urls.isEmpty())
			return parent;
		return new URLClassLoader(urls.toArray(new URL[0]), parent);
	}
}

// Stand-in for the OSGi framework properties of older Eclipse Equinox releases
// (org.eclipse.osgi.framework.internal.core), gone from the org.eclipse.osgi the build uses:
// the framework properties are this process's system properties.
package org.eclipse.osgi.framework.internal.core;

/**
 * Always the system properties here; Equinox keeps a table of its own when
 * osgi.framework.useSystemProperties is false.
 */
public class FrameworkProperties {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static String setProperty(String key, String value) {
		return System.setProperty(key, value);
	}
}

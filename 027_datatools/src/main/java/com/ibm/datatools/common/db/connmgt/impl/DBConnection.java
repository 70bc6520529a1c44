package com.ibm.datatools.common.db.connmgt.impl;

import com.ibm.datatools.common.db.connmgt.IDBDriverProvider;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.eclipse.datatools.connectivity.drivers.jdbc.JDBCConnection;

public class DBConnection extends JDBCConnection {

    public DBConnection(IConnectionProfile profile, Class factoryClass) {
	super(profile, factoryClass);
    }

    protected Properties overrideProperties = null;

    public Properties getOverrideProperties() {
	return overrideProperties;
    }

    public void setOverrideProperties(Properties overrideProperties) {
	this.overrideProperties = overrideProperties;
    }

    /**
     * Both a missing driver definition ID and an unknown ID surface as ClassNotFoundException; in
     * the first case the exception message is null.
     */
    protected DriverInstance getDriverDefinition() throws Exception {
	String driverID = getConnectionProfile().getBaseProperties().getProperty(
		"org.eclipse.datatools.connectivity.driverDefinitionID");
	if (driverID == null) {
	    throw new ClassNotFoundException(driverID);
	}
	DriverInstance di = DBConnectionManagementService.getInstance()
		.getDriverByID(driverID);
	if (di == null) {
	    throw new ClassNotFoundException(driverID);
	}
	return di;
    }

    /**
     * Tries, in order, a registered driver provider, then an internal driver instance, and only if
     * neither matches the profile's driver ID falls back to the superclass behaviour.
     */
    protected Object createConnection(ClassLoader cl) throws Throwable {
	Object retobj = null;
	IConnectionProfile profile = getConnectionProfile();
	Properties props = profile.getBaseProperties();

	String driverName = (String) props
		.get("org.eclipse.datatools.connectivity.driverDefinitionID");
	String driverClass = null;
	String url = props.getProperty("URL");

	IDBDriverProvider provider = DBConnectionManagementService.dbDriverProviders
		.get(driverName);

	if (provider != null) {
	    // Determine the JDBC driver class.
	    driverClass = provider.getDriverClassName();

	    // Build the connection properties required to create a jdbc
	    // connection.
	    Properties connProps = getConnectionPropertiesFromProfile(url,
		    props, provider);

	    // Attempt to load the JDBC driver and make the connection
	    retobj = createConnectionInternal(cl, provider, driverName,
		    driverClass, url, connProps);
	    return retobj;
	} else {
	    // Reached when no provider is registered under this driver ID; provider is null here, so
	    // no advanced properties are merged below.
	    DriverInstance di = DBConnectionManagementService.INSTANCE
		    .getInternalDriverInstanceMap().get(driverName);
	    if (di != null) {
		Properties dProps = DBConnectionManagementService.INSTANCE
			.getDriverProperties(di);
		driverClass = dProps.getProperty("driverClass");

		// Build the connection properties required to create a jdbc
		// connection.
		Properties connProps = getConnectionPropertiesFromProfile(url,
			props, provider);

		// Attempt to load the JDBC driver and make the connection
		return createConnectionInternal(cl, null, driverName,
			driverClass, url, connProps);
	    }
	}
	return super.createConnection(cl);
    }

    protected Object createConnectionInternal(ClassLoader cl,
	    IDBDriverProvider provider, String driverName,
	    String driverClassName, String url, Properties connProps)
	    throws Throwable {

	Driver jdbcDriver = null;
	Class driverClass = null;

	// Attempt to load the JDBC driver
	try {
	    // Loading by name first uses this class's own loader; failure is swallowed so the
	    // provider's bundle and then the supplied loader can be tried.
	    driverClass = Class.forName(driverClassName);
	} catch (Exception e) {
	    // Fall back to the provider or the given class loader below.
	}

	if (driverClass == null && provider != null) {
	    driverClass = provider.loadDriverClass();
	}

	if (driverClass == null) {
	    // Throws ClassNotFoundException if this last loader cannot find the class either, so a
	    // caller always gets a driver class or an exception.
	    driverClass = cl.loadClass(driverClassName);
	}

	try {
	    jdbcDriver = (Driver) driverClass.newInstance();
	} catch (Throwable t) {
	    System.err.println("Failed to load JDBC driver for: "
		    + driverName);
	    t.printStackTrace();
	    throw t;
	}

	// Connection properties are passed directly to the driver rather than through DriverManager,
	// so the driver need not be registered there.
	Connection conn = jdbcDriver.connect(url, connProps);

	return conn;
    }

    /**
     * Merge order decides precedence: profile properties, then provider advanced properties, then
     * override properties, each later set replacing earlier keys.
     */
    protected Properties getConnectionPropertiesFromProfile(String URL,
	    Properties profileProps, IDBDriverProvider provider) {
	// Builds the connection Properties from the profile properties,
	// stripping out those that are already embedded in the connection URL.
	Properties props = new Properties();
	props.putAll(profileProps); // First copy all the profile properties
	if (provider != null) {
	    Properties advProps = provider.getAdvancedConnectionProperties();
	    if (!advProps.isEmpty()) {
		props.putAll(advProps);
	    }
	}
	// Next remove the ones which are embedded in the connection URL.
	props.remove("URL"); // The URL
	props.remove("databaseName"); // Database name
	Enumeration propKeys = profileProps.keys();
	while (propKeys.hasMoreElements()) {
	    String propKey = (String) propKeys.nextElement();
	    String searchFor = ";" + propKey + "=";
	    if (URL.contains(searchFor)) {
		props.remove(propKey);
	    }
	}
	// Overrides are applied after URL stripping, so a user or password override is always passed
	// even if the URL also contains it.
	if (overrideProperties != null) {
	    props.putAll(overrideProperties);
	}
	return props;
    }
}

// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
package org.eclipse.datatools.connectivity.drivers.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.eclipse.datatools.connectivity.drivers.DriverManager;

/**
 * A JDBC connection for a connection profile. {@link #open()} loads the driver through the
 * profile's driver definition and connects with the profile's URL, user and password; a failure
 * is kept for {@link #getConnectException()}.
 */
public class JDBCConnection implements IConnection {
	public static final String DRIVER_DEFINITION_ID = "org.eclipse.datatools.connectivity.driverDefinitionID"; //$NON-NLS-1$
	public static final String DRIVER_CLASS = "org.eclipse.datatools.connectivity.db.driverClass"; //$NON-NLS-1$
	public static final String URL = "org.eclipse.datatools.connectivity.db.URL"; //$NON-NLS-1$
	public static final String USER = "org.eclipse.datatools.connectivity.db.username"; //$NON-NLS-1$
	public static final String PASSWORD = "org.eclipse.datatools.connectivity.db.password"; //$NON-NLS-1$

	private final IConnectionProfile profile;
	private Object connection;
	private Throwable connectException;

	public JDBCConnection(IConnectionProfile profile, Class factoryClass) {
		this.profile = profile;
	}

	public IConnectionProfile getConnectionProfile() {
		return profile;
	}

	public void open() {
		close();
		connectException = null;
		try {
			DriverInstance di = getDriverDefinition();
			connection = createConnection(di == null ? getClass().getClassLoader() : new Loader(di).get());
			if (connection == null)
				throw new IllegalStateException("The driver gave no connection for " + profile.getName()); //$NON-NLS-1$
		} catch (Throwable t) {
			connection = null;
			connectException = t;
		}
	}

	/** The profile's driver definition, from the driver manager. */
	protected DriverInstance getDriverDefinition() throws Exception {
		String id = profile.getBaseProperties().getProperty(DRIVER_DEFINITION_ID);
		DriverInstance di = DriverManager.getInstance().getDriverInstanceByID(id);
		if (di == null)
			throw new ClassNotFoundException(String.valueOf(id));
		return di;
	}

	protected Object createConnection(ClassLoader cl) throws Throwable {
		Properties props = profile.getBaseProperties();
		DriverInstance di = getDriverDefinition();
		String driverClass = di.getProperty(DRIVER_CLASS);
		Properties connProps = new Properties();
		if (props.getProperty(USER) != null)
			connProps.setProperty("user", props.getProperty(USER)); //$NON-NLS-1$
		if (props.getProperty(PASSWORD) != null)
			connProps.setProperty("password", props.getProperty(PASSWORD)); //$NON-NLS-1$
		Driver driver = (Driver) cl.loadClass(driverClass).getDeclaredConstructor().newInstance();
		return driver.connect(props.getProperty(URL), connProps);
	}

	public Object getRawConnection() {
		return connection;
	}

	public Throwable getConnectException() {
		return connectException;
	}

	public void close() {
		if (connection instanceof Connection) {
			try {
				((Connection) connection).close();
			} catch (Exception e) {
				// already closed or broken: nothing to release
			}
		}
		connection = null;
	}

	/** A loader over the same driver jars as the given definition. */
	private static class Loader extends DriverInstance {
		Loader(DriverInstance di) {
			super(di.getPropertySet());
		}

		ClassLoader get() throws Exception {
			return createClassLoader(null);
		}
	}
}

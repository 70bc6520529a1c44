package com.ibm.cognos.jdbc.adaptor;

import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

/**
 * Makes adaptor connections: connects through the driver and wraps the driver's connection in the
 * adaptor for it. A vendor adaptor is a class named by makeFactoryName that extends
 * BaseConnectionAdaptor with a (Connection, String url) constructor; drivers without one get
 * BaseConnectionAdaptor.
 */
public final class ConnectionFactory
{
    private static final String JDBC_PREFIX = "jdbc:";

    private ConnectionFactory()
    {
    }

    public static Connection createAndWrapConnection(Driver driver, String url, Properties properties)
        throws SQLException
    {
        // Without returnOriginal, a failure to build the adaptor closes the connection and
        // rethrows.
        return createAndWrapConnection(driver, url, properties, false);
    }

    /**
     * Connects through driver and wraps the connection. With returnOriginal, a failure to build
     * the adaptor gives the driver's own connection instead of an error.
     *
     * @throws SQLCognosInvalidLogonException when the driver does not take the URL, makes no
     *             connection or refuses the credentials
     */
    public static Connection createAndWrapConnection(Driver driver, String url, Properties properties,
        boolean returnOriginal) throws SQLException
    {
        // Checked before connecting, so no connection is opened for a URL the driver refuses.
        if (!driver.acceptsURL(url)) {
            throw new SQLCognosInvalidLogonException("The driver " + driver.getClass().getName()
                + " does not accept the URL " + url, SQLCognosInvalidLogonException.SubCode.INVALID_CONN_STRING);
        }
        Connection connection;
        try {
            // The driver never receives null properties.
            connection = driver.connect(url, properties == null ? new Properties() : properties);
        }
        catch (SQLException e) {
            String state = e.getSQLState();
            // SQLSTATE 28 means bad credentials and 08 means no connection. Any other SQLException
            // propagates unchanged.
            if (state != null && state.startsWith("28")) {
                throw new SQLCognosInvalidLogonException(e, SQLCognosInvalidLogonException.SubCode.INVALID_CREDENTIALS);
            }
            if (state != null && state.startsWith("08")) {
                throw new SQLCognosInvalidLogonException(e, SQLCognosInvalidLogonException.SubCode.NO_CONNECTION);
            }
            throw e;
        }
        // Driver.connect may return null instead of throwing.
        if (connection == null) {
            throw new SQLCognosInvalidLogonException("The driver made no connection for " + url,
                SQLCognosInvalidLogonException.SubCode.NO_CONNECTION);
        }
        try {
            return wrap(driver, url, connection);
        }
        catch (RuntimeException e) {
            if (returnOriginal) {
                return connection;
            }
            // Closed before rethrowing so the driver's connection is not left open. An
            // SQLException from close replaces e.
            connection.close();
            throw e;
        }
    }

    private static Connection wrap(Driver driver, String url, Connection connection)
    {
        String factoryName = makeFactoryName(driver, url);
        try {
            Class<?> adaptor = Class.forName(factoryName);
            // A class of that name that is not a BaseConnectionAdaptor is ignored, and the generic
            // adaptor is used.
            if (BaseConnectionAdaptor.class.isAssignableFrom(adaptor)) {
                return (Connection) adaptor.getConstructor(Connection.class, String.class).newInstance(connection, url);
            }
        }
        catch (ClassNotFoundException e) {
            // no vendor adaptor: the generic one serves
        }
        catch (ReflectiveOperationException e) {
            // The class exists but lacks the (Connection, String) constructor, cannot be
            // instantiated, or its constructor threw.
            throw new IllegalStateException("Cannot create the adaptor " + factoryName, e);
        }
        return new BaseConnectionAdaptor(connection, url);
    }

    /**
     * The class name of the vendor adaptor for the URL's sub-protocol, e.g.
     * com.ibm.cognos.jdbc.adaptor.postgresql.PostgresqlConnectionAdaptor for jdbc:postgresql:...;
     * its last part is also the base name of the vendor's property file.
     */
    public static String makeFactoryName(Driver driver, String url)
    {
        String vendor;
        if (url != null && url.regionMatches(true, 0, JDBC_PREFIX, 0, JDBC_PREFIX.length())) {
            String rest = url.substring(JDBC_PREFIX.length());
            int end = rest.indexOf(':');
            vendor = end < 0 ? rest : rest.substring(0, end);
        } else {
            // Without a JDBC URL the driver's package names the vendor, e.g. org.h2.Driver gives h2.
            String pkg = driver.getClass().getPackage() == null ? "" : driver.getClass().getPackage().getName();
            vendor = pkg.substring(pkg.lastIndexOf('.') + 1);
        }
        // "jdbc:foo-bar:x" gives "foobar". Only ASCII letters and digits are kept, so the name is
        // a valid package part.
        vendor = vendor.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        if (vendor.isEmpty()) {
            // For example "jdbc::x" becomes generic.GenericConnectionAdaptor.
            vendor = "generic";
        }
        // Only the first letter is raised: "postgresql" gives "PostgresqlConnectionAdaptor".
        String simple = Character.toUpperCase(vendor.charAt(0)) + vendor.substring(1) + "ConnectionAdaptor";
        return ConnectionFactory.class.getPackage().getName() + "." + vendor + "." + simple;
    }
}

/*
 * Wraps a driver connection, forwarding standard calls to it and adding adaptor calls built on
 * plain JDBC: extra information and subtype from metadata, a qualifier list, client attributes,
 * EXPLAIN plans, SQLSTATE-based exception mapping and call tracing. Every statement factory passes
 * the driver statement through AdaptorStatements.wrap and then traced, so its result sets can read
 * extended types and, once startTrace is on, its calls are logged. getMetaData builds a proxy over
 * the driver metadata, backed by BaseDBMetadataAdaptor, and hands it this adaptor as its
 * connection. startTrace sets the tracing state, traced reads it and close clears it.
 */
package com.ibm.cognos.jdbc.adaptor;

import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosUnrecoverableConnectionException;
import com.ibm.cognos.jdbc.adaptor.util.LoggingProxyBuilder;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The generic adaptor: wraps the connection a JDBC driver makes and adds the IAdaptorConnection
 * calls using only standard JDBC, so it serves any driver. Calls it does not add go straight to
 * the driver's connection.
 */
public class BaseConnectionAdaptor implements IAdaptorConnection
{
    /**
     * SQLSTATE classes (first two characters) of the standard: invalid authorization and
     * connection exception.
     */
    private static final String SQLSTATE_INVALID_AUTHORIZATION = "28";
    private static final String SQLSTATE_CONNECTION_EXCEPTION = "08";

    /**
     * Matches the names of java.sql and javax.sql types; it is handed to LoggingProxyBuilder
     * together with the trace filter.
     */
    private static final Pattern JDBC_INTERFACES = Pattern.compile("^(java\\.sql\\..+)|(javax\\.sql\\..+)");

    /**
     * Protected so subclasses can call the driver connection directly.
     */
    protected final Connection connection;
    private final String url;
    /**
     * Null until setQualifierList is called; after that it holds an unmodifiable copy.
     */
    private List<String> qualifierList;
    /**
     * Non-null only while tracing is on; traced checks it to decide whether to wrap.
     */
    private Logger traceLogger;
    /**
     * The filter compiled by startTrace; it is read only while traceLogger is set.
     */
    private Pattern traceFilter;

    public BaseConnectionAdaptor(Connection connection, String url)
    {
        this.connection = connection;
        this.url = url;
    }

    /**
     * @return the driver's own connection
     */
    public Connection getJDBCConnection()
    {
        return this.connection;
    }

    public String getURL()
    {
        return this.url;
    }

    @Override
    public Map<String, Object> getExtraInformation()
    {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        try {
            // A failure at any of these calls keeps the keys put so far and adds "error"; url and
            // adaptor are added in every case.
            DatabaseMetaData md = this.connection.getMetaData();
            info.put("driverName", md.getDriverName());
            info.put("driverVersion", md.getDriverVersion());
            info.put("databaseProductName", md.getDatabaseProductName());
            String version = md.getDatabaseProductVersion();
            info.put("databaseProductVersion", version);
            // The third dotted number of the product version, e.g. 224 in "2.2.224 (2023-09-17)".
            if (version != null) {
                // Splitting on runs of non-digits leaves only the numbers, e.g. "1.4.200" gives 1,
                // 4 and 200, so dbSubminorVersion is "200".
                String[] parts = version.trim().split("[^0-9]+");
                if (parts.length > 2 && parts[2].length() > 0) {
                    info.put("dbSubminorVersion", parts[2]);
                }
            }
        }
        catch (SQLException e) {
            info.put("error", e.getMessage());
        }
        info.put("url", this.url);
        // This is the runtime class name, so a subclass reports its own name.
        info.put("adaptor", getClass().getName());
        return info;
    }

    @Override
    public String getSubType() throws SQLException
    {
        return this.connection.getMetaData().getDatabaseProductName();
    }

    @Override
    public void setQualifierList(List<String> qualifierList) throws SQLException
    {
        // Copying means later changes to the caller's list do not reach the adaptor; null clears
        // the list.
        this.qualifierList = qualifierList == null ? null
            : Collections.unmodifiableList(new ArrayList<String>(qualifierList));
    }

    @Override
    public List<String> getQualifierList()
    {
        return this.qualifierList;
    }

    /**
     * Hands the attributes to the server as client info properties.
     */
    @Override
    public void setConnectionAttributes(Properties attributes) throws SQLException
    {
        // Null or empty attributes make no call, so the driver's client info support is not
        // touched.
        if (attributes != null && !attributes.isEmpty()) {
            this.connection.setClientInfo(attributes);
        }
    }

    /**
     * Runs EXPLAIN on the statement and returns its rows, one per line; null when the server does
     * not know EXPLAIN or cannot explain the statement.
     */
    @Override
    public String getQueryPlan(String sql) throws SQLException
    {
        // The statement comes from the driver connection directly, so neither AdaptorStatements
        // nor tracing applies to it.
        Statement stmt = this.connection.createStatement();
        try {
            // The SQL is only prefixed with EXPLAIN, so the result depends on the server's
            // dialect.
            ResultSet rs = stmt.executeQuery("EXPLAIN " + sql);
            StringBuilder plan = new StringBuilder();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    if (i > 1) {
                        plan.append('\t');
                    }
                    // Columns are tab-separated and each row ends with a newline; rows (1, "SCAN
                    // t") and (2, null) give "1\tSCAN t\n2\tnull\n". An empty result gives "", not
                    // null.
                    plan.append(rs.getString(i));
                }
                plan.append('\n');
            }
            rs.close();
            return plan.toString();
        }
        catch (SQLException e) {
            // Any SQLException, from the EXPLAIN itself or from reading rows, gives null; the
            // finally block still closes the statement, which under JDBC also closes its open
            // result set.
            return null;
        }
        finally {
            // If close fails, its exception replaces the plan or null about to be returned.
            stmt.close();
        }
    }

    @Override
    public SQLException processSQLException(SQLException e)
    {
        // Exceptions that are already mapped, and null, pass through unchanged, so mapping twice
        // is harmless.
        if (e == null || e instanceof SQLCognosInvalidLogonException
            || e instanceof SQLCognosUnrecoverableConnectionException) {
            return e;
        }
        // Only the two-character class is compared: "28000" maps to invalid credentials and
        // "08006" to an unrecoverable connection, while a null or any other state returns e
        // itself.
        String state = e.getSQLState();
        if (state != null && state.startsWith(SQLSTATE_INVALID_AUTHORIZATION)) {
            return new SQLCognosInvalidLogonException(e, SQLCognosInvalidLogonException.SubCode.INVALID_CREDENTIALS);
        }
        if (state != null && state.startsWith(SQLSTATE_CONNECTION_EXCEPTION)) {
            return new SQLCognosUnrecoverableConnectionException(e);
        }
        return e;
    }

    @Override
    public void startTrace(Handler handler, boolean enabled, String filter)
    {
        // Turning tracing off, or passing no handler, only drops the logger; traceFilter keeps its
        // old value but is unused until tracing resumes.
        if (!enabled || handler == null) {
            this.traceLogger = null;
            return;
        }
        // An anonymous logger belongs to no named hierarchy, and with parent handlers off its
        // records reach only the given handler.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        // Both levels are set to ALL so no record is dropped by level before the filter applies.
        logger.setLevel(Level.ALL);
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        // A null filter matches everything; an invalid one throws PatternSyntaxException before
        // traceLogger is set, leaving the previous tracing state in place.
        this.traceFilter = Pattern.compile(filter == null ? ".*" : filter);
        this.traceLogger = logger;
    }

    /**
     * Standard JDBC has no way to change the user of an open session.
     */
    @Override
    public void switchUser(boolean on, String user, String password, String registry) throws SQLException
    {
        // Always throws, whatever the arguments; a subclass must override it to support switching
        // users.
        throw new SQLFeatureNotSupportedException("switchUser is not supported by " + getClass().getSimpleName());
    }

    /**
     * Statements handed out while tracing log their calls to the trace handler. (All statements
     * hand out IAdaptorResultSets, see AdaptorStatements.)
     */
    @SuppressWarnings("unchecked")
    protected <T> T traced(T object)
    {
        // Reading the field once keeps the null check and the use on the same logger if startTrace
        // or close runs in between.
        Logger logger = this.traceLogger;
        if (logger == null || object == null) {
            return object;
        }
        // Only objects passed through here while tracing is on get the logging proxy; those made
        // before startTrace stay unlogged.
        return (T) LoggingProxyBuilder.getProxy(logger, JDBC_INTERFACES, this.traceFilter, object);
    }

    /**
     * The driver's metadata, with the IAdaptorDBMetadata calls added.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        // Passing this, not the driver connection, makes the metadata's getConnection return the
        // adaptor.
        DatabaseMetaData md = this.connection.getMetaData();
        // The proxy implements only IAdaptorDBMetadata, so it cannot be cast to the driver's
        // metadata class; when tracing is on, the tracing proxy sits outside it.
        return traced((DatabaseMetaData) Proxy.newProxyInstance(IAdaptorDBMetadata.class.getClassLoader(),
            new Class<?>[] {IAdaptorDBMetadata.class}, new BaseDBMetadataAdaptor(md, this)));
    }

    @Override
    public void close() throws SQLException
    {
        // The logger is dropped before closing, so it is gone even if the driver's close throws.
        this.traceLogger = null;
        this.connection.close();
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        return this.connection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        return this.connection.getClientInfo(name);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Any interface the adaptor itself implements, Connection included, gives back the
        // adaptor; getJDBCConnection is the way to reach the driver's connection.
        return iface.isInstance(this) ? iface.cast(this) : this.connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this) || this.connection.isWrapperFor(iface);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Wrapping comes before tracing, so the tracing proxy sits outside and logs calls whose
        // result sets are already IAdaptorResultSets; a null statement passes both steps
        // unchanged.
        return traced(AdaptorStatements.wrap(connection.createStatement()));
    }

    @Override
    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareStatement(a0)));
    }

    @Override
    public CallableStatement prepareCall(String a0) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareCall(a0)));
    }

    @Override
    public String nativeSQL(String a0) throws SQLException {
        // Calls that create no statement forward to the driver unchanged, with no wrapping or
        // tracing.
        return connection.nativeSQL(a0);
    }

    @Override
    public void setAutoCommit(boolean a0) throws SQLException {
        connection.setAutoCommit(a0);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    @Override
    public void setReadOnly(boolean a0) throws SQLException {
        connection.setReadOnly(a0);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String a0) throws SQLException {
        connection.setCatalog(a0);
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a0) throws SQLException {
        connection.setTransactionIsolation(a0);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    @Override
    public Statement createStatement(int a0, int a1) throws SQLException {
        // The same wrap-then-trace order applies here and in the holdability and key-generation
        // overloads below.
        return traced(AdaptorStatements.wrap(connection.createStatement(a0, a1)));
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareStatement(a0, a1, a2)));
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareCall(a0, a1, a2)));
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
        connection.setTypeMap(a0);
    }

    @Override
    public void setHoldability(int a0) throws SQLException {
        connection.setHoldability(a0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    /**
     * Savepoints, and the Clobs, Blobs and other objects created below, are the driver's own
     * objects, neither wrapped nor traced.
     */
    @Override
    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String a0) throws SQLException {
        return connection.setSavepoint(a0);
    }

    @Override
    public void rollback(Savepoint a0) throws SQLException {
        connection.rollback(a0);
    }

    @Override
    public void releaseSavepoint(Savepoint a0) throws SQLException {
        connection.releaseSavepoint(a0);
    }

    @Override
    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.createStatement(a0, a1, a2)));
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareStatement(a0, a1, a2, a3)));
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareCall(a0, a1, a2, a3)));
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareStatement(a0, a1)));
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareStatement(a0, a1)));
    }

    @Override
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return traced(AdaptorStatements.wrap(connection.prepareStatement(a0, a1)));
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int a0) throws SQLException {
        return connection.isValid(a0);
    }

    @Override
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        // Unlike setConnectionAttributes, these forward null or empty input to the driver as well.
        connection.setClientInfo(a0, a1);
    }

    @Override
    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        connection.setClientInfo(a0);
    }

    @Override
    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return connection.createArrayOf(a0, a1);
    }

    @Override
    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return connection.createStruct(a0, a1);
    }

    @Override
    public void setSchema(String a0) throws SQLException {
        connection.setSchema(a0);
    }

    @Override
    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(Executor a0) throws SQLException {
        connection.abort(a0);
    }

    @Override
    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        connection.setNetworkTimeout(a0, a1);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public void beginRequest() throws SQLException {
        connection.beginRequest();
    }

    @Override
    public void endRequest() throws SQLException {
        connection.endRequest();
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey a0, ShardingKey a1, int a2) throws SQLException {
        // The sharding key calls forward unchanged, so their support depends on the driver.
        return connection.setShardingKeyIfValid(a0, a1, a2);
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey a0, int a1) throws SQLException {
        return connection.setShardingKeyIfValid(a0, a1);
    }

    @Override
    public void setShardingKey(ShardingKey a0, ShardingKey a1) throws SQLException {
        connection.setShardingKey(a0, a1);
    }

    @Override
    public void setShardingKey(ShardingKey a0) throws SQLException {
        connection.setShardingKey(a0);
    }

}

/*
 * Gives the ERP drivers a Connection whose one real job is handing out the DatabaseMetaData that a
 * subclass builds. Every statement, transaction, type-map and setting call throws
 * SQLFeatureNotSupportedException, or SQLClientInfoException for client info. The state calls
 * report a fixed read-only, auto-commit connection. The only state is the closed flag: close()
 * sets it, and isClosed() and isValid() read it. None of the other methods here checks that flag,
 * so their answers are the same before and after close().
 */
package com.norbevia.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the metadata-only JDBC connections over ERP sources: a subclass supplies the
 * DatabaseMetaData; statements, transactions and the other calls of a query-capable connection
 * are not supported and throw SQLFeatureNotSupportedException.
 */
public abstract class AbstractJdbcConnection implements Connection {

    /**
     * Starts false and only close() changes it. Nothing here sets it back, so a closed instance
     * stays closed.
     */
    private boolean closed = false;

    /**
     * Abstract, so each driver supplies its own metadata. The base does not consult the closed
     * flag before this call, so whether metadata can be fetched after close() is up to the
     * subclass.
     */
    @Override
    public abstract DatabaseMetaData getMetaData() throws SQLException;

    @Override
    public void close() throws SQLException {
        // Only flips the flag, since the base holds nothing else to release. Calling it again just
        // sets true again and throws nothing.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // The timeout argument is not consulted, and no round trip to the source is made. The
        // answer is the inverse of the closed flag: true for a fresh connection, false once
        // close() has run.
        return !closed;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Reports auto-commit as on, which fits commit, rollback and setAutoCommit all throwing:
        // there is never an open transaction to end.
        return true;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Fixed true. setReadOnly throws, so this answer cannot be changed from outside.
        return true;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // No warning is ever recorded by this class, so this returns null and clearWarnings has
        // nothing to clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True for any class or interface this object is an instance of, such as Connection or the
        // concrete subclass. No other object is wrapped behind it.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Example: unwrap(Connection.class) returns this object cast to Connection.
        // unwrap(String.class) fails isInstance and throws SQLException naming java.lang.String.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public void abort(java.util.concurrent.Executor p0) throws SQLException {
        // From here on each method refuses the call with SQLFeatureNotSupportedException, whose
        // message is the method's name. It does this before looking at any argument, so null or
        // out-of-range arguments get the same exception.
        throw new SQLFeatureNotSupportedException("abort");
    }

    public void commit() throws SQLException {
        throw new SQLFeatureNotSupportedException("commit");
    }

    public Array createArrayOf(String p0, Object[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("createArrayOf");
    }

    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createBlob");
    }

    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createClob");
    }

    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createNClob");
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("createSQLXML");
    }

    public Statement createStatement() throws SQLException {
        // With no statements, this connection serves only metadata. All three createStatement
        // overloads throw alike.
        throw new SQLFeatureNotSupportedException("createStatement");
    }

    public Statement createStatement(int p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStatement");
    }

    public Statement createStatement(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStatement");
    }

    public Struct createStruct(String p0, Object[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct");
    }

    public String getCatalog() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCatalog");
    }

    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException("getClientInfo");
    }

    public String getClientInfo(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClientInfo");
    }

    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException("getHoldability");
    }

    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException("getNetworkTimeout");
    }

    public String getSchema() throws SQLException {
        throw new SQLFeatureNotSupportedException("getSchema");
    }

    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTransactionIsolation");
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTypeMap");
    }

    public String nativeSQL(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("nativeSQL");
    }

    public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareCall");
    }

    public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareCall");
    }

    public CallableStatement prepareCall(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareCall");
    }

    public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement");
    }

    public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement");
    }

    public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement");
    }

    public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement");
    }

    public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement");
    }

    public PreparedStatement prepareStatement(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement");
    }

    public void releaseSavepoint(Savepoint p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("releaseSavepoint");
    }

    public void rollback() throws SQLException {
        throw new SQLFeatureNotSupportedException("rollback");
    }

    public void rollback(Savepoint p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("rollback");
    }

    public void setAutoCommit(boolean p0) throws SQLException {
        // Refusing every change keeps getAutoCommit's fixed true answer accurate.
        throw new SQLFeatureNotSupportedException("setAutoCommit");
    }

    public void setCatalog(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCatalog");
    }

    public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
        // Throws SQLClientInfoException rather than SQLFeatureNotSupportedException because
        // Connection declares both setClientInfo overloads with only that checked exception. The
        // null argument leaves the exception's map of failed properties unset.
        throw new SQLClientInfoException("setClientInfo is not supported", null);
    }

    public void setClientInfo(Properties p0) throws SQLClientInfoException {
        throw new SQLClientInfoException("setClientInfo is not supported", null);
    }

    public void setHoldability(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setHoldability");
    }

    public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNetworkTimeout");
    }

    public void setReadOnly(boolean p0) throws SQLException {
        // Refused even when the argument is true, so isReadOnly remains the only answer for this
        // setting.
        throw new SQLFeatureNotSupportedException("setReadOnly");
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException("setSavepoint");
    }

    public Savepoint setSavepoint(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSavepoint");
    }

    public void setSchema(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSchema");
    }

    public void setTransactionIsolation(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTransactionIsolation");
    }

    public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTypeMap");
    }

}

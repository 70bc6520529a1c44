/*
 * Keeps a single volatile flag as the connection's only state: close sets it, isClosed reads it,
 * and isValid answers from it without any round trip. Auto-commit and read-only are reported as
 * fixed true values, while their setters throw, so a caller can query the mode but never change
 * it. The unwrap pair looks only at this object's own type hierarchy. Operations that are not
 * served build their exception through one helper, so each message names the concrete subclass and
 * the method that was called.
 */
package com.norbevia.jdbc.driver.rdf;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;

/**
 * Base of a read-only connection of a driver that serves metadata only: it keeps its open/closed
 * state, and every other call throws SQLFeatureNotSupportedException until a subclass implements
 * it (getMetaData, say).
 */
public abstract class AbstractJDBCConnection implements java.sql.Connection {

	/**
	 * Volatile so that a close on one thread is seen by isClosed or isValid on another without
	 * locking. The field is private and only ever assigned true, so once closed a connection of
	 * this class stays closed.
	 */
	private volatile boolean m_closed = false;

	/**
	 * Returns the exception rather than throwing it, so callers write "throw unsupported(...)" and
	 * the compiler knows the method ends there. getSimpleName puts the concrete class in the
	 * message: a subclass named MyConnection calling unsupported("commit") yields
	 * "MyConnection.commit is not supported".
	 */
	protected SQLFeatureNotSupportedException unsupported(String methodName) {
		return new SQLFeatureNotSupportedException(getClass().getSimpleName() + "." + methodName + " is not supported");
	}

	/**
	 * Only sets the flag; nothing is released. A second close is harmless because it just stores
	 * true again. The throwing methods below never check the flag, so after close they still throw
	 * SQLFeatureNotSupportedException, not a closed-connection error.
	 */
	@Override
	public void close() throws SQLException {
		m_closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return m_closed;
	}

	/**
	 * A negative timeout is rejected before the state is read, as JDBC's isValid contract
	 * requires. Zero or a positive value is otherwise ignored, since the answer comes from the
	 * flag at once. Going through isClosed means a subclass that overrides isClosed changes this
	 * answer too.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		if (timeout < 0)
			throw new SQLException("negative timeout: " + timeout);
		return !isClosed();
	}

	/**
	 * No warnings are ever collected, so this is always null and clearWarnings below has nothing
	 * to clear.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
	}

	/**
	 * Fixed at true. setAutoCommit throws instead of changing it, so this answer can never become
	 * false.
	 */
	@Override
	public boolean getAutoCommit() throws SQLException {
		return true;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return true;
	}

	/**
	 * Returns this object cast to iface when it implements it: unwrap(java.sql.Connection.class)
	 * or unwrap of the concrete subclass both succeed. Any other type fails with SQLException,
	 * because no inner object is held. A null iface makes isInstance throw NullPointerException.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException(getClass().getName() + " does not wrap " + iface.getName());
	}

	/**
	 * Uses the same isInstance test as unwrap, so a true answer guarantees that unwrap with that
	 * class succeeds.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	@Override
	public void abort(java.util.concurrent.Executor arg0) throws SQLException {
		throw unsupported("abort");
	}

	/**
	 * Throws even though getAutoCommit reports true. Together with rollback and the savepoint
	 * methods, this means no transaction control is offered at all.
	 */
	@Override
	public void commit() throws SQLException {
		throw unsupported("commit");
	}

	@Override
	public java.sql.Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		throw unsupported("createArrayOf");
	}

	@Override
	public java.sql.Blob createBlob() throws SQLException {
		throw unsupported("createBlob");
	}

	@Override
	public java.sql.Clob createClob() throws SQLException {
		throw unsupported("createClob");
	}

	@Override
	public java.sql.NClob createNClob() throws SQLException {
		throw unsupported("createNClob");
	}

	@Override
	public java.sql.SQLXML createSQLXML() throws SQLException {
		throw unsupported("createSQLXML");
	}

	/**
	 * All three createStatement overloads throw under the same method name, so no SQL text is ever
	 * executed through this class.
	 */
	@Override
	public java.sql.Statement createStatement() throws SQLException {
		throw unsupported("createStatement");
	}

	@Override
	public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		throw unsupported("createStatement");
	}

	@Override
	public java.sql.Statement createStatement(int arg0, int arg1) throws SQLException {
		throw unsupported("createStatement");
	}

	@Override
	public java.sql.Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		throw unsupported("createStruct");
	}

	@Override
	public String getCatalog() throws SQLException {
		throw unsupported("getCatalog");
	}

	@Override
	public java.util.Properties getClientInfo() throws SQLException {
		throw unsupported("getClientInfo");
	}

	@Override
	public String getClientInfo(String arg0) throws SQLException {
		throw unsupported("getClientInfo");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw unsupported("getHoldability");
	}

	/**
	 * Throws here, so a caller asking for metadata gets SQLFeatureNotSupportedException unless the
	 * concrete class overrides this method.
	 */
	@Override
	public java.sql.DatabaseMetaData getMetaData() throws SQLException {
		throw unsupported("getMetaData");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw unsupported("getNetworkTimeout");
	}

	@Override
	public String getSchema() throws SQLException {
		throw unsupported("getSchema");
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw unsupported("getTransactionIsolation");
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		throw unsupported("getTypeMap");
	}

	@Override
	public String nativeSQL(String arg0) throws SQLException {
		throw unsupported("nativeSQL");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		throw unsupported("prepareCall");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		throw unsupported("prepareCall");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String arg0) throws SQLException {
		throw unsupported("prepareCall");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		throw unsupported("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		throw unsupported("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		throw unsupported("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		throw unsupported("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		throw unsupported("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String arg0) throws SQLException {
		throw unsupported("prepareStatement");
	}

	@Override
	public void releaseSavepoint(java.sql.Savepoint arg0) throws SQLException {
		throw unsupported("releaseSavepoint");
	}

	@Override
	public void rollback() throws SQLException {
		throw unsupported("rollback");
	}

	@Override
	public void rollback(java.sql.Savepoint arg0) throws SQLException {
		throw unsupported("rollback");
	}

	/**
	 * Throws even when asked for true, the mode getAutoCommit already reports.
	 */
	@Override
	public void setAutoCommit(boolean arg0) throws SQLException {
		throw unsupported("setAutoCommit");
	}

	@Override
	public void setCatalog(String arg0) throws SQLException {
		throw unsupported("setCatalog");
	}

	/**
	 * Throws SQLClientInfoException rather than the helper's exception, because both setClientInfo
	 * overloads declare only that type. The null map reports no individual property as failed.
	 */
	@Override
	public void setClientInfo(String arg0, String arg1) throws java.sql.SQLClientInfoException {
		throw new java.sql.SQLClientInfoException(getClass().getSimpleName() + ".setClientInfo is not supported", null);
	}

	@Override
	public void setClientInfo(java.util.Properties arg0) throws java.sql.SQLClientInfoException {
		throw new java.sql.SQLClientInfoException(getClass().getSimpleName() + ".setClientInfo is not supported", null);
	}

	@Override
	public void setHoldability(int arg0) throws SQLException {
		throw unsupported("setHoldability");
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException {
		throw unsupported("setNetworkTimeout");
	}

	/**
	 * Throws even for true, the value isReadOnly already answers.
	 */
	@Override
	public void setReadOnly(boolean arg0) throws SQLException {
		throw unsupported("setReadOnly");
	}

	@Override
	public java.sql.Savepoint setSavepoint() throws SQLException {
		throw unsupported("setSavepoint");
	}

	@Override
	public java.sql.Savepoint setSavepoint(String arg0) throws SQLException {
		throw unsupported("setSavepoint");
	}

	@Override
	public void setSchema(String arg0) throws SQLException {
		throw unsupported("setSchema");
	}

	@Override
	public void setTransactionIsolation(int arg0) throws SQLException {
		throw unsupported("setTransactionIsolation");
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException {
		throw unsupported("setTypeMap");
	}
}

/*
 * Passes JDBC Statement calls through to a driver statement held in a field, adding one behaviour:
 * when a directly delegated call fails with SQLException, the listener's handleException receives
 * it first, and then the same exception object is rethrown to the caller. closeOnCompletion and
 * isCloseOnCompletion do not call the driver directly but look the method up by name at run time,
 * so a driver class without them gives a SQLException instead of a linkage failure. These two
 * reflective paths never notify the listener. Both fields are set once in the constructor and are
 * not checked for null.
 */
package com.ibm.norbevia.pogo.zipi.impl.wrappers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementWrapper implements Statement {

	/**
	 * The driver statement every call is forwarded to; a null here surfaces as
	 * NullPointerException on the first forwarded call.
	 */
	protected final Statement statement;
	/**
	 * Receives each SQLException from the delegated methods; it is only touched on failure, so a
	 * null listener goes unnoticed until a call fails.
	 */
	protected final StatementListener listener;
	
	public StatementWrapper(Statement statement, StatementListener listener) {
		this.statement = statement;
		this.listener = listener;
	}
		
	
	@Override
	public void closeOnCompletion() throws SQLException {
		try {
			@SuppressWarnings("rawtypes")
			Class[] params = {};
			// getMethod finds only public methods, including inherited ones, and the empty params
			// array selects the no-argument overload.
			Method meth = statement.getClass().getMethod("closeOnCompletion", params);
			// The returned value is ignored because the target method is void; any exception the
			// driver throws arrives wrapped in InvocationTargetException.
			meth.invoke(statement);
		} catch (NoSuchMethodException exc) {
            // The wrapped driver does not implement this method;
            // let the caller know that something went wrong.
			throw new SQLException("INTERNAL ERROR:  closeOnCompletion() "
					+ "called when not implemented:  " + exc.toString());
		} catch (IllegalAccessException exc) {
			// Raised when the method exists but the runtime class is not accessible, for example a
			// non-public driver class whose public method was found through getMethod.
			throw new SQLException("INTERNAL ERROR:  " + exc.toString());
		} catch (IllegalArgumentException exc) {
			throw new SQLException("INTERNAL ERROR:  " + exc.toString());
		} catch (InvocationTargetException exc) {
			// The new SQLException's cause is the InvocationTargetException, not the driver's own
			// exception, so a caller needs getCause twice to reach the original SQLException.
			throw new SQLException(exc);
		}

	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		try {
			@SuppressWarnings("rawtypes")
			Class[] params = {};
			Method meth = statement.getClass().getMethod("isCloseOnCompletion", params);
			// invoke boxes the primitive boolean, so the cast to Boolean matches, and the return
			// statement unboxes it.
			Boolean result = (Boolean) meth.invoke(statement);
			return result;
		} catch (NoSuchMethodException exc) {
            // The wrapped driver does not implement this method;
            // let the caller know that something went wrong.
			throw new SQLException("INTERNAL ERROR:  isCloseOnCompletion() "
				+ "called when not implemented:  " + exc.toString());
		} catch (IllegalAccessException exc) {
			throw new SQLException("INTERNAL ERROR:  " + exc.toString());
		} catch (IllegalArgumentException exc) {
			throw new SQLException("INTERNAL ERROR:  " + exc.toString());
		} catch (InvocationTargetException exc) {
			throw new SQLException(exc);
		}
	}

	
	
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return (T) statement;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True when the wrapped statement is an instance of iface, so Statement itself and any
		// interface or superclass of the driver class give true.
		return iface.isInstance(statement);
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		try {
			statement.addBatch(sql);
		}catch (SQLException e) {
			// The listener runs before the rethrow; if handleException throws, that exception
			// escapes instead of e, and the original failure is lost.
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void cancel() throws SQLException {
		try {
			statement.cancel();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void clearBatch() throws SQLException {
		try {
			statement.clearBatch();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		try {
			statement.clearWarnings();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			// Failures on close go through the listener like any other call, so the listener
			// cannot assume the statement is still usable when notified.
			statement.close();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		try {
			// Returns the driver's flag unchanged: true when the first result is a ResultSet,
			// false for an update count or no result.
			return statement.execute(sql);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			return statement.execute(sql, autoGeneratedKeys);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return statement.execute(sql, columnIndexes);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		try {
			return statement.execute(sql, columnNames);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int[] executeBatch() throws SQLException {
		try {
			// The update-count array comes straight from the driver; a partial batch failure
			// reaches the listener only if the driver reports it as a SQLException or a subclass.
			return statement.executeBatch();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			// The ResultSet returned is the driver's own object, not a wrapper, so failures on it
			// bypass this listener.
			return statement.executeQuery(sql);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		try {
			return statement.executeUpdate(sql);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			return statement.executeUpdate(sql, autoGeneratedKeys);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		try {
			return statement.executeUpdate(sql, columnIndexes);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		try {
			return statement.executeUpdate(sql, columnNames);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		try {
			// Returns the driver's Connection as is; calls made on it are not observed by this
			// class.
			return statement.getConnection();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		try {
			return statement.getFetchDirection();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		try {
			return statement.getFetchSize();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			// Only meaningful after an execute or executeUpdate overload that requested generated
			// keys; this method adds no check of its own.
			return statement.getGeneratedKeys();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		try {
			return statement.getMaxFieldSize();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		try {
			return statement.getMaxRows();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		try {
			return statement.getMoreResults();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		try {
			// current is forwarded as given, so whether earlier ResultSets stay open follows the
			// driver's handling of that flag.
			return statement.getMoreResults(current);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		try {
			return statement.getQueryTimeout();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		try {
			// Like executeQuery, this hands back the raw driver ResultSet, and the same object may
			// be returned again until getMoreResults moves on.
			return statement.getResultSet();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		try {
			return statement.getResultSetConcurrency();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		try {
			return statement.getResultSetHoldability();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getResultSetType() throws SQLException {
		try {
			return statement.getResultSetType();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public int getUpdateCount() throws SQLException {
		try {
			// The driver's value is passed on unchanged, so callers loop on getMoreResults and
			// this count together exactly as they would on the bare driver statement.
			return statement.getUpdateCount();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		try {
			return statement.getWarnings();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		try {
			statement.setCursorName(name);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			statement.setEscapeProcessing(enable);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		try {
			statement.setFetchDirection(direction);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		try {
			// A rows value of zero or below goes straight to the driver, which decides whether it
			// is a hint or an error.
			statement.setFetchSize(rows);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			statement.setMaxFieldSize(max);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		try {
			statement.setMaxRows(max);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			// seconds is not validated here; a negative value produces whatever SQLException the
			// driver raises, after the listener sees it.
			statement.setQueryTimeout(seconds);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		try {
			// A failure here also reaches the listener, even though the call only reports state.
			return statement.isClosed();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		try {
			// The poolable hint is stored only on the driver statement; this wrapper keeps no copy
			// of it.
			statement.setPoolable(poolable);
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
		
	}

	@Override
	public boolean isPoolable() throws SQLException {
		try {
			// Reads the hint back from the driver, so it reflects any value set directly on the
			// driver statement as well as through setPoolable.
			return statement.isPoolable();
		}catch (SQLException e) {
			listener.handleException(e);
			throw e;
		}
	}

}

/*
 * Provides a JDBC Connection backed by one DQSession, which is created in the constructor and
 * released by close. The constructor reads model and data-source settings from semicolon-separated
 * key=value pairs in the URL and does not consult the Properties argument. prepareStatement hands
 * those two settings and the SQL text to the session, then wraps the prepared request in a
 * DQJDBCPreparedStatement. getMetaData builds metadata from the stored URL. Most other Connection
 * methods throw SQLException with the driver's not-supported message, and client info is accepted
 * but discarded.
 */
package com.norbevia.xqeapi.jdbc;

import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqeapi.DQSession;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DQJDBCConnection implements Connection {

	/**
	 * Session shared by prepareStatement and close; close releases it at most once per successful
	 * release.
	 */
	private DQSession session = null;
	private String url = null;
	/**
	 * Model name taken from the URL; stays null when the URL has no non-empty model pair, and is
	 * passed on to prepareSQLRequest as is.
	 */
	private String model = null;
	/**
	 * Default data source taken from the URL's datasource pair, with the same null rule as the
	 * model.
	 */
	private String defaultDataSource = null;
	/**
	 * Starts true and becomes false only at the end of the constructor; close checks it so release
	 * is not repeated after success.
	 */
	private boolean isClosed = true;

	/**
	 * The session is created before the URL is parsed, so a DQSession failure surfaces from here
	 * and DQJDBCDriver.connect turns it into its generic SQLException.
	 */
	public DQJDBCConnection(String aURL, Properties info) throws Exception {
		session = new DQSession();
		url = aURL;
		// parse the URL to see if the datasource and model were passed in there
		Pattern urlpart = Pattern.compile("(\\w+)=([^;]+)(;|$)");
		Matcher m = urlpart.matcher(aURL);
		// Every pair is scanned and later pairs overwrite earlier ones, so "model=A;model=B"
		// leaves model as "B"; keys compare ignoring case and unknown keys are skipped.
		while (m.find()) {
			if (DQJDBCDriver.PROPERTY_MODEL.equalsIgnoreCase(m.group(1))){
				model = m.group(2);
			}
			else if (DQJDBCDriver.PROPERTY_DEFAULT_DATA_SOURCE.equalsIgnoreCase(m.group(1))){
				defaultDataSource = m.group(2);
			}
		}
		// Marked open only once parsing has finished.
		isClosed = false;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void close() throws SQLException {
		try {
			// A second close does nothing; if release throws, isClosed stays false, so a later
			// close calls release again.
			if (!isClosed){
				session.release();
				isClosed = true;
			}
		} catch (Exception e) {
			// Any failure from release is rethrown as SQLException keeping its message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public void commit() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Statement createStatement() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public String getCatalog() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// A new metadata object is built on each call from the URL alone.
		return new DQJDBCDatabaseMetaData(url);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Null means no warnings are reported.
		return null;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return isClosed;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			// Model and data source may be null here if the URL lacked them; the session receives
			// them unchanged.
			return new DQJDBCPreparedStatement(session.prepareSQLRequest(model, defaultDataSource, sql));
		} catch (Exception e) {
			// When the session wraps a ParseException, the parser's own message is used so the
			// caller sees the syntax error text rather than the wrapper's; the full exception
			// stays attached as the cause in both branches.
			Throwable t = e.getCause();
			if (t != null && t instanceof ParseException){
				throw new SQLException(t.getMessage(), e);
			} else {
				throw new SQLException(e.getMessage(), e);
			}
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}
	
	@Override
	public void rollback() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}
	
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	/**
	 * Accepted without error and discarded, so callers that set client info during setup are not
	 * interrupted.
	 */
	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// client info is ignored
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// client info is ignored
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public String getSchema() throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new SQLException(DQJDBCDriver.METHOD_NOT_SUPPORTED);
	}
}

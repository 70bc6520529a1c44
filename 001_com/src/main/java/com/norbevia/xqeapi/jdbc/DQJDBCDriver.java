/*
 * Registers a shared instance with DriverManager when the class loads, accepts URLs that begin
 * with "jdbc:dqm:", and opens a new DQJDBCConnection for each connect call. Versions come from
 * XQEManifest, falling back to 0.
 */
package com.norbevia.xqeapi.jdbc;

import com.norbevia.xqe.util.XQEManifest;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DQJDBCDriver implements Driver {
	
	/**
	 * Checked with Pattern.matches, so the whole URL must match; any text may follow the prefix.
	 */
	public static final String URL_PATTERN = "jdbc:dqm:.*";
	public static final String PROPERTY_USER = "user";
	public static final String PROPERTY_PASSWORD = "password";
	/**
	 * Key names matched case-insensitively in the connection URL.
	 */
	public static final String PROPERTY_MODEL = "model";
	public static final String PROPERTY_DEFAULT_DATA_SOURCE = "datasource";
	public static final String METHOD_NOT_SUPPORTED = "Method not supported by DQM JDBC Driver";
	
	static {
		try {
			// Runs once when the class is initialised, so loading the class is enough to make
			// DriverManager aware of it.
			DriverManager.registerDriver(new DQJDBCDriver());
		} catch (SQLException e) {
			// registration failure is ignored
		}
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException  {
		return Pattern.matches(URL_PATTERN,url);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// A URL without the prefix is rejected here rather than reaching the connection
		// constructor.
		if (!acceptsURL(url))
			throw new SQLException("Invalid URL: " + url);
		DQJDBCConnection connection = null;
		try {
			connection = new DQJDBCConnection(url, info);
		} catch (Exception e) {
			// The underlying exception is only printed to standard error; the thrown SQLException
			// carries a fixed message and no cause.
			e.printStackTrace();
			throw new SQLException("Could not establish connection to DQM.");
		}
		return connection;
	}

	@Override
	public int getMajorVersion() {
		try {
			// Any failure reading the manifest reports version 0, as does the minor version below.
			return XQEManifest.getMajorVersion();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getMinorVersion() {
		try {
			return XQEManifest.getMinorVersion();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return null;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger() is not supported");
	}
}

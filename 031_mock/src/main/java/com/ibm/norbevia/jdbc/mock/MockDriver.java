/*
 * Replays JDBC behavior from a recorded trace that is fetched from a URL. connect takes that URL
 * from the MOCK_URL property when present, otherwise from its own argument. It strips the
 * "jdbc:mock:" prefix, reads the leading startTrace entries into a name-to-value cache, then
 * reopens the trace and wraps it with the cache in a MockInvocationHandler behind a Connection
 * proxy. The version getters report values that the latest connect parsed from that cache.
 */
package com.ibm.norbevia.jdbc.mock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class MockDriver implements Driver {

	private int driverMajorVersion = 0;
	private int driverMinorVersion = 0;

	private static final String URL_PREFIX = "jdbc:mock:";

	private static final String START_TRACE = "startTrace";

	/**
	 * Equals 6, the length of the "INFO: " prefix, so a cached name starts right after that
	 * prefix.
	 */
	private static final int INFO_LENGTH = "INFO: ".length();
	
	public static final String MOCK_URL = "ibmcognos.mockurl";

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url.startsWith(URL_PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// A non-null MOCK_URL property replaces the passed URL, so it must carry the "jdbc:mock:"
		// prefix itself.
		String mockURLProperty = (info != null) ? info.getProperty(MOCK_URL) : null;
		url = (mockURLProperty != null) ? mockURLProperty : url;
		if (acceptsURL(url)) {
			// For example, "jdbc:mock:file:/t.log" leaves "file:/t.log", which openReader parses
			// as a java.net.URL.
			String spec = url.substring(URL_PREFIX.length());
			BufferedReader reader = openReader(spec);
			HashMap<String, String> infoCache = new HashMap<String, String>();
			// Consumes line pairs until one does not start with a line ending in startTrace, or
			// until end of input.
			while (preloadInformation(reader, infoCache)) {
			}
			try {
				reader.close();
			} catch (IOException e) {
				// do nothing
			}

			try {
				// A missing key yields null, and Integer.valueOf then throws, so the version falls
				// back to 0.
				driverMajorVersion = Integer.valueOf(infoCache
						.get("getDriverMajorVersion"));
			} catch (Exception e) {
				driverMajorVersion = 0;
			}
			try {
				driverMinorVersion = Integer.valueOf(infoCache
						.get("getDriverMinorVersion"));
			} catch (Exception e) {
				driverMinorVersion = 0;
			}

			// A fresh reader is needed because preloading consumed lines, and the handler must
			// scan the trace from its start.
			MockInvocationHandler handler = new MockInvocationHandler(
					openReader(spec), infoCache);
			Connection connection = (Connection) Proxy.newProxyInstance(
					getClass().getClassLoader(), MockInvocationHandler
							.getInterfaces(Connection.class), handler);
			return connection;
		} else {
			throw new SQLNonTransientConnectionException(
					"Mock URL must begin with: " + URL_PREFIX);
		}
	}

	private BufferedReader openReader(String spec) throws SQLException {
		URL dataURL;
		try {
			dataURL = new URL(spec);
		} catch (MalformedURLException e) {
			throw new SQLNonTransientConnectionException(
					"Invalid resource specificaton: " + spec + " "
							+ e.getMessage());
		}

		InputStream inputStream;
		try {
			inputStream = dataURL.openConnection().getInputStream();
		} catch (IOException e) {
			throw new SQLNonTransientConnectionException(e);
		}

		return new BufferedReader(new InputStreamReader(inputStream));
	}

	/**
	 * Reads two lines: a marker ending in startTrace, then "INFO: name=value". For example, "INFO:
	 * getDriverMajorVersion=4" caches name "getDriverMajorVersion" with value "4".
	 */
	private boolean preloadInformation(BufferedReader reader,
			HashMap<String, String> infoCache) {
		try {
			String text = reader.readLine();
			if ((text == null) || (!text.endsWith(START_TRACE))) {
				return false;
			}

			text = reader.readLine();
			if (text == null) {
				return false;
			}
			text = text.trim();

			int equalPos = text.indexOf('=');
			if (equalPos >= 0) {
				String name = text.substring(INFO_LENGTH, equalPos);
				String value = text.substring(equalPos + 1);
				infoCache.put(name, value);
			}

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * These values live on the driver instance, so every connect on the same instance overwrites
	 * them.
	 */
	public int getMajorVersion() {
		return driverMajorVersion;
	}

	public int getMinorVersion() {
		return driverMinorVersion;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		return null;
	}

	public boolean jdbcCompliant() {
		return true;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}

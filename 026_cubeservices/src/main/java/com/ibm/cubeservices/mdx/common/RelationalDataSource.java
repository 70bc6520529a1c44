package com.ibm.cubeservices.mdx.common;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A relational data source as the repository keeps it: either a JDBC URL ("url") or the parts
 * of a DB2 connection (database name, driver type 2 or 4, host name and port), with the user
 * ("userid") and password.
 */
public class RelationalDataSource {
	public static final String PROP_URL = "url";
	public static final String PROP_DBNAME = "dbname";
	public static final String PROP_USERID = "userid";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_DRIVERTYPE = "drivertype";
	public static final String PROP_HOSTNAME = "hostname";
	public static final String PROP_PORT = "port";

	private final Properties mProperties = new Properties();

	public RelationalDataSource(Map props) {
		Iterator it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			// Null keys and values are skipped because Properties holds neither; the rest are
			// stored as their toString.
			if (e.getKey() != null && e.getValue() != null) {
				mProperties.setProperty(e.getKey().toString(), e.getValue().toString());
			}
		}
	}

	public RelationalDataSource(String url, String username, String password) {
		// url must not be null, as Properties refuses a null value; user and password may be
		// absent.
		mProperties.setProperty(PROP_URL, url);
		if (username != null) {
			mProperties.setProperty(PROP_USERID, username);
		}
		if (password != null) {
			mProperties.setProperty(PROP_PASSWORD, password);
		}
	}

	/**
	 * The JDBC URL: the one given, or for a type 4 connection jdbc:db2://host:port/dbname and for
	 * a type 2 (cataloged) connection jdbc:db2:dbname.
	 */
	public String getJDBCUrl() {
		String url = mProperties.getProperty(PROP_URL);
		// An empty url counts as unset and falls back to the DB2 parts.
		if (url != null && url.length() > 0) {
			return url;
		}
		String dbname = mProperties.getProperty(PROP_DBNAME, "");
		// Only the exact string "4" selects type 4; any other driver type, or none, gives the
		// cataloged form.
		if ("4".equals(mProperties.getProperty(PROP_DRIVERTYPE))) {
			String port = mProperties.getProperty(PROP_PORT);
			return "jdbc:db2://" + mProperties.getProperty(PROP_HOSTNAME, "localhost")
					+ (port == null || port.length() == 0 ? "" : ":" + port) + "/" + dbname;
		}
		return "jdbc:db2:" + dbname;
	}

	public String getUsername() {
		return mProperties.getProperty(PROP_USERID);
	}

	public String getPassword() {
		return mProperties.getProperty(PROP_PASSWORD);
	}

	public Properties getAllProperties() {
		// The live map, not a copy: changes show in later getJDBCUrl calls.
		return mProperties;
	}
}

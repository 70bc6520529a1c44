package com.ibm.datatools.dwe.jndiprovider.api;

import com.ibm.jndisp.zalnenex.ClientInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Hands the repository the application server's pooled connections: when the provider runs
 * inside a server with a JNDI naming service, the data source bound under the given name serves
 * the connections (with the "user"/"password" properties when they are given).
 */
public class WASConnectionPoolInfo implements ClientInfo {

	/**
	 * Counts as inside a server with a naming service only when an InitialContext can be built and
	 * queried; any NamingException means not.
	 */
	public boolean isRunning() {
		try {
			new InitialContext().getEnvironment();
			return true;
		} catch (NamingException e) {
			return false;
		}
	}

	public Connection getWASAdapterJDBCConnection(String dataSourceUrl, Properties properties)
			throws SQLException, NamingException {
		DataSource ds = (DataSource) new InitialContext().lookup(dataSourceUrl);
		// A null property set or an absent "user" uses the data source's own credentials; with a
		// user, a missing password is passed as null.
		String user = properties == null ? null : properties.getProperty("user");
		if (user != null) {
			return ds.getConnection(user, properties.getProperty("password"));
		}
		return ds.getConnection();
	}
}

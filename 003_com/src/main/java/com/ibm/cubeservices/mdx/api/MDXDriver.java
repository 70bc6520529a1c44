package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.protocol.NetProtocolClient;
import com.ibm.cubeservices.mdx.protocol.Protocol;

/**
 * Opens binary-protocol connections to cube servers, either by data source name (from
 * csdatasources.xml) or by host and port. A driver built with "Admin" opens connections with the
 * catalog admin's privileges.
 */
public class MDXDriver {
	private boolean admin = false;

	/** Socket read time-out in milliseconds while connecting; 0 waits for ever. */
	private int connectTimeout = 0;

	public MDXDriver() {
	}

	public MDXDriver(String mode) {
		// Only the exact, case-sensitive string "Admin" gives admin mode. Null or any other value
		// gives ordinary connections.
		admin = "Admin".equals(mode);
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public IDataSource[] getDataSources() throws MDXException {
		return DataSources.read();
	}

	public IConnection getConnection(String dataSourceName) throws MDXException {
		IDataSource ds = DataSources.lookup(dataSourceName);
		// The client credentials (uid, pwd or its protected form) win over the user and pwd
		// settings.
		String uid = ds.getProperty(DataSource.PROP_DS_CLIENT_UID);
		if (uid == null)
			uid = ds.getProperty(DataSource.PROP_DS_UID);
		String pwd = null;
		// Only a DataSource offers getClientPwd, so other IDataSource kinds always fall back to
		// the pwd setting.
		if (ds instanceof DataSource && (ds.getProperty(DataSource.PROP_DS_CLIENT_PWD) != null
				|| ds.getProperty(DataSource.PROP_DS_CLIENT_PROTECTED_PWD) != null))
			pwd = ((DataSource) ds).getClientPwd();
		if (pwd == null)
			pwd = ds.getProperty(DataSource.PROP_DS_PWD);
		// The locale comes from the data source; the host-and-port overload passes none.
		return new CubeServerClient(this, ds, uid, pwd, ds.getProperty(DataSource.PROP_DS_LOCALE));
	}

	public IConnection getConnection(String server, int port, String uid, String pwd) throws MDXException {
		// The ad-hoc data source is named "host:port": server "olap" and port 8000 give
		// "olap:8000".
		IDataSource ds = new DataSource(server + ":" + port, server, port, uid, pwd);
		return new CubeServerClient(this, ds, uid, pwd, null);
	}

	/**
	 * The transport a connection sends its messages over: a TCP socket to the server's port.
	 */
	public Protocol getProtocol(String server, int port, CubeServerClient con) throws Exception {
		return new NetProtocolClient(server, port, con);
	}
}

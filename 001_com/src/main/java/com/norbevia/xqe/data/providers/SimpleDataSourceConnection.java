package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.connection.ConnectionStringBuilder;
import com.norbevia.xqe.exception.XQESOAPFaultException;

import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Simple, straightforward implementation of an {@link IDataSourceConnection}
*/
public final class SimpleDataSourceConnection implements IDataSourceConnection {
	
	/** connection string */
	private final String connectionString;
	
	/**
	 * Null until setIsolationLevel is called.
	 */
	private String isolationLevel = null;
	
	/** signon, can be null */
	private final IDataSourceConnectionSignon signon;
	
	/** namespace, can be null */
	private final String namespaceID;
	
	/**
     * User groups; null until set through setUserGroups
     */
	private String userGroups;
	
	/**
	 * Package-visible and unsynchronized; see the accessor notes below.
	 */
	HashMap<String, Object> connectionParameters = new HashMap<>();

	/**
	 * Construct a Simple Data Source Connection object from a connection
	 * string and a signon.
	 * @param theConnectionString used to build actual connection string
	 * @param theSignon signon that matches connection string
	 */
	public SimpleDataSourceConnection(final String theConnectionString,
			IDataSourceConnectionSignon theSignon) {
		this.connectionString = theConnectionString;
		this.signon = theSignon;
		this.namespaceID = null;
		this.userGroups = null;
	}

	/**
	 * Construct a Simple Data Source Connection object from a connection
	 * string, a signon, and a namespace id.
	 * @param theConnectionString used to build actual connection string
	 * @param theSignon signon that matches connection string
	 * @param namespace namespace id of this connection
	 */
	public SimpleDataSourceConnection(final String theConnectionString,
			IDataSourceConnectionSignon theSignon, String namespace) {
		this.connectionString = theConnectionString;
		this.signon = theSignon;
		this.namespaceID = namespace;
		this.userGroups = null;
	}
	
	// -----------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#getConnectionString(com.norbevia.xqe.data.model.IDataSourceConnectionSignon)
	 */
	public String getConnectionString(IDataSourceConnectionSignon dataSourceConnectionSignon) {
		// The stored string is never changed; each call substitutes the given signon into a fresh
		// result.
		String result = ConnectionStringBuilder.substituteSignonInConnectionString(this.connectionString, dataSourceConnectionSignon);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#getSignon()
	 */
	public IDataSourceConnectionSignon getSignon() 
	throws DataSourceException, XQESOAPFaultException {
		return this.signon;
	}


	/**
	 * Not thread-safe: the parameters are kept in an unsynchronized map.
	 */
	public Object getConnectionParameter(String key) {
		return this.connectionParameters.get(key);
	}
	
	/**
	 * Not thread-safe: the parameters are kept in an unsynchronized map.
	 */
	public void setConnectionParameter(String key, Object value) {
		this.connectionParameters.put(key, value);
	}
	
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#getConnectionString()
	 */
	public String getConnectionString() {
		// Uses the signon given at construction, which may be null.
		return getConnectionString(this.signon);
	}

	public void setIsolationLevel(String isoLevel) {
		this.isolationLevel = isoLevel;
	}

	/**
	 * Always null: this connection defines no command blocks, so callers must handle a null list.
	 */
	public List<IDataSourceConnectionCommandBlock> getCommandBlock(Commands key) {
		return null;
	}

	/**
	 * Always null, so toString prints "name=null".
	 */
	public String getName() {
		return null;
	}

	public String getIsolationLevel() {
		return this.isolationLevel;
	}

	public String getNamespace() {
		return this.namespaceID;
	}
	
	// -----------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#asXML()
	 */
	public Element asXML() {
		final Element connectionElement = DocumentHelper.createElement("connection");

		final Element nameElement = connectionElement.addElement("name");
		nameElement.addAttribute("value", "SimpleDataSourceConnection");

		// The signon element is added only when a signon exists; otherwise the connection element
		// holds just its name.
		if (null != getSignon()) {
			connectionElement.add(getSignon().asXML());
		}
		
		return connectionElement;
	}
	

	/**
	 * Returns the string representation
	 */
	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		// The connection string is built with a null signon so that credentials are not
		// substituted into log or debug output, and a password it holds itself is masked.
		buffer.append("SimpleDataSourceConnection[name=").append(getName());
		// signon will not be included in the output buffer
		buffer.append(", connectionString=")
				.append(String.valueOf(getConnectionString((IDataSourceConnectionSignon) null))
						.replaceAll("(;(PWD|cubePassword)=)[^;]+", "$1****"));
		buffer.append(", namespace=").append(getNamespace());
		buffer.append("]");
		return buffer.toString();
	}


	public String getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(String newUserGroups) {
		userGroups = newUserGroups;
	}

	public String getApiToken() {
		return null;
	}
	
	public boolean isModelConnection() {
		return false;
	}

	public String getEncryptedSignon() {
		return null;
	}

	public String getDBUserNameFromConnectionElementOrCredential() {
		return null;
	}

	public String getSearchPath() {
		return null;
	}

	/**
	 * No-op, consistent with hasResolvedSignon always returning false.
	 */
	public void invalidateResolvedSignon() {
	}

	public boolean hasResolvedSignon() {
		return false;
	}
}

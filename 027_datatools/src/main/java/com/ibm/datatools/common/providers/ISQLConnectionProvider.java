package com.ibm.datatools.common.providers;

import com.ibm.datatools.common.resources.core.exception.ResourcesException;

import java.sql.Connection;

/**
 * Hands out connections to the metadata repository database (where the property repository is
 * stored) and takes them back.
 */
public interface ISQLConnectionProvider {

	/**
	 * Returns a connection to the metadata repository database; give it back with
	 * {@link #returnConnection(Connection)}.
	 */
	public Connection getMetaDBReposConnection() throws ResourcesException;

	/**
	 * Gives back a connection obtained from this provider.
	 */
	public void returnConnection(Connection conn);
}

/*
 * Declares the contract for managing database resources: add, update, delete, look up and validate
 * DBResource entries by id, and hand out JDBC connections for them. It combines IResourceManager,
 * ISQLConnectionProvider and IConnectionMgtTracker, so an implementation must serve all three
 * roles at once. Connections come either from a resource id or from a meta DB key plus
 * DBClientInfo, and go back through returnConnection. A separate group of methods reads and
 * changes the meta DB repository resource and its connection.
 */
package com.ibm.datatools.common.resources.database;

import com.ibm.datatools.common.db.connmgt.DBClientInfo;
import com.ibm.datatools.common.db.connmgt.IConnectionMgtTracker;
import com.ibm.datatools.common.providers.ISQLConnectionProvider;
import com.ibm.datatools.common.resources.core.IResourceManager;
import com.ibm.datatools.common.resources.core.exception.ResourcesException;
import com.ibm.datatools.corehttpservices.util.HttpServicesSystem.ROLE;

import java.sql.Connection;
import java.util.Collection;
import java.util.Properties;

/**
 * 
 * DBResourceManager provides set of CRUD operations for the database resources,
 * validation method and an API for returning a connection to the actual database.
 *
 */
public interface DBResourceManager extends IResourceManager, ISQLConnectionProvider, IConnectionMgtTracker
{
	/**
	 * Fixed string key shared by callers and implementations; its exact use lives in implementing
	 * classes.
	 */
	public static final String META_DB_CONN_NAME = "META_DB_CONNECTION_ID";

	public static final String DECRYPT_PASSWORD_CONSTANT = "password.decrypted";

	/**
	 * The new resource's attributes arrive as a Properties object keyed by the caller-supplied id.
	 */
	public void addResource(String id, Properties properties) throws ResourcesException;

	public void deleteResource(String resourceId) throws ResourcesException;

	public void updateResource(String resourceId, Properties properties) throws ResourcesException;

	public void validateResource(DBResource resource) throws ResourcesException;

	public Collection<DBResource> getAllResources() throws ResourcesException;

	public DBResource getNewResource();

	public DBResource getResource(String resourceId) throws ResourcesException;

	public Connection getConnection(String resourceId) throws ResourcesException;

	/**
	 * Second lookup path keyed by a meta DB key rather than a resource id, carrying DBClientInfo
	 * along with the request.
	 */
	public Connection getConnection(String metaDBkey, DBClientInfo clientInfo) throws ResourcesException;

	/**
	 * Takes back a Connection obtained from this manager.
	 */
	public void returnConnection(Connection conn);

	public Connection getMetaDBReposConnection() throws ResourcesException;

	public DBResource getMetaDBResource() throws ResourcesException;

	public void modifyMetaDBReposResource(DBResource MetaDBResource) throws ResourcesException;

	/**
	 * Selects resources using a collection of ROLE values together with an owner id.
	 */
	public Collection<DBResource> getMatchedDBResources(Collection<ROLE> roles, String ownerId) throws ResourcesException;

}

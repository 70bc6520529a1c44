package com.ibm.datatools.common.db.connmgt.impl;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;

/**
 * The DBCP connection pools of the connection profiles that have pooling enabled, one per profile
 * name. Pooled connections are opened through {@link DBCPConnectionFactory}, that is through the
 * connection management service for the same profile.
 */
public class DBCPDataSource {

	/**
	 * One pool per profile name. The map is concurrent so isPooled can read it without the class
	 * lock, while creation and removal stay synchronized.
	 */
	private static final Map<String, DBCPDataSource> poolSources = new ConcurrentHashMap<String, DBCPDataSource>();

	protected GenericObjectPool connectionPool = null;

	protected DataSource poolingDS = null;

	protected DBCPDataSource(String profileName) {
		// The pool starts with no factory. The factory made next gets no statement pool and no
		// validation query, and hands out writable connections (false) with auto-commit on (true).
		connectionPool = new GenericObjectPool(null);
		// the factory registers itself with the pool; validation is left to the pool's defaults
		new PoolableConnectionFactory(new DBCPConnectionFactory(profileName), connectionPool, null, null, false, true);
		poolingDS = new PoolingDataSource(connectionPool);
	}

	/**
	 * True when the profile has a pool. With delayed pooling, the pool of a profile whose
	 * "poolingEnabled" property is true is made here, on its first connection.
	 */
	public static boolean isPooled(String profileName, boolean delayedPooling) {
		if (profileName == null)
			return false;
		// A pool that already exists counts even if "poolingEnabled" has since been turned off on
		// the profile.
		if (poolSources.containsKey(profileName))
			return true;
		// Without delayed pooling, only pools already made count and the profile is not looked up.
		if (delayedPooling) {
			IConnectionProfile profile = ProfileManager.getInstance().getProfileByName(profileName);
			// getPoolSource with create true never returns null, so a profile with pooling enabled
			// always reports true here.
			if (profile != null && "TRUE".equalsIgnoreCase(profile.getBaseProperties().getProperty("poolingEnabled"))) //$NON-NLS-1$ //$NON-NLS-2$
				return getPoolSource(profileName, true) != null;
		}
		return false;
	}

	/**
	 * The pool of the profile; when it has none, a new one if <code>create</code>, else null.
	 */
	public static synchronized DBCPDataSource getPoolSource(String profileName, boolean create) {
		// Synchronized, so two first callers for the same profile cannot each make a pool.
		DBCPDataSource ds = poolSources.get(profileName);
		if (ds == null && create) {
			ds = new DBCPDataSource(profileName);
			poolSources.put(profileName, ds);
		}
		return ds;
	}

	/** A connection from the profile's pool, made if missing. */
	public static Connection getConnection(String profileName) throws Exception {
		// Makes a pool for any profile name, whether or not pooling is enabled on it; the
		// "poolingEnabled" property is not checked here.
		return getPoolSource(profileName, true).poolingDS.getConnection();
	}

	/** Closes and forgets the profile's pool, if any. */
	public static synchronized void removePoolSource(String profileName) {
		DBCPDataSource ds = poolSources.remove(profileName);
		if (ds != null)
			ds.close();
	}

	public static synchronized void removeAllPooledSources() {
		// Copies the names first, so the loop does not run over the map it is removing from.
		for (String name : poolSources.keySet().toArray(new String[0]))
			removePoolSource(name);
	}

	private void close() {
		try {
			connectionPool.close();
		} catch (Exception e) {
			// idle connections that fail to close are dropped with the pool
		}
	}
}

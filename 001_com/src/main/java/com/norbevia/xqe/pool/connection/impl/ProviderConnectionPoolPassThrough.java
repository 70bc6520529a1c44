/*
 * Implements the provider pool contract without keeping any connections. Each borrow creates a new
 * connection through the given factory, timed under the connection-creation timer, and wraps it in
 * a PoolRecord owned by this object. Returning a connection hands it to that same factory to
 * destroy. Selection and deselection are passed to the PoolRecord itself. The counting and bulk
 * methods do nothing or report zero or null, since no record list exists.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.Map;
import java.util.Set;

public class ProviderConnectionPoolPassThrough implements
		IProviderConnectionPool {

	@Override
	public IPooledConnection borrowConnection(
			ConnectionParameters connectionParameters,
			IConnectionSelector connectionSelector,
			IConnectionFactory connectionFactory) {

		// Create a connection and return it as a PoolRecord.
		ZipiTimer zipiTimer = ZipiBridge
				.startTimer("DQCreateDatabaseConnection");
		try {
			Object connection = connectionFactory
					.createConnection(connectionParameters);
			// The record is registered nowhere, so only the caller holds it; if createConnection
			// throws, nothing is wrapped and the finally block still stops the timer.
			return new PoolRecord(this, connection, connectionFactory);
		} finally {
			if (zipiTimer != null) {
				zipiTimer.stop();
			}
		}
	}

	@Override
	public void returnConnection(IPooledConnection pooledConnection) {
		((PoolRecord) pooledConnection).getConnectionFactory()
				.destroyConnection(pooledConnection);
	}

	@Override
	public IConnectionSelector.ReturnCode selectConnection(IPooledConnection pooledConnection,
			IConnectionSelector connectionSelector,
			ConnectionParameters connectionParameters, int maxUseCount) {

		return ((PoolRecord) pooledConnection).selectConnection(
				connectionSelector, connectionParameters, null, null,
				maxUseCount);
	}

	@Override
	public int deselectConnection(IPooledConnection pooledConnection) {

		return ((PoolRecord) pooledConnection).deselectConnection();
	}

	@Override
	public void release() {
	}

	@Override
	public int getNumberOfBorrowedConnections() {
		return 0;
	}

	@Override
	public int getNumberOfIdleConnections() {
		return 0;
	}

	@Override
	public Map<IPooledConnection, Set<Object>> getCachingStatistics() {
		return null;
	}

	@Override
	public void returnAllBorrowedConnections() {
	}

	@Override
	public void closeAllIdleConnections() {
	}
}

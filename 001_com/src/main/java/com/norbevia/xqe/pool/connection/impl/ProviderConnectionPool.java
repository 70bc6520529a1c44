package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.data.providers.connection.parameters.ForceConnectionCreationParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Pool of provider connections kept in a PoolRecordList; idle records are reused when a selector
 * matches them, otherwise a new connection is created and registered.
 */
public class ProviderConnectionPool implements IProviderConnectionPool {

	/**
	 * Indicates the maximum times that a connection can be used if it is
	 * possible parallelly.
	 */
	public static final int MAX_NUMBER_OF_CONCURRENT_CONNECTION_USERS = 1;

	protected final PoolRecordList mPoolRecordList;

	public ProviderConnectionPool() {
		this(MAX_NUMBER_OF_CONCURRENT_CONNECTION_USERS);
	}

	/**
	 * Create a provider connection pool
	 * 
	 * @param connectionMaxConcurrentReuse
	 *            thread is allowed to reuse a connection, defines maximum times
	 *            this can happen. Should be >0, otherwise defaults to
	 *            MAX_NUMBER_OF_CONCURRENT_CONNECTION_USERS. Set to > 1 only
	 *            when the connection being borrowed will accept requests from
	 *            multiple threads simultaneously.
	 */
	public ProviderConnectionPool(int connectionMaxConcurrentReuse) {
		// A zero or negative reuse limit falls back to MAX_NUMBER_OF_CONCURRENT_CONNECTION_USERS
		// (1), so a connection is never shared by default.
		if (connectionMaxConcurrentReuse > 0) {
			mPoolRecordList = new PoolRecordList(connectionMaxConcurrentReuse);
		} else {
			mPoolRecordList = new PoolRecordList(
					MAX_NUMBER_OF_CONCURRENT_CONNECTION_USERS);
		}
	}

	@Override
	public IPooledConnection borrowConnection(
			ConnectionParameters connectionParameters,
			IConnectionSelector connectionSelector,
			IConnectionFactory connectionFactory) {

		// Did the caller just request a forced fresh connection?
		IPooledConnection pooledConnection = null;
		// A ForceConnectionCreationParameter skips the idle search and the preparation hook
		// entirely, so a new connection is always created even when a matching idle one exists.
		if (!connectionParameters
				.contains(ForceConnectionCreationParameter.class)) {
			PoolRecord idlePoolRecord = mPoolRecordList.selectPoolRecord(
					connectionParameters, connectionSelector);
			if (null != idlePoolRecord) {
				// we have matched an idle connection. Return this.
				pooledConnection = idlePoolRecord;

			} else {
				// Could not select any of the idle connections, so a new
				// connection will need to be created
				prepareForConnectionCreation();
			}
		}

		// Did we find a matching pooled connection?
		if (null == pooledConnection) {
			// Create a connection and return it as a PoolRecord.
			ZipiTimer zipiTimer = ZipiBridge
					.startTimer("DQCreateDatabaseConnection");
			// The timer is stopped in finally so it ends even when the factory throws; in that
			// case nothing is registered in the pool.
			try {
				Object connection = connectionFactory
						.createConnection(connectionParameters);
				// Only a successfully created connection is wrapped and added, so the pool never
				// holds a record for a failed creation.
				pooledConnection = addCreatedConnection(connection,
						connectionFactory);
			} finally {
				if (zipiTimer != null) {
					zipiTimer.stop();
				}
			}
		}

		return pooledConnection;
	}

	// Hook called before a new connection is created; does nothing by default.
	protected void prepareForConnectionCreation() {
	}

	/**
	 * Subclasses may override this to change how a created connection is recorded; the record is
	 * added to the list before it is returned to the caller.
	 */
	protected PoolRecord addCreatedConnection(Object connection,
			IConnectionFactory connectionFactory) {

		// Create the new pooled connection and register it with the pool
		// record list.
		PoolRecord poolRecord = new PoolRecord(this, connection,
				connectionFactory);
		mPoolRecordList.addCreatedPoolRecord(poolRecord);
		return poolRecord;
	}

	@Override
	public void returnConnection(IPooledConnection pooledConnection) {
		((PoolRecord) pooledConnection).deselectConnection();
	}

	@Override
	public IConnectionSelector.ReturnCode selectConnection(
			IPooledConnection pooledConnection,
			IConnectionSelector connectionSelector,
			ConnectionParameters connectionParameters, final int maxUseCount) {
		// The two null arguments are passed straight through to PoolRecord.selectConnection.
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
		mPoolRecordList.release();
	}

	@Override
	public int getNumberOfBorrowedConnections() {
		return mPoolRecordList.getBorrowedPoolRecords().size();
	}

	@Override
	public int getNumberOfIdleConnections() {
		return mPoolRecordList.getIdlePoolRecords().size();
	}

	@Override
	public Map<IPooledConnection, Set<Object>> getCachingStatistics() {
		// Returns null rather than an empty map when no borrowed record reports statistics;
		// callers must check for null.
		Map<IPooledConnection, Set<Object>> result = null;
		// Only borrowed records are inspected; idle records contribute nothing.
		for (PoolRecord poolRecord : mPoolRecordList.getBorrowedPoolRecords()) {
			Set<Object> individualResult = poolRecord.getCachingStatistics();
			if (null != individualResult) {
				if (null == result) {
					result = new HashMap<IPooledConnection, Set<Object>>();
				}
				result.put(poolRecord, individualResult);
			}
		}
		return result;
	}

	@Override
	public void returnAllBorrowedConnections() {
		// Each record's returnConnection may change the borrowed state in the list, so this relies
		// on getBorrowedPoolRecords handing back a queue that stays iterable while records are
		// returned.
		Queue<PoolRecord> borrowedSet = mPoolRecordList
				.getBorrowedPoolRecords();

		if (!borrowedSet.isEmpty()) {
			for (PoolRecord r : borrowedSet) {
				r.returnConnection();
			}
		}
	}

	@Override
	public void closeAllIdleConnections() {

		// The policy answers RELEASE_IMMEDIATELY for every record, so every record that the list
		// considers releasable is closed at once, not only expired ones.
		mPoolRecordList
				.tryReleasingExpiredAndInvalidatedPoolRecords(new IExpirationPolicy() {

					@Override
					public ExpirationResponse canExpire(
							IPooledConnection pooledConnection) {
						return ExpirationResponse.RELEASE_IMMEDIATELY;
					}
				});
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		Queue<PoolRecord> borrowed = new LinkedList<PoolRecord>();
		Queue<PoolRecord> idle = new LinkedList<PoolRecord>();
		Queue<PoolRecord> notReusable = new LinkedList<PoolRecord>();
		// Fills the three queues in one pass so the summary counts and the detail lists come from
		// the same snapshot.
		mPoolRecordList.getRecordsByType(idle, borrowed, notReusable);

		// print summary
		buffer.append("Idle#: ");
		buffer.append(idle.size());
		buffer.append(" Borrowed#: ");
		buffer.append(borrowed.size());
		buffer.append(" NotReusable#: ");
		buffer.append(notReusable.size());

		// print all details of records
		buffer.append("\nIdle: ");
		for (PoolRecord poolRecord : idle) {
			buffer.append('\n');
			buffer.append(poolRecord);
		}

		buffer.append("\nBorrowed: ");
		for (PoolRecord poolRecord : borrowed) {
			buffer.append('\n');
			buffer.append(poolRecord);
		}

		buffer.append("\nNotReusable: ");
		for (PoolRecord poolRecord : notReusable) {
			buffer.append('\n');
			buffer.append(poolRecord);
		}

		return buffer.toString();
	}
}

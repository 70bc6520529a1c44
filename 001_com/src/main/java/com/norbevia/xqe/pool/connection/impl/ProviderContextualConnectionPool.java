/*
 * Layers a per-context share of connections over a global provider pool. A borrow first tries each
 * connection this context already holds, and only when none matches does it borrow one from the
 * global pool and wrap it. Each wrapper counts how many times the context has taken it, so the
 * global connection goes back only when the last contextual user returns it. Selection and
 * deselection on a wrapper are forwarded to the global pool with the inner connection, and counts
 * and statistics come straight from the global pool.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProviderContextualConnectionPool implements IProviderConnectionPool {

	/**
	 * Maximum number of users that may share a connection within the context.
	 */
	private static final int MAX_NUMBER_OF_CONNECTION_USERS = Integer.MAX_VALUE;

	private final IProviderConnectionPool mGlobalProviderConnectionPool;
	/**
	 * Wrappers currently borrowed by this context; an entry is removed only when its contextual
	 * count is 1 at return, and its global connection is returned right after.
	 */
	protected final Set<ContextualPoolRecord> mContextualBorrowedSet;

	public ProviderContextualConnectionPool(
			IProviderConnectionPool providerConnectionPool) {
		mGlobalProviderConnectionPool = providerConnectionPool;
		mContextualBorrowedSet = new HashSet<ContextualPoolRecord>();

	}

	@Override
	public IPooledConnection borrowConnection(
			ConnectionParameters connectionParameters,
			IConnectionSelector connectionSelector,
			IConnectionFactory connectionFactory) {

		// Do we have a connection already in the contextual connection pool ?
		ContextualPoolRecord borrowedTwoStagePoolRecord = null;

		// The loop stops at the first wrapper whose selection returns MATCH; that call has already
		// raised the wrapper's contextual count, so no increment is needed here.
		for (Iterator<ContextualPoolRecord> iterator = mContextualBorrowedSet
				.iterator(); null == borrowedTwoStagePoolRecord
				&& iterator.hasNext();) {

			ContextualPoolRecord contextualPoolRecord = iterator.next();
			if (contextualPoolRecord.selectConnection(connectionSelector,
					connectionParameters,
					MAX_NUMBER_OF_CONNECTION_USERS) == IConnectionSelector.ReturnCode.MATCH) {
				borrowedTwoStagePoolRecord = contextualPoolRecord;
			}
		}
		if (null == borrowedTwoStagePoolRecord) {
			// A fresh wrapper starts with a contextual count of 1, matching this one borrower.
			borrowedTwoStagePoolRecord = new ContextualPoolRecord(
					mGlobalProviderConnectionPool.borrowConnection(
							connectionParameters, connectionSelector,
							connectionFactory));
			mContextualBorrowedSet.add(borrowedTwoStagePoolRecord);
		}
		return borrowedTwoStagePoolRecord;
	}

	@Override
	public void returnConnection(IPooledConnection pooledConnection) {
		ContextualPoolRecord returnedPooledConnection = (ContextualPoolRecord) pooledConnection;
		// Example: a wrapper matched twice has a count of 2, which the first return lowers to 1
		// through deselectConnection; the second return takes this branch and hands the global
		// connection back.
		if (1 == returnedPooledConnection.getContextualCurrentUseCount()) {
			// If the wrapper is no longer in the set, it was already handed back, and this return
			// does nothing.
			if (!mContextualBorrowedSet.remove(returnedPooledConnection)) {

				return;
			}
			returnedPooledConnection.getGlobalPooledConnection()
					.returnConnection();
		} else {
			returnedPooledConnection.deselectConnection();
		}
	}

	@Override
	public IConnectionSelector.ReturnCode selectConnection(IPooledConnection pooledConnection,
			IConnectionSelector connectionSelector,
			ConnectionParameters connectionParameters, int maxUseCount) {

		return ((ContextualPoolRecord) pooledConnection).selectConnection(
				connectionSelector, connectionParameters, maxUseCount);
	}

	@Override
	public int deselectConnection(IPooledConnection pooledConnection) {
		return ((ContextualPoolRecord) pooledConnection).deselectConnection();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("In context: ");

		buffer.append("Borrowed#: ");
		buffer.append(mContextualBorrowedSet.size());
		buffer.append("\n");
		buffer.append(mContextualBorrowedSet.toString());

		buffer.append("\nGlobal: ");
		buffer.append(mGlobalProviderConnectionPool.toString());

		return buffer.toString();
	}

	private class ContextualPoolRecord implements IPooledConnection {

		private final IPooledConnection mGlobalPooledConnection;
		/**
		 * Times this context has taken the wrapper; raised on each MATCH and lowered on each
		 * deselect, and it cannot go below zero because of the check in deselectConnection.
		 */
		private int mContextualCurrentUseCount;

		ContextualPoolRecord(IPooledConnection pooledConnection) {
			mGlobalPooledConnection = pooledConnection;
			mContextualCurrentUseCount = 1;
		}

		@Override
		public Object getConnection() {
			return mGlobalPooledConnection.getConnection();
		}

		@Override
		public int getCurrentUseCount() {
			return mGlobalPooledConnection.getCurrentUseCount();
		}

		/**
		 * Routes through the outer pool so that the contextual count decides whether the global
		 * connection is really returned.
		 */
		@Override
		public void returnConnection() {
			// NOTE: this is a public API
			ProviderContextualConnectionPool.this
					.returnConnection(ContextualPoolRecord.this);
		}

		@Override
		public void setNotReusable() {
			mGlobalPooledConnection.setNotReusable();
		}

		@Override
		public boolean aliveSince(long timeMillis) {
			return mGlobalPooledConnection.aliveSince(timeMillis);
		}

		@Override
		public boolean idleSince(long timeMillis) {
			return mGlobalPooledConnection.idleSince(timeMillis);
		}

		private IConnectionSelector.ReturnCode selectConnection(
				IConnectionSelector connectionSelector,
				ConnectionParameters connectionParameters,
				final int maxUseCount) {

			IConnectionSelector.ReturnCode selected = mGlobalProviderConnectionPool
					.selectConnection(mGlobalPooledConnection,
							connectionSelector, connectionParameters,
							maxUseCount);
			if (selected == IConnectionSelector.ReturnCode.MATCH) {
				mContextualCurrentUseCount++;
			}
			return selected;
		}

		// NOTE: this is a private API and could not be accessed from the global
		// pool.
		private int deselectConnection() {
			// Prevents deselecting more times than selecting: the count must be positive before it
			// is lowered.
			if (mContextualCurrentUseCount <= 0) {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"mContextualCurrentUseCount ("
								+ mContextualCurrentUseCount + ") <= 0");
			}
			mContextualCurrentUseCount--;

			return mGlobalProviderConnectionPool
					.deselectConnection(mGlobalPooledConnection);
		}

		private int getContextualCurrentUseCount() {
			return mContextualCurrentUseCount;
		}

		private IPooledConnection getGlobalPooledConnection() {
			return mGlobalPooledConnection;
		}

		@Override
		public String toString() {
			return mGlobalPooledConnection.toString();
		}

		@Override
		public long getLastReturnedTimeMillis() {
			return 0;
		}
	}

	@Override
	public void release() {
	}

	@Override
	public int getNumberOfBorrowedConnections() {
		return mGlobalProviderConnectionPool.getNumberOfBorrowedConnections();
	}

	@Override
	public int getNumberOfIdleConnections() {
		return mGlobalProviderConnectionPool.getNumberOfIdleConnections();
	}

	@Override
	public Map<IPooledConnection, Set<Object>> getCachingStatistics() {
		return mGlobalProviderConnectionPool.getCachingStatistics();
	}

	@Override
	public void returnAllBorrowedConnections() {
		// Each returnConnection either removes the wrapper or lowers its count, so repeated calls
		// on the current first element drain the set.
		while (!mContextualBorrowedSet.isEmpty()) {
			(mContextualBorrowedSet.iterator().next()).returnConnection();
		}
	}

	@Override
	public void closeAllIdleConnections() {
		// Each wrapper is marked not reusable before it is returned, and the loop repeats on the
		// first element until the set is empty.
		while (!mContextualBorrowedSet.isEmpty()) {
			ContextualPoolRecord rec = mContextualBorrowedSet.iterator().next();
			rec.setNotReusable();
			rec.returnConnection();
		}
	}
}

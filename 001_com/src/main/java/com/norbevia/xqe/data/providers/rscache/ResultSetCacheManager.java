/*
 * Keeps one global connection pool whose pooled objects are ResultSetData, and hands them out per
 * adapter. The constructor builds an RSCachePoolFactory with a config loader and the QueryEngine
 * timer. It turns that factory into the global pool, and it keeps an RSCacheFactory that it passes
 * on every borrow. The per-provider helpers look up the provider's pool by name and create it if
 * absent. release, reached through releaseInstance, releases the global pool.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.data.providers.rscache.pool.DefaultRSCacheConfigLoader;
import com.norbevia.xqe.data.providers.rscache.pool.IRSCacheConfigLoader;
import com.norbevia.xqe.data.providers.rscache.pool.RSCacheFactory;
import com.norbevia.xqe.data.providers.rscache.pool.RSCachePoolFactory;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.ConnectionPoolFactory;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.SingletonHelper;

/* A singleton used to manage the result set cache.
 * 
 */
public final class ResultSetCacheManager {

	private IConnectionPool mGlobalRSCachePool;
	private RSCacheFactory mRSDataFactory;
	private RSCachePoolFactory mRSCachePoolFactory;



	private static SingletonHelper<ResultSetCacheManager> singletonHelper = new SingletonHelper<ResultSetCacheManager>() {
		@Override
		protected ResultSetCacheManager newInstance() {
			return new ResultSetCacheManager();
		}

		@Override
		protected void releaseImpl(ResultSetCacheManager theInstance) {
			theInstance.release();
		}

		@Override
		protected void initializeImpl(ResultSetCacheManager theInstance) {
			// NOP
		}
	};

	/**
	 * The first getInstance needs QueryEngine.getInstance() to be usable, because the pool factory
	 * takes its timer here.
	 */
	private ResultSetCacheManager() {

		final ConnectionPoolFactory factory = new ConnectionPoolFactory();

		mRSCachePoolFactory = new RSCachePoolFactory(new DefaultRSCacheConfigLoader(), QueryEngine
				.getInstance()
				.getTimer());
		mGlobalRSCachePool = factory.createPool(mRSCachePoolFactory);
		mRSDataFactory = new RSCacheFactory();
	}

	public static ResultSetCacheManager getInstance() {
		return singletonHelper.getInstance();
	}

	public static void releaseInstance() {
		singletonHelper.releaseInstance();
	}

	/**
	 * Called only from the helper's releaseImpl, so releaseInstance tears down every provider pool
	 * under the global pool.
	 */
	protected void release() {
		mGlobalRSCachePool.release();
	}

	/**
	 * The pooled connection's payload is cast to ResultSetData and given back a reference to its
	 * pooled wrapper. The caller can then reach the pool entry from the data object alone.
	 */
	public ResultSetData borrowResultSetData(String adapterName,
			ConnectionParameters connectionParameters, IConnectionSelector selector) {

		IPooledConnection connection = mGlobalRSCachePool.borrowConnection(adapterName,
				connectionParameters, selector, mRSDataFactory);

		ResultSetData rsData = (ResultSetData) connection.getConnection();
		rsData.setPooledConnection(connection);

		return rsData;
	}

	/**
	 * Swaps the loader inside the one pool factory the global pool was built from.
	 */
	public void setConfigLoader(IRSCacheConfigLoader newLoader) {
		mRSCachePoolFactory.setConfigLoader(newLoader);
	}

	/**
	 * Because the pool is fetched with getOrCreate, clearing an unknown provider first creates its
	 * pool. Borrowed entries are returned before release so that release also covers them.
	 */
	public void clearCache(String providerName) {
		IProviderConnectionPool pool = mGlobalRSCachePool
				.getOrCreateProviderConnectionPool(providerName);
		
		pool.returnAllBorrowedConnections();
		pool.release();
	}
	
	/**
	 * Calling this for a provider with no pool yet creates an empty one as a side effect.
	 */
	public int getIdleConnections(String providerName) {
		IProviderConnectionPool pool = mGlobalRSCachePool
				.getOrCreateProviderConnectionPool(providerName);
		
		return pool.getNumberOfIdleConnections();
	}
	
	public int getBorrowedConnections(String providerName) {
		IProviderConnectionPool pool = mGlobalRSCachePool
				.getOrCreateProviderConnectionPool(providerName);
		
		return pool.getNumberOfBorrowedConnections();
	}
}

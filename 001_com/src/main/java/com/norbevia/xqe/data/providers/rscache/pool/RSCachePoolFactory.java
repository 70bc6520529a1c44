/*
 * Builds one result-set cache pool per provider, sizing it from an IRSCacheConfigLoader and
 * passing every pool this factory creates the same Timer.
 */
package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.pool.connection.DefaultExpirationPolicy;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.pool.connection.poolfactory.ProviderConnectionPoolFactory;

import java.util.Timer;

public class RSCachePoolFactory extends ProviderConnectionPoolFactory {
	private final Timer mExpirationTimer;
	private IRSCacheConfigLoader cfgLoader;
	
	public RSCachePoolFactory(IRSCacheConfigLoader configLoader, Timer expirationTimer) {
		this.cfgLoader = configLoader;
		mExpirationTimer = expirationTimer;
	}

	@Override
	public IProviderConnectionPool createProviderConnectionPool(String providerName) {
		// The loader is read each time a pool is created, so a loader swapped in through
		// setConfigLoader only affects pools created after the swap; the expiration policy is
		// built from the maximum life time and maximum idle time.
		IExpirationPolicy expirationPolicy = new DefaultExpirationPolicy(
				cfgLoader.getMaxLifeTime(providerName),
				cfgLoader.getMaxIdleTime(providerName));
		return createProviderConnectionPool(false, mExpirationTimer, 
				expirationPolicy, 
				cfgLoader.getCheckPeriod(providerName), 
				cfgLoader.getMaxObjects(providerName), 
				cfgLoader.getMaxRetainedSize(providerName), 
				Integer.MAX_VALUE);
	}

	/**
	 * Notify factory that some RS cache related parameter is changed.
	 * 
	 * @param newLoader The updated configuration loader
	 */
	public void setConfigLoader(IRSCacheConfigLoader newLoader) {
		cfgLoader = newLoader;
	}
	
	public IRSCacheConfigLoader getConfigurationLoader() {
		return cfgLoader;
	}
}

/*
 * Picks one of four provider connection pool kinds from configuration values and builds it. The
 * interface's name-only method is not implemented here, so subclasses must supply it. The checks
 * run in a fixed order, and the first condition that matches wins: disabled pooling, then a
 * positive retained size limit, then a positive connection count limit. If none of these holds,
 * the result is an expirable pool with neither a count nor a size limit.
 */
package com.norbevia.xqe.pool.connection.poolfactory;

import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.impl.ProviderConnectionPoolBounded;
import com.norbevia.xqe.pool.connection.impl.ProviderConnectionPoolPassThrough;
import com.norbevia.xqe.pool.connection.impl.ProviderConnectionPoolRetainedSizeLimited;
import com.norbevia.xqe.pool.connection.impl.ProviderExpirableConnectionPool;

import java.util.Timer;

public abstract class ProviderConnectionPoolFactory implements IProviderConnectionPoolFactory {

	public IProviderConnectionPool createProviderConnectionPool(final boolean poolingDisabled, final Timer expirationTimer, final IExpirationPolicy connectionExpirationPolicy, final int connectionExpirationCheckPeriod, 
			                                                    final int connectionMaxNumber,                                            final long connectionRetainedSizeLimit,
			                                                    final int connectionMaxConcurrentReuse) {
		final IProviderConnectionPool providerConnectionPool;
		
		// The pass-through pool ignores every other argument, including the timer and the
		// expiration policy.
		if (poolingDisabled) {
			providerConnectionPool = new ProviderConnectionPoolPassThrough();
		} else if (connectionRetainedSizeLimit > 0) {	
			// The size-limited pool always gets a count cap, and a non-positive count becomes
			// Integer.MAX_VALUE. Example: limit 1024 with count 0 gives a cap of
			// Integer.MAX_VALUE, while limit 0 with count 10 falls through to the bounded pool.
			final int aConnectionMaxNumber = (connectionMaxNumber > 0 ? connectionMaxNumber : Integer.MAX_VALUE);
			
			providerConnectionPool = new ProviderConnectionPoolRetainedSizeLimited(expirationTimer, connectionExpirationPolicy, connectionExpirationCheckPeriod, aConnectionMaxNumber, connectionRetainedSizeLimit, connectionMaxConcurrentReuse);
		} else if (connectionMaxNumber > 0) {
			providerConnectionPool = new ProviderConnectionPoolBounded(expirationTimer, connectionExpirationPolicy, connectionExpirationCheckPeriod, connectionMaxNumber, connectionMaxConcurrentReuse);
		} else {
			providerConnectionPool = new ProviderExpirableConnectionPool(expirationTimer, connectionExpirationPolicy, connectionExpirationCheckPeriod, connectionMaxConcurrentReuse);
		}

		return providerConnectionPool;
	}
}

package com.norbevia.xqe.pool.connection;

/**
 * Default implementation of IExpirationPolicy.
 */
public class DefaultExpirationPolicy implements IExpirationPolicy {

	private final long mLifetimeExpirationThreshold;
	private final long mIdleExpirationThreshold;


	/**
	 * Create an instance of DefaultExpirationPolicy.
	 * 
	 * @param lifetimeExpirationThreshold - the maximum lifetime of a pooled connection, in milliseconds, 
	 *                                      or 0 if there is no limit
	 * @param idleExpirationThreshold     - the maximum idle time of a pooled connection, in milliseconds, 
	 *                                      or 0 if there is no limit
	 */
	public DefaultExpirationPolicy(long lifetimeExpirationThreshold, long idleExpirationThreshold) {
		this.mLifetimeExpirationThreshold = lifetimeExpirationThreshold;
		this.mIdleExpirationThreshold = idleExpirationThreshold;
	}


	/**
	 * Check whether a given pooled connection has exceeded either the allowed lifetime or idle time limits.
	 * 
	 * Implements IExpirationPolicy
	 * 
	 * @param pooledConnection to be checked for expiration
	 * @return the recommended action for the given pooled connection
	 */
	public ExpirationResponse canExpire(IPooledConnection pooledConnection) {

		// Both checks use one timestamp; lifetime wins over idle because the first limit exceeded
		// returns at once.
		long timeMillis = System.currentTimeMillis();

		if (0 < mLifetimeExpirationThreshold) {
	
			// A connection created before now minus the lifetime, e.g. 10,000 ms ago with a 5,000
			// ms limit, has outlived it.
			if (pooledConnection.aliveSince(timeMillis - mLifetimeExpirationThreshold)) {
				return ExpirationResponse.RELEASE_IMMEDIATELY;
			}
		}

		// A threshold of 0 or below disables this check.
		if (0 < mIdleExpirationThreshold) {

			if (pooledConnection.idleSince(timeMillis - mIdleExpirationThreshold)) {
				return ExpirationResponse.RELEASE_IF_IDLE;
			}
		}

		return ExpirationResponse.DO_NOTHING;	
	}
}

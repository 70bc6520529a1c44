/*
 * Adds a third release rule on top of the default lifetime and idle expiration for pooled TM1 REST
 * connections. A connection that has not loaded any cube is released once it has been idle past an
 * initial threshold.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.pool.connection.DefaultExpirationPolicy;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;

/**
 * REST connection life cycle
 */
public class TM1RESTConnectionExpirationPolicy extends DefaultExpirationPolicy {

	/**
	 * This is in milliseconds, since it is subtracted from System.currentTimeMillis; zero or a
	 * negative value turns the extra rule off.
	 */
	private final long mInitialExpirationThreshold;
	
	public TM1RESTConnectionExpirationPolicy(long lifetimeExpirationThreshold, long idleExpirationThreshold, long initialExpirationThreshold) {
		super(lifetimeExpirationThreshold, idleExpirationThreshold);
		this.mInitialExpirationThreshold = initialExpirationThreshold;
	}
	
	@Override
	public IExpirationPolicy.ExpirationResponse canExpire(IPooledConnection pooledConnection) {
		IExpirationPolicy.ExpirationResponse parentPolicyResponse = super.canExpire(pooledConnection);
		
		// A decision from the lifetime or idle rules takes priority, so the cube check runs only
		// when the parent would do nothing.
		if (!parentPolicyResponse.equals(IExpirationPolicy.ExpirationResponse.DO_NOTHING)) {
			return parentPolicyResponse;
		}
		
		// On top of the lifetime and idle flush, release the connection if no cube has been loaded after the initial idle duration passed
		TM1RESTConnection tm1Connection = (TM1RESTConnection) pooledConnection.getConnection();
		// The cutoff passed to idleSince is now minus the threshold; for example, with 60000 the
		// cutoff is one minute ago.
		if (mInitialExpirationThreshold > 0 && !tm1Connection.isCubeLoaded() && pooledConnection.idleSince(System.currentTimeMillis() - mInitialExpirationThreshold)) {
			return IExpirationPolicy.ExpirationResponse.RELEASE_IF_IDLE;
		}

		return IExpirationPolicy.ExpirationResponse.DO_NOTHING;
	} 
}

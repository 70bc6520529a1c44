/*
 * Adds one rule to the default lifetime and idle expiry of pooled TM1 connections: when the
 * default policy would do nothing, a connection with no cube loaded that has idled past the
 * initial threshold is marked RELEASE_IF_IDLE.
 */
package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.pool.connection.DefaultExpirationPolicy;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;

public class TM1ConnectionExpirationPolicy extends DefaultExpirationPolicy
{
	private final long mInitialExpirationThreshold;
	
	public TM1ConnectionExpirationPolicy(long lifetimeExpirationThreshold, long idleExpirationThreshold, 
			long initialExpirationThreshold)
	{
		super(lifetimeExpirationThreshold, idleExpirationThreshold);
		mInitialExpirationThreshold = initialExpirationThreshold;
	}
	
	@Override
	public IExpirationPolicy.ExpirationResponse canExpire(IPooledConnection pooledConnection)
	{
		final IExpirationPolicy.ExpirationResponse parentPolicyResponse = super.canExpire(pooledConnection);
		
		// Any decision from the default policy wins, so the cube check runs only on DO_NOTHING.
		if (!parentPolicyResponse.equals(IExpirationPolicy.ExpirationResponse.DO_NOTHING))
		{
			return parentPolicyResponse;
		}

		// This cast throws ClassCastException if the pooled connection holds anything but a
		// TM1Connection.
		TM1Connection tm1Connection = (TM1Connection) pooledConnection.getConnection();
		
		// Connections that never loaded a cube are released after the shorter initial threshold
		if (mInitialExpirationThreshold > 0 && 
		    !tm1Connection.isCubeLoaded() &&
		    pooledConnection.idleSince(System.currentTimeMillis() - mInitialExpirationThreshold))
		{
			// The threshold is in milliseconds; with 60000, a connection idle for at least a
			// minute qualifies, and zero or less turns this rule off.
			return IExpirationPolicy.ExpirationResponse.RELEASE_IF_IDLE;
		}
		
		return IExpirationPolicy.ExpirationResponse.DO_NOTHING;
	}
}

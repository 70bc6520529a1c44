package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.pool.connection.DefaultExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;

/**
 * This implementation of the IExpirationPolicy interface encapsulates
 * the logic used by the Connection Pool in determining the expiration of a 
 * Pooled Connection.
 */
public class MDDSConnectionExpirationPolicy extends DefaultExpirationPolicy {
	/**
	 * Idle time in milliseconds after which a connection whose cube is not yet loaded may be
	 * released; zero or less turns this check off.
	 */
	private final long mInitialExpirationThreshold;
		
	public MDDSConnectionExpirationPolicy (long lifetimeExpirationThreshold,
			long idleExpirationThreshold, long initialExpirationThreshold) {

		super(lifetimeExpirationThreshold, idleExpirationThreshold);
		mInitialExpirationThreshold = initialExpirationThreshold;
	}
	
	@Override
	public ExpirationResponse canExpire(IPooledConnection pooledConnection) {
		// first check the parent's policy, if it says to do nothing, then we can
		// try to expire the connection here
        ExpirationResponse parentPolicyResponse = super.canExpire(pooledConnection);
        // Any decision from the base lifetime or idle policy takes precedence over the cube-load
        // check.
        if (!parentPolicyResponse.equals(ExpirationResponse.DO_NOTHING))
        {
        	return parentPolicyResponse;
        }
        
        // check if we need to expire this connection before cube has been loaded
        MDDSConnection mddsConnection = (MDDSConnection)pooledConnection.getConnection();
        if (mInitialExpirationThreshold > 0 && !mddsConnection.isCubeLoaded()) {
        	// With a threshold of 60000, a connection without a cube that has been idle since at
        	// least a minute ago is released.
        	if (pooledConnection.idleSince(System.currentTimeMillis() - mInitialExpirationThreshold))
        	{
        		return ExpirationResponse.RELEASE_IF_IDLE;
        	}
        }
        
        return ExpirationResponse.DO_NOTHING;
	}

	
}

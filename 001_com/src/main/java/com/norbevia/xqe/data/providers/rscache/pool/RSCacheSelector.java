/*
 * Decides whether a cached result set in the pool may serve an incoming request by wrapping
 * another IConnectionSelector. An entry whose cube revision differs from the request's is rejected
 * and flagged as not reusable, and only entries with a matching revision reach the wrapped
 * selector. Each decision is logged at TRACE level, and invalidations are also logged at INFO.
 */
package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.rscache.RSCacheLog;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

public class RSCacheSelector implements IConnectionSelector {

    private final IConnectionSelector originalSelector;

    public RSCacheSelector(IConnectionSelector selector) {
        originalSelector = selector;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.pool.connection.IConnectionSelector#selectConnection(
     * com.norbevia.xqe.pool.connection.ConnectionParameters,
     * com.norbevia.xqe.pool.connection.ISelectorContext,
     * com.norbevia.xqe.pool.connection.IPooledConnection)
     */
    @SuppressWarnings("unchecked")
	@Override
	public ReturnCode selectConnection(ConnectionParameters connectionParameters,
            ISelectorContext context, IPooledConnection pooledConnection) {

    	XQELogger poolLogger = RSCacheLog.getPoolLogger();
    
    	// Every pooled connection is cast to DefaultConnection, whose parameters describe the
    	// cached entry; both those parameters and the incoming set must carry a
    	// CubeRevisionParameter.
    	DefaultConnection conn = (DefaultConnection)pooledConnection.getConnection();
    	ConnectionParameters cachedParams = conn.getConnectionParameters();
    	CubeRevisionParameter cachedRev = cachedParams.get(CubeRevisionParameter.class);
    	CubeRevisionParameter newRev = connectionParameters.get(CubeRevisionParameter.class);

        ReturnCode ans;
    	// For example, a cached revision of 1000 against a request at 2000 fails here, so the
    	// entry is dropped and the wrapped selector is never consulted.
    	if(!cachedRev.equals(newRev)) {
    		pooledConnection.setNotReusable();
    		ans = ReturnCode.NOT_MATCH;
    		if(poolLogger.isOn(LogLevel.INFO)) {
    			StringBuilder buf = new StringBuilder("Invalidated the following cache entry due to Cube revision change:");
    			buf.append("\nParameters: ").append(cachedParams);
    			buf.append("\nCurrentCubeRevision: ").append(newRev.value());
    			poolLogger.log(LogLevel.INFO, buf.toString());
    		}
    	}
    	else {	        
    		ans = originalSelector.selectConnection(connectionParameters, context, pooledConnection);
    	}
        // This logs after either branch, so the trace also shows decisions made by the wrapped
        // selector.
        if(poolLogger.isOn(LogLevel.TRACE)) {
            StringBuilder buf = new StringBuilder();
            buf.append("\nIncoming: ").append(connectionParameters);
            buf.append("\nCached  : ").append(cachedParams);
            buf.append("\nResult  : ").append(ans.name());
            poolLogger.log(LogLevel.TRACE, buf.toString());
        }
        return ans;
    }

}

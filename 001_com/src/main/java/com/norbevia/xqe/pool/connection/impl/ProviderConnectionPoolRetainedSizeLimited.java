package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Timer;

/**
 * Provider connection pool with limited retained size and maximum number of connections. 
 */
public class ProviderConnectionPoolRetainedSizeLimited extends ProviderConnectionPoolBounded {


    /** XQE logger.  Used to dump message to the server log file for the XQE Connection Pool component */
    private static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Connection.Pool", LogLevel.INFO);    
	
	/**
	 * Pool limit with respect to the total retained size of pooled connections
	 */
	private final long mMaxRetainedSize;

	/**
	 * Constructor.
	 */
	public ProviderConnectionPoolRetainedSizeLimited(Timer expirationTimer, IExpirationPolicy connectionExpirationPolicy, int connectionExpirationCheckPeriod, long maxRetainedSize, int maxNumberOfConnections) {		
		// A maximum concurrent reuse of 1 means a pooled connection serves only one user at a
		// time.
		this(expirationTimer, connectionExpirationPolicy, connectionExpirationCheckPeriod, maxNumberOfConnections, maxRetainedSize, 1 );
	}


	/**
	 * Constructor where a pool entry may be reused concurrently.
	 */
	public ProviderConnectionPoolRetainedSizeLimited(Timer expirationTimer, IExpirationPolicy connectionExpirationPolicy, int connectionExpirationCheckPeriod, int maxNumberOfConnections, long maxRetainedSize, int connectionMaxConcurrentReuse) {		
		super(expirationTimer, connectionExpirationPolicy, connectionExpirationCheckPeriod, maxNumberOfConnections, connectionMaxConcurrentReuse);
		if( 0 >= maxRetainedSize ) {
			throw new XQERuntimeException((IMessageKey) XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, new String[]{"maxRetainedSize (" + maxRetainedSize + NON_POSITIVE_STRING});
		}
		this.mMaxRetainedSize = maxRetainedSize;

	}
	

	/**
	 *	Releases idle objects when limits are exceeded
	 */
	@Override
	protected void prepareForConnectionCreation() {
		// Frees retained memory before reserving a slot, so that idle records dropped for size can
		// also make room under the count limit.
		checkRetainedMemory();
		super.prepareForConnectionCreation();
	}	
	
	
	/** Releases expired and invalidated connections, then enforces the retained size limit */
	@Override
	protected void destroyExpiredConnections() {
		// Expired records are dropped first, so that the size check below evicts only what is
		// still over the limit.
		super.destroyExpiredConnections();
		checkRetainedMemory();
	}
	

	/**
	 * Evicts the oldest idle records until the retained size is within the limit. It stops,
	 * leaving the pool over the limit, when no idle record can be released; borrowed records are
	 * never evicted here.
	 */
	private void checkRetainedMemory() {
		
		long poolRetainedSize = mPoolRecordList.getRetainedSize();
		while ( poolRetainedSize > mMaxRetainedSize) {
			if (LOGGER.isOn(LogLevel.WARN)){
				LOGGER.log(LogLevel.WARN, String.format("ProviderConnectionPoolRetainedSizeLimited: poolRetainedSize (%d) > mMaxRetainedSize (%d)", poolRetainedSize, mMaxRetainedSize));
			}
			boolean poolRecordToDestroyed = mPoolRecordList.releaseOldestPoolRecord();
			if(poolRecordToDestroyed){
				LOGGER.log(LogLevel.WARN, "ProviderConnectionPoolRetainedSizeLimited: Oldest idle pool record was destroyed");
				// The size is read again after each eviction because records differ in retained
				// size.
				poolRetainedSize = mPoolRecordList.getRetainedSize();
			}else{
				if (LOGGER.isOn(LogLevel.WARN)){
					LOGGER.log(LogLevel.WARN, String.format("ProviderConnectionPoolRetainedSizeLimited: Pool limit maxRetainedSize (%d) was exceeded but no idle records could be reclaimed at this time", mMaxRetainedSize));
				}
				break;
			}				
		}
		
	}



}

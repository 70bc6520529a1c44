package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caps the pool at a fixed number of connections, counting both pooled records and creations still
 * in progress.
 */
public class ProviderConnectionPoolBounded extends ProviderExpirableConnectionPool{

	/**
	 * Closes the parenthesis opened in the error text, e.g. "maxNumberOfConnections (0)<= 0".
	 */
	protected static final String NON_POSITIVE_STRING = ")<= 0";
	final int mMaxNumberOfConnections;	
	
	/**
	 * Counts creations in progress to avoid exceeding maxNumberOfConnections.
	 */
	final AtomicInteger mNbCreationInProgress;
	
	/**
	 * Constructor.
	 */
	public ProviderConnectionPoolBounded(Timer expirationTimer, IExpirationPolicy connectionExpirationPolicy, int connectionExpirationCheckPeriod, int maxNumberOfConnections, int connectionMaxConcurrentReuse) {		
		// The superclass constructor runs and may schedule the expiration timer before the limit
		// below is checked.
		super(expirationTimer, connectionExpirationPolicy, connectionExpirationCheckPeriod, connectionMaxConcurrentReuse);
		mMaxNumberOfConnections= maxNumberOfConnections;
		mNbCreationInProgress= new AtomicInteger(0);
		if(0 >= maxNumberOfConnections){
			throw new XQERuntimeException((IMessageKey) XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, new String[]{"maxNumberOfConnections (" + maxNumberOfConnections + NON_POSITIVE_STRING});
		}
	}

	/**
	 * Reserves a creation slot. When the pool is full, the oldest idle pool record is released first;
	 * if none can be released, an exception is thrown.
	 */	
	@Override
	protected void prepareForConnectionCreation() {
		boolean poolRecordToDestroyed= false;
		// Creations in progress are counted so that concurrent callers cannot each see free room
		// and overshoot the limit; with a limit of 3, two records and one creation pending leave
		// no free slot.
		if(mPoolRecordList.size() + mNbCreationInProgress.get() < mMaxNumberOfConnections){
			mNbCreationInProgress.incrementAndGet();
		}else{      //池的连接数超出最大值			
			// When the pool is full, room is made by releasing the oldest idle record; if no
			// record is idle the call fails instead of exceeding the limit.
			poolRecordToDestroyed= mPoolRecordList.releaseOldestPoolRecord();
			if(false == poolRecordToDestroyed){
				throw new XQERuntimeException(XQEMessageKeys.EXE_MaxConnectionNumberExceeded, new Integer(mMaxNumberOfConnections).toString());
			}
			// The released record frees one slot, so this creation takes that slot.
			mNbCreationInProgress.incrementAndGet();
		}
		
	}

	/**
	 * Adds the provisioned connection to the pool.
	 */
	@Override
	protected PoolRecord addCreatedConnection(Object connection, IConnectionFactory connectionFactory){
		PoolRecord poolRecord= new PoolRecord(this, connection, connectionFactory);
		// A zero count means no slot was reserved for this creation. The record is still added so
		// the connection stays tracked, and it is returned without freeing a slot.
		if(0 >= mNbCreationInProgress.get()){
			mPoolRecordList.addCreatedPoolRecord(poolRecord);
			return poolRecord;
		}
        mPoolRecordList.addCreatedPoolRecord(poolRecord);
		// Frees the reserved slot only after the record is in the list, so the list size plus the
		// in-progress count never drops below the real total.
		mNbCreationInProgress.decrementAndGet();
		return poolRecord;
	}



}

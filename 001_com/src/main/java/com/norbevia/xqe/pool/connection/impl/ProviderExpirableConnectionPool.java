/*
 * Adds periodic expiration to the base connection pool. The constructors require the timer, the
 * expiration policy and a positive check period to be all present or all absent, and any mixed
 * combination throws during construction. When a timer is given, a task scheduled at a fixed rate
 * calls destroyExpiredConnections once per period. That call asks the shared record list to
 * release expired and invalidated records according to the policy. The task runs on the Timer's
 * background thread, not on the caller's thread.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An enhanced pool which handles connection expiration 
 *
 */
public class ProviderExpirableConnectionPool extends ProviderConnectionPool implements IProviderConnectionPool {
    private static final String DIFFERENT_STRING = "!=";

    /**
     * Handles connection expiration
     */
    private final IExpirationPolicy mExpirationPolicy;
    
    /**
     * Timer event
     */
    private final Timer mExpirationTimer;
    
    /**
     * Time, in milliseconds, between different checks for expired connections
     */
    private final int mExpirationCheckPeriod;
    
    /**
     * Reserved value of mExpirationCheckPeriod when the expiration policy is disabled.
     */
    private static final int DISABLED= -1;
    
    /**
     * Creates a pool with expiration disabled.
     */
    public ProviderExpirableConnectionPool() {
    	// Passes a null timer, a null policy and DISABLED (-1), so all three enabled flags below
    	// are false and the consistency checks pass; the reuse limit is 1.
    	this(null, null, DISABLED, 1); 
    }        
    
    /**
     * Creates an expirable pool
     * 
     * @param expirationTimer
     * @param expirationPolicy
     * @param expirationCheckPeriod
     */
    public ProviderExpirableConnectionPool(Timer expirationTimer, IExpirationPolicy expirationPolicy, int expirationCheckPeriod) {
    	this(expirationTimer, expirationPolicy, expirationCheckPeriod, 1);
    }
    
    /**
     * Creates an expirable pool
     * 
     * @param expirationTimer
     * @param expirationPolicy
     * @param expirationCheckPeriod
     * @param connectionMaxConcurrentReuse
     */
    public ProviderExpirableConnectionPool(Timer expirationTimer, IExpirationPolicy expirationPolicy, int expirationCheckPeriod, int connectionMaxConcurrentReuse) {
    	super(connectionMaxConcurrentReuse);
    	
        boolean expirationTimerEnabled= (null != expirationTimer);
        boolean expirationThresholdEnabled= (null != expirationPolicy);
        boolean expirationCheckPeriodEnabled= (0 < expirationCheckPeriod);
        // Example: a timer with a null policy gives true != false and throws. Comparing the timer
        // flag against each of the other two flags forces all three to agree.
        if(expirationTimerEnabled != expirationThresholdEnabled){
        	throw new XQERuntimeException((IMessageKey) XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, new String[]{"expirationTimerEnabled != expirationThresholdEnabled: " + expirationTimerEnabled + DIFFERENT_STRING + expirationThresholdEnabled});
        }
        if(expirationTimerEnabled != expirationCheckPeriodEnabled){
        	throw new XQERuntimeException((IMessageKey) XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, new String[]{"expirationTimerEnabled != expirationCheckPeriodEnabled: " + expirationTimerEnabled + DIFFERENT_STRING + expirationCheckPeriodEnabled});
        }

        this.mExpirationTimer = expirationTimer;
        this.mExpirationPolicy = expirationPolicy;     
        
        // Any non-positive period, such as 0 or -5, reaches this point only when the timer is
        // null, and it is stored as DISABLED.
        if( expirationCheckPeriodEnabled ) {
	        this.mExpirationCheckPeriod= expirationCheckPeriod;
        } 
        else {
	        this.mExpirationCheckPeriod= DISABLED;
        }
       
        if (null != mExpirationTimer) {
        	// The first run happens after one period and then repeats every period. The period is
        	// positive here, because a non-null timer implies the check period is enabled.
        	mExpirationTimer.scheduleAtFixedRate(new ConnectionPoolTimerTask(), mExpirationCheckPeriod, mExpirationCheckPeriod);
        }
    }
        
    /**
     * Releases expired and invalidated connections
     */
    protected void destroyExpiredConnections() {
        mPoolRecordList.tryReleasingExpiredAndInvalidatedPoolRecords(mExpirationPolicy);
    }

    //
    // ConnectionPoolTimerTask
    //
    private class ConnectionPoolTimerTask extends TimerTask {
        @Override
        public void run() {
            // The qualified call dispatches virtually, so a subclass override of
            // destroyExpiredConnections runs on each timer tick.
            ProviderExpirableConnectionPool.this.destroyExpiredConnections();
        }
    }
}

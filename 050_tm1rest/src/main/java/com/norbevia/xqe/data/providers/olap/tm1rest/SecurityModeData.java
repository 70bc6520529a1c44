package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.trace.LogLevel;

/**
 * Class used by {@code TM1RESTServerSecurity} to maintain per server security
 * mode caching data. Instances are kept in the
 * {@code TM1RESTServerSecurity} class's serverToSecurityModeDataMap map.
 * <p>
 * This class and its members are package private and meant only for use by
 * the {@code TM1RESTServerSecurity} class.
 * </p>
 */
class SecurityModeData{

    /**
     * TM1 Server Security Mode.
     */
    private TM1RESTServerSecurity.SecurityMode mSecurityMode; 

    /**
     * The time this Security Mode data was created.
     */
    private long mCreateTime; 

    /**
     * The (system) time this Security Mode data was last used.
     */
    private long mLastTime;

    /**
     * Count of how many times the getMode API has been called on this class.
     * Not synchronized.
     */
    private int mReferenced = 0; // How many times referenced

    /**
     * Minimum (time) period between dumps of statistics on cached
     * security mode information. 10 seconds
     */
    private static final long DUMP_SECURITY_MODE_STAT_PERIOD = 10000L;
    /**
     * Shared by all instances, so statistics are logged at most once per period across all
     * servers, not once per server. It is read and written without synchronization, so concurrent
     * callers may both pass the check.
     */
    private static long mDumpTime = System.currentTimeMillis();

    /**
     * Constructor for the SecurityModeData class requires the TM1 Server Security Mode
     * enum value to cache.
     */
    SecurityModeData( TM1RESTServerSecurity.SecurityMode securityMode){
        this.mSecurityMode = securityMode;
        // Create and last-use times start equal, so a fresh entry shows the same age for both in
        // the statistics dump.
        mCreateTime = System.currentTimeMillis();
        mLastTime = mCreateTime;
    }
    
    /**
     * Fetches the security mode value cached for the SecurityModeData instance. Will also update the last
     * referenced time, and the referenced counter.
     */
    TM1RESTServerSecurity.SecurityMode getMode(){
    	mReferenced++;
	mLastTime = System.currentTimeMillis();	
    	// Called after the counter and time are updated, so a dump includes this call's own
    	// reference.
    	dump(mLastTime); // Frequency controlled by DUMP_SECURITY_MODE_STAT_PERIOD
    	return mSecurityMode;

    }
    
    /**
     * Method to handle dumping statistics on a per server connection security mode basis, at most once
     * per dump period. This method is private to the class.
     */
    private static void dump(long currentTime){
    	// Must be best effort here.
    	if ( TM1RESTLog.CONN_SECURITY_MODE_STATS.isOn(LogLevel.INFO) && currentTime - mDumpTime >= DUMP_SECURITY_MODE_STAT_PERIOD ) {
    		// The dump time is advanced before the log is built, so a failure while building does
    		// not make every later call retry at once.
    		mDumpTime = currentTime;
    		StringBuilder sb = new StringBuilder("Statistics for cached TM1 security modes...");
    		// The key set is read live while other threads may remove entries, so a key may have
    		// no value by the time of the lookup.
    		for (String key : TM1RESTServerSecurity.serverToSecurityModeDataMap.keySet()){
    			SecurityModeData securityModeData = TM1RESTServerSecurity.serverToSecurityModeDataMap.get(key);
    			if ( securityModeData != null) { // The entry may have been removed in the meantime.
    				// Times are logged as ages in milliseconds relative to now; for example,
    				// created at 1000 and dumped at 13000 logs CreateTime:12000.
    				sb.append("\n  CreateTime:").append(currentTime - securityModeData.mCreateTime).
       			        append("  LastTime:").append(currentTime - securityModeData.mLastTime).
       			        append("  Referenced:").append(securityModeData.mReferenced).
       			        append("  Key:").append(key).
       			        append("  Mode:").append(securityModeData.mSecurityMode.toString());
    			}
    		}
    		TM1RESTLog.CONN_SECURITY_MODE_STATS.log(LogLevel.INFO, sb.toString());
    	}
    }
}

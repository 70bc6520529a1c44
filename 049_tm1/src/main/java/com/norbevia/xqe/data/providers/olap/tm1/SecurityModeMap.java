/*
 * Holds one cached TM1 security mode with its creation time, last access time and access count.
 * Each read through getMode updates those values and may log statistics for every entry in
 * TM1Connection's shared security mode map.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.trace.LogLevel;
import com.ibm.norbevia.tm1.SecurityMode;

class SecurityModeMap {
	
	private static final long DUMP_SECURITY_MODE_STAT_PERIOD = 10000;
	/**
	 * Static, so all instances share one timer: at most one dump per 10000 ms across the whole
	 * cache, counted from class load.
	 */
	private static long mDumpTime = System.currentTimeMillis();
	
	private SecurityMode mSecurityMode;
	private long mCreateTime;
	private long mLastTime;
	
	
	private int mReferenced = 0;
	
	SecurityModeMap(SecurityMode securityMode) {
		mSecurityMode = securityMode;
		mCreateTime = System.currentTimeMillis();
		mLastTime = mCreateTime;
	}
	
	SecurityMode getMode() {
		mReferenced++;
		mLastTime = System.currentTimeMillis();
		dump(mLastTime);
		return mSecurityMode;
	}
	
	private void dump(long currentTime) {
	
		if (TM1Log.CONN_SECURITY_MODE_STATS.isOn(LogLevel.INFO)) {
			// Example: with the last dump at 5000 ms and a call at 12000 ms, the gap is 7000,
			// below 10000, so nothing is logged; a call at 15000 ms dumps and moves the timer to
			// 15000.
			if (currentTime - mDumpTime >= DUMP_SECURITY_MODE_STAT_PERIOD) {
				mDumpTime = currentTime;
				StringBuilder sb = new StringBuilder("Statistics for cached TM1 security modes...");
				for (String key : TM1Connection.sSecurityModeMapTM1.keySet()) {
					SecurityModeMap securityModeMap = TM1Connection.sSecurityModeMapTM1.get(key);
					if (null != securityModeMap) {
						sb.append("\n  CreateTime:");
						sb.append(currentTime - securityModeMap.mCreateTime);
						sb.append("  LastTime:");
						sb.append(currentTime - securityModeMap.mLastTime);
						sb.append("  Referenced:");
						sb.append(securityModeMap.mReferenced);
						sb.append("  Key:");
						sb.append(key);
						sb.append("  Mode:");
						sb.append(securityModeMap.mSecurityMode.toString());
					}
				}
				   
				TM1Log.CONN_SECURITY_MODE_STATS.log(LogLevel.INFO, sb.toString());
			}
		}		
	}
}

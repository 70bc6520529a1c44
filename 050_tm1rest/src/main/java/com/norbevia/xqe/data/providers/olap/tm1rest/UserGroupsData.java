/*
 * Keeps one cached user-groups string together with its creation time, last access time and access
 * count, and each read of the groups updates those figures and may log statistics. The statistics
 * log is throttled by a static timestamp shared by every instance, so at most one dump happens per
 * period across all cached entries. A dump walks the keys of the server security-mode map and
 * prints the matching user-groups entries from the second server map.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.trace.LogLevel;

class UserGroupsData {
	private long mCreateTime;
	private long mLastTime;
	private String mUserGroups;
	private int mReferenced = 0;
	private static final long DUMP_USER_GROUP_STAT_PERIOD = 10000;
	/**
	 * Set at class load, so the first dump can happen no sooner than ten seconds after the class
	 * is loaded.
	 */
	private static long mDumpTime = System.currentTimeMillis();

	UserGroupsData(String userGroups) {
		mUserGroups = userGroups;
		mCreateTime = System.currentTimeMillis();
		mLastTime = mCreateTime;
	}

	String getUserGroups() {
		mReferenced++;
		mLastTime = System.currentTimeMillis();
		dump(mLastTime);
		return mUserGroups;
	}

	/**
	 * Logs statistics of the cached user groups, at most once per DUMP_USER_GROUP_STAT_PERIOD milliseconds.
	 */
	private void dump(long currentTime) {
		if (TM1RESTLog.CONN_USER_GROUPS_STATS.isOn(LogLevel.INFO)) {
			// With mDumpTime 1000 and currentTime 11000 the difference is exactly 10000, so the
			// dump runs and mDumpTime becomes 11000.
			if (currentTime - mDumpTime >= DUMP_USER_GROUP_STAT_PERIOD) {
				mDumpTime = currentTime;
				StringBuilder sb = new StringBuilder("Statistics for cached TM1 user groups...");
				// Keys come from the security-mode map; a key with no user-groups entry in the
				// second map is skipped.
				for (String key : TM1RESTServerSecurity.serverToSecurityModeDataMap.keySet()) {
					UserGroupsData userGroups = TM1RESTServerSecurity.serverCAMToUserGroupsDataMap.get(key);
					if (null != userGroups) {
						// CreateTime and LastTime are printed as ages in milliseconds relative to
						// currentTime, not as timestamps.
						sb.append("\n CreateTime:").append(currentTime - userGroups.mCreateTime).append(" LastTime:").append(currentTime - userGroups.mLastTime).append(" Referenced:").append(userGroups.mReferenced).append(" Key:").append(key).append(" UserGroups:").append(userGroups.mUserGroups);
					}
				}
				TM1RESTLog.CONN_USER_GROUPS_STATS.log(LogLevel.INFO, sb.toString());
			}
		}
	}
}

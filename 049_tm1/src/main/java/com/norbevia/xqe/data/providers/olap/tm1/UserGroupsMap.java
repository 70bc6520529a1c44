/*
 * Holds one cached user-group string and counts how often it is read; each read may also log
 * statistics for all cached entries. The dump walks the keys of TM1Connection.sSecurityModeMapTM1,
 * looks each one up in TM1Connection.sUserGroupsMapTM1 and skips keys with no entry. Because
 * mDumpTime is static, all instances share one timer, which limits the log to at most once every
 * ten seconds.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.trace.LogLevel;

/**
 * Wrapper class holding cached user groups, with usage statistics.
 */

class UserGroupsMap {

    /**
     * Static and shared by all instances. It starts at class load, so the first dump can come no
     * sooner than one period after that.
     */
    private static long mDumpTime =  System.currentTimeMillis();
    /**
     * Milliseconds, because it is compared with differences of System.currentTimeMillis values.
     */
    private static final long DUMP_USER_GROUP_STAT_PERIOD = 10000;

    private long mCreateTime; // For stats only
    private long mLastTime; // For stats only
    private int mReferenced = 0; // For stats only
    private String mUserGroups;

    UserGroupsMap(String theUserGroups) {
        mUserGroups = theUserGroups;
        mCreateTime = System.currentTimeMillis();
        mLastTime = mCreateTime;
    }

    /**
     * Each read adds one to the count and updates the last-use time, even when logging is off;
     * only the dump itself depends on the log level.
     */
    String getUserGroups() {
        mReferenced++; // For stats only
        mLastTime = System.currentTimeMillis();
        dump(mLastTime);
        return mUserGroups;
    }

    private void dump (long currentTime) {
        // With INFO logging off for this channel, no time check is made and no text is built.
        if(TM1Log.CONN_USER_GROUPS_STATS.isOn(LogLevel.INFO)) {
            /* First do inaccurate check to reduce a cost */
            if( ( currentTime - mDumpTime ) >= DUMP_USER_GROUP_STAT_PERIOD ) {

                // The shared timer is reset before the text is built, so a read during the build
                // does not start a second dump for the same period.
                mDumpTime = currentTime;
                StringBuilder sb = new StringBuilder("Statistics for cached TM1 user groups...");
                for(String key: TM1Connection.sSecurityModeMapTM1.keySet()) {
                    UserGroupsMap ug = TM1Connection.sUserGroupsMapTM1.get(key);
                    if (null != ug) {
                        sb.append("\n CreateTime:");
                        // Times are logged as ages relative to now. For example, an entry created
                        // at 1000 ms and last read at 9000 ms, dumped at 16000 ms, shows
                        // CreateTime:15000 LastTime:7000.
                        sb.append(currentTime - ug.mCreateTime);
                        sb.append(" LastTime:");
                        sb.append(currentTime - ug.mLastTime);
                        sb.append(" Referenced:");
                        sb.append(ug.mReferenced);
                        sb.append(" Key:");
                        sb.append(key);
                        sb.append(" UserGroups:");
                        sb.append(ug.mUserGroups);
                    }
                }
                TM1Log.CONN_USER_GROUPS_STATS.log(LogLevel.INFO, sb.toString());
            }
        }
    }
}

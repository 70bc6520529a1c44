/*
 * Snapshot of one trail: its id, name, the ids of its root and current waypoints, and the waypoint
 * records it holds. Fields are final and set only in the constructor.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class TrailRecord {
    private final String mId;
    private final String mName;
    private final String mRootId;
    private final String mCurrentId;
    /**
     * The array is stored as given and returned by getWaypoints without a copy, so writing to its
     * elements changes what this record reports.
     */
    private final WaypointRecord[] mWaypoints;
    
    public TrailRecord(
            String id,
            String name,
            String rootId,
            String currentId,
            WaypointRecord[] waypoints)
    {
        this.mId = id;
        this.mName = name;
        this.mRootId = rootId;
        this.mCurrentId = currentId;
        this.mWaypoints = waypoints;
    }
    
    public String getId() {
        return mId;
    }
    
    public String getName() {
        return mName;
    }
    
    public String getRootId() {
        return mRootId;
    }
    
    public String getCurrentId() {
        return mCurrentId;
    }
    
    public WaypointRecord[] getWaypoints() {
        return mWaypoints;
    }
    
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

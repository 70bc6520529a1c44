/*
 * Storage failure for a waypoint id that was not found; it keeps the id for callers and puts it in
 * the message.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import com.ibm.cognos.aurora.api.storage.StorageException;

public class NoSuchWaypointException extends StorageException {
    private static final long serialVersionUID = 0x1L;
    
    private final String mWaypointId;
    
    /**
     * A null id is concatenated as "null" in the message.
     */
    public NoSuchWaypointException(String waypointId) {
        super("No such waypoint identity: " + waypointId);
        mWaypointId = waypointId;
    }
    
    public String getWaypointId() {
        return mWaypointId;
    }
}

/*
 * Storage failure for a trail id that was not found; it keeps the id for callers and puts it in
 * the message.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import com.ibm.cognos.aurora.api.storage.StorageException;

public class NoSuchTrailException extends StorageException {
    private static final long serialVersionUID = 0x1L;
    
    private final String mTrailId;
    
    /**
     * A null id is concatenated as "null" in the message.
     */
    public NoSuchTrailException(String trailId) {
        super("No such trail identity: " + trailId);
        mTrailId = trailId;
    }
    
    public String getTrailId() {
        return mTrailId;
    }
}

/*
 * Immutable holder for one annotation: its own id, the id of the waypoint it belongs to, and its
 * text body, as returned by the storage interface's annotation create and read calls.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class AnnotationRecord {
    private final String mId;
    private final String mWaypointId;
    private final String mBody;
    
    public AnnotationRecord(
            String id,
            String waypointId,
            String body) 
    {
        this.mId = id;
        this.mWaypointId = waypointId;
        this.mBody = body;
    }
    
    public String getId() {
        return mId;
    }
    
    public String getWaypointId() {
        return mWaypointId;
    }
    
    public String getBody() {
        return mBody;
    }
    
    /**
     * Builds a multi-line dump by reflection, so every field is printed without listing it here.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

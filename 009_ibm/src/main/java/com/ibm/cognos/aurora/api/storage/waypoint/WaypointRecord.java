/*
 * Snapshot of one waypoint: its identity, parent and trail links, name, author, creation date,
 * canvas state, tags, meta info and annotations. Fields are final, and each with-method builds a
 * new record that differs from this one in a single field, so re-parenting, moving to another
 * trail or renaming is done by copying. The date, arrays and map pass by reference into every
 * copy, so a record and its copies share them.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class WaypointRecord {
    private final String mId;
    private final String mParentId;
    private final String mTrailId;
    private final String mName;
    private final String mAuthor;
    private final Date mCreationDate;
    private final String mCanvasState;
    private final String[] mTags;
    private final Map<String, String> mMetaInfo;
    private final AnnotationRecord[] mAnnotations;
    
    public WaypointRecord(
            String id, 
            String parentId, 
            String trailId, 
            String name, 
            String author, 
            Date creationDate, 
            String canvasState,
            String[] tags,
            Map<String, String> metaInfo,
            AnnotationRecord[] annotations) 
    { 
        this.mId = id;
        this.mParentId = parentId;
        this.mTrailId = trailId;
        this.mName = name;
        this.mAuthor = author;
        // Date is mutable and kept as given, so getCreationDate exposes this same instance to
        // callers.
        this.mCreationDate = creationDate;
        this.mCanvasState = canvasState;
        this.mTags = tags;
        this.mMetaInfo = metaInfo;
        this.mAnnotations = annotations;
    }
    
    public String getId() {
        return mId;
    }
    
    public String getParentId() {
        return mParentId;
    }
    
    /**
     * Example: r.withParentId("p2") returns a record equal to r in every field except the parent
     * id, while r still reports its old parent.
     */
    public WaypointRecord withParentId(String parentId) {
        return new WaypointRecord(mId, parentId, mTrailId, mName, mAuthor, mCreationDate, mCanvasState, mTags, mMetaInfo, mAnnotations);
    }
    
    public String getTrailId() {
        return mTrailId;
    }
    
    /**
     * Same copy pattern as withParentId, replacing only the trail id.
     */
    public WaypointRecord withTrailId(String trailId) {
        return new WaypointRecord(mId, mParentId, trailId, mName, mAuthor, mCreationDate, mCanvasState, mTags, mMetaInfo, mAnnotations);
    }
    
    public String getName() {
        return mName;
    }
    
    /**
     * Same copy pattern, replacing only the name; author, date and content stay as they were.
     */
    public WaypointRecord withName(String name) {
        return new WaypointRecord(mId, mParentId, mTrailId, name, mAuthor, mCreationDate, mCanvasState, mTags, mMetaInfo, mAnnotations);
    }
    
    public String getAuthor() {
        return mAuthor;
    }
    
    public Date getCreationDate() {
        return mCreationDate;
    }
    
    public String getCanvasState() {
        return mCanvasState;
    }
    
    public String[] getTags() {
        return mTags;
    }
    
    public Map<String, String> getMetaInfo() {
        return mMetaInfo;
    }
    
    public AnnotationRecord[] getAnnotations() {
        return mAnnotations;
    }
    
    /**
     * Reflection-based dump that prints every field, including the tag and annotation arrays.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

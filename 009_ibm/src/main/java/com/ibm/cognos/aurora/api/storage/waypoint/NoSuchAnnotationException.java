/*
 * Storage failure for an annotation id that was not found; it keeps the id for callers and puts it
 * in the message.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import com.ibm.cognos.aurora.api.storage.StorageException;

public class NoSuchAnnotationException extends StorageException {
    private static final long serialVersionUID = 0x1L;
    
    private final String mAnnotationId;
    
    /**
     * The id is concatenated as is, so a null id reads as "null" in the message.
     */
    public NoSuchAnnotationException(String annotationId) {
        super("No such annotation identity: " + annotationId);
        mAnnotationId = annotationId;
    }
    
    public String getAnnotationId() {
        return mAnnotationId;
    }
}

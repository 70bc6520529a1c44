/*
 * Contract for one storage instance, identified by a UUID and reached through its manager, that
 * persists trails, the waypoints attached to them, and each waypoint's tags, meta info and
 * annotations. Data calls take an ITransaction argument, and reads hand back the immutable record
 * classes of this package. Failures surface as StorageException, and the not-found cases in this
 * package have their own subclasses of it.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import com.ibm.cognos.aurora.api.storage.EStorageState;
import com.ibm.cognos.aurora.api.storage.ITransaction;
import com.ibm.cognos.aurora.api.storage.StorageException;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IWaypointStorage {
    public IWaypointStorageManager getManager();

    public String getUUID();
    
    public EStorageState getState();
    
    public void checkpoint() throws StorageException;
    
    /**
     * Check this before createTransaction, which declares UnsupportedOperationException for stores
     * without transactions.
     */
    public boolean isTransactionSupported();   
    public ITransaction createTransaction() throws StorageException, UnsupportedOperationException;
    
    public WaypointRecord createWaypoint(String id, String trailId, String name, Date creationDate, String canvasState, ITransaction trx) throws StorageException;
    public WaypointRecord readWaypoint(String waypointId, ITransaction trx) throws StorageException;
    public void updateWaypointName(String waypointId, String name, ITransaction trx) throws StorageException;
    
    public TrailRecord createTrail(String id, String rootId, ITransaction trx) throws StorageException;
    public TrailRecord readTrail(String trailId, ITransaction trx) throws StorageException;
    /**
     * Both trail mutations declare IllegalStateException besides StorageException, so callers must
     * be ready for either.
     */
    public void updateTrailCurrent(String trailId, String currentId, ITransaction trx) throws StorageException, IllegalStateException;
    public void attachWaypointToTrail(String waypointId, String trailId, String parentId, ITransaction trx) throws StorageException, IllegalStateException;
    
    public void createTag(String waypointId, String tag, ITransaction trx) throws StorageException;
    public void deleteTag(String waypointId, String tag, ITransaction trx) throws StorageException;
    /**
     * setTags and setMetaInfo take the whole collection at once, while createTag and deleteTag
     * change a single tag.
     */
    public void setTags(String waypointId, List<String> tags, ITransaction trx) throws StorageException;
    public void setMetaInfo(String waypointId, Map<String, String> metaInfo, ITransaction trx) throws StorageException;
    
    public AnnotationRecord createAnnotation(String waypointId, String annotationId, String body, ITransaction trx) throws StorageException;
    public AnnotationRecord readAnnotation(String annotationId, ITransaction trx) throws StorageException;
    public void updateAnnotationBody(String annotationId, String body, ITransaction trx) throws StorageException;
    public void deleteAnnotation(String id, ITransaction trx) throws StorageException;
    /**
     * Unlike the data calls above, destroy takes no transaction argument.
     */
    public void destroy() throws StorageException;
}

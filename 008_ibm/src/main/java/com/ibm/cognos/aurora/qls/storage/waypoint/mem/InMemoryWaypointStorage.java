/*
 * Keeps the waypoints, trails and annotations of one storage in three id-keyed maps, with no
 * persistence and no transactions. Each public operation reserves the storage, takes this object's
 * monitor and looks up objects through throwing helpers. It then reads or changes them, returns a
 * record made from the in-memory object, and unreserves in finally. Trail membership goes only
 * through attach, which keeps a waypoint on at most one trail. The lifecycle hooks do nothing,
 * except destroy, which empties the maps.
 */
package com.ibm.cognos.aurora.qls.storage.waypoint.mem;

import com.ibm.cognos.aurora.api.storage.ITransaction;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.waypoint.AnnotationRecord;
import com.ibm.cognos.aurora.api.storage.waypoint.NoSuchAnnotationException;
import com.ibm.cognos.aurora.api.storage.waypoint.NoSuchTrailException;
import com.ibm.cognos.aurora.api.storage.waypoint.NoSuchWaypointException;
import com.ibm.cognos.aurora.api.storage.waypoint.TrailRecord;
import com.ibm.cognos.aurora.api.storage.waypoint.WaypointRecord;
import com.ibm.cognos.aurora.qls.storage.waypoint.AbstractWaypointStorage;
import com.ibm.norbevia.aurora.qls.storage.waypoint.mem.InMemoryAnnotation;
import com.ibm.norbevia.aurora.qls.storage.waypoint.mem.InMemoryTrail;
import com.ibm.norbevia.aurora.qls.storage.waypoint.mem.InMemoryWaypoint;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A waypoint storage held in memory. Passivating keeps the data (there is nothing to write out);
 * destroying drops it. Transactions are not supported: each call stands on its own.
 */
public class InMemoryWaypointStorage extends AbstractWaypointStorage
{
    /**
     * All three maps are plain HashMaps. Every read and write of them happens inside a
     * synchronized block or method on this object, and the lookup helpers and attach are only
     * called from inside one.
     */
    private final Map<String, InMemoryWaypoint> mWaypoints = new HashMap<String, InMemoryWaypoint>();
    /**
     * A trail also lists its own waypoints, which attach adds when it links a waypoint to the
     * trail.
     */
    private final Map<String, InMemoryTrail> mTrails = new HashMap<String, InMemoryTrail>();
    /**
     * Indexed by id so an annotation can be read or deleted without knowing its waypoint. Each
     * annotation is also listed on its waypoint.
     */
    private final Map<String, InMemoryAnnotation> mAnnotations = new HashMap<String, InMemoryAnnotation>();

    public InMemoryWaypointStorage(InMemoryWaypointStorageManager manager, String uuid)
    {
        super(manager, uuid);
    }

    @Override
    protected void autoCheckpoint()
    {
    }

    @Override
    protected void activateImpl() throws StorageException
    {
    }

    @Override
    protected void passivateImpl() throws StorageException
    {
    }

    /**
     * Synchronized like the operations, so the clearing cannot interleave with a running create or
     * lookup. After it, every id lookup throws its no-such exception.
     */
    @Override
    protected synchronized void destroyImpl() throws StorageException
    {
        mWaypoints.clear();
        mTrails.clear();
        mAnnotations.clear();
    }

    public void checkpoint() throws StorageException
    {
    }

    public boolean isTransactionSupported()
    {
        return false;
    }

    /**
     * Callers check isTransactionSupported first. The trx argument of every operation below is
     * never read.
     */
    public ITransaction createTransaction() throws StorageException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("In-memory waypoint storage has no transactions");
    }

    /**
     * Turns a missing id into NoSuchWaypointException, so callers never get null back. It must run
     * while this object's monitor is held.
     */
    private InMemoryWaypoint waypoint(String id) throws StorageException
    {
        InMemoryWaypoint wp = mWaypoints.get(id);
        if (wp == null)
        {
            throw new NoSuchWaypointException(id);
        }
        return wp;
    }

    /**
     * Same pattern as waypoint, throwing NoSuchTrailException for an unknown trail id.
     */
    private InMemoryTrail trail(String id) throws StorageException
    {
        InMemoryTrail trail = mTrails.get(id);
        if (trail == null)
        {
            throw new NoSuchTrailException(id);
        }
        return trail;
    }

    /**
     * Same pattern, throwing NoSuchAnnotationException for an unknown annotation id.
     */
    private InMemoryAnnotation annotation(String id) throws StorageException
    {
        InMemoryAnnotation annot = mAnnotations.get(id);
        if (annot == null)
        {
            throw new NoSuchAnnotationException(id);
        }
        return annot;
    }

    /**
     * Puts wp on trail under parent, in one of three cases. If wp is on another trail, it throws
     * before anything changes. If wp is already on this trail, it is only re-parented and not
     * added twice. If wp is on no trail, it is re-parented, linked to the trail and added to the
     * trail's list. A null parent leaves wp without a parent, as for a root.
     */
    private void attach(InMemoryWaypoint wp, InMemoryTrail trail, InMemoryWaypoint parent)
    {
        if (wp.getTrail() != null && wp.getTrail() != trail)
        {
            throw new IllegalStateException("Waypoint " + wp.getId() + " belongs to trail " + wp.getTrail().getId());
        }
        wp.setParent(parent);
        if (wp.getTrail() == null)
        {
            wp.setTrail(trail);
            trail.addWaypoint(wp);
        }
    }

    public WaypointRecord createWaypoint(String id, String trailId, String name, Date creationDate, String canvasState, ITransaction trx) throws StorageException
    {
        // Every operation pairs reserve with unreserve in finally, so the reservation is released
        // even when a duplicate check or lookup throws.
        reserve();
        try
        {
            synchronized (this)
            {
                if (mWaypoints.containsKey(id))
                {
                    throw new StorageException("Waypoint already exists: " + id);
                }
                // The trail is resolved before the waypoint is stored, so an unknown trailId
                // throws NoSuchTrailException and leaves no waypoint behind. A null trailId
                // creates a waypoint on no trail.
                InMemoryTrail trail = trailId == null ? null : trail(trailId);
                InMemoryWaypoint wp = new InMemoryWaypoint(id, name, null, creationDate, canvasState);
                mWaypoints.put(id, wp);
                if (trail != null)
                {
                    // The new waypoint becomes a child of the trail's current waypoint. The
                    // trail's current pointer is not moved here.
                    attach(wp, trail, trail.getCurrent());
                }
                return wp.makeRecord();
            }
        }
        finally
        {
            unreserve();
        }
    }

    public WaypointRecord readWaypoint(String waypointId, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                return waypoint(waypointId).makeRecord();
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void updateWaypointName(String waypointId, String name, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                waypoint(waypointId).setName(name);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public TrailRecord createTrail(String id, String rootId, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                if (mTrails.containsKey(id))
                {
                    throw new StorageException("Trail already exists: " + id);
                }
                // An unknown rootId throws here, before the trail object exists.
                InMemoryWaypoint root = rootId == null ? null : waypoint(rootId);
                InMemoryTrail trail = new InMemoryTrail(id, null);
                if (root != null)
                {
                    // A root already on another trail makes attach throw. Because put comes
                    // afterwards, the trail is then not stored.
                    attach(root, trail, null);
                }
                mTrails.put(id, trail);
                return trail.makeRecord();
            }
        }
        finally
        {
            unreserve();
        }
    }

    public TrailRecord readTrail(String trailId, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                return trail(trailId).makeRecord();
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void updateTrailCurrent(String trailId, String currentId, ITransaction trx) throws StorageException, IllegalStateException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                InMemoryTrail trail = trail(trailId);
                InMemoryWaypoint wp = waypoint(currentId);
                // Identity check: the waypoint must already be attached to this very trail object.
                // A waypoint on no trail or on another trail fails.
                if (wp.getTrail() != trail)
                {
                    throw new IllegalStateException("Waypoint " + currentId + " is not on trail " + trailId);
                }
                trail.setCurrent(wp);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void attachWaypointToTrail(String waypointId, String trailId, String parentId, ITransaction trx) throws StorageException, IllegalStateException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                InMemoryWaypoint wp = waypoint(waypointId);
                InMemoryTrail trail = trail(trailId);
                InMemoryWaypoint parent = parentId == null ? null : waypoint(parentId);
                // The parent must sit on the target trail, so a branch never hangs from another
                // trail's waypoint. A null parentId skips this check and attaches wp with no
                // parent.
                if (parent != null && parent.getTrail() != trail)
                {
                    throw new IllegalStateException("Parent waypoint " + parentId + " is not on trail " + trailId);
                }
                attach(wp, trail, parent);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void createTag(String waypointId, String tag, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                waypoint(waypointId).addTag(tag);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void deleteTag(String waypointId, String tag, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                waypoint(waypointId).removeTag(tag);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void setTags(String waypointId, List<String> tags, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                waypoint(waypointId).setTags(tags);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void setMetaInfo(String waypointId, Map<String, String> metaInfo, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                waypoint(waypointId).setMetaInfo(metaInfo);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public AnnotationRecord createAnnotation(String waypointId, String annotationId, String body, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                // Checked before the waypoint lookup, so a duplicate annotation id is reported
                // even when the waypoint id is also unknown.
                if (mAnnotations.containsKey(annotationId))
                {
                    throw new StorageException("Annotation already exists: " + annotationId);
                }
                InMemoryWaypoint wp = waypoint(waypointId);
                InMemoryAnnotation annot = new InMemoryAnnotation(annotationId, wp, body);
                // The annotation is linked in two places, its waypoint and the id map, so that
                // deleteAnnotation can undo both.
                wp.addAnnotation(annot);
                mAnnotations.put(annotationId, annot);
                return annot.makeRecord();
            }
        }
        finally
        {
            unreserve();
        }
    }

    public AnnotationRecord readAnnotation(String annotationId, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                return annotation(annotationId).makeRecord();
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void updateAnnotationBody(String annotationId, String body, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                annotation(annotationId).setBody(body);
            }
        }
        finally
        {
            unreserve();
        }
    }

    public void deleteAnnotation(String id, ITransaction trx) throws StorageException
    {
        reserve();
        try
        {
            synchronized (this)
            {
                InMemoryAnnotation annot = annotation(id);
                // Unlinks from the waypoint the annotation was created with, then drops the id
                // entry.
                annot.getWaypoint().removeAnnotation(annot);
                mAnnotations.remove(id);
            }
        }
        finally
        {
            unreserve();
        }
    }
}

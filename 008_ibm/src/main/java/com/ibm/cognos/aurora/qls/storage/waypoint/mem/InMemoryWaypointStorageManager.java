package com.ibm.cognos.aurora.qls.storage.waypoint.mem;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.qls.storage.waypoint.AbstractWaypointStorage;
import com.ibm.cognos.aurora.qls.storage.waypoint.AbstractWaypointStorageManager;

/**
 * A waypoint storage manager whose storages keep their waypoints, trails and annotations in
 * memory for the life of the process.
 */
public class InMemoryWaypointStorageManager extends AbstractWaypointStorageManager
{
    public InMemoryWaypointStorageManager(IQueryLogicalStorage qls)
    {
        super(qls);
    }

    /**
     * Nothing to set up, since the storages keep their data in memory.
     */
    @Override
    protected void initializeImpl() throws StorageException
    {
    }

    @Override
    protected AbstractWaypointStorage createStorageImpl(String uuid) throws StorageException
    {
        // Each call builds a new storage for the uuid.
        return new InMemoryWaypointStorage(this, uuid);
    }

    /**
     * Nothing to release here either.
     */
    @Override
    protected void disposeImpl() throws StorageException
    {
    }
}

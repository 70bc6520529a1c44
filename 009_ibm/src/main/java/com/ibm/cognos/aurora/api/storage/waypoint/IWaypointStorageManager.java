/*
 * Contract for the object that owns the waypoint storage directory and creates, looks up by UUID,
 * lists and destroys IWaypointStorage instances, with initialize and dispose as lifecycle calls.
 */
package com.ibm.cognos.aurora.api.storage.waypoint;

import com.ibm.cognos.aurora.api.storage.StorageException;

import java.io.File;

public interface IWaypointStorageManager {
    public File getWaypointStorageDir();
    public IWaypointStorage createStorage() throws StorageException;
    public IWaypointStorage getStorage(String uuid) throws StorageException;
    public IWaypointStorage[] getAllStorage() throws StorageException;
    public void destroyStorage(String uuid) throws StorageException;
    public void initialize() throws StorageException;
    public void dispose() throws StorageException;
}

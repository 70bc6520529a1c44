package com.ibm.cognos.aurora.api.storage.data;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.storage.StorageException;

/**
 * A data set kept in the local repository, known by its UUID; its connection specification lets
 * a provider query it.
 */
public interface ILocalDataStorage
{
    String getUUID();

    IConnectionSpec getConnectionSpec();

    /**
     * @return true when the data set is cubes (queried through a dimensional provider).
     */
    boolean isDimensional();

    /**
     * @return true when the data set is tables (queried through a tabular provider).
     */
    boolean isTabular();

    void initialize() throws StorageException;

    /**
     * Unlike destroy, this is not said to remove the data set from the repository.
     */
    void shutdown() throws StorageException;

    /**
     * Removes the data set from the repository.
     */
    void destroy() throws StorageException;
}

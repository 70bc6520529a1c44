package com.norbevia.xqe.util.datasets;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Interface for all 'DatasetManager' classes.
 */
public interface IDatasetManager {

    /**
     * Get the MetadataInfo object associated with the provided storeID.
     *
     * @param storeID     Key for this particular metadata info object
     * @return      Metadata info object
     */
    MetadataInfo getMetadataInfo(final String storeID);

    /**
     * Get the ReentrantLock associated with the provided storeID.
     *
     * @param storeID     Key for this particular lock object
     * @return      Lock associated with the storeID
     */
    ReentrantLock getPQConversionLock(final String storeID);

    /**
     * Persist the metadata info to permanent storage in JSON format
     *
     * @param storeID    Key for this particular metadata info object
     * @param mdInfo     Metadata Info object to persist to permanent storage
     * @return boolean   true if persisting the metadata info came back as successful; false otherwise
     */
    boolean persistMetadataInfo(final String storeID, final MetadataInfo mdInfo);

    /**
     * Return the instantiated flintServerManager instance
     *
     * @return IFlintServerManager The instantiated instance of the FlintServerManager for this class
     */
    IFlintServerManager getFlintServerManagerInstance();

    /**
     * Initialize the FlintServerManager instance for this class.
     */
    void initializeFlintServerManager();
}

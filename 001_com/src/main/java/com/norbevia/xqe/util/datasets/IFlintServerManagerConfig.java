package com.norbevia.xqe.util.datasets;

/**
 * Interface for the Config to interact with.
 * This provides config properties for a FlintServerManager instance.
 */
public interface IFlintServerManagerConfig {

    /**
     * Return the {@link com.norbevia.xqe.util.datasets.FlintServerManagerConfig.FlintConnectionsPolicy}
     * @return {@link com.norbevia.xqe.util.datasets.FlintServerManagerConfig.FlintConnectionsPolicy}
     */
    FlintServerManagerConfig.FlintConnectionsPolicy getFlintConnectionsPolicy();

    /**
     * Check if we are configured to use SSL mutual authentication for Flint server
     * @return         True if set to use; false if set to not use
     */
    boolean useSSLMutualAuthentication();

    /**
     * Check if we are configured to use encryption for temporary files
     * @return         True if set to use; false if set to not use
     */
    boolean useEncryptionForTempFiles();
}

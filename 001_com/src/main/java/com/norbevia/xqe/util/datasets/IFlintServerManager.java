package com.norbevia.xqe.util.datasets;

import com.ibm.ba.flint.client.FlintClientPool;

/**
 * Interface for the Flint Server to interact with.
 */
public interface IFlintServerManager {

    /**
     * Get the name of the host that Flint server is running on
     *
     * @return host name
     */
    String getHostName();

    /**
     * Get the port that Flint server is listening on
     *
     * @return port
     */
    int getHostPort();

    /**
     * Get a unique number for logging purposes
     *
     * @return Unique number for current Java XQE process
     */
    long getUniqueLoggingId();

    /**
     * Construct the proper connection string to be sent to Flint.
     *
     * @param loggingId the unique number for logging purposes
     * @return Connection string to be passed to Flint's connect() method
     */
    String constructConnectionString(long loggingId);

    /**
     * Return the {@link com.norbevia.xqe.util.datasets.IFlintServerManagerConfig}
     *
     * @return {@link com.norbevia.xqe.util.datasets.IFlintServerManagerConfig}
     */
    IFlintServerManagerConfig getConfig();

    /**
     * Return the UID of the current keypair imported to CAM
     * @return the UID of the current keypair imported to CAM
     */
    String getCAMKeyPairID();

    /**
     * Return the current state of the Flint Server
     * @return current Flint Server state
     */
    FlintServerManager.FlintServerState getFlintServerState();

    /**
     * Return the client pool for Flint.
     *
     * @return the flint client pool for this server manager instance
     */
    FlintClientPool getClientPool();

    /**
     * Return the Flint process and connection manager's exit code
     * (i.e. {@link com.norbevia.xqe.util.datasets.FlintProcessExitCode}
     *
     * @param uniqueLoggingId     Key to obtain associated Flint process
     * @return                    Flint process exit code object
     */
    FlintProcessExitCode getExitCode(final long uniqueLoggingId);
}

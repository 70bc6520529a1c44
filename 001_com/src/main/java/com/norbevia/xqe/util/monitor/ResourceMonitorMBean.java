package com.norbevia.xqe.util.monitor;

/**
 * The MBean interface used by the ROLAP instance to monitor and manage how
 * much memory is being allocated.
 */
public interface ResourceMonitorMBean
{
    /**
     * Indicates whether the JVM currently is under the threshold to indicate a low memory event.
     * @return True if the JVM is under the threshold.
     */
    public boolean getNormalState();


    /**
     * Sets the normal state.
     *
     * @param normalState
     *            True if the state is normal, otherwise False.
     */
    public void setNormalState(boolean normalState);

    /**
     * Returns the JVM's memory size as a formatted string.
     * @return memory size of the JVM as a formatted string.
     */
    public String getJVMMemorySize();

    /**
     * Returns the initial amount of unclaimed memory as a formatted string.
     * @return Initial amount of unclaimed memory as a formatted string.
     */
    public String getInitialFreeMemory();

    /**
     * Returns the amount of unclaimed memory in the JVM as a formatted string.
     * @return amount of free memory as a formatted string.
     */
    public String getJVMFreeMemory();

    /**
     * Returns the amount of claimed memory in the JVM as a formatted string.
     * @return amount of claimed memory as a formatted string.
     */
    public String getCurrentClaimedMemory();

    /**
     * Returns the artificially reserved amount of memory as a formatted string.
     * @return the artificially reserved amount of memory as a formatted string.
     */
    public String getArtificallyReservedMemory();

    /**
     * Artificially reserves the given amount of memory in megabytes.
     * @param megabytes the number of megabytes of memory to reserve.
     */
    public void artificallyReserveMemoryMB(int megabytes);

    /**
     * Cancels the request with the given session ID.
     * @param sessionId the session ID string.
     */
    public void cancelRequest(String sessionId);

    /**
     * Calculates and returns the amount of currently free memory.
     * @return the amount of free memory.
     */
    public String estimateFreeMemory();

}

package com.norbevia.xqe.util.monitor;

/**
 * Representation of the different selection methods used to determine which
 * performance request are to be cancelled by the Cancel Procedure during a low
 * memory event.
 */
public enum CancelRequestSelectionMethod {
    /**
     * Cancel all MDX requests that are being executed.<br>
     * All requests with sessions being tracked by the Resource Monitor will be
     * returned.
     */
    ALL,

    /**
     * Cancel the MDX request that's been running the longest.<br>
     * The MDX request with the highest total running time tracked by the
     * Resource Monitor will be returned.
     */
    LONGEST_RUNNING,

    /**
     * Cancel the MDX request with the biggest set size.<br>
     * The MDX request with the biggest set tracked by the Resource Monitor
     * will be returned.
     */
    BIGGEST_SET_SIZE,

    /**
     * Cancel the MDX request with the cubelet with the most measure values on
     * the system.<br>
     * The MDX request with the highest cubelets value count tracked by the
     * Resource Monitor will be returned.
     */
    CUBELETS_VALUE_COUNT,

    /**
     * Cancel MDX requests based upon multiple performance metrics until memory
     * has been successfully reclaimed.<br>
     * 
     * @see ResourceMonitorRegistry#getSessionsToCancelRequest for details about
     *      how the sessions are sorted.
     */
    MULTIPLE_METRICS,

}

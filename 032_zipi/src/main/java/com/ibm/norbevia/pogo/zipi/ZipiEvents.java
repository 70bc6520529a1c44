package com.ibm.norbevia.pogo.zipi;

/**
 * Iterating yields the events that share one ZipiID.
 */
public interface ZipiEvents extends Iterable<ZipiEvent> {
    /**
     * Get ZipiID for the events
     * 
     * @return The ZipiID for the events
     */
    ZipiID getZipiID();


    /**
     * Gets the threshold value for discarding events
     */
    int getThreshold();

}

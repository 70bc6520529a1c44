package com.ibm.norbevia.pogo.zipi;

import com.ibm.norbevia.pogo.zipi.impl.ZipiMBean;

import java.util.List;

/**
 * The read-only view of storage; Storage extends it with the write operations.
 */
public interface ZipiReader {

    /**
     * Get events for specified zipiId If the zipiId isn't associated with any
     * events, a new set is created with the specified zipiId and an empty queue
     * of events
     */
    ZipiEvents getEventsFor(ZipiID id);


    /**
     * Gets a copy of all events
     */
    List<ZipiEvents> getAllEvents();


    /**
     * True when no events are stored.
     */
    boolean isEmpty();

    /**
     * Retrieves the performance tracing related MBean
     * 
     * @return Zipi MBean
     */
    ZipiMBean getLocalMBean();
}

package com.ibm.norbevia.pogo.zipi;

import com.ibm.norbevia.pogo.zipi.impl.BulkEventParameters;
import com.ibm.norbevia.pogo.zipi.impl.Marker;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBean;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvent;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvents;

import java.util.Collection;
import java.util.List;

/**
 * Interface for storing information (events, threadContexts, etc.).
 */
public interface Storage extends ZipiReader {

    /**
     * The starting value for the storage in ZipiFactory until initialize runs, and again after
     * fullReset, so callers never get null.
     */
    Storage NULL = NullFactory.NULL_STORAGE;

    /**
     * Initialize the storage, clean up
     */
    void initialize();

    /**
     * Removes from the storage all ThreadContexts and all the associated events
     */
    void reset();

    /**
     * Removes from the storage all ThreadContexts and all the associated events.
     * Additionally, resets internal storage information, like metrics, etc.
     */
    void clearAll();

    /**
     * Removes from the storage the current ThreadContext and all the associated
     * events
     */
    void clearCurrentContext();

    /**
     * Redeclared from ZipiReader so it sits with the other Storage operations; the contract is the
     * same.
     */
    @Override
    boolean isEmpty();

    /**
     * Logs the current state of the storage at VERBOSE level
     */
    void dump();


    /**
     * Create an event linked to the specified zipId
     */
    ZipiMBeanEvent createEvent(ZipiID id, String htmlData);

    /**
     * Create an event linked to the specified zipId
     */
    ZipiEvent createBulkEvent(ZipiID id, String... data) throws NumberFormatException, ArrayIndexOutOfBoundsException;

    /**
     * Create an event linked to the specified zipId
     */
    ZipiEvent createBulkEvent(ZipiID id, BulkEventParameters params);

    /**
     * Create an event linked to the specified zipId.  Used by Marker.
     * 
     * @param id     the zipiId for this event
     * @param marker the marker object to construct event from 
     * @return the created event
     */
    ZipiEvent createBulkEvent(ZipiID id, Marker marker);

    /**
     * Adds an event to the set of events that belong to the specified zipiId
     */
    void addEvent(ZipiID id, ZipiMBeanEvent event);

    /**
     * Updates events in central storage
     */
    void updateEvents(Collection<ZipiMBeanEvents> events);

    /**
     * Drains receiving events uploaded remotely
     */
    Collection<ZipiMBeanEvents> drainEvents();

    /**
     * Discards short events from storage
     */
    void discardShortEvents();

    /**
     * Get events for specified zipiId If the zipiId isn't associated with any
     * events, a new set is created with the specified zipiId and an empty queue
     * of events
     */
    ZipiMBeanEvents getEventsFor(ZipiID id);

    /**
     * Get events for specified string If the zipiId isn't associated with any
     * events, a new set is created with the specified zipiId and an empty queue
     * of events
     */
    ZipiMBeanEvents getEventsFor(String id);

    /**
     * Gets a copy of all events
     */
    @Override
    List<ZipiEvents> getAllEvents();

    /**
     * Returns all zipiIds in storage
     */
    String[] getAllZipiIds();
    

    /**
     * Differs from getCurrentContext: this one creates a context for the thread when there is
     * none.
     */
    ThreadContext getOrCreateContext();


    /**
     * @return the context associated with the specified zipiId
     */
    ThreadContext getContext(String id);

    /**
     * Returns the zipiLogger associated with the desired zipiId If a zipiLogger
     * with the matching zipiId. If there isn't any, returns Context.NULL
     * 
     * @param id
     *            The zipiId to be used as search criteria for the desired
     *            zipiLogger
     * @return The Context with the specified zipiId or Context.NULL in case
     *         there isn't a zipiLogger with the desired zipiId
     */
    ThreadContext getContext(ZipiID id);


    /**
     * @return the current context, or null context in case of null logger.
     */
    ThreadContext getCurrentContext();


    /**
     * Nanosecond time, for measuring intervals; not a wall-clock date.
     */
    long getCurrentTimeInNanos();


    /**
     * Count of events now held; compare it with ZipiConfig.getMaxEventsAllowed.
     */
    int getCurrentNumberOfEvents();


    /**
     * @return The offset in seconds used to detect is the collection process
     *         has timed out
     */
    int getLastIntervalBetweenCollectionsInSecs();

    /**
     * @return the interval between now and the last timestamp
     */
    int getTimeSinceLastCollectionInSecs();

    /**
     * @return If the collection process has timed out or not
     */
    boolean hasCollectionTimedOut();


    /**
     * Narrows the ZipiReader contract to the impl ZipiMBean type.
     */
    @Override
    ZipiMBean getLocalMBean();
}

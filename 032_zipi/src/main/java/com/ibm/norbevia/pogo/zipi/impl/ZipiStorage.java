/*
 * Collects timed events into per-ID sets until a collector drains them, and keeps a per-thread
 * context that groups a thread's events under one ZipiID. Events start on the wall clock in
 * createEvent and are stopped in addEvent. They are stored only if their ID is logged and they
 * pass the configured discard threshold; bulk events and sets merged through updateEvents go
 * through the same check. Each map access holds the read side of one read-write lock, and
 * drainEvents takes the write side only to swap in an empty map, so saves in progress finish in
 * the old map. Saved, removed and collected counts go to ZipiStorageStats, whose monitor tunes the
 * discard threshold.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ThreadContext;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiEvents;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log.Priority;

/**
 * The Storage for Zipi events. It provides events and contexts. It stores events until they are drained.
 */
public class ZipiStorage implements Storage, ZipiReader {

    /**
     * Not final because setLoggerForTesting replaces it, and the replacement applies to every
     * instance at once.
     */
    private static PogoLogger log = PogoLogger.getLogger();

    /**
     * Action text on the warning event saved when a thread with an active context asks for a
     * context with a different ID.
     */
    public static final String ACTION_FOR_INVALID_CONTEXT_SWITCH = "Invalid context switch attempt";
    public static final String SERVICE_DISPATCHER = "Dispatcher";

    // Swapped for a fresh map when the events are drained.
    private volatile ConcurrentHashMap<ZipiID, ZipiMBeanEvents> eventSets = new ConcurrentHashMap<ZipiID, ZipiMBeanEvents>();

    /**
     * The read side guards ordinary access, including adds, because the ConcurrentHashMap already
     * copes with concurrent puts. The write side is taken only by drainEvents, so the swap waits
     * for readers and adders already inside.
     */
    private ReadWriteLock actionsDataStructureLock = new ReentrantReadWriteLock();
    private Lock storageLock = actionsDataStructureLock.readLock();
    private Lock storageSwapLock = actionsDataStructureLock.writeLock();

    /**
     * Each thread sees only its own context; a thread without one gets ThreadContext.NULL from
     * getThreadContext.
     */
    private final ThreadLocal<ThreadContext> threadContext = new ThreadLocal<ThreadContext>();
    private final Zipi mbean = new Zipi();
    private final EventTracing eventTracing;
    private final ZipiStorageStats storageStats;
    private final ZipiWallTime wallTime;
    private final ZipiConfig zipiConfig;
    private static String srcUri;

    // A static service, when set, takes precedence over the thread-local one.
    private static String staticService = null;
    private static ThreadLocal<String> currentService = new ThreadLocal<String>();
    static {
        // A static initializer runs once, on the thread that loads the class, so only that thread
        // starts with Dispatcher. Other threads read null until they call setCurrentService, and
        // initialize sets the calling thread's value back to null.
        currentService.set(SERVICE_DISPATCHER);
    }

    /**
     * Builds its own tracing and stats; the stats create their own monitor, which starts only when
     * initialize is called.
     */
    public ZipiStorage(ZipiWallTime wallTime) {
        this(new EventTracing(), new ZipiStorageStats(wallTime), wallTime);
    }

    public ZipiStorage(EventTracing eventTracing, ZipiStorageStats zipiStorageStats, ZipiWallTime wallTime) {
        this.eventTracing = eventTracing;
        this.storageStats = zipiStorageStats;
        this.wallTime = wallTime;
        zipiConfig = ZipiFactory.getConfig();
        // Only the constructing thread gets this initial context, built from a no-argument
        // ZipiMBeanID.
        createInitialContext();
    }

    /**
     * Returns null when the ID has no set yet, for example before its first event is saved or
     * right after a drain.
     */
    public ZipiMBeanEvents getEventsFor(ZipiID zid) {
        log.debug("Getting events for: ", zid);
        storageLock.lock();
        try {
            return eventSets.get(zid);
        } finally {
            storageLock.unlock();
        }
    }

    /**
     * The event is not stored here; addEvent later stops it and decides whether to keep it.
     */
    public ZipiMBeanEvent createEvent(ZipiID zid, String initialStep) {
        log.debug("Creating new event, initial step: ", initialStep);
        ZipiMBeanEvent event = new ZipiMBeanEvent(initialStep, getCurrentTimeInNanos(), getCurrentTimeInMillis());
        eventTracing.handleEventCreated(zid, event);
        return event;
    }

    /**
     * The declared exceptions come from parsing the raw strings into BulkEventParameters when
     * values are malformed or missing.
     */
    public ZipiEvent createBulkEvent(ZipiID zid, String... eventParameters) throws NumberFormatException,
        ArrayIndexOutOfBoundsException {
        return createBulkEvent(zid, new BulkEventParameters(eventParameters));
    }

    /**
     * Returns null and stores nothing when the ID is not logged or the parameters fail the discard
     * threshold check.
     */
    public ZipiMBeanEvent createBulkEvent(ZipiID zid, BulkEventParameters bulkEventParameters) {
        return canBeSaved(bulkEventParameters, zid) ? saveBulkEvent(zid, bulkEventParameters) : null;
    }

    public ZipiEvent createBulkEvent(ZipiID zid, Marker marker) {
        return createBulkEvent(zid, new BulkEventParameters(marker));
    }

    /**
     * The threshold is read from the config on every call, so a change made by the monitor applies
     * to the next event checked.
     */
    private boolean canBeSaved(BulkEventParameters bulkEventParameters, ZipiID zid) {
        return zid.shouldLog() && bulkEventParameters.canBeSaved(zipiConfig.getDiscardThresholdInMillis());
    }

    private boolean canBeSaved(ZipiEvent event, ZipiID zid) {
        return zid.shouldLog() && event.canBeSaved(zipiConfig.getDiscardThresholdInMillis());
    }

    /**
     * Besides storing the event, notifies the current context's earlier timers; unlike addEvent,
     * it does not pop the context.
     */
    private ZipiMBeanEvent saveBulkEvent(ZipiID zid, BulkEventParameters bulkEventParameters) {
        ZipiMBeanEvent bulkEvent = new ZipiMBeanEvent(bulkEventParameters);
        saveEvent(zid, bulkEvent);
        getCurrentContext().notifyPreviousTimers();
        return bulkEvent;
    }

    /**
     * The pop and the timer notice happen whether or not the event was kept, so a discarded event
     * still ends its step.
     */
    public void addEvent(ZipiID zid, ZipiMBeanEvent event) {
        maybeSaveEvent(zid, event);
        getCurrentContext().pop();
        getCurrentContext().getTimer().handleChildEvent(event);
    }

    /**
     * The event is stopped before the check, so it is both judged and stored in its finished
     * state.
     */
    private void maybeSaveEvent(ZipiID zid, ZipiMBeanEvent event) {
        event.stop(getCurrentTimeInNanos(), getCurrentTimeInMillis());
        if (canBeSaved(event, zid)) {
            saveEvent(zid, event);
            eventTracing.handleEventSaved(zid, event);
        }
    }

    /**
     * The stats counter is bumped after the lock is released; reaching the maximum there can make
     * the monitor schedule an extra run.
     */
    private void saveEvent(ZipiID zid, ZipiMBeanEvent event) {
        log.debug("Saving event: ", zid, ", ", event);
        storageLock.lock();
        try {
            getOrCreateEventsFor(zid).add(event);
        } finally {
            storageLock.unlock();
        }
        storageStats.handleEventSaved();
    }

    private ZipiMBeanEvents getOrCreateEventsFor(ZipiID zid) {
        ZipiMBeanEvents events = getEventsFor(zid);
        // Two threads can both see null here; addEventsFor keeps the set that was put first and
        // returns it to both.
        return events != null ? events : addEventsFor(zid);
    }

    /**
     * putIfAbsent runs under the read lock, so the new set lands in the current map and not in one
     * a drain has just swapped out.
     */
    private ZipiMBeanEvents addEventsFor(ZipiID zid) {
        ZipiMBeanEvents events = new ZipiMBeanEvents(zid);
        storageLock.lock();
        try {                       
            ZipiMBeanEvents existing = eventSets.putIfAbsent(zid, events);
            if (existing != null) {
                events = existing;
            }
        } finally {
            storageLock.unlock();
        }
        return events;
    }

    public long getCurrentTimeInNanos() {
        return wallTime.getCurrentTimeInNanos();
    }

    private long getCurrentTimeInMillis() {
        return wallTime.getCurrentTimeInMillis();
    }

    /**
     * Starts the MBean, the tracing and the stats monitor, and clears the calling thread's service
     * name.
     */
    public void initialize() {
        mbean.initialize();
        eventTracing.initialize();
        storageStats.initialize(this);
        setCurrentService(null);
    }

    private void createInitialContext() {
        createContext(new ZipiMBeanID());
    }

    /**
     * Both steps act on shared storage, but the context removal affects only the calling thread.
     */
    public void reset() {
        clearAll();
        clearCurrentContext();
    }

    /**
     * Resets the stats count to zero but, unlike drainEvents, leaves the last collection time as
     * it was.
     */
    public void clearAll() {
        storageLock.lock();
        try {
            eventSets.clear();
            storageStats.handleEventsCleared();
        } finally {
            storageLock.unlock();
        }
    }

    public void clearCurrentContext() {
        log.debug("clearCurrentContext");
        threadContext.remove();
    }

    public String[] getAllZipiIds() {
        storageLock.lock();
        try {
            return toStringArray(eventSets.keySet());
        } finally {
            storageLock.unlock();
        }
    }

    private String[] toStringArray(Set<ZipiID> idSet) {
        List<String> idList = new ArrayList<String>(idSet.size());
        for (ZipiID id : idSet) {
            idList.add(id.toString());
        }
        return idList.toArray(new String[idList.size()]);
    }

    /**
     * A set is found only if the new ZipiMBeanID equals a stored key under equals and hashCode.
     */
    public ZipiMBeanEvents getEventsFor(String id) {
        return getEventsFor(new ZipiMBeanID(id));
    }

    /**
     * The list is a snapshot of the map's values, but the sets in it are the same objects the
     * storage keeps adding to.
     */
    public List<ZipiEvents> getAllEvents() {
        storageLock.lock();
        try {
            List<ZipiEvents> zipiEvents = new ArrayList<ZipiEvents>(eventSets.values());
            return zipiEvents;
        } finally {
            storageLock.unlock();
        }
    }

    public void dump() {
        log.debug("Dumping ZIPI Storage:");
        storageLock.lock();
        try {
            for (Map.Entry<ZipiID, ZipiMBeanEvents> entry : eventSets.entrySet()) {
                dump(entry.getKey(), entry.getValue());
            }
        } finally {
            storageLock.unlock();
        }
    }

    private void dump(ZipiID zid, ZipiMBeanEvents events) {
        log.debug("   Events for ZIPI ID: ", zid);
        events.dump("   ");
    }

    /**
     * Never returns null; ThreadContext.NULL stands for a thread with no context.
     */
    public final ThreadContext getCurrentContext() {
        ThreadContext currentContext = getThreadContext();
        log.debug("getCurrentContext: ", currentContext);
        return currentContext;
    }

    private ThreadContext getThreadContext() {
        ThreadContext context = threadContext.get();
        return context != null ? context : ThreadContext.NULL;
    }

    /**
     * With a null ID, an active context is kept as is; otherwise a context is created from the
     * null ID string.
     */
    public ThreadContext getOrCreateContext() {
        return getContext((String) null);
    }

    /**
     * An active context is always kept, even for a different ID; a mismatch only logs a warning
     * and saves a warning event. Without one, a new context for id replaces the thread's current
     * one.
     */
    public ThreadContext getContext(String id) {
        ThreadContext context = getCurrentContext();
        checkForInvalidContextSwitch(context, id);
        return context.isActive() ? context : createContext(id);
    }

    private void checkForInvalidContextSwitch(ThreadContext context, String id) {
        if (isInvalid(context, id)) {
            logInvalidContextSwitchAttempt(context, id);
        }
    }

    private boolean isInvalid(ThreadContext context, String id) {
        return context.isActive() && !context.isValid(id);
    }

    private void logInvalidContextSwitchAttempt(ThreadContext context, String id) {
        log.warn("Invalid context switch attempt. ID=", id, " on ", context, ". ");
        createWarningEvent(context);
    }

    /**
     * The warning is recorded at the context's current step and goes through maybeSaveEvent, so it
     * may be discarded and it does not pop the context.
     */
    private void createWarningEvent(ThreadContext context) {
        ZipiMBeanEvent warningEvent = createEvent(context.getZipiId(), context.getCurrentStep());
        warningEvent.setAction(ACTION_FOR_INVALID_CONTEXT_SWITCH);
        maybeSaveEvent(context.getZipiId(), warningEvent);
    }

    /**
     * Same rule as the String version; String.valueOf turns a null zid into the text "null" for
     * the validity check.
     */
    public ThreadContext getContext(ZipiID zid) {
        ThreadContext context = getCurrentContext();
        checkForInvalidContextSwitch(context, String.valueOf(zid));
        return context.isActive() ? context : createContext(zid);
    }

    private ThreadContext createContext(String id) {
        return createContext(new ZipiMBeanID(id));
    }

    /**
     * Replaces any context the thread already had.
     */
    private ThreadContext createContext(ZipiID zid) {
        ThreadContext context = new ZipiThreadContext(zid);
        threadContext.set(context);
        log.debug("createContext: ", context);
        return context;
    }

    // Keeps track of the currently running service in thread-local storage.
    public static void setCurrentService(String name) {
        log.debug("setCurrentService: ", name);
        currentService.set(name);
    }

    /**
     * Once a static service is set, every thread sees it; setting it back to null returns each
     * thread to its own value.
     */
    public static String getCurrentService() {
        if (staticService == null)
            return currentService.get();
        return staticService;
    }

    public static void clearCurrentService() {
        currentService.remove();
    }

    /**
     * Looks up this node's URI on the first call and caches it in a static field shared by all
     * instances, until setSrcURI overwrites it.
     */
    public static String getSrcURI() {
        if (srcUri == null) {
            srcUri = NodeID.getSelf().getURI();
        }
        return srcUri;
    }

    public static void setSrcURI(String uri) {
        srcUri = uri;
    }

    /**
     * Does nothing when Zipi is disabled; otherwise each incoming event still faces the same log
     * and threshold checks as a local one.
     */
    public void updateEvents(Collection<ZipiMBeanEvents> eventSets) {
        log.debug("updateEvents");
        if (zipiConfig.isZipiEnabled()) {
            addEventsToStorage(eventSets);
        }
    }

    /**
     * The whole merge holds the read lock so a drain cannot swap maps halfway; stats then get one
     * total for the batch.
     */
    private void addEventsToStorage(Collection<ZipiMBeanEvents> eventSets) {
        storageLock.lock();
        try {
            int nrOfEventsSaved = saveEvents(eventSets);
            storageStats.handleEventsSaved(nrOfEventsSaved);
        } finally {
            storageLock.unlock();
        }
    }

    private int saveEvents(Collection<ZipiMBeanEvents> eventSets) {
        int nrOfEventsSaved = 0;
        for (ZipiMBeanEvents eventSet : eventSets) {
            nrOfEventsSaved += saveEvents(eventSet);
        }
        return nrOfEventsSaved;
    }

    /**
     * Incoming events are merged into the local set with the same ID, which is created if absent.
     */
    private int saveEvents(ZipiMBeanEvents eventSet) {
        int nrOfEventsSaved = 0;

        ZipiMBeanEvents events = getOrCreateEventsFor(eventSet.getZipiID());

        for (ZipiEvent event : eventSet) {
            if (wasAbleToSave(event, events)) {
                nrOfEventsSaved++;
            }
        }
        return nrOfEventsSaved;
    }

    /**
     * Counts only adds that return true, so an event the set refuses is not counted as saved.
     */
    private boolean wasAbleToSave(ZipiEvent event, ZipiMBeanEvents events) {
        if (canBeSaved(event, events.getZipiID())) {
            return events.add(event);
        }
        return false;
    }

    /**
     * Uses the threshold current at call time; the number removed is subtracted from the stats
     * count.
     */
    public void discardShortEvents() {
        log.debug("discardShortEvents");
        storageLock.lock();
        try {
            removeEventsFromStorage(zipiConfig.getDiscardThresholdInMillis());
        } finally {
            storageLock.unlock();
        }
    }

    private void removeEventsFromStorage(int discardThresholdInMillis) {
        int nrOfDiscardedEvents = discardEvents(discardThresholdInMillis);
        storageStats.handleEventsRemoved(nrOfDiscardedEvents);
    }

    private int discardEvents(int discardThresholdInMillis) {
        int nrOfDiscardedEvents = 0;
        for (ZipiMBeanEvents eventSet : eventSets.values()) {
            nrOfDiscardedEvents += eventSet.discardEvents(discardThresholdInMillis);
        }
        return nrOfDiscardedEvents;
    }

    public boolean isEmpty() {
        storageLock.lock();
        try {
            return eventSets.isEmpty();
        } finally {
            storageLock.unlock();
        }
    }

    /**
     * After the swap, new saves go to the fresh map while the caller gets the old sets; stats zero
     * the count and record the collection time inside the swap.
     */
    public Collection<ZipiMBeanEvents> drainEvents() {
        log.debug("drainEvents");

        storageSwapLock.lock();
        ConcurrentHashMap<ZipiID, ZipiMBeanEvents> oldMap;
        try {
            oldMap = eventSets;
            eventSets = new ConcurrentHashMap<ZipiID, ZipiMBeanEvents>();
            storageStats.handleEventsCollected();
        } finally {
            storageSwapLock.unlock();
        }
        return getSerializableCollection(oldMap);

    }

    /**
     * Copies the values into an ArrayList so the caller gets a serializable collection, not a view
     * of the map.
     */
    private Collection<ZipiMBeanEvents> getSerializableCollection(ConcurrentHashMap<ZipiID, ZipiMBeanEvents> map) {
        return new ArrayList<ZipiMBeanEvents>(map.values());
    }

    public static void setStaticService(String service) {
        staticService = service;
    }

    public ZipiMBean getLocalMBean() {
        return mbean;
    }

    public static void setLoggerForTesting(PogoLogger aLog) {
        log = aLog;
    }

    public static void setLogPriority(Priority priority) {
        log.setPriority(priority);
    }

    public int getCurrentNumberOfEvents() {
        return storageStats.getCurrentNumberOfEvents();
    }

    public int getLastIntervalBetweenCollectionsInSecs() {
        return storageStats.getLastIntervalBetweenCollectionsInSecs();
    }

    public int getTimeSinceLastCollectionInSecs() {
        return storageStats.getTimeSinceLastCollectionInSecs();
    }

    /**
     * With a 60-second timeout, this is true if 75 seconds have passed since the last collection,
     * or if the last two collections were 90 seconds apart even when one just happened.
     */
    public boolean hasCollectionTimedOut() {
        int collectionTimeoutInSecs = zipiConfig.getCollectionTimeoutInSecs();
        return getTimeSinceLastCollectionInSecs() >= collectionTimeoutInSecs
            || getLastIntervalBetweenCollectionsInSecs() >= collectionTimeoutInSecs;
    }
}

/*
 * Counts the events held in storage and times the collections that drain them, telling the monitor
 * when the count reaches the configured maximum. Storage calls the handle methods as events are
 * saved, merged, removed, cleared or drained. A drain both zeroes the count and records the
 * collection time, from which the seconds since the last collection and between the last two are
 * derived.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class ZipiStorageStats {

    private static final PogoLogger log = PogoLogger.getLogger();

    private final ZipiWallTime wallTime;
    /**
     * Atomic because saves from many threads increment it without a common lock.
     */
    private final AtomicInteger currentNumberOfEvents = new AtomicInteger();
    /**
     * Zero means no collection has happened yet.
     */
    private long lastCollectionTimeInMillis;
    private int lastIntervalBetweenCollectionsInSecs;
    private final ZipiConfig zipiConfig;
    private final ZipiStorageMonitor storageMonitor;

    public ZipiStorageStats(ZipiWallTime wallTime) {
        this(wallTime, new ZipiStorageMonitor(), ZipiFactory.getConfig());
    }

    public ZipiStorageStats(ZipiWallTime wallTime, ZipiStorageMonitor storageMonitor, ZipiConfig zipiConfig) {
        this.storageMonitor = storageMonitor;
        this.wallTime = wallTime;
        this.zipiConfig = zipiConfig;
    }

    public void initialize(Storage zipiStorage) {
        log.debug("initialize");
        storageMonitor.start(zipiStorage);
    }

    public void handleEventSaved() {
        log.debug("handleEventSaved: currentNumberOfEvents = ", currentNumberOfEvents);
        int newNumberOfEvents = currentNumberOfEvents.incrementAndGet();
        // Fires only on exact equality: with a maximum of 1000, the 1000th save notifies the
        // monitor and the 1001st does not.
        if (newNumberOfEvents == zipiConfig.getMaxEventsAllowed()) {
            storageMonitor.handleMaxEventsReached();
        }
    }

    public void handleEventsCleared() {
        log.debug("handleEventsCleared: currentNumberOfEvents = ", currentNumberOfEvents);
        currentNumberOfEvents.set(0);
    }

    public void handleEventsSaved(int nrOfEvents) {
        log.debug("handleEventsSaved: currentNumberOfEvents = ", currentNumberOfEvents);
        int previousCount = currentNumberOfEvents.get();
        int newCount = currentNumberOfEvents.addAndGet(nrOfEvents);
        // Notifies on crossing the limit: with a maximum of 1000, going from 990 to 1010 notifies,
        // while going from 1010 to 1030 does not.
        checkMaxEventsReached(previousCount, newCount);
    }

    private void checkMaxEventsReached(int previousCount, int newCount) {
        int maxEventsAllowed = zipiConfig.getMaxEventsAllowed();
        if (previousCount < maxEventsAllowed && newCount >= maxEventsAllowed) {
            storageMonitor.handleMaxEventsReached();
        }
    }

    public void handleEventsRemoved(int nrOfEvents) {
        log.debug("handleEventsRemoved: currentNumberOfEvents = ", currentNumberOfEvents, ", removing ",
            nrOfEvents);
        // Nothing stops the count from going below zero if more removals are reported than saves.
        currentNumberOfEvents.addAndGet(0 - nrOfEvents);
    }

    public void handleEventsCollected() {
        log.debug("handleEventsCollected: currentNumberOfEvents = ", currentNumberOfEvents);
        currentNumberOfEvents.set(0);
        updateCollectionTime();
    }

    /**
     * The first collection only records its time; the interval is set from the second collection
     * on.
     */
    private void updateCollectionTime() {
        if (hasLastCollection()) {
            lastIntervalBetweenCollectionsInSecs = getTimeSinceLastCollection();
        }
        lastCollectionTimeInMillis = wallTime.getCurrentTimeInMillis();
    }

    private boolean hasLastCollection() {
        return lastCollectionTimeInMillis > 0L;
    }

    private int getTimeSinceLastCollection() {
        return (int) ZipiWallTime.millisToSecs(wallTime.getCurrentTimeInMillis() - lastCollectionTimeInMillis);
    }

    /**
     * Reports 0 until the first collection.
     */
    public int getTimeSinceLastCollectionInSecs() {
        return hasLastCollection() ? getTimeSinceLastCollection() : 0;
    }

    public int getLastIntervalBetweenCollectionsInSecs() {
        return lastIntervalBetweenCollectionsInSecs;
    }

    public int getCurrentNumberOfEvents() {
        return currentNumberOfEvents.get();
    }
}

/*
 * Periodically tunes the discard threshold in the shared config according to how full storage is.
 * start stores the storage and creates a periodic timer whose interval is the collection timeout,
 * so start must run before stop. Each tick runs handleTimeoutEvent, and ZipiStorageStats can
 * request an extra run through handleMaxEventsReached.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;

public class ZipiStorageMonitor implements PogoTimerOwner {

    private static final PogoLogger log = PogoLogger.getLogger();

    private final TimerFactory timerFactory;
    private final ZipiConfig zipiConfig;
    private Storage zipiStorage;
    private PogoTimer monitorTimer;
    private long monitoringIntervalInMillis;

    public ZipiStorageMonitor() {
        this(ZipiFactory.getConfig(), new TimerFactory());
    }

    public ZipiStorageMonitor(ZipiConfig zipiConfig, TimerFactory timerFactory) {
        this.zipiConfig = zipiConfig;
        this.timerFactory = timerFactory;
    }

    public void start(Storage zipiStorage) {
        log.info("Starting storage monitor");
        this.zipiStorage = zipiStorage;
        monitoringIntervalInMillis = getMonitoringIntervalInMillis();
        monitorTimer = timerFactory.createPeriodicTimer(this, monitoringIntervalInMillis);
    }

    public void stop() {
        monitorTimer.cancel();
    }

    private long getMonitoringIntervalInMillis() {
        return ZipiWallTime.secsToMillis(zipiConfig.getCollectionTimeoutInSecs());
    }

    public void handleTimeoutEvent(Object parameter) throws Exception {
        log.debug("Running storage monitor");
        // Raises the threshold when storage holds events and either collection has timed out or
        // the count has reached the maximum; in every other case, including empty storage, it
        // lowers it.
        if (needsToIncreaseDiscardThreshold()) {
            increaseDiscard();
        } else {
            decreaseDiscard();
        }
    }

    protected boolean needsToIncreaseDiscardThreshold() {
        if (zipiStorage.isEmpty()) {
            return false;
        }
        return zipiStorage.hasCollectionTimedOut() || wasMaxEventReached();
    }

    /**
     * Events are discarded only at the event limit; a timeout alone just raises the threshold for
     * later events.
     */
    private void increaseDiscard() {
        zipiConfig.increaseDiscardThreshold();
        if (wasMaxEventReached()) {
            zipiStorage.discardShortEvents();
        }
    }

    private boolean wasMaxEventReached() {
        return zipiStorage.getCurrentNumberOfEvents() >= zipiConfig.getMaxEventsAllowed();
    }

    private void decreaseDiscard() {
        zipiConfig.decreaseDiscardThreshold();
    }

    /**
     * Requests a one-shot timer for this owner with a zero delay argument, so the limit is handled
     * without waiting for the next periodic tick.
     */
    public void handleMaxEventsReached() {
        log.debug("Max events reached");
        timerFactory.createSingleExecutionTimer(this, 0);
    }
}

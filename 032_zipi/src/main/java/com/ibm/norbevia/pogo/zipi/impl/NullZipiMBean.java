/*
 * Answers every ZipiMBean query as if no events had been collected. Id lists and event collections
 * are empty; counts, times and thresholds are zero; updates and clears are ignored. One instance
 * is shared through getInstance.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiID;

import java.util.Collection;
import java.util.Collections;

/**
 * No-op implementation of ZipiMBean.
 * 
 */
public class NullZipiMBean implements ZipiMBean {

    private static ZipiMBean SINGLETON = new NullZipiMBean();

    public static ZipiMBean getInstance() {
        return SINGLETON;
    }

    protected NullZipiMBean() {
        // Enforce singleton.
    }

    @Override
    public String[] getAllZipiIds() {
        // Returns an empty array rather than null, so callers can loop over the result directly.
        return new String[0];
    }

    @Override
    public ZipiMBeanEvents getEventsFor(String id) {
        // Ignores the requested id and answers with a new holder keyed to ZipiID.NULL, so the
        // result never carries the id that was asked for.
        return new ZipiMBeanEvents(ZipiID.NULL);
    }

    @Override
    public Collection<ZipiMBeanEvents> dumpAllEvents() {
        // Collections.emptyList is immutable, so callers must not try to add to either returned
        // collection.
        return Collections.emptyList();
    }

    @Override
    public Collection<ZipiMBeanEvents> removeAllEvents() {
        return Collections.emptyList();
    }

    @Override
    public void clearAllEvents() {
        // Do nothing.
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public void updateEvents(Collection<ZipiMBeanEvents> newEventsCollection) {
        // Nothing to do.
    }

    @Override
    public int getCurrentNumberOfEvents() {
        return 0;
    }

    @Override
    public int getLastCollectionsIntervalInSecs() {
        return 0;
    }

    @Override
    public int getDiscardThresholdInMillis() {
        return 0;
    }
}

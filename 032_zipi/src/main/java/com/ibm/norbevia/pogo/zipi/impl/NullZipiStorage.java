/*
 * Provides a Storage that keeps nothing. The event factories return new ZipiMBeanEvent objects
 * that are never stored, and addEvent and the maintenance calls drop their input. Lookups return
 * empty collections or new event holders, and every context request yields ThreadContext.NULL.
 * Because nothing is ever stored, isEmpty stays true, and drainEvents, getAllEvents and the
 * counters report nothing. The single instance comes from getInstance.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ThreadContext;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiEvents;
import com.ibm.norbevia.pogo.zipi.ZipiID;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of Storage that performs no actions. It is used when Zipi
 * is disabled. Its local MBean is ZipiMBean.NULL.
 */
public class NullZipiStorage implements Storage {

    private static Storage SINGLETON = new NullZipiStorage();

    public static Storage getInstance() {
        return SINGLETON;
    }

    protected NullZipiStorage() {
        // Enforce singleton.
    }

    @Override
    public ZipiMBeanEvents getEventsFor(ZipiID zid) {
        // Wraps the given id as it is. The String overload instead builds a new ZipiMBeanID from
        // its argument.
        return new ZipiMBeanEvents(zid);
    }

    @Override
    public ZipiMBeanEvent createEvent(ZipiID zid, String initialStep) {
        // Each call returns a new event, and neither zid nor initialStep is applied to it here.
        return new ZipiMBeanEvent();
    }

    /**
     * The declared NumberFormatException and ArrayIndexOutOfBoundsException are never thrown here,
     * because the parameters are never read.
     */
    @Override
    public ZipiEvent createBulkEvent(ZipiID zid, String... eventParameters) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        return new ZipiMBeanEvent();
    }

    @Override
    public ZipiEvent createBulkEvent(ZipiID zid, BulkEventParameters bulkParameters) {
        return new ZipiMBeanEvent();
    }

    @Override
    public ZipiEvent createBulkEvent(ZipiID zid, Marker marker) {
        return new ZipiMBeanEvent();
    }

    /**
     * The event is dropped, so it never appears in getAllEvents, drainEvents or
     * getCurrentNumberOfEvents.
     */
    @Override
    public void addEvent(ZipiID zid, ZipiMBeanEvent zipiMBeanEvent) {
    }

    @Override
    public long getCurrentTimeInNanos() {
        return 0;
    }

    @Override
    public void dump() {
        // Do nothing.
    }

    @Override
    public void initialize() {
        // Do nothing.
    }

    @Override
    public void reset() {
        // Do nothing.
    }

    @Override
    public void clearAll() {
        // Do nothing.
    }

    @Override
    public void clearCurrentContext() {
        // Do nothing.
    }

    @Override
    public String[] getAllZipiIds() {
        return new String[0];
    }

    @Override
    public ZipiMBeanEvents getEventsFor(String id) {
        // Builds a new ZipiMBeanID on every call, so two lookups with the same string return two
        // distinct holders.
        return new ZipiMBeanEvents(new ZipiMBeanID(id));
    }

    @Override
    public List<ZipiEvents> getAllEvents() {
        return Collections.emptyList();
    }

    /**
     * All context accessors ignore their argument and return the shared ThreadContext.NULL.
     */
    @Override
    public ThreadContext getOrCreateContext() {
        return ThreadContext.NULL;
    }

    @Override
    public ThreadContext getContext(String id) {
        return ThreadContext.NULL;
    }

    @Override
    public ThreadContext getContext(ZipiID zid) {
        return ThreadContext.NULL;
    }

    @Override
    public void updateEvents(Collection<ZipiMBeanEvents> newEventsCollection) {
        // Nothing to do;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Collection<ZipiMBeanEvents> drainEvents() {
        return Collections.emptyList();
    }

    /**
     * Pairs this storage with the no-op MBean, so MBean queries made through it also report
     * nothing.
     */
    @Override
    public ZipiMBean getLocalMBean() { return ZipiMBean.NULL; }

    @Override
    public int getCurrentNumberOfEvents() { return 0; }

    @Override
    public int getLastIntervalBetweenCollectionsInSecs() { return 0; }

    @Override
    public ThreadContext getCurrentContext() {
        return ThreadContext.NULL;
    }

    @Override
    public int getTimeSinceLastCollectionInSecs() {
        return 0;
    }

    @Override
    public void discardShortEvents() {
        // Do nothing.
    }

    @Override
    public boolean hasCollectionTimedOut() {
        return false; // NullStorage never times out.
    }
}

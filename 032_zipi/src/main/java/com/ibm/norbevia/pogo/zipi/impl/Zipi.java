/*
 * JMX management bean for ZIPI event storage. initialize registers this object under
 * "com.norbevia:type=ZIPI" on the shared Pogo MBean server. After that, remote calls are forwarded
 * to the storage returned by ZipiFactory. Reads come in two forms: dumpAllEvents leaves events in
 * place, while removeAllEvents drains them. updateEvents pushes events into storage under its own
 * outer timer.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class Zipi implements ZipiMBean {
    
    public static final String ZIPI_OBJECT_NAME = "com.norbevia:type=ZIPI";
    public static final String ZIPI_SERVICE = "zipiService";
    private static final PogoLogger log = PogoLogger.getLogger(); 
    
    /**
     * Any registration failure, including the JMX error for a name that is already registered, is
     * only logged. The bean then stays unreachable over JMX, but the application keeps running.
     */
    public void initialize() {
        try {
            ObjectName zipiObjectName = new ObjectName(ZIPI_OBJECT_NAME);
            log.debug("Registering MBean: ", zipiObjectName);
            getMBeanServer().registerMBean(this, zipiObjectName);
        } catch (Exception e) {
            log.warn("Unable to register ZIPI MBean", e);
        }
    }
    
    private MBeanServer getMBeanServer() {
        return PogoMBeanServer.getInstance().getServer();
    }

    public String[] getAllZipiIds() {
        log.debug("getAllZipiIds");
        return getZipiStorage().getAllZipiIds();
    }

    private Storage getZipiStorage() {
        return ZipiFactory.getStorage();
    }

    public ZipiMBeanEvents getEventsFor(String zipiId) {
        ZipiMBeanEvents zipiMBeanEvents = getZipiStorage().getEventsFor(zipiId);
        log.debug( "getEventsFor: ", zipiId, " = ", zipiMBeanEvents );
        return zipiMBeanEvents;
    }

    public Collection<ZipiMBeanEvents> dumpAllEvents() {
        // Builds the result from a snapshot of IDs taken first. For example, three IDs give a list
        // of three entries in the same order, one per getEventsFor call.
        String[] allZipiIds = getAllZipiIds();
        List<ZipiMBeanEvents> allZipiEvents = new ArrayList<ZipiMBeanEvents>(allZipiIds.length);
        // dumps all events w/o clearing caches
        for (String zipiId : allZipiIds) {
            allZipiEvents.add(getEventsFor(zipiId));
        }
        return allZipiEvents;
    }

    public Collection<ZipiMBeanEvents> removeAllEvents() {
        // Unlike dumpAllEvents, this returns the events and removes them from storage in one
        // storage call.
        return getZipiStorage().drainEvents();
    }

    public void clearAllEvents() {
        getZipiStorage().clearAll();
    }

    public long getCurrentTime() {
        return getZipiStorage().getCurrentTimeInNanos();
    }

    public void updateEvents(Collection<ZipiMBeanEvents> allZipiEvents) {
        // An outer timer tagged with the ZIPI service surrounds the storage update. It is stopped
        // and cleared in finally, so a failing update still ends the timing. The exception is
        // logged and then rethrown to the JMX caller.
        ZipiTimer timer = ZipiAPI.startOuterTimer("ZIPI.UpdateEvents");
        timer.setTargetService(ZIPI_SERVICE);
        try {
            getZipiStorage().updateEvents(allZipiEvents);
        } catch (RuntimeException e) {
            log.warn("Exception", e);
            throw e; // re-throw
        } finally {
            timer.stopAndClear();
        }
    }

    public int getCurrentNumberOfEvents() {
        return getZipiStorage().getCurrentNumberOfEvents();
    }

    public int getLastCollectionsIntervalInSecs() {
        return getZipiStorage().getLastIntervalBetweenCollectionsInSecs();
    }
    
    /**
     * This comes from the configuration, not from storage, unlike the other getters.
     */
    public int getDiscardThresholdInMillis() {
        return ZipiFactory.getConfig().getDiscardThresholdInMillis();
    }
}

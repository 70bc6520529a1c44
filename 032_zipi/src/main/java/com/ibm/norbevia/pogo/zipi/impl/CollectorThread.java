/*
 * Runs one collection pass on its own thread, named after the class's simple name. safeRun sets
 * the storage service name and then blocks in the client's collectAllEvents over the given
 * dispatchers. stopCollection, called from another thread, asks the client to interrupt that pass.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.Collection;

/**
 * Collects events from the given JMX dispatchers on a separate thread
 */
public class CollectorThread extends SafeThread {
    private static final PogoLogger log = PogoLogger.getLogger();

    private final ZipiClient zipiClient;
    private final Collection<JMXDispatcher> jmxDispatchers;

    public CollectorThread(ZipiClient zipiClient,
            Collection<JMXDispatcher> jmxDispatchers) {
        super(getThreadName());
        this.zipiClient = zipiClient;
        this.jmxDispatchers = jmxDispatchers;
    }

    public static String getThreadName() {
        return CollectorThread.class.getSimpleName();
    }

    protected void safeRun() {
        log.debug("Collection started");

        // Set before collection begins, so it is in place throughout collectAllEvents.
        ZipiStorage.setCurrentService("zipiService");

        zipiClient.collectAllEvents(jmxDispatchers);

        log.debug("Collection finished");

    }

    public void stopCollection() {
        log.debug("Stopping collection");
        // The thread itself is not interrupted. Stopping relies entirely on the client ending
        // collectAllEvents.
        zipiClient.interruptCollection();
    }
}

package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.logger.LogEvent;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Abstract base class which defines the logging interfaces.  A trace appender can be used to log a trace to several destinations such as the file system, stdout, etc.
 * 
 */
public abstract class XQELogAppender {
    /**
     * Whether the appender is initialized.
     */
    protected boolean isInitialized = false;

    /**
     * List of queued log events.
     */
    protected final Queue<LogEvent> logEvents = new ConcurrentLinkedQueue<LogEvent>();

    private final Set<ServiceEnumeration> services = new HashSet<ServiceEnumeration>();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private String name;

    /**
     * Constructor with configuration parameters.
     * @param params the configuration parameters.
     */
    public XQELogAppender(final Parameters params) {
        name = params.getString("name", "appender");
    }

    /**
     * @return the name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Queue an event to be logged.
     * @param anEvent the logging event.
     */
    public void addEvent(final LogEvent anEvent) {
        // Put the event in the queue.  
        logEvents.add(anEvent);
    }

    /**
     * Registers a service with this appender.
     * @param e the service to register.
     */
    public final void registerService(final ServiceEnumeration e) {
        lock.writeLock().lock();
        try {
            services.add(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Deregisters a service with this appender.
     * @param e the service to deregister.
     */
    public final void deregisterService(final ServiceEnumeration e) {
        lock.writeLock().lock();
        try {
            services.remove(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @return whether this appender is in use.
     */
    public final boolean isActive() {
        lock.readLock().lock();
        try {
            return !services.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Flushes all current logging events to a list which can be logged.
     * @param currentEvents the current events to log. 
     */
    public void flushEvents(final Queue<LogEvent> currentEvents) {
        // Drains by polling, so events added during the drain may also be moved; each event goes
        // to exactly one caller.
        for (LogEvent e = logEvents.poll(); e != null; e = logEvents.poll()) {
            currentEvents.add(e);
        }
    }

    /**
     * Dumps all the current logged events.
     * @return the logged events.
     */
    public String dumpLogEvents() {
        // Reads the queue without removing anything; the iteration is weakly consistent with
        // concurrent adds.
        String dump = new String();

        for (LogEvent event : logEvents) {
            dump += event.toString() + "\n";
        }
        return dump;
    }

    /**
     * Commits these logging events.
     */
    public abstract void commit();

    /**
     * If the use appender is on.
     * 
     * @return boolean
     */
    public boolean useAppenderIsOn() {
        return false;
    }

    /**
     * If appenders are on for the listed criteria.
     * @param component the component.
     * @param eventGroup the event group.
     * @param level the logging level.
     * @return whether the appenders are on.
     */
    public boolean isOn(final String component, final String eventGroup, final LogLevel level) {
        return false;
    }

    /**
     * Closes this appender.
     */
    public void close() {
        // Subclasses that override close skip this commit unless they call it themselves.
        commit();
        isInitialized = false;
    }
}

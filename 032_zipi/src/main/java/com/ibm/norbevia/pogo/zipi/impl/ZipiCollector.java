/*
 * Drives periodic event collection. start resolves the dispatcher collection, cancels any earlier
 * run, initializes the client when enabled and creates a periodic timer that calls back into
 * handleTimeoutEvent. Each tick launches a CollectorThread only if collection is enabled and the
 * previous thread has finished. A non-null collectorTimer is the running flag. A null dispatcher
 * collection is tolerated and looked up again on later ticks. reconfigure restarts the timer only
 * when the interval has changed, and it manages the cleaner whenever IPA is enabled.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.impl.collector.cleaner.ZipiCollectorCleaner;

import java.util.Collection;

/**
 * This class controls how the ZIPI Collector will collect events and
 * is responsible for starting and stopping the event collection. The configuration
 * is used to determine when and how often to collect events.
 */
public class ZipiCollector implements PogoTimerOwner {
    
    /**
     * Logged at debug level whenever a null dispatcher collection is seen, both at start and on a
     * tick.
     */
    public static final String HessianproxyStatus = "hessianproxy is not started yet";
    private static final PogoLogger log = PogoLogger.getLogger();
    private Collection<JMXDispatcher> jmxDispatchers;
    private final ZipiClient zipiClient;
    private PogoTimer collectorTimer;
    private final ZipiConfig zipiConfig;
    /**
     * Interval the current timer was created with; hasChangedConfiguration compares against it.
     */
    private long currentCollectionIntervalInMillis;
    private TimerFactory timerFactory;
    /**
     * Most recent collection thread; it is replaced only after it is no longer alive.
     */
    private CollectorThread collectorThread;
    /**
     * Stays null until start or reconfigure runs while IPA is enabled.
     */
    private ZipiCollectorCleaner cleaner;
    
    public ZipiCollector() {
        this(new ZipiClient(), ZipiFactory.getConfig(), new TimerFactory());
    }
    
    /**
     * Package-private constructor so the client, config and timer factory can be supplied
     * directly.
     */
    ZipiCollector(ZipiClient zipiClient, ZipiConfig zipiConfig, TimerFactory timerFactory) {
        this.zipiClient = zipiClient;
        this.zipiConfig = zipiConfig;
        this.timerFactory = timerFactory;
    }


    public void start(Collection<JMXDispatcher> jmxDispatchers) {
        log.debug(new Object[]{"start collector, ", zipiConfig});
        // A null dispatcher collection means the proxy is not up yet; the timer is still started
        // and the timer path retries the lookup later.
        isHessianProxyNull(jmxDispatchers);
        this.jmxDispatchers = jmxDispatchers;
        // Stopping first makes a repeated start cancel the earlier timer and shut down the client
        // instead of leaving two timers firing.
        stop();
        initializeZipiClient();
        startTimer();
        // A new cleaner is created on every start while IPA is enabled; the previous one was
        // stopped by the stop call above.
        if (zipiConfig.isIPAEnabled()) {
            cleaner = new ZipiCollectorCleaner();
            cleaner.start();
        }
    }
    
    
    private void startTimer() {
        log.info(new Object[]{"Starting collector"});
        // Runs on every timer start, including each restart triggered by reconfigure.
        zipiConfig.decreaseDiscardThreshold();
        currentCollectionIntervalInMillis = getCollectionIntervalInMillis();
        collectorTimer = timerFactory.createPeriodicTimer(this, currentCollectionIntervalInMillis);
    }
    
    private long getCollectionIntervalInMillis() {
        return ZipiWallTime.secsToMillis(zipiConfig.getCollectionIntervalInSeconds());
        
    }
    
    /**
     * Does nothing to the timer, thread or client when no timer exists, so calling stop twice is
     * harmless.
     */
    public void stop() {
        log.debug(new Object[]{"stop"});
        if (isCollectorTimerRunning()) {
            stopCollector();
        }
        // The cleaner is stopped only while the config still reports IPA enabled.
        if (zipiConfig.isIPAEnabled() && (cleaner != null)) {
            cleaner.stop();
        }
        
    }

    
    public boolean isCollectorTimerRunning() {
        return collectorTimer != null;
    }
    
    /**
     * The timer is cancelled before the thread is stopped, so no new tick can start a collection
     * during teardown; the client is shut down last.
     */
    private void stopCollector() {
        log.info(new Object[]{"Stopping collector"});
        stopCollectionTimer();
        stopCollectionThread();
        shutdownZipiClient();
    }
    
    /**
     * Precondition: collectorTimer is non-null; the only caller checks isCollectorTimerRunning
     * first.
     */
    protected void stopCollectionTimer() {
        collectorTimer.cancel();
        collectorTimer = null;
    }
    
    /**
     * Signals the current thread to stop and returns without waiting for it.
     */
    protected void stopCollectionThread() {
        if (collectorThread != null) {
            collectorThread.stopCollection();
        }
    }

    
    /**
     * Timer callback. When collection is disabled the tick is ignored, but the timer keeps
     * running.
     */
    @Override
    public void handleTimeoutEvent(Object parameter) throws Exception {
        log.debug(new Object[]{"Received timer notification to start collection"});
        if (zipiConfig.isZipiEnabledForCollection()) {
            collectAllEvents();
        }
    }
    
    /**
     * Keeps at most one collection thread; a tick that arrives while a collection is still running
     * is dropped rather than queued.
     */
    protected void collectAllEvents() {
        if (isCollectorThreadRunning()) {
            log.debug(new Object[]{"Previous collection is still running. Ignoring."});
        } else {
            startNewCollectionThread();
        }
    }
    
    /**
     * False both before the first collection and after a thread has finished.
     */
    public boolean isCollectorThreadRunning() {
        return (collectorThread != null) && collectorThread.isAlive();
    }
    
    private void startNewCollectionThread() {
        log.debug(new Object[]{"Starting new collection thread"});
        // Lazy lookup for a start that had no dispatchers; once found, the collection is cached in
        // the field for later ticks.
        if (jmxDispatchers == null) {
            ZipiConfig config = ZipiFactory.getConfig();
                    jmxDispatchers = config.getJMXDispatchers();
            if (isHessianProxyNull(jmxDispatchers)) {
                // when time is up, if hessianproxy has not been started, don't create new collectionthread. 
                return;
            } 
        }
         // Each collection gets a fresh thread, since a finished Thread cannot be restarted.
         collectorThread = new CollectorThread(zipiClient, jmxDispatchers);
         collectorThread.start();
    }
       
    /**
     * Returns null before any collection has been started.
     */
    public Thread.State getThreadState() {
        return collectorThread != null ? collectorThread.getState() : null;
    }
    
    /**
     * For example, changing the interval from 30 to 60 seconds restarts the timer. restartTimer
     * shuts the client down, so the client is initialized again below only if it is enabled both
     * generally and for collection.
     */
    public void reconfigure() {
        if (isCollectorTimerRunning() && hasChangedConfiguration()) {
            restartTimer();
        }
        zipiClient.reconfigure();
        
        if(zipiConfig.isZipiEnabled()) {
            if (zipiConfig.isZipiEnabledForCollection()) {
                zipiClient.initialize();
            }
        }
        if (zipiConfig.isIPAEnabled()) {
            // Creates and starts the cleaner when IPA was enabled after start; the existing or new
            // cleaner is then reconfigured.
            if (cleaner == null) {
                cleaner = new ZipiCollectorCleaner();
                cleaner.start();
            }
            cleaner.reconfigure();
        }   
    }
    
    private void initializeZipiClient() {
        if(zipiConfig.isZipiEnabled()) {
            zipiClient.initialize();
        }
    }
    
    private void shutdownZipiClient() {
        if (zipiConfig.isZipiEnabled()) {
            zipiClient.shutdown();
        }
    }
    
    /**
     * Compares the interval computed from the current config with the one the running timer uses.
     */
    private boolean hasChangedConfiguration() {
        return getCollectionIntervalInMillis() != currentCollectionIntervalInMillis;
    }

    
    private void restartTimer() {
        log.debug(new Object[]{"Restarting collector"});
        stopCollector();
        startTimer();
    }
    
    /**
     * Reads the dispatchers from the current configuration; on a null result the collector still
     * starts and looks the dispatchers up on a later tick.
     */
    public void start() {
         ZipiConfig config = ZipiFactory.getConfig();
         Collection<JMXDispatcher> jmxDispatchers = config.getJMXDispatchers();
         start(jmxDispatchers);
    }
    
    /**
     * Logs and reports a null collection; start ignores the result and proceeds.
     */
    private boolean isHessianProxyNull(Collection<JMXDispatcher> jmxDispatchers) {
        if (jmxDispatchers == null) {
            log.debug(new Object[]{ZipiCollector.HessianproxyStatus});
            return true;
        }
        return false;
    }
    
}

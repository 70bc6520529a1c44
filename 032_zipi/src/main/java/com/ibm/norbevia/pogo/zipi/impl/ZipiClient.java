/*
 * Collects ZIPI events from remote servers over JMX and writes them to the ZIPI database. For each
 * connected JMXDispatcher, collectAllEvents starts an MBeanCollectorThread on a cached pool and
 * hands it the shared queue. It then takes exactly one CollectedMBean from the queue per started
 * collector, writes the collected ones through Servers, and flushes the batch. Expected order:
 * initialize to connect to the database, repeated collectAllEvents calls, and shutdown.
 * interruptCollection may be called from another thread and coordinates through the volatile
 * isCollecting and isInterrupted flags.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.collector.Activities;
import com.ibm.norbevia.pogo.zipi.impl.collector.CollectedMBean;
import com.ibm.norbevia.pogo.zipi.impl.collector.MBeanCollectorThread;
import com.ibm.norbevia.pogo.zipi.impl.collector.Servers;
import com.ibm.norbevia.pogo.zipi.impl.collector.ThreadFactoryImpl;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZipiClient implements PogoTimerOwner {

    /**
     * 1000 * 60 = 60000 ms, the default time interruptCollection waits for a running collection to
     * finish.
     */
    private static final long DEFAULT_TIMEOUT_IN_MILLIS = 1000 * 60;
    private static final PogoLogger staticLog = PogoLogger.getLogger(); 
    private final PogoLogger log; 

    private final ZipiStats stats = new ZipiStats("Total (including DB connection)");
    private final ZipiDatabase zipiDB;
    private final Activities activities;
    /**
     * Not final, because it is built lazily in getServers unless a constructor supplies it.
     */
    private Servers servers;

    private volatile boolean isInterrupted;
    private volatile boolean isCollecting;
    private long interruptionTimeout = DEFAULT_TIMEOUT_IN_MILLIS;
    
    /**
     * Static, so one queue is shared by every ZipiClient instance. Access is guarded by
     * synchronizing on the queue itself, and wait() is used while it is empty.
     */
    private static final LinkedList<CollectedMBean> queue = new LinkedList<CollectedMBean>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactoryImpl("MBeanCollector:"));
    /**
     * The number of collectors started in the current pass. writeEventsToDatabase removes exactly
     * this many entries from the queue.
     */
    private int threadsToWaitFor;

    public ZipiClient() {
        this(new ZipiDatabase());
    }

    /* package */ ZipiClient(ZipiDatabase zipiDB) {
        this( zipiDB, staticLog, new Activities(zipiDB) );
    }

    /* package */ ZipiClient(ZipiDatabase zipiDB, PogoLogger log, Activities activities) {
        this(zipiDB, log, activities, null);
    }

    /* package */ ZipiClient(ZipiDatabase zipiDB, PogoLogger log, Activities activities, Servers servers) {
        // All constructors end here. A null servers argument means the cache is built on first
        // use.
        this.zipiDB = zipiDB;
        this.log = log;
        this.activities = activities;
        this.servers = servers;
    }

    public void collectAllEvents( Collection<JMXDispatcher> jmxDispatchers ) {
        // isCollecting stays true for the whole call so that interruptCollection knows to wait.
        // The finally block clears both flags. An interrupt raised before the call therefore skips
        // that one pass and does not carry over to the next.
        isCollecting = true;
        try {
            if (!isInterrupted()) {
                tryToCollectAllEvents(jmxDispatchers);
            }
        } finally {
            isCollecting = false;
            clearInterrupt();
        }
    }

    protected void tryToCollectAllEvents( Collection<JMXDispatcher> jmxDispatchers ) {
        ZipiTimer timer = ZipiAPI.startTimer("ZIPI.Collection");
        try {
            // Order matters: the SQL count is reset before collection so that logStats reports
            // only this pass, and the connection is checked before any writes. The timer is
            // stopped in finally even if a step throws.
            resetStats();
            checkDatabaseConnection();
            collectEvents(jmxDispatchers);
            logStats();
        } finally {
            timer.stop();
        }
    }

    private void resetStats() {
        zipiDB.resetSqlCount();
    }

    private void checkDatabaseConnection() {
        zipiDB.checkConnection();
    }

    private void collectEvents(Collection<JMXDispatcher> jmxDispatchers) {
        
        // The batch is prepared before any collector starts. The database write and flush happen
        // only after every started collector has been consumed.
        prepareBatch();
        resetThreadsToWaitFor();
                
        for (JMXDispatcher jmxDispatcher : jmxDispatchers) {
            // An interrupt stops new collectors from starting, but collectors already started are
            // still awaited, written and flushed.
            if (!isInterrupted()) {
                tryToCollectEventsFrom(jmxDispatcher);
            }
        }
        
        writeEventsToDatabase();
        
        flushEvents();
    } 

    private void resetThreadsToWaitFor() {
        threadsToWaitFor = 0;
    }

    private void prepareBatch() {
        // A failure here is only logged, and collection goes on without a prepared batch.
        try {
            getServers().prepareBatch();
        } catch (SQLException e) {
            log.warn("Failed to prepareBatch", e);
        }
    }

    private void flushEvents() {
        ZipiTimer timer = ZipiAPI.startTimer("ZIPI.FlushEvents");
        try {
            getServers().flush();
        } catch (SQLException e) {
            log.warn("Failed to flush events", e);
        } finally {
            timer.stop();
        }
    }

    private Servers getServers() {
        // Built once on first use and then reused. hasServerCache reports whether this has
        // happened.
        if (servers == null) {
            servers = new Servers(zipiDB, stats, activities);
        }
        return servers;
    }

    private void tryToCollectEventsFrom(JMXDispatcher jmxDispatcher) {
        
        if (jmxDispatcher.isConnected()) {
            collectEventsFrom(jmxDispatcher);
        } else {
            log.debug("Can't collect events from (disconnected): ", jmxDispatcher.getJmxUrl());
        }
    }

    private void collectEventsFrom(JMXDispatcher jmxDispatcher) {
        // Counted before submission, so each submitted collector adds one expected queue entry.
        threadsToWaitFor++;
        MBeanCollectorThread collectorThread = new MBeanCollectorThread(jmxDispatcher, queue);
        threadPool.execute(collectorThread);
    }

    private void writeEventsToDatabase() {
        // Example: three connected dispatchers give threadsToWaitFor = 3, so three entries are
        // removed, blocking whenever the queue is empty. Disconnected dispatchers were never
        // counted. An InterruptedException is swallowed and the wait resumes.
        for(int count = 0; count != threadsToWaitFor; count++) {
            CollectedMBean mbean = null;
            synchronized(queue) {
                while(queue.isEmpty()){
                    try {
                        log.debug("Queue empty waiting");
                        queue.wait();
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                mbean = queue.removeFirst();
            }
            // Entries that were not collected still count toward the total but are not written.
            if(mbean.isCollected()) {
                writeCollectedMBeanToDatabase(mbean);
            }
        }        
    }

    private void writeCollectedMBeanToDatabase(CollectedMBean mbean) {
        // One timer per server. Failures are logged per entry, so one bad server does not stop the
        // remaining writes.
        ZipiTimer timer = ZipiAPI.startTimer("ZIPI.WriteEventsToDatabase", mbean.getServerName());
        try {
                log.debug("Writing events to database for: ", mbean.getServerName());
                getServers().execute(mbean);
        } catch (Exception e) {
            log.warn("Failed to write events to database", e);
        } finally {
            timer.stop();
        }
    }

    private void connectToDatabase() {
        ZipiTimer timer = ZipiAPI.startTimer("ZIPI.DatabaseConnect");
        timer.setTargetService(Zipi.ZIPI_SERVICE);
        try {
            zipiDB.connectToDb();
        } catch (Exception e) {
            log.warn("Failed to connect to ZIPI database", e);
        } finally {
            timer.stop();
        }
    }

    private void disconnectFromDatabase() {
        ZipiTimer timer = ZipiAPI.startTimer("ZIPI.DatabaseDisconnect");
        timer.setTargetService(Zipi.ZIPI_SERVICE);
        try {
            zipiDB.disconnectFromDb();
        } catch (Exception e) {
            log.warn("Failed to disconnect from ZIPI database", e);
        } finally {
            timer.stop();
        }
    }

    public void initialize() {
        log.debug("initialize");
        clearInterrupt();
        initializeDatabase();
        connectToDatabase();
    }

    protected void initializeDatabase() {
        // Returns quietly if the engine cannot be obtained or is not ready, unless test mode is
        // on. initialize still calls connectToDatabase afterwards.
        PogoEngine pogoEngine = null;
        try {
            pogoEngine = PogoServlet.getPogoEngineStatic();
        } catch (Exception e) {
            log.debug("pogo engine is not ready yet, wait");
        }
        if (pogoEngine == null) {
            return;
        }
        // do nothing if it is too early
        if ( ! ( pogoEngine.getReadyToProcess() || ZipiFactory.getConfig().isInTestMode() ) ) {
            return;
        }
        
        // This uses an outer timer that is stopped and cleared in finally. Initialization errors
        // are logged, not thrown.
        ZipiTimer timer = ZipiAPI.startOuterTimer("ZIPI.Initialization");
        timer.setTargetService(Zipi.ZIPI_SERVICE);
        try {
            log.debug("zipiDB.initialize");
            zipiDB.initialize();
        } catch (Exception e) {
            log.warn("Failed to initialize ZIPI database", e);
        } finally {
            timer.stopAndClear();
        }
    }
    
    private void logStats() {
        // collectionEnded is called first so the logged totals include this pass. The server-level
        // stats follow.
        stats.collectionEnded();
        log.info("Collection stats: ", zipiDB.getSqlCount(), " SQL commands");
        stats.writeToLog();
        getServers().logStats();
    }
    
    public int getEventCount() {
        return stats.getEventCount();
    }
    
    public int getSqlCount() {
        return zipiDB.getSqlCount();
    }

    /* package */ boolean hasServerCache() {
        return servers != null;
    }
       
    /**
     * Sets the flag first so the collection loop stops starting new collectors, then interrupts
     * the servers, which may build the server cache if it does not exist yet. If a collection is
     * running, the caller blocks until it ends or the timeout fires.
     */
    public void interruptCollection() {
        log.debug("interruptCollection");
        isInterrupted = true;
        getServers().interruptCollection();
        
        if (isCollecting) {
            waitForCurrentCollectionToComplete();
        }
    }

    protected void waitForCurrentCollectionToComplete() {
        log.debug("Waiting for current collection to complete");
        // The timer calls handleTimeoutEvent after interruptionTimeout. That clears isCollecting
        // and ends this loop. With the 60000 ms default and 100 ms sleeps, the loop runs about 600
        // times at most.
        PogoTimer timer = new PogoTimer( this, null, interruptionTimeout );
        while( isCollecting ) {
            sleep();
        }
        timer.cancel();
    }

    /**
     * Timeout callback for the PogoTimer started above. Forcing the flag to false lets the
     * interrupting thread continue even if the collection is still stuck.
     */
    public void handleTimeoutEvent(Object parameter) throws Exception {
        log.warn("Timed out waiting for collection to stop. Continuing.");
        isCollecting = false;
    }
    
    protected void sleep() {
        // Polling interval while waiting. An InterruptedException ends only the current sleep.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // nothing to do
        }
    }

    /* package */ boolean isInterrupted() {
        return isInterrupted;
    }

    /**
     * Called at initialization and at the end of every collectAllEvents call.
     */
    protected void clearInterrupt() {
        isInterrupted = false;
    }

    public void shutdown() {
        disconnectFromDatabase();
    }

    public void reconfigure() {
        zipiDB.reconfigure();
    }

    /* package */ void setInteruptionTimeout(long timeout) {
        // Replaces the wait used by waitForCurrentCollectionToComplete. It affects only later
        // interruptions.
        interruptionTimeout = timeout;
    }

}

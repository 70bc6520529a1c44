package com.norbevia.xqe.util.memory;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Java memory monitor
 * This is a singleton class.
 *
 */
public final class MemoryMonitor implements IMemoryMonitor, Runnable, NotificationListener, IMemoryNotificationListener, XQEConfigurationListener {
    
    // The memory monitor thread runs at the highest priority.
    final static int THREAD_PRIORITY = Thread.MAX_PRIORITY;
    
    // Names of the garbage collectors whose heap memory pool is monitored
    final static Set<String> GC_MEMORY_MANAGER = new HashSet<String>() {{
       // Names of the old-generation collectors; the first one found selects the heap pool to
       // watch.
       add("MarkSweepCompact");
       add("PS MarkSweep");
       add("ConcurrentMarkSweep");
       add("G1 Old Generation");
    }};    
  
    
    boolean         memoryMonitorStatistics = false;
    boolean         memoryMonitorNotifications = false;
    
    XQEConfiguration.ConfigurationChangeListener xqeConfigurationListener = null;
    
    final static long HUNDRED = 100;
    
    // The high threshold in bytes.
    final long highThresholdBytes =MemoryStateEnum.HIGH.getPercentThreshold() * Runtime.getRuntime().maxMemory() / HUNDRED;
    // The memory pool bean we're monitoring. 
    MemoryPoolMXBean heapMemoryPoolMXBean = null;;
    // The GC bean we're interested in to get the GC count and utilization.
    GarbageCollectorMXBean garbageCollectorMXBean = null;
    // The previously held count of GC events, 0 if unknown.
    long garbageCollectorCount = 0;
    
    // The last memory notification state and time
    MemoryStateEnum memoryState = MemoryStateEnum.NORMAL;
    /**
     * 0 means no notification has been timed yet; handleNotification then starts timing from the
     * first one.
     */
    long memoryStateTime = 0;
    long addNotificationListenerTime = 0;
    
    // Delay after adding a listener before memory notifications are fired
    static final long ADD_NOTIFICATION_DELAY = 1000;
    
    //singleton implementation
    static MemoryMonitor instance = new MemoryMonitor();
    
    // The singleton instance thread
    Thread thread = null;

    // The number of times initialize has been invoked
    AtomicInteger initialized = new AtomicInteger(0);

    // The thread safe list of listeners.
    ConcurrentLinkedQueue<IMemoryNotificationListener> listeners = new ConcurrentLinkedQueue<IMemoryNotificationListener>();

    // This queue holds pending memory notification state changes.
    ConcurrentLinkedQueue<MemoryNotification> memoryNotificationQueue = new ConcurrentLinkedQueue<MemoryNotification>();
  
    /**
     * The memory usage as reported by the last GC threshold notification. If no such
     * notification has been received, then this will be null.
     */
    volatile MemoryUsage memoryUsageReportedByGC = null;
    
    public static IMemoryMonitor getInstance() {
        return instance;
    }

    private static MemoryMonitor getThisInstance() {
        return instance;
    }

    private MemoryMonitor() {
        // Shutdown hook releases the singleton so the thread stops and the MBean listener is
        // removed.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    getThisInstance().release();
                }
            });

        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The system property overrides the configuration when set
        String memoryMonitorStatisticsString = System.getProperty("general.memoryMonitor.statistics"); 
        // A set system property wins over the configuration value.
        if(memoryMonitorStatisticsString == null){
            memoryMonitorStatistics
                = config.getBooleanProperty("general.memoryMonitor.statistics", false);
        }else{
            memoryMonitorStatistics = Boolean.parseBoolean(memoryMonitorStatisticsString); 
        }
        
        String memoryMonitorNotificationsString = System.getProperty("general.memoryMonitor.notifications"); 
        if(memoryMonitorNotificationsString == null){
            memoryMonitorNotifications
                = config.getBooleanProperty("general.memoryMonitor.notifications", false);
        }else{
            memoryMonitorNotifications = Boolean.parseBoolean(memoryMonitorNotificationsString); 
        }
    
        // Resource monitoring forces notifications on regardless of the settings above.
        if (ResourceMonitor.isEnabled()) {
            memoryMonitorNotifications = true;
        }
       
        // Must run after both flags are set, since the threshold set during initialization reads
        // them.
        initialize();
        
        this.xqeConfigurationListener = config.registerConfigurationListener(this);
    }
  
    public boolean addNotificationListener(IMemoryNotificationListener listener) {
        boolean success = listeners.add(listener);
        if (success) {
            // Suppress notifications right after a listener was added
            addNotificationListenerTime = System.currentTimeMillis();
        }
        return success;
    }

    public boolean removeNotificationListener(IMemoryNotificationListener listener) {
        return listeners.remove(listener);
    }
  
    public MemoryStateEnum getMemoryState() {
        return memoryState;
    }

    public MemoryUsage getMemoryUsageReportedByGC() {
        return memoryUsageReportedByGC;
    }

    /**
     * Thread to handle deferred memory notifications.
     * 
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
        // Loop ends once terminateThread clears thread; a newer thread also makes this one exit.
        while (thread == thisThread) {
            try {
                // Sleep is normally cut short by interrupt from handleNotification; a timeout just
                // re-arms the threshold.
                Thread.sleep(threadSleepTime());
                setMemoryNotificationThreshold(1);
            }
            catch (InterruptedException ex) {
                // Interrupts while thread still points here mean a notification is queued;
                // otherwise it came from terminateThread.
                if (thread == thisThread) {
                    // Dispatch the latest queued memory notification.
                    MemoryNotification memoryNotification = getMemoryNotification();
                    if (isMemoryMonitorStatistics()) {
                        handleNotification(memoryNotification);
                    }
                    if (isMemoryMonitorNotifications()) {
                        for (IMemoryNotificationListener listener : listeners) {
                            try {
                                // Listener failures are swallowed so one listener cannot stop
                                // dispatch to the others or end the thread.
                                listener.handleNotification(memoryNotification);
                            }
                            catch (Throwable t) {
                                // Don't let the user kill us.
                            }
                        }
                    }
                }
                else {
                    // If we're not the thread, then we're done
                    break;
                }
            }
        }
    }

    private long threadSleepTime() {
        // With monitoring off the thread effectively sleeps until interrupted.
        long sleepTime = Long.MAX_VALUE;
        if (isMemoryMonitorEnabled()) {
            // The initial repeat is the NORMAL state interval
            sleepTime = MemoryStateEnum.NORMAL.getTimeThreshold();
        }
        return sleepTime;
    }

    private MemoryNotification getMemoryNotification() {
        MemoryNotification memoryNotification = null;
        MemoryNotification mem = memoryNotificationQueue.poll();
        while (mem != null) {
            memoryNotification = mem;
            mem = memoryNotificationQueue.poll();
        }
        return memoryNotification;
    }
    
    /**
     * Compute memory utilization based on current state of Runtime
     *
     * @return Percent memory utilization based only on current state of Runtime.
     */
    static int getMemoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // Percent of max heap in use. Example: 800 MB allocated, 200 MB free, 1000 MB max gives
        // 60.
        int memoryUsed = (int)(((allocatedMemory - freeMemory) * HUNDRED) / maxMemory);
        return memoryUsed;  
    }   
    
    /**
     * Compute percent memory utilization based on given memory usage.
     *
     * @param memoryUsage  Memory usage
     * @return Percent memory utilization computed as (used/max)*100
     */
    static int getMemoryUsedPct(MemoryUsage memoryUsage) {
        // Throws ArithmeticException when max is 0; getMax returns -1 when undefined, giving a
        // negative percent.
        int memoryUsed = (int)((memoryUsage.getUsed() * HUNDRED) / memoryUsage.getMax());
        return memoryUsed;
    }

    private static MemoryUsage getMemoryUsage(Notification notification) {
        CompositeData compositeData = (CompositeData)notification.getUserData();
        MemoryNotificationInfo memoryInfo = MemoryNotificationInfo.from(compositeData);
        MemoryUsage memoryUsage = memoryInfo.getUsage();
        return memoryUsage;
    }

    private void initialize() {
        // Reference-counted: only the first call sets up beans and thread, and release tears them
        // down when the count returns to 0.
        int newValue = initialized.incrementAndGet();
        if (newValue == 1) {
            initializeBeans();
            initializeThread();
        }
    }

    public void release() {
        int newValue = initialized.decrementAndGet();
        if (newValue == 0) {
            terminateThread();
            terminateBeans();
        }
    }

    private void terminateBeans() {
        try {
            ((NotificationEmitter)ManagementFactory.getMemoryMXBean()).removeNotificationListener(this, null, null);
        }
        catch (ListenerNotFoundException ex) {
            // We're leaving, don't care.
        }
    }
    
    private void terminateThread() {
        // thread is cleared before interrupting so run sees it is no longer current and exits.
        Thread memoryMonitorThread = thread;
        listeners.clear();
        thread = null;
        memoryMonitorThread.interrupt();
    }

    private void initializeThread() {
        thread = new Thread(this, "MemoryMonitor");
        try {
            thread.setPriority(THREAD_PRIORITY);
        }
        catch (SecurityException ex) {
            // Keep the default priority.
        }
        thread.setDaemon(true);
        thread.start();
    }

    private void initializeBeans() {
        // Get the MBeans we're interested in.
        for (GarbageCollectorMXBean gcMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (GC_MEMORY_MANAGER.contains(gcMXBean.getName())) {
                garbageCollectorMXBean = gcMXBean;
                break;
            }
        }
        
        //If we found a GC memory manager, then we know which heap memory pool is collected by that
        //memory manager. We must also guarantee that the memory pool  really is supporting notifications 
        //of recently collected objects
        if (garbageCollectorMXBean != null) {
            // Picks the first heap pool managed by the chosen collector that supports both
            // threshold kinds.
            outer:
            for (MemoryPoolMXBean mpMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
                if (mpMXBean.getType() == MemoryType.HEAP 
                    && mpMXBean.isCollectionUsageThresholdSupported() 
                    && mpMXBean.isUsageThresholdSupported()) {
                    for (String memoryManager : mpMXBean.getMemoryManagerNames()) {
                        if (garbageCollectorMXBean.getName().equals(memoryManager)) {
                            heapMemoryPoolMXBean = mpMXBean;
                            break outer;
                        }
                    }
                }
            }
        }
        
        // Set the threshold on the appropriate memory pool
        if (heapMemoryPoolMXBean != null) {
            // Subscribe to the notification MBean
            NotificationEmitter notificationEmmiter = (NotificationEmitter)ManagementFactory.getMemoryMXBean();
            notificationEmmiter.addNotificationListener(this, null, null);

            // A 1-byte collection threshold fires after nearly every collection of the pool.
            setMemoryNotificationThreshold(1);
        }

    }
    
    // Sets the collection usage threshold of the monitored pool; 0 disables it when monitoring is off
    private boolean setMemoryNotificationThreshold(long threshold) {
        // False when no suitable pool was found or monitoring is off.
        if (heapMemoryPoolMXBean == null) {
            return false;
        }

        if (!isMemoryMonitorEnabled()) {
            // 0 disables collection-usage threshold notifications on the pool.
            threshold = 0;
        }

        heapMemoryPoolMXBean.setCollectionUsageThreshold(threshold);
        return threshold != 0;
    }

    // This method is invoked by the MBean when the collection usage threshold is exceeded.
    public void handleNotification(Notification notification, Object handback) {
        if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
            // Get the current usage and compute the memory state.
            memoryUsageReportedByGC = getMemoryUsage(notification);
            // The state uses the whole runtime heap, not the pool usage from the notification.
            int usedMemoryPercentage = getMemoryUsed();
            MemoryStateEnum memoryStateFromNotification = MemoryStateEnum.fromMemoryLevel(usedMemoryPercentage);
            long timestampFromNotification = notification.getTimeStamp();
            long threshold = 1;
            
            long currentGarbageCollectorCount = garbageCollectorMXBean.getCollectionCount();
            // Do not fire notifications right after a listener was added
            boolean addUpdate = (System.currentTimeMillis() - addNotificationListenerTime) > ADD_NOTIFICATION_DELAY;
            // Only acts when a new collection happened or the state changed, and not within the
            // delay after adding a listener.
            if ((currentGarbageCollectorCount != garbageCollectorCount
                || memoryStateFromNotification != memoryState) && addUpdate) {
                garbageCollectorCount = currentGarbageCollectorCount;
                // Update if the state has changed or the time since the last
                // notification has exceeded the current state's interval.
                boolean update = memoryStateFromNotification != memoryState
                    || ((timestampFromNotification - memoryStateTime) > memoryState.getTimeThreshold());

                // Read once so a concurrent terminateThread cannot null it between the check and
                // interrupt.
                Thread thisThread = thread;
                if (update && thisThread != null) {
                    // Set the initial notification time
                    if (memoryStateTime == 0) {
                        memoryStateTime = timestampFromNotification;
                    }
                    int percUsageReportedByGC = MemoryMonitor.getMemoryUsedPct(memoryUsageReportedByGC);
                    // The notification carries the previous state and its start time so statistics
                    // can credit time to that state.
                    MemoryNotification memoryNotification = new MemoryNotification(memoryStateFromNotification,
                                                                                   timestampFromNotification, memoryState,
                                                                                   memoryStateTime,memoryUsageReportedByGC,percUsageReportedByGC);
                    
                    // Queued before interrupting so the woken thread finds it.
                    memoryNotificationQueue.add(memoryNotification);
                    
                    // The last notification state is now the current state
                    // track the last change and notification time
                    memoryState = memoryStateFromNotification;
                    memoryStateTime = timestampFromNotification;
                    
                    // Wake up the monitor thread to dispatch the notification.
                    thisThread.interrupt();
                    
                    if (memoryStateFromNotification == MemoryStateEnum.NORMAL) {
                        // threshold is computed but the call below always passes 1.
                        threshold = highThresholdBytes;
                    }
                }
            }

            // Re-arm the collection usage threshold.
            setMemoryNotificationThreshold(1);
        }
    }
    
    public void handleNotification(MemoryNotification memoryNotification) {
        // Time spent in the previous state, added to that state's running total.
        long timeDifference = memoryNotification.getTimestamp() - memoryNotification.getPreviousTimestamp();
        memoryNotification.getPreviousMemoryState().updateStatistics(timeDifference);
    }

    static String time() {
        return time(System.currentTimeMillis());
    }

    static String time(long timestamp) {
        // A new formatter per call because SimpleDateFormat is not thread safe.
        return new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(timestamp));
    }
    
    public void configurationChanged(XQEConfigurationEvent event) {
        String eventName = event.getPropertyName();
        if ("general.memoryMonitor.statistics".equals(eventName)) {
            memoryMonitorStatistics = Boolean.parseBoolean((String)event.getPropertyValue());
            if (memoryMonitorStatistics) {
                // If we're turning on stats, reset the timers.
                memoryStateTime = 0;
                memoryState = MemoryStateEnum.NORMAL;
                MemoryStateEnum.resetStatistics();
            }
            // Re-arms or disables the threshold to match the new flags.
            setMemoryNotificationThreshold(1);
        }
        else if ("general.memoryMonitor.notifications".equals(eventName)) {
            memoryMonitorNotifications = Boolean.parseBoolean((String)event.getPropertyValue());
            setMemoryNotificationThreshold(1);
        }
    }
    
    boolean isMemoryMonitorEnabled() {
        return isMemoryMonitorNotifications() || isMemoryMonitorStatistics();
    }
    
    boolean isMemoryMonitorNotifications() {
        return memoryMonitorNotifications;
    }
    
    boolean isMemoryMonitorStatistics() {
        return memoryMonitorStatistics;
    }   
}

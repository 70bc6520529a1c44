/*
 * Watches JVM heap use and switches a shared flag from NORMAL to OVERLOADED when used memory
 * reaches a set share of the maximum heap minus a reserved ballast. Three callers feed
 * setNormalState: heap notifications through handleNotification, a monitor thread that wakes every
 * second, and an optional soft-reference ballast thread. setNormalState logs and queues only real
 * transitions. One high-priority handler thread drains that queue: on overload it frees the
 * ballast, clears caches and cancels registered requests in stages, and on recovery it reserves
 * the ballast again. Static entry points first call isEnabled, which reads every setting once, and
 * then reach the singleton.
 */
package com.norbevia.xqe.util.monitor;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestMetrics;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.JVMUtil;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.memory.MemoryNotification;
import com.norbevia.xqe.util.memory.MemoryNotificationListener;
import com.norbevia.xqe.util.memory.MemoryStateEnum;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Acts as both the heap-notification listener and the MBean registered under MBEAN_NAME. Most
 * settings are static and are filled in once by isEnabled. The ballast, threads, registry and
 * counters live on the singleton instance.
 */
public class ResourceMonitor extends MemoryNotificationListener implements ResourceMonitorMBean, IReleasable
{
    private static final String NEW_LINE = "\n";
    private static final String TAB = "\t";
    private static final String ENTERING_OVERLOADED = "Entering OVERLOADED state (%s)";    
    private static final String ENTERING_NORMAL = "Entering NORMAL state (%s)";
    private static final String FINISHED_CANCELING_NORMAL_STAGE_REACHED =
        "Finished canceling requests due to OVERLOADED state (NORMAL state reached)";
    private static final String FINISHED_CANCELING_NO_MORE_REQUESTS =
        "Finished canceling requests due to OVERLOADED state (No more requests)";
    private static final String MBEAN_NAME = "com.norbevia.xqe:name=Resource Monitor";
    private static final String MB_FORMAT = "%,d MB";
    private static final String NOT_ENOUGH_INITIAL_FREE_MEM = "Cannot allocate %d bytes with only %d bytes of " +
                                                              "initial free memory.";
    private static final String NOT_ENOUGH_MEM = "Cannot allocate %d bytes with only %d bytes of " +
                                                             "free memory. Used memory can not exceed %d bytes.";

    /**
     * The tick for every polling loop here: monitor waits, queue polls, ballast waits and each
     * step of waitForNormalMemory. Periods and delays counted in ticks are therefore seconds.
     */
    private static final long SLEEP_PERIOD = 1000; // 1 sec
    /**
     * Caps the TRACE listing in cancelRegisteredSessions. With 70 candidates the first 50 IDs are
     * printed, followed by "...20 more registered requests.".
     */
    private static final int MAX_REGISTERED_REQUESTS_LOGGED = 50;
    private static final XQELogger LOGGER = ROLAPLog.getLogger("Resources.Monitor");

    /**
     * Starts NORMAL and is changed only through setNormalState, whose getAndSet lets concurrent
     * callers agree on a single transition.
     */
    private AtomicBoolean mNormalState = new AtomicBoolean(true);
    /**
     * Free heap measured by calcFreeMemory during initialize, before the hard ballast is reserved.
     * claimMemoryImpl compares claims against it.
     */
    private long mWarmFreeHeap;
    /**
     * Running total of claimMemory amounts minus releaseMemory amounts.
     */
    private AtomicLong mCurrentClaimedMemory = new AtomicLong(0);
    /**
     * Filled only by the MBean operation artificallyReserveMemoryMB, with one 1 MB array per
     * requested megabyte.
     */
    private ArrayList<byte[]> mArtificallyReservedMemoryBlocks = new ArrayList<byte[]>();

    private static final int MB = 1024 * 1024;
    private static final int BLOCK_SIZE = 10 * MB;
    /**
     * 20 MB. This is both the soft-referenced probe that calcFreeMemory allocates and the
     * reported-free floor below which it stops probing.
     */
    private static final int CALC_MEM_BALLAST_SIZE = 2 * BLOCK_SIZE;
    private BallastMonitorThread ballastThread;
    private OverloadedStateMonitorThread overloadedStateMonitorThread;
    private MemoryStateChangeHandlerThread memoryStateChangeHandlerThread;
    /**
     * Limit used by claimMemoryImpl, as a fraction of the warm free heap. It is separate from
     * mOverloadedMemoryPercentage.
     */
    private static final double NINETY_PERCENT = 0.90;

    private static final boolean DEFAULT_RESOURCE_MONITOR_ENABLED = true;
    /**
     * Null until the first isEnabled call. The volatile reference lets the double-checked locking
     * there see a fully built AtomicBoolean.
     */
    private static volatile AtomicBoolean mEnableResourceMonitor = null;
    private static final boolean DEFAULT_BALLAST_ENABLED = true;
    private static boolean mEnableBallast = DEFAULT_BALLAST_ENABLED;
    private static final boolean DEFAULT_GC_ENABLED = true;
    private static boolean mEnableGC = DEFAULT_GC_ENABLED;
    private static final boolean DEFAULT_MEMORY_COUNTING_ENABLED = false;
    private static boolean mEnableMemoryCounting = DEFAULT_MEMORY_COUNTING_ENABLED;
    private static final boolean DEFAULT_CACHE_CLEARING_ENABLED = false;
    private static boolean mEnableCacheClearing = DEFAULT_CACHE_CLEARING_ENABLED;
    private static final int HUNDRED_PERCENT = 100;
    /**
     * Percentage of the adjusted maximum heap at which isMemoryCritical reports overload.
     * isEnabled reads it within 75 to 100.
     */
    private static int mOverloadedMemoryPercentage = 90;
    /**
     * In bytes, derived in isEnabled from mAjustedMaxMemory and the percentage.
     * checkAvailableMemory rejects any single request of at least this size.
     */
    private static long mOverloadedMemoryThreshold;
    /**
     * Maximum heap minus the hard ballast. All global percentages and used/free figures are taken
     * against this, so the ballast never counts toward the usable heap.
     */
    private static long mAjustedMaxMemory;
    
    public static final String PARAM_ERROR =
        "The value for parameter '%s' - '%s' is not in the range [%d, %d]; the default value '%d' will be used.";
    
    /**
     * Holds the sessions passed to register, and cancelRegisteredSessions asks it for cancellation
     * candidates. It is created in initialize, so it stays null when the monitor is disabled.
     */
    private ResourceMonitorRegistry sessionRegistry;

    /**
     * Volatile so that a list built by reserveHardBallast is published whole to
     * getAdjustedFreeMemory on other threads. It is null while the ballast is released.
     */
    private volatile ArrayList<byte[]> mHardBallast = new ArrayList<byte[]>();
    private static final int MIN_BALLAST_PERCENTAGE = 1;
    private static final int MAX_BALLAST_PERCENTAGE = 10;
    private static final int DEFAULT_BALLAST_PERCENTAGE = 2;
    private static int mBallastPercentage = DEFAULT_BALLAST_PERCENTAGE;
    private static final int HARD_BALLAST_CHUNK_SIZE = MB;

    private static final boolean DEFAULT_BALANCED_GC_ENABLED = true;
    private static boolean mEnableBalancedGC = DEFAULT_BALANCED_GC_ENABLED;
    private static final boolean DEFAULT_ORACLE_JVM_ENABLED = false;
    private static boolean mEnableOracleJVM = DEFAULT_ORACLE_JVM_ENABLED;

    private static final int DEFAULT_GC_ITERATIONS = 1;
    private static final int MIN_GC_ITERATIONS = 1;
    private static final int MAX_GC_ITERATIONS = 10;
    private static int mGCIterations = DEFAULT_GC_ITERATIONS;
    private static final int DEFAULT_GC_RETRY_PERIOD = 120;     // 2 minutes in seconds
    private static final int MIN_GC_RETRY_PERIOD = 10;
    private static final int MAX_GC_RETRY_PERIOD = 3600;
    private static int mGCRetryPeriod = DEFAULT_GC_RETRY_PERIOD;

    private static final int DEFAULT_CANCEL_RAMPUP_PERCENTAGE = 30;
    private static final int MIN_CANCEL_RAMPUP_PERCENTAGE = 1;
    private static final int MAX_CANCEL_RAMPUP_PERCENTAGE = 100;
    private static int mCancelRampupPercentage = DEFAULT_CANCEL_RAMPUP_PERCENTAGE;
    private static final int DEFAULT_CANCEL_DELAY = 10;
    private static final int MIN_CANCEL_DELAY = 1;
    private static final int MAX_CANCEL_DELAY = 600;
    private static int mCancelDelay = DEFAULT_CANCEL_DELAY;
    private static final int DEFAULT_MAX_QUERIES = 100000;
    private static final int MIN_MAX_QUERIES = 1;
    private static final int MAX_MAX_QUERIES = 10000000;
    private static int mMaxQueries = DEFAULT_MAX_QUERIES;

    /**
     * Order of escalation for cancellation: first one request, then a ramp-up share of the rest,
     * then all that remain.
     */
    private enum CancelStage { HEAVIEST, HEAVY, REMAINING }

    /**
     * Bytes of hard ballast, set by isEnabled as a percentage of the maximum heap. It stays zero
     * until then, or when the monitor is disabled.
     */
    private static long mHardBallastSize = 0;

    private static final String IBM_BALANCED = "-Xgcpolicy:balanced";
    private static final String IBM_GENERATIONAL = "-Xgcpolicy:gencon";

    /**
     * Allocates the hard ballast as whole 1 MB arrays, dropping any previous set first so two sets
     * are never held at once. Example: a 4 GiB max heap at 2 percent gives 4294967296 / 100 * 2 =
     * 85899344 bytes. So chunks is 81 and 81 MB is reserved; the remainder below one chunk is not
     * allocated.
     */
    private void reserveHardBallast()
    {
        if (!mEnableBallast)
        {
            return;
        }
        int chunks = (int) (mHardBallastSize / HARD_BALLAST_CHUNK_SIZE);
        // clear the ballast before
        freeHardBallast();

        LOGGER.log(LogLevel.INFO, String.format("Reserving ballast (%s)",
                toMB(chunks * (long) HARD_BALLAST_CHUNK_SIZE)));
        // The list is filled locally and assigned to the volatile field only when complete, so
        // readers never see a partly built ballast.
        ArrayList<byte[]> hardBallast = new ArrayList<byte[]>(chunks);
        for (int i = 0; i < chunks; i++)
        {
            hardBallast.add(i, new byte[HARD_BALLAST_CHUNK_SIZE]);
        }
        mHardBallast = hardBallast;
        LOGGER.log(LogLevel.INFO, "Done reserving ballast");
    }

    /**
     * Used by the handler thread on entering OVERLOADED. Unlike freeHardBallast, it respects the
     * ballast switch and logs.
     */
    private void clearHardBallast()
    {
        if (!mEnableBallast)
        {
            return;
        }
        LOGGER.log(LogLevel.INFO, "Releasing ballast");
        freeHardBallast();
    }

    /**
     * Nulls each slot, clears the list and then drops the field. From then on
     * getAdjustedFreeMemory stops adding mHardBallastSize, since that memory is now really free.
     */
    private void freeHardBallast()
    {
        ArrayList<byte[]> hardBallast = mHardBallast;
        if (hardBallast != null)
        {
            for (int i = 0; i < hardBallast.size(); i++)
            {
                hardBallast.set(i, null);
            }
            hardBallast.clear();
        }
        mHardBallast = null;
    }

    /**
     * Lazily creates the single ResourceMonitor. Its hooks route initialization to initialize and
     * release to release.
     */
    private static SingletonHelper<ResourceMonitor> singletonHelper = new SingletonHelper<ResourceMonitor>()
    {
        @Override
        protected ResourceMonitor newInstance()
        {
            return new ResourceMonitor();
        }
        @Override
        protected void initializeImpl(ResourceMonitor theInstance)
        {
            theInstance.initialize();
        }
        @Override
        protected void releaseImpl(ResourceMonitor theInstance)
        {
            theInstance.release();
        }
    };

    public static ResourceMonitor getInstance()
    {
        return singletonHelper.getInstance();
    }

    public static void releaseInstance()
    {
        singletonHelper.releaseInstance();
    }

    /**
     * Reads every setting once under the class lock and afterwards returns the cached switch. A
     * JVM system property of the same name overrides the XQE configuration, and the
     * standalone-mode flag gives the default for resourceMonitor.enabled. If the switch is off,
     * the method returns before reading anything else. All other settings then keep their
     * defaults, and the derived ballast size, adjusted maximum and threshold stay zero.
     */
    public static boolean isEnabled()
    {
        if (mEnableResourceMonitor == null)
        {
            synchronized(ResourceMonitor.class)
            {
                // Enable the resource monitor by default on stand-alone instances
                if (mEnableResourceMonitor == null)
                {
                    boolean enabledDefault = getBooleanProperty("general.standAloneMode[@enabled]",
                            DEFAULT_RESOURCE_MONITOR_ENABLED);                    
                    mEnableResourceMonitor = new AtomicBoolean(getBooleanProperty("resourceMonitor.enabled",
                                                                                  enabledDefault));
                    if (!mEnableResourceMonitor.get())
                    {
                        return false;
                    }
                    mEnableBalancedGC = getBooleanProperty("resourceMonitor.balancedGCEnabled", 
                                                           DEFAULT_BALANCED_GC_ENABLED);
                    boolean defaultOracleEnabled = false;
                    // The default for resourceMonitor.oracleJVMEnabled is on only when os.name
                    // contains sunos or solaris.
                    String osName = System.getProperty("os.name").toLowerCase();
                    if (osName.indexOf("sunos") >= 0 || osName.indexOf("solaris") >= 0)
                    {
                        defaultOracleEnabled = true;
                    }
                    mEnableOracleJVM = getBooleanProperty("resourceMonitor.oracleJVMEnabled",
                                                          defaultOracleEnabled);
                    // When JVMUtil.isIBMJava is true, only the first -Xgcpolicy argument decides.
                    // gencon keeps the monitor on, balanced needs
                    // resourceMonitor.balancedGCEnabled, and any other policy turns it off. With
                    // no -Xgcpolicy argument the monitor stays on.
                    if (JVMUtil.isIBMJava())
                    {
                        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
                        List<String> jvmArgs = runtimeMXBean.getInputArguments();
                        for (String arg : jvmArgs)
                        {
                            if (arg.indexOf("-Xgcpolicy") >= 0)
                            {
                                if (arg.indexOf(IBM_GENERATIONAL) >= 0)
                                {  // all is fine
                                } 
                                else if (arg.indexOf(IBM_BALANCED) >= 0)
                                {
                                    if (!mEnableBalancedGC)
                                    {
                                        LOGGER.log(LogLevel.ERROR,
                                            "Resource Monitor is disabled because of balanced GC policy");
                                        mEnableResourceMonitor.set(false);
                                    }
                                }
                                else
                                {
                                    LOGGER.log(LogLevel.ERROR,
                                        "Resource Monitor is disabled because of unsupported GC policy");
                                    mEnableResourceMonitor.set(false);
                                }
                                break;
                            }
                        }
                    } 
                    else
                    { // SUN JVMs
                        // On any other JVM the monitor stays on only if
                        // resourceMonitor.oracleJVMEnabled is true. Turning the switch off here
                        // does not stop the remaining settings from being read below.
                        if (!mEnableOracleJVM)
                        {
                            LOGGER.log(LogLevel.ERROR, "Resource Monitor is disabled on Oracle JVM");
                            mEnableResourceMonitor.set(false);
                        }
                    }
                    mEnableBallast = getBooleanProperty("resourceMonitor.ballastEnabled",
                                                        DEFAULT_BALLAST_ENABLED);
                    mEnableGC = getBooleanProperty("resourceMonitor.gcEnabled", DEFAULT_GC_ENABLED);
                    mEnableMemoryCounting =
                        getBooleanProperty("resourceMonitor.memoryCountingEnabled",
                                           DEFAULT_MEMORY_COUNTING_ENABLED);
                    mEnableCacheClearing =
                        getBooleanProperty("resourceMonitor.cacheClearingEnabled",
                                           DEFAULT_CACHE_CLEARING_ENABLED);
                    mOverloadedMemoryPercentage = getIntProperty("resourceMonitor.overloadedPercent",
                                                                 90,
                                                                 75, 100);
                    // Only a value other than the default 90 is passed on to
                    // MemoryStateEnum.adjustRange.
                    if (mOverloadedMemoryPercentage != 90)
                    {
                        MemoryStateEnum.adjustRange(mOverloadedMemoryPercentage);
                    }
                    // getIntProperty range-checks each integer setting. Max queries is 1 to
                    // 10,000,000; cancel delay 1 to 600 ticks; ramp-up 1 to 100 percent; ballast 1
                    // to 10 percent; GC retry 10 to 3,600 ticks; GC iterations 1 to 10.
                    mMaxQueries = getIntProperty("resourceMonitor.maxQueries", DEFAULT_MAX_QUERIES,
                                                 MIN_MAX_QUERIES, MAX_MAX_QUERIES);
                    mCancelDelay = getIntProperty("resourceMonitor.cancelDelay", DEFAULT_CANCEL_DELAY,
                                                  MIN_CANCEL_DELAY, MAX_CANCEL_DELAY);
                    mCancelRampupPercentage =
                        getIntProperty("resourceMonitor.cancelRampupPercentage",
                                       DEFAULT_CANCEL_RAMPUP_PERCENTAGE,
                                       MIN_CANCEL_RAMPUP_PERCENTAGE, MAX_CANCEL_RAMPUP_PERCENTAGE);
                    mBallastPercentage = getIntProperty("resourceMonitor.ballastPercentage",
                                                        DEFAULT_BALLAST_PERCENTAGE,
                                                        MIN_BALLAST_PERCENTAGE, MAX_BALLAST_PERCENTAGE);
                    // Integer byte arithmetic that divides before multiplying. With a 4 GiB heap,
                    // 2 percent ballast and 90 percent overload, the ballast is 85899344 bytes and
                    // the adjusted max is 4209067952. The threshold is then 42090679 * 90 =
                    // 3788161110 bytes.
                    mHardBallastSize = Runtime.getRuntime().maxMemory() / 100 * mBallastPercentage;
                    mAjustedMaxMemory = Runtime.getRuntime().maxMemory() - mHardBallastSize;
                    mOverloadedMemoryThreshold = mAjustedMaxMemory / 100 * mOverloadedMemoryPercentage;
                    mGCRetryPeriod = getIntProperty("resourceMonitor.gcRetryPeriod",
                                                    DEFAULT_GC_RETRY_PERIOD,
                                                    MIN_GC_RETRY_PERIOD, MAX_GC_RETRY_PERIOD);
                    mGCIterations = getIntProperty("resourceMonitor.gcIterations",
                                                   DEFAULT_GC_ITERATIONS,
                                                   MIN_GC_ITERATIONS, MAX_GC_ITERATIONS);
                }
            }
        }
        return mEnableResourceMonitor.get();
    }

    /**
     * Sets up the instance only when isEnabled is true. MBean registration is skipped if the name
     * is already registered, and registration failures are logged and ignored. The registry, warm
     * free heap and both threads must exist before the ballast is reserved and before any
     * transition can reach setNormalState.
     */
    private void initialize()
    {
        if (!isEnabled())
        {
            LOGGER.log(LogLevel.ERROR, "Resource Monitor is disabled");
            return;
        }
        try
        {
            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName(MBEAN_NAME);
            if (!mbs.isRegistered(name))
            {
                mbs.registerMBean(this, name);
            }
        } catch (Throwable ex)
        {
            LOGGER.log(LogLevel.ERROR, ex);
        }

        sessionRegistry = new ResourceMonitorRegistry();
        // Measured before reserveHardBallast, so the ballast memory still counts as free here.
        // With memory counting off, this is simply Runtime.freeMemory.
        mWarmFreeHeap = calcFreeMemory();
        // The handler thread starts first because setNormalState forwards every transition to it,
        // and the monitor thread may call setNormalState within a tick.
        memoryStateChangeHandlerThread = new MemoryStateChangeHandlerThread();
        memoryStateChangeHandlerThread.start();
        overloadedStateMonitorThread = new OverloadedStateMonitorThread();
        overloadedStateMonitorThread.start();
        reserveHardBallast();
        LOGGER.log(LogLevel.ERROR, String.format("Resource Monitor is enabled (ballast = %s, " +
                "ballast percentage = %d, GC in overloaded state = %s, GC retry period = %d, " +
                "GC iterations = %d, memory counting = %s, cache clearing = %s, " +
                "overloaded percentage = %d, balanced GC = %s, Oracle = %s, max queries = %d, " +
                "cancel delay = %d, cancel rampup percentage = %d, ballast size = %s " + 
                "(reduces the max reported JVM memory), %s)",
                onOff(mEnableBallast), mBallastPercentage, onOff(mEnableGC),
                mGCRetryPeriod, mGCIterations, 
                onOff(mEnableMemoryCounting), onOff(mEnableCacheClearing),
                mOverloadedMemoryPercentage, onOff(mEnableBalancedGC), onOff(mEnableOracleJVM),
                mMaxQueries, mCancelDelay, mCancelRampupPercentage, toMB(mHardBallastSize),
                getGlobalMemState()));
    }

    /**
     * Asks the JVM for mGCIterations collections in a row (1 to 10). Each System.gc call is only a
     * request.
     */
    private static void gc()
    {
        LOGGER.log(LogLevel.INFO, "Requesting GC");
        for (int i = 0; i < mGCIterations; i++)
        {
            System.gc();
        }
    }

    /**
     * Wakes every tick to correct a stale OVERLOADED flag. Once nudging is on, it also requests a
     * collection every mGCRetryPeriod ticks.
     */
    private class OverloadedStateMonitorThread extends Thread implements IReleasable
    {
        private volatile boolean keepRunning = true;
        private volatile boolean nudgeGC = false;
        private int nudgeSleepCount;

        OverloadedStateMonitorThread()
        {
            super("ResourceMonitor-CriticalStateMonitorThread");
            setDaemon(true);
        }

        /**
         * Turning nudging on restarts the countdown at the full period, so the first GC comes
         * mGCRetryPeriod seconds after the overload round, not sooner.
         */
        public void setNudgeGC(boolean nudge)
        {
            nudgeGC = nudge;
            if (nudge)
            {
                nudgeSleepCount = mGCRetryPeriod;
            }
        }

        public void run()
        {
            while (keepRunning)
            {
                try {
                    synchronized (this) {
                        wait(SLEEP_PERIOD);
                    }
                } catch (InterruptedException e) { // interrupted exception
                }
                if (!keepRunning) return;
                // if we are in abnormal state, but memory is already normal, it is a strange situation.
                // we indicate this in the log and change the state to normal
                if (!isNormalState() && !isMemoryCritical())
                {
                    LOGGER.log(LogLevel.ERROR, String.format("Memory has reached normal levels before " +
                            "receiving GC notification, changing state to NORMAL (%s)", getGlobalMemState()));
                    // Covers a missed or late recovery. setNormalState queues the NORMAL change,
                    // so the handler thread stops nudging and reserves the ballast again.
                    setNormalState(true);
                }
                // Example with the default period of 120: the counter drops once per tick and
                // reaches zero after about 120 seconds. It is then reset to 120 and a GC is
                // requested if mEnableGC is set, repeating until setNudgeGC(false).
                if (nudgeGC)
                {
                    nudgeSleepCount--;
                    if (nudgeSleepCount == 0)
                    {
                        nudgeSleepCount = mGCRetryPeriod;
                        if (mEnableGC)
                        {
                            LOGGER.log(LogLevel.ERROR, String.format("The server has been in OVERLOADED " +
                                "state for at least %,d sec, requesting garbage collection (%s)",
                                TimeUnit.MILLISECONDS.toSeconds(SLEEP_PERIOD * mGCRetryPeriod),
                                getGlobalMemState()));
                                gc();
                        }
                    }
                }
            }
        }
        /**
         * Clears the flag, notifies to cut the current wait short and joins. An interrupt while
         * joining is swallowed and the method returns without waiting further.
         */
        public void release()
        {
            keepRunning = false;
            try {
                synchronized (this) {
                    notify();
                }
                join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Holds a soft-referenced array of 1 percent of the max heap, capped at 100 MB. When the
     * collector clears it, the reference arrives on ballastQueue and the thread forces OVERLOADED,
     * waits for NORMAL and then allocates a new ballast. Example: a 16 GiB heap gives 171798692
     * bytes, cut to the 104857600-byte cap.
     */
    @SuppressWarnings("unused") // keep the compiler from throwing warnings for ballast
    private class BallastMonitorThread extends Thread implements IReleasable
    {
        private static final long MAX_BALLAST_SIZE = 100 * MB;
        private static final double BALLAST_SIZE_PERCENTAGE = 0.01;
        private SoftReference<byte[]> memoryLimitBallast;
        private ReferenceQueue<byte[]> ballastQueue = new ReferenceQueue<byte[]>();
        private volatile boolean keepRunning = true;
        private long ballastSize;

        BallastMonitorThread()
        {
            super("ResourceMonitor-BallastThread");
            setDaemon(true);
            ballastSize = Math.round(Runtime.getRuntime().maxMemory() * BALLAST_SIZE_PERCENTAGE);
            if (ballastSize > MAX_BALLAST_SIZE)
            {
                ballastSize = MAX_BALLAST_SIZE;
            }
        }

        // this will allow us to check how much the ballast thread would allocate and take its size into account
        public long getBallastSize()
        {
            return ballastSize;
        }

        public void release()
        {
            keepRunning = false;
            try {
                synchronized (this) {
                    notify();
                }
                join();
            } catch (InterruptedException e) {
            }
            // Dropped only after the join, so run can no longer replace it.
            memoryLimitBallast = null;
        }

        /**
         * Returns false instead of throwing when the allocation fails with OutOfMemoryError, so
         * run retries once per tick.
         */
        private boolean acquireBallast()
        {
            try
            {
                memoryLimitBallast = new SoftReference<byte[]>(
                                        new byte[(int) ballastSize], ballastQueue);
                LOGGER.log(LogLevel.ERROR, String.format("Allocated ballast of size %s (%s)",
                        toMB(ballastSize), getGlobalMemState()));
                return true;
            }
            catch (OutOfMemoryError ex)
            {
                LOGGER.log(LogLevel.ERROR, "We ran out of memory when trying to allocate ballast of " +
                                           (ballastSize / MB) + " Mb, but this error and core dump " +
                                           "can be ignored", ex);
                return false;
            }
        }

        /**
         * Loops through three waits. It retries allocation until it succeeds, then polls the queue
         * with a one-tick timeout until the reference is enqueued, then waits tick by tick for
         * NORMAL. Each wait rechecks keepRunning, so release stops it within about a tick.
         */
        public void run()
        {
            if (!isEnabled())
            {
                return;
            }
            while (keepRunning)
            {
                while (acquireBallast() == false)
                {
                    try {
                        synchronized (this) {
                            wait(SLEEP_PERIOD);
                        }
                    } catch (InterruptedException e) { // interrupted exception
                    }
                    if (!keepRunning) return;
                }
                Reference<? extends byte[]> ballast = null;
                while (ballast == null)
                {
                    try {
                        ballast = ballastQueue.remove(SLEEP_PERIOD);
                    } catch (Exception e) {
                    }
                    if (!keepRunning) return;
                }

                LOGGER.log(LogLevel.ERROR, String.format("Ballast was released (%s)", getGlobalMemState()));
                // Clearing of the soft ballast is taken as pressure, so OVERLOADED is set whatever
                // the measured usage. The monitor thread sets NORMAL again once isMemoryCritical
                // is false.
                setNormalState(false);
                while (!isNormalState())
                {
                    try {
                        synchronized (this) {
                            wait(SLEEP_PERIOD);
                        }
                    } catch (InterruptedException e) { // interrupted exception
                    }
                    if (!keepRunning) return;
                }
            }
        }
    }

    /**
     * The sole consumer of state changes: setNormalState enqueues each transition into the
     * unbounded queue and this thread does the heavy work. Notification and monitor callers
     * therefore never wait on cancellation.
     */
    private class MemoryStateChangeHandlerThread extends Thread implements IReleasable
    {
        private volatile boolean keepRunning = true;
        LinkedBlockingQueue<Boolean> normalStateChangeQueue = new LinkedBlockingQueue<Boolean>();

        MemoryStateChangeHandlerThread()
        {
            super("ResourceMonitor-MemoryStateChangeHandlerThread");
            setPriority(Thread.MAX_PRIORITY);
            setDaemon(true);
        }

        public void reportStateChange(boolean toNormal)
        {
            try
            {
                normalStateChangeQueue.put(toNormal);
            } catch (InterruptedException e)
            {
            }
        }

        /**
         * Blocks in one-tick polls until a change arrives, then empties the queue and keeps only
         * the newest value, so a burst of false, true, false is handled as one false. Returns true
         * when stopping, so run exits without acting on an overload.
         */
        private boolean drainQueue()
        {
            Boolean toNormalState;
            do
            {
                toNormalState = null;
                try
                {
                    toNormalState = normalStateChangeQueue.poll(SLEEP_PERIOD, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e)
                {
                }
                if (!keepRunning)
                {
                    return true;
                }
            } while (toNormalState == null);
            // take the latest of any further queued changes without waiting
            Boolean val = null;
            while (true)
            {
                val = normalStateChangeQueue.poll();
                if (val == null)
                {
                    break;
                }
                toNormalState = val;
            }
            return toNormalState;
        }

        /**
         * prevStateNormal holds the last state handled here. On the first overload after NORMAL,
         * it frees the ballast, clears caches and restarts cancellation at HEAVIEST. An overload
         * seen with no NORMAL in between resumes from the stage the previous round returned. On
         * the first NORMAL after overload, it stops GC nudging and reserves the ballast again.
         */
        public void run()
        {
            boolean toNormalState;
            boolean prevStateNormal = true;
            CancelStage cancelStage = CancelStage.HEAVIEST;
            while (keepRunning)
            {
                //process the changes
                toNormalState = drainQueue();
                if (!keepRunning)
                {
                    break;
                }
                if (!toNormalState)
                {
                    if (prevStateNormal)
                    {
                        // first time in the new overloaded state, clear the ballast and all caches
                        clearHardBallast();
                        clearCaches();
                        cancelStage = CancelStage.HEAVIEST;
                    }
                    // Runs on this thread and can sleep up to mCancelDelay ticks per stage, so
                    // queued changes wait until the round ends.
                    cancelStage = cancelRegisteredSessions(cancelStage, prevStateNormal);
                    if (prevStateNormal) //the overloadedStateMonitor will try to GC from now on every n seconds
                    {
                        // Enabled only after the first cancellation round, so the monitor's GC
                        // countdown starts when that round ends.
                        overloadedStateMonitorThread.setNudgeGC(true);
                    }
                } else if (!prevStateNormal)
                {
                    // first time in the normal state clear the overloaded state monitor
                    overloadedStateMonitorThread.setNudgeGC(false);
                    reserveHardBallast();
                }
                prevStateNormal = toNormalState;
            }
        }

        /**
         * Off by default; only resourceMonitor.cacheClearingEnabled makes an overload clear the
         * cube caches.
         */
        private void clearCaches()
        {
            if (mEnableCacheClearing)
            {
                LOGGER.log(LogLevel.INFO, "Clearing caches");
                ROLAPCubeManager.getInstance().clearCaches();
            }
        }

        /**
         * notify does not wake the poll in drainQueue. Stopping therefore takes up to one tick
         * there, or longer while a cancellation round is running.
         */
        public void release()
        {
            keepRunning = false;
            try {
                synchronized (this) {
                    notify();
                }
                join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Does nothing when the monitor is disabled, since initialize created nothing then. Otherwise
     * it calls the base release first, stops and joins each helper thread, and unregisters the
     * MBean, logging rather than throwing any JMX failure.
     */
    public void release()
    {
        if (!isEnabled())
        {
            return;
        }
        super.release();
        if (ballastThread != null)
        {
            ballastThread.release();
            ballastThread = null;
        }
        if (overloadedStateMonitorThread != null)
        {
            overloadedStateMonitorThread.release();
            overloadedStateMonitorThread = null;
        }
        if (memoryStateChangeHandlerThread != null)
        {
            memoryStateChangeHandlerThread.release();
            memoryStateChangeHandlerThread = null;
        }
        try
        {
            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName(MBEAN_NAME);
            if (mbs.isRegistered(name))
            {
                mbs.unregisterMBean(name);
            }
        } catch (Throwable ex)
        {
            LOGGER.log(LogLevel.ERROR, ex);
        }
    }

    public boolean isNormalState()
    {
        return mNormalState.get();
    }

    /**
     * For MBean use only
     */
    public boolean getNormalState()
    {
        return isNormalState();
    }

    public void setNormalState(boolean isNormal)
    {
        // getAndSet makes repeated or concurrent calls with the same value no-ops, so each
        // transition is logged and queued exactly once. It relies on the handler thread that
        // initialize creates.
        boolean prevValue = mNormalState.getAndSet(isNormal);
        if (prevValue != isNormal)
        { // print the appropriate message only if it's a state change
            if (isNormal)
            {
                LOGGER.log(LogLevel.ERROR, String.format(ENTERING_NORMAL, getGlobalMemState()));
            }
            else
            {
                LOGGER.log(LogLevel.ERROR, String.format(ENTERING_OVERLOADED, getGlobalMemState()));
            }
            memoryStateChangeHandlerThread.reportStateChange(isNormal);
        }
    }

    /**
     * Updates the state from the current memory level; the state change itself
     * is handled by the memory state change handler thread.
     */
    @Override
    public void handleNotification(MemoryNotification memoryNotification)
    {
        if (!isEnabled())
        {
            return;
        }
        MemoryStateEnum memState = memoryNotification.getMemoryState();
        if (LOGGER.isOn(LogLevel.INFO))
        {
            String notificationDetail = "";
            if (LOGGER.isOn(LogLevel.TRACE))
            {
                notificationDetail = String.format("('%s', %s)", memState.toString(),
                        getNotifMemState(memoryNotification.getMemoryUsage()));
            }
            LOGGER.log(LogLevel.INFO, String.format("Memory notification received (%s) %s", getGlobalMemState(),
                notificationDetail));
        }

        // The decision uses this monitor's own heap figures through isMemoryCritical. The state
        // carried by the notification is only logged, at TRACE.
        if (isMemoryCritical())
        {
            setNormalState(false);
        }
        else
        {
            setNormalState(true);
        }
    }

    /**
     * Integer percentage, truncated toward zero: 3,700 of 4,000 MB gives 92. maxMemory must be
     * non-zero.
     */
    private static long calcPercentage(long memory, long maxMemory)
    {
        return memory * 100 / maxMemory;
    }

    /**
     * Cancels registered requests in escalating stages and returns the stage to resume from. A
     * repeat round with an empty registry returns at once. Stages fall through in one call:
     * HEAVIEST cancels the first candidate and waits up to mCancelDelay ticks, HEAVY cancels a
     * ramp-up share and waits again, and REMAINING cancels the rest. Reaching NORMAL or running
     * out of candidates ends the round early.
     */
    private CancelStage cancelRegisteredSessions(CancelStage cancelStage, boolean prevStateNormal)
    {
        if (!prevStateNormal && sessionRegistry.size() == 0)
        {
            return cancelStage;
        }
        List<SessionContext> sessions = sessionRegistry.getSessionsToCancelRequest(
            CancelRequestSelectionMethod.MULTIPLE_METRICS);

        LOGGER.log(LogLevel.ERROR, String.format(
            "Canceling requests due to OVERLOADED state (%d requests available)", sessions.size()));
        if (LOGGER.isOn(LogLevel.TRACE) && sessions.size() > 0)
        {
            StringBuilder sessionsStr = new StringBuilder();
            sessionsStr.append("Registered requests: ");
            for (int i = 0; i < sessions.size(); i++)
            {
                if (i < MAX_REGISTERED_REQUESTS_LOGGED)
                {
                    sessionsStr.append(NEW_LINE).append(sessions.get(i).getIDSString());
                }
                else
                {
                    sessionsStr.append(NEW_LINE).append(String.format("...%d more registered requests.",
                        sessions.size() - i));
                    break;
                }
            }
            LOGGER.log(LogLevel.TRACE, sessionsStr.toString());
        }
        // Candidate order comes from the registry's MULTIPLE_METRICS selection; the first entry is
        // treated as the heaviest.
        if (cancelStage == CancelStage.HEAVIEST)
        {
            cancelStage = CancelStage.HEAVY;
            if (sessions.isEmpty())
            {
                LOGGER.log(LogLevel.ERROR, FINISHED_CANCELING_NO_MORE_REQUESTS);
                // Returning HEAVIEST means the next round starts over with a single cancellation.
                return CancelStage.HEAVIEST;
            }
            // remove(0) takes the candidate off the list, so later stages never cancel it a second
            // time.
            SessionContext session = sessions.remove(0);
            LOGGER.log(LogLevel.ERROR, "Canceling the heaviest request");
            cancelSession(session);
            if (waitForNormalMemory())
            {
                LOGGER.log(LogLevel.ERROR, FINISHED_CANCELING_NORMAL_STAGE_REACHED);
                return CancelStage.HEAVY;
            }
        }
        if (cancelStage == CancelStage.HEAVY)
        {
            cancelStage = CancelStage.REMAINING;
            long selectedCount = 0;
            // Example: 20 candidates left at 30 percent gives round(20 / 100 * 30) = 6 cancelled.
            // A lone candidate is always taken. With 3 candidates at 1 percent the share rounds to
            // 0, and the round ends as if none were left.
            if (sessions.size() > 1)
            {
                selectedCount = Math.round((double) sessions.size() / 100 * mCancelRampupPercentage);
            }
            else
            {
                selectedCount = sessions.size();
            }
            if (selectedCount == 0)
            {
                LOGGER.log(LogLevel.ERROR, FINISHED_CANCELING_NO_MORE_REQUESTS);
                return CancelStage.HEAVIEST;
            }
            ArrayList<SessionContext> selectedSessions = new ArrayList<SessionContext>();
            for (int i = 0; i < selectedCount; i++)
            {
                selectedSessions.add(sessions.remove(0));
            }

            LOGGER.log(LogLevel.ERROR, String.format("Canceling top %d%% of remaining requests (%d of %d)",
                mCancelRampupPercentage, selectedSessions.size(), selectedSessions.size() + sessions.size()));
            for (SessionContext sessionContext : selectedSessions)
            {
                cancelSession(sessionContext);
                // Only the flag is checked here, with no sleep, because other threads update it
                // while cancellations proceed.
                if (isNormalState())
                {
                    LOGGER.log(LogLevel.ERROR, FINISHED_CANCELING_NORMAL_STAGE_REACHED);
                    return cancelStage;
                }
            }
            if (waitForNormalMemory())
            {
                LOGGER.log(LogLevel.ERROR, FINISHED_CANCELING_NORMAL_STAGE_REACHED);
                return cancelStage;
            }
        }
        if (cancelStage == CancelStage.REMAINING)
        {
            LOGGER.log(LogLevel.ERROR, String.format("Canceling %d remaining requests", sessions.size()));
            for (SessionContext sessionContext : sessions)
            {
                cancelSession(sessionContext);
                if (isNormalState())
                {
                    LOGGER.log(LogLevel.ERROR, FINISHED_CANCELING_NORMAL_STAGE_REACHED);
                    return cancelStage;
                }
            }
        }
        // Reached when every candidate was cancelled without reaching NORMAL. Returning REMAINING
        // means a later round cancels every candidate then present.
        LOGGER.log(LogLevel.ERROR,
            "Finished canceling requests due to OVERLOADED state (NORMAL state not yet reached)");
        return cancelStage;
    }

    /**
     * Sleeps one tick at a time for up to mCancelDelay ticks (10 by default, so about 10 seconds).
     * Returns true as soon as the flag shows NORMAL; interrupts are ignored.
     */
    private boolean waitForNormalMemory()
    {
        for (int i = 0; i < mCancelDelay; i++)
        {
            try {
                Thread.sleep(SLEEP_PERIOD);
            } catch (InterruptedException e) {
            }
            if (isNormalState())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a metrics summary only when the request has an environment, then asks the session's
     * cancelable-request registry to cancel the request for the resource monitor. A positive
     * result counts as success. A missing registry or any exception leaves the result at 0, so the
     * failure message is logged.
     */
    private void cancelSession(SessionContext sessionContext)
    {
        String requestID = sessionContext.getRequestID();
        String sessionID = sessionContext.getIDSString();
        String requestMetricStr = "";
        RequestEnvironment reqEnv = sessionContext.getRequestEnvironment();
        if (reqEnv != null)
        {
            RequestMetrics reqMetrics = reqEnv.getRequestMetrics();
            BigInteger biggestSetSize = reqMetrics.getBiggestSetSize();
            long cubeletsValueCount = reqMetrics.getCubeletsValueCount();

            long duration0 = 0; // elapsed time of the request timer
            HighPrecisionStopWatch timer0 = reqMetrics.getRequestTimer();
            if (timer0 != null)
            {
                duration0 = timer0.getElapsedTimeInMilliseconds();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(NEW_LINE).append("Report name: ").append(sessionContext.getReportName());
            sb.append(NEW_LINE).append("Request metrics used:");
            sb.append(NEW_LINE).append(TAB).append("Biggest set size: ").
                append(biggestSetSize.toString());
            String format = NEW_LINE +  TAB + "%s: %d";
            sb.append(String.format(format, "Number of values added to cubelets", cubeletsValueCount));
            sb.append(String.format(format, "Request duration (ms)", duration0)).append(NEW_LINE);
            requestMetricStr = sb.toString();
        }

        LOGGER.log(LogLevel.ERROR, "Attempting to cancel request "+ sessionID);
        int cancelResult = 0;
        try
        {
            CancelableRequestRegistry cancelableRequestRegistry = sessionContext.getCancelableRequestRegistry();
            if (null == cancelableRequestRegistry)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                              "null == cancelableRequestRegistry");
            }
            cancelResult = cancelableRequestRegistry.cancel(requestID, CancelRequestSourceEnum.RESOURCE_MONITOR);            
        } catch (Throwable e)
        {
            LOGGER.log(LogLevel.ERROR, "Unabled to issue cancel command for request  "
                    + sessionID + requestMetricStr);
            LOGGER.log(LogLevel.ERROR, e);
        }
        if (cancelResult > 0)
        {
            LOGGER.log(LogLevel.ERROR, "Successfully issued cancel command for request "
                     + sessionID + requestMetricStr);
        } else
        {
            LOGGER.log(LogLevel.ERROR, "Unabled to issue cancel command for request "
                    + sessionID + requestMetricStr);
        }
    }

    /**
     * Sessions are recorded only when enabled, because the registry exists only then.
     */
    public static void register(SessionContext sessionContext)
    {
        if (!isEnabled())
        {
            return;
        }
        getInstance().registerImpl(sessionContext);
    }

    private void registerImpl(SessionContext sessionContext)
    {
        sessionRegistry.register(sessionContext);
    }

    /**
     * With memory counting off, returns Runtime.freeMemory. Otherwise, if at least 20 MB is free,
     * it holds a soft 20 MB probe and allocates 10 MB blocks until reported free drops below 20 MB
     * or the probe is cleared. It returns blocks plus remaining free, plus the probe if still
     * held. Example: 100 MB free, the probe leaves 80, seven blocks leave 10, so 70 + 10 + 20 =
     * 100 MB.
     */
    public static long calcFreeMemory()
    {
        if (!mEnableMemoryCounting)
        {
            return Runtime.getRuntime().freeMemory();
        }
        if (Runtime.getRuntime().freeMemory() < CALC_MEM_BALLAST_SIZE)
        {
            return Runtime.getRuntime().freeMemory();
        }
        
        SoftReference<byte[]> ballast = new SoftReference<byte[]>(new byte[CALC_MEM_BALLAST_SIZE]);
        ArrayList<byte[]> used = new ArrayList<byte[]>();
        long usedMemory = 0;
        boolean ballastFreed;
        long reportedFree;

        // allocate blocks until the free memory runs low or the soft-referenced ballast is collected
        do {
            int allocSize = BLOCK_SIZE;
            used.add(new byte[allocSize]);
            usedMemory += allocSize;

            //read the state for the ballast before asking for the free memory, so if it comes 
            //back with available memory, we know whether the ballast had to be allocated from the
            //free heap.
            ballastFreed = ballast.get() == null;
            reportedFree = Runtime.getRuntime().freeMemory();
        } while (reportedFree >= CALC_MEM_BALLAST_SIZE && !ballastFreed); 

        ballast = null; //release the ballast right away so the next call to calcFreeMemory also has 
                        // reliable information
                        
        //1. we stopped because we got to the end of free memory
        //  -> usedMemory *does not* contain the CALC_MEM_BALLAST_SIZE
        //2. we stopped because the ballast was released
        //  -> usedMemory *DOES* contain the CALC_MEM_BALLAST_SIZE
        if (!ballastFreed) usedMemory += CALC_MEM_BALLAST_SIZE;                
        usedMemory += reportedFree;
        // Dropping the blocks lets the memory taken by probing be reclaimed before callers act on
        // the estimate.
        used.clear();
        used = null;

        return usedMemory;
    }

    /**
     * Truncates to whole MiB with digit grouping, so 1,572,863 bytes prints "1 MB".
     */
    public static String toMB(long memory)
    {
        return String.format(MB_FORMAT, memory / MB);
    }

    /**
     * Returns true to admit a request and false to reject it; always true when disabled.
     */
    public static boolean beginRequest(String reqType, SessionContext sessionContext)
    {
        if (!isEnabled())
        {
            return true;
        }
        return getInstance().beginRequestImpl(reqType, sessionContext);
    }

    private boolean beginRequestImpl(String reqType, SessionContext sessionContext)
    {
        // Only execute, validate and Metadata are refused while OVERLOADED. The match is exact and
        // case-sensitive, and any other request type passes.
        if ((!getNormalState()) && (reqType.equals("execute") || reqType.equals("validate") ||
                                           reqType.equals("Metadata")))
        {
            LOGGER.log(LogLevel.ERROR, "Rejecting request "
                                            + sessionContext.getIDSString() +
                                       " because the system is in OVERLOADED state");
            return false;
        }
        return true;
    }

    public static void endRequest(SessionContext sessionContext)
    {
        if (!isEnabled())
        {
            return;
        }
        getInstance().endRequestImpl(sessionContext);
    }

    private void endRequestImpl(SessionContext sessionContext)
    {
    }

    /**
     * Reserves mem bytes against the warm free heap. The request ID plays no part in the
     * accounting.
     */
    public static void claimMemory(String reqId, long mem) {
        if (!isEnabled()) return;
        getInstance().claimMemoryImpl(reqId, mem);
    }

    /**
     * The claim is added before the check, so concurrent claims count each other. If the total
     * reaches 90 percent of the warm free heap, the claim is undone and an exception thrown.
     * Example: warm free 1,000 MB, 850 MB claimed, claiming 60 MB gives 0.91, so the 60 MB is
     * released and the call fails.
     */
    private void claimMemoryImpl(String reqId, long mem) {
        long claimedMemory = mCurrentClaimedMemory.addAndGet(mem);
        long initialFreeMemory = getInitialFreeHeap();
        double percentUsed = (new Double(claimedMemory)) / (new Double(initialFreeMemory));
        // if we try to allocate more than 90% of the initial free memory
        // refuse and throw an exception
        if (percentUsed >= NINETY_PERCENT) {
            // The claim is already undone here, so callers of a failed claim must not release it
            // again.
            releaseMemory("", mem);
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          String.format(NOT_ENOUGH_INITIAL_FREE_MEM,
                                                        claimedMemory, initialFreeMemory));
        }
    }

    public static void releaseMemory(String reqId, long mem) {
        if (!isEnabled()) return;
        getInstance().releaseMemoryImpl(reqId, mem);
    }

    private void releaseMemoryImpl(String reqId, long mem) {
        mCurrentClaimedMemory.addAndGet(-mem);
    }

    private long getInitialFreeHeap()
    {
        return mWarmFreeHeap;
    }

    /**
     * For MBean use only
     */
    public String getInitialFreeMemory() {
        return toMB(getInitialFreeHeap());
    }

    /**
     * For MBean use only
     */
    public String getCurrentClaimedMemory() {
        return toMB(mCurrentClaimedMemory.get());
    }

    /**
     * For MBean use only
     */
    public void artificallyReserveMemoryMB(int mem) {
        // Any earlier reservation is dropped first, so the call sets rather than adds to the
        // reservation, and 0 releases it all.
        mArtificallyReservedMemoryBlocks.clear();
        mArtificallyReservedMemoryBlocks.ensureCapacity(mem);
        for (int i = 0; i < mem; i++) {
            mArtificallyReservedMemoryBlocks.add(new byte[MB]);
        }
    }

    /**
     * For MBean use only
     */
    public void cancelRequest(String reqID)
    {
    }

    /**
     * For MBean use only
     */
    public String estimateFreeMemory() {
        return toMB(calcFreeMemory());
    }

    /**
     * For MBean use only
     */
    public String getJVMMemorySize() {
        return toMB(Runtime.getRuntime().maxMemory());
    }

    /**
     * For MBean use only
     */
    public String getJVMFreeMemory() {
        return toMB(Runtime.getRuntime().freeMemory());
    }

    /**
     * For MBean use only
     */
    public String getArtificallyReservedMemory() {
        // One block per megabyte, so the block count is the reserved size in MB.
        return String.format("%,d MB", mArtificallyReservedMemoryBlocks.size());
    }

    /**
     * Never returns false: the result is either true or an exception when a single request of mem
     * bytes reaches mOverloadedMemoryThreshold. The message reports the raw maximum heap, not the
     * adjusted one.
     */
    public static boolean checkAvailableMemory(long mem) throws XQERuntimeException
    {
        if (!isEnabled())
        {
            return true; //if not enabled, everything is ok with us!
        }
        if (mem >= mOverloadedMemoryThreshold)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          String.format(NOT_ENOUGH_MEM, mem, Runtime.getRuntime().maxMemory(),
                                                        mOverloadedMemoryThreshold));
        }
        return true;
    }

    /**
     * A count equal to mMaxQueries is allowed; one more throws.
     */
    public static boolean checkNumberOfDBQueries(int numberOfQueries) throws XQERuntimeException
    {
        if (!isEnabled())
        {
            return true; //if not enabled, everything is ok with us!
        }
        if (numberOfQueries > mMaxQueries)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_MaxNumberOfSQLQueriesExcedded,
                                          numberOfQueries, mMaxQueries);
        }
        return true;
    }

    private static String onOff(boolean val)
    {
        if (val)
        {
            return "on";
        }
        return "off";
    }

    /**
     * Figures come from the notification's own usage, with free taken as max minus used, unlike
     * getGlobalMemState.
     */
    private static String getNotifMemState(MemoryUsage memUsage)
    {
        return String.format("notification heap info: max %s, used %s (%d%%), free %s (%d%%)",
            toMB(memUsage.getMax()), toMB(memUsage.getUsed()),
            calcPercentage(memUsage.getUsed(), memUsage.getMax()),
            toMB(memUsage.getMax() - memUsage.getUsed()),
            calcPercentage(memUsage.getMax() - memUsage.getUsed(), memUsage.getMax()));
    }

    /**
     * Percentages are taken against the adjusted maximum, with free memory from
     * getGlobalFreeMemory.
     */
    private String getGlobalMemState()
    {
        long freeMem = getGlobalFreeMemory();
        return String.format("heap size %s, used %s (%d%%), free %s (%d%%)", toMB(mAjustedMaxMemory),
                             toMB(mAjustedMaxMemory - freeMem),
                             calcPercentage(mAjustedMaxMemory - freeMem, mAjustedMaxMemory),
                             toMB(freeMem),
                             calcPercentage(freeMem, mAjustedMaxMemory));
    }

    /**
     * A null query context is treated as non-interactive with an empty query name. Interactive
     * queries use their own limit and message key.
     */
    public static void checkMaxSetSize(long actualSize, QueryContext queryContext,
                                       IMessageKey.Param3 messageKey)
        throws XQERuntimeException
    {
        String queryName = null;
        boolean isInteractive = false;
        if (queryContext != null) {
            queryName = queryContext.getQueryName() ;
            isInteractive = queryContext.isInteractive();            
        } else {
            queryName = "";
        }
        if (isInteractive) {
            checkInteractiveSetSize(actualSize, queryName);            
        } else {
            checkMaxSetSize(actualSize, queryName, messageKey);
        }
    }

    /**
     * The limit is 10 to the configured order: default 8, 0 disables the check, and values outside
     * 0 to 10 are a configuration error. Example: at order 8, 250,000,000 exceeds 100,000,000, and
     * the reported magnitude is round(8.398 * 10) / 10 = 8.4.
     */
    private static void checkMaxSetSize(long actualSize, String queryName, IMessageKey.Param3 messageKey)
        throws XQERuntimeException
    {
        XQEConfiguration configuration =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        Integer maxCrossjoinOrderOfMagnatude = configuration.getIntegerProperty("qsMaxCrossjoinOrderOfMagnitude",
                                                                                8);
        // Zero is a special case that indicates no test is necessary.
        if(0 == maxCrossjoinOrderOfMagnatude)
        {
            return;
        }
        if (maxCrossjoinOrderOfMagnatude < 0 || maxCrossjoinOrderOfMagnatude > 10)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMaxCrossjoinSetting);
        }
	    if (actualSize > Math.pow(10, maxCrossjoinOrderOfMagnatude))
	    {
	        throw new XQERuntimeException(messageKey, queryName, maxCrossjoinOrderOfMagnatude,
                Math.round(Math.log10(actualSize) * 10) / 10.0);
	    }
	}

    /**
     * Same rules as the non-interactive check, with a default order of 5, so anything above
     * 100,000 fails. The message carries the actual size and the limit rather than orders of
     * magnitude.
     */
    private static void checkInteractiveSetSize(long actualSize, String queryName) throws XQERuntimeException
    {
        XQEConfiguration configuration =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        Integer interactiveCrossjoinOrderOfMagnatude = 
            configuration.getIntegerProperty("qsMaxCrossjoinInteractiveOrderOfMagnitude", 5);
        
        // Zero is a special case that indicates no test is necessary.
        if(0 == interactiveCrossjoinOrderOfMagnatude)
        {
            return;
        }
        if (interactiveCrossjoinOrderOfMagnatude < 0 || interactiveCrossjoinOrderOfMagnatude > 10)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidInteractiveCrossjoinSetting);
        }
        long allowableValue = (long)Math.pow(10, interactiveCrossjoinOrderOfMagnatude);
        if(actualSize > allowableValue)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidInteractiveCrossjoinSize, queryName,
                                          actualSize, allowableValue);
        }
    }
    
    /**
     * Free memory is the heap not yet committed plus the free part of the committed heap. Example:
     * adjusted max 3,900 MB, committed 3,000 MB, 500 MB free and 100 MB ballast held gives 3,900 -
     * 3,000 + 600 = 1,500 MB.
     */
    private long getGlobalFreeMemory()
    {
        return mAjustedMaxMemory - Runtime.getRuntime().totalMemory() + getAdjustedFreeMemory();
    }

    /**
     * While the hard ballast is held, its bytes are added back so it does not count as used. Once
     * freed, the memory shows up in freeMemory itself.
     */
    private long getAdjustedFreeMemory()
    {
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (mHardBallastSize > 0 && mHardBallast != null)
        {
            freeMemory += mHardBallastSize;
        }
        return freeMemory;
    }

    /**
     * A JVM system property of the same name wins over the configuration value. Any property text
     * other than true, ignoring case, means false.
     */
    private static boolean getBooleanProperty(String name, boolean def)
    {
        XQEConfiguration config =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        String propValue = System.getProperty(name);
        if (propValue == null) {
            return config.getBooleanProperty(name, def);
        } else {
            return Boolean.parseBoolean(propValue);
        }
    }

    /**
     * Reads the system property first, else the configuration. It falls back to def, with an error
     * log, when the value is not an integer or lies outside [min, max].
     */
    private static int getIntProperty(String name, int def, int min, int max)
    {
        XQEConfiguration config =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        String propValue = System.getProperty(name);
        int val;
        try
        {
            if (propValue == null)
            {
                val = config.getIntProperty(name, def);
            } else
            {
                val = Integer.parseInt(propValue);
            }
            if (val > max || val < min)
            {
                LOGGER.log(LogLevel.ERROR, String.format(PARAM_ERROR, name, propValue, min, max, def));
                val = def;
            }
        } catch (NumberFormatException e)
        {
            LOGGER.log(LogLevel.ERROR, String.format(PARAM_ERROR, name, propValue, min, max, def));
            val = def;
        }
        return val;
    }

    /**
     * Used percent of the adjusted maximum at or above mOverloadedMemoryPercentage counts as
     * critical. Because of truncation, 89.9 percent becomes 89 and is still normal at 90.
     */
    private boolean isMemoryCritical()
    {
        long currentFreeMem = getGlobalFreeMemory();
        long currentUsedPct = calcPercentage(mAjustedMaxMemory - currentFreeMem, mAjustedMaxMemory);
        return currentUsedPct >= mOverloadedMemoryPercentage;
    }
}

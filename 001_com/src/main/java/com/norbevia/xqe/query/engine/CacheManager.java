/*
 * Keeps the query engine's shared in-process caches. These are planned query sets keyed by
 * passport, locales, query key and metadata connection; executed RSAPI datasets and their partial
 * row-id datasets; MA query results; and the session, query and multi-request contexts that
 * outlive a single request. A plan found by getPlanTree is taken out of the memory plan cache
 * while it is in use, and removeDatasetByID offers it back to storePlanTree once its dataset's
 * reference count reaches zero. Each store has its own guard: planCacheLock, datasetRegistryLock,
 * contextRegistryLock, a monitor on the MA map, and a concurrent map for partial datasets. The
 * constructor reads every size and switch from configuration, initialize registers the MBean and
 * starts a timer sweep of idle contexts, and terminate undoes both and closes the statistics file.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.RSVPProperties;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.rscache.ResultSetCacheManager;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.pool.RefCountingMap;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.MemoryWalker;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.Triple;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEXMLOutputFactoryPool;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.collections.map.AbstractReferenceMap;
import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * A class responsible for allowing planned v5 query sets and their corresponding
 * query results (i.e., RSAPI datasets) to be cached and available for various
 * SOAP calls. It also allows MultiRequestContexts to be cached so that
 * persistent connections can be used across SOAP calls.
 *
 */
public final class CacheManager implements CacheManagerMBean, XQEConfigurationListener {

    /**
     * Name of the root element of the one-off dump written by writeStateAll, and of each snapshot
     * element that writeState appends to the statistics file.
     */
    private static final String STRING_XQE_CACHE_STATE = "xqeCacheState"; //$NON-NLS-1$

    /**
     * Platform line separator, written before every element by writeNameValue and used to break
     * the multi-line trace messages about sessions and query contexts.
     */
    private static final String STRING_NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * Encoding passed to every XMLStreamWriter this class creates.
     */
    private static final String FILE_CHAR_ENCODING_UTF_8 = "UTF-8"; //$NON-NLS-1$
    /**
     * Suffix shared by the numbered dump files from getDumpFilePath(StringBuilder) and the
     * time-stamped statistics file.
     */
    private static final String STRING_XML_FILE_EXTENSION = ".xml"; //$NON-NLS-1$

    /**
     * Fragments joined into trace and MBean text; the ref-count fragment opens a parenthesis that
     * each caller closes with ')', giving text such as "ds7 (ref count is 2)".
     */
    private static final String LOGMSG_UNIQUE_ID = ", uniqueId="; //$NON-NLS-1$
    private static final String LOGMSG_AND_REF_QUERY_NAME = " and refQueryName="; //$NON-NLS-1$
    private static final String LOGMSG_FOR_MASTER_DATASET_WITH_NAME = " for master dataset with name="; //$NON-NLS-1$
    private static final String LOGMSG_REF_COUNT_IS = " (ref count is "; //$NON-NLS-1$
    /**
     * Prefix of the messages clearAll prints on the debug error stream for each registry that
     * still holds entries when it is cleared.
     */
    private static final String LOGMSG_CACHE_MANAGER_LEAKED = "CacheManager leaked "; //$NON-NLS-1$

    /**
     * Messages for the IllegalArgumentException that the store, get and remove methods throw when
     * a required argument is null.
     */
    private static final String EXMSG_QUERYSETSTRING_WAS_NULL = "querySetString was null"; //$NON-NLS-1$
    private static final String EXMSG_PLANTREE_WAS_NULL = "planTree was null"; //$NON-NLS-1$
    private static final String EXMSG_RSAPIDATASET_WAS_NULL = "rsapiDataset was null"; //$NON-NLS-1$
    private static final String EXMSG_DATASETID_WAS_NULL = "datasetID was null"; //$NON-NLS-1$
    private static final String EXMSG_PARTIALDATASET_WAS_NULL = "partialDataset was null"; //$NON-NLS-1$
    private static final String EXMSG_PARTIALDATASETID_WAS_NULL = "partialDatasetId was null"; //$NON-NLS-1$
    private static final String EXMSG_MULTIREQUESTCONTEXT_WAS_NULL = "multiRequestContext was null"; //$NON-NLS-1$
    private static final String EXMSG_QUERY_CONTEXT_ID_WAS_NULL = "query context Id was null"; //$NON-NLS-1$
    private static final String EXMSG_SESSION_CONTEXT_ID_WAS_NULL = "session context Id was null"; //$NON-NLS-1$
    private static final String EXMSG_MARESULT_WAS_NULL = "MA result was null"; //$NON-NLS-1$

    /**
     * Separator in the lines of getPartialDatasetInfo and getPartialDatasetInfoForDataset, e.g.
     * "p3 - master dataset is ds1".
     */
    private static final String MASTER_DATASET_IS = " - master dataset is "; //$NON-NLS-1$

    /**
     * ObjectName under which initialize registers this instance and terminate unregisters it, both
     * only in standalone mode.
     */
    private static final String MBEAN_NAME = "com.norbevia.xqe:type=CacheManager"; //$NON-NLS-1$

    // ----------------------------------------------------------------------- //

    private static final double XQE_TO_RSVP_SESSION_TIMEOUT_RATIO = 1.1;
    /**
     * Fallback session inactivity timeout in seconds, used when neither the RSVP properties nor
     * the CCL configuration supply one. startSessionCleaner multiplies it by 1000 and by the ratio
     * declared above, so 3600 s becomes 3,960,000 ms.
     */
    private static final String DEFAULT_SESSION_TIMEOUT_VALUE = "3600";         // in seconds
    /**
     * Query-context idle timeout in seconds. startSessionCleaner always uses this constant, which
     * gives 3,600,000 ms.
     */
    private static final String DEFAULT_QUERYCONTEXT_TIMEOUT_VALUE = "3600";    // in seconds
    /**
     * Share of maxPlanCacheSize kept as plansToEvict, the headroom that evictCheapestPlans makes
     * below the limit.
     */
    private static final float TEN_PERCENT = 0.1f;
    /**
     * Delay before the first idle-context sweep and the period between sweeps: 300,000 ms.
     */
    private static final long SESSION_CLEANUP_PERIOD = 300 * 1000;              // 5 minutes
    /**
     * Plan cache limit used when the maxSize attribute is absent; with it plansToEvict comes out
     * at 60.
     */
    private static final int DEFAULT_PLAN_LIMIT = 600;

    /**
     * Default idle lifetime of a memory-cached plan, 300,000 ms. A plan whose planTime is older
     * than this is ignored on lookup and removed by cleanupPlanCache.
     */
    private static final int DEFAULT_CACHE_TIMEOUT = 300 * 1000; // 5 minutes in milliseconds
    /**
     * Configured limit on planCache entries. When a lookup finds the cache above it,
     * cleanupPlanCache runs.
     */
    private final int maxPlanCacheSize;
    /**
     * Extra room that evictCheapestPlans frees below maxPlanCacheSize. It is never less than 1.
     */
    private final int plansToEvict;
    /**
     * Milliseconds after a plan's planTime at which the plan counts as stale, compared against
     * differences of System.currentTimeMillis.
     */
    private final long planCacheTimeout;
    
    

    /**
     * Master switch for plan caching. It is volatile so that a change made by configurationChanged
     * is seen by request threads, which read it without holding a lock.
     */
    protected volatile boolean cacheQueryPlans;
    /**
     * Reported by cacheMAQueryResult. storeMAResult and getMAResult do not read it.
     */
    protected volatile boolean cacheMAResult;
    /**
     * Set from configuration in the constructor. If both this and usePersistentPlanCache are
     * false, the constructor turns cacheQueryPlans off.
     */
    private boolean useMemoryPlanCache = true;
    private boolean usePersistentPlanCache = false;
    /**
     * When true, writeState appends snapshots to the time-stamped statistics file and
     * closeStatisticsFile finishes it; when false, both return at once.
     */
    private boolean writeCacheStatistics = false;
    /**
     * Disk-backed plan store. It is created only when usePersistentPlanCache is true and is
     * otherwise null; every use in this class is guarded by that flag.
     */
    PersistentPlanDiskCache persistentPlanCache = null;
    /**
     * Lets configuration veto clearAll. When false, clearAll only logs and returns, leaving all
     * caches and registries intact.
     */
    boolean clearAllAllowed = true;

    /**
     * Memory plan cache, mapping the ArrayWrapper keys built by constructPlanCacheKey to planned
     * query sets, guarded by planCacheLock. Values are soft references, so the garbage collector
     * may reclaim a plan under memory pressure, after which the entry's value reads as null.
     * cleanupPlanCache and evictSoftReferences remove such entries, and checkSize counts any
     * shrinkage between operations.
     */
    private final Map<ArrayWrapper<String>, PlannedV5QuerySet> planCache = MapCast
            .uncheckedCast(new ReferenceMap(
                    AbstractReferenceMap.HARD /*
                                                * This parameter controls the
                                                * reference type that should be
                                                * used to manage the keys of
                                                * this reference map.
                                                */,
                    AbstractReferenceMap.SOFT /*
                                                * This parameter controls the
                                                * reference type that should be
                                                * used to manage the values of
                                                * this reference map.
                                                */
            ));

    /**
     * Orders plans by ascending planning duration, so evictCheapestPlans discards the plans that
     * were quickest to build first; equal durations compare as 0.
     */
    static final Comparator<PlannedV5QuerySet> PLANTIME_COMPARATOR = new Comparator<PlannedV5QuerySet>() {
        @Override
        public int compare(PlannedV5QuerySet plan1, PlannedV5QuerySet plan2) {
            long p1Time = plan1.getPlanDuration();
            long p2Time = plan2.getPlanDuration();
            if (p1Time < p2Time)
                return -1;
            if (p1Time == p2Time)
                return 0;
            return 1;
        }
    };

    /**
     * Earliest planTime found by the last cleanupPlanCache, or the time the cache was created or
     * last emptied. getPlanTree starts a cleanup once the current time is more than
     * planCacheTimeout past it.
     */
    private long oldestPlanTime = System.currentTimeMillis();
    /**
     * Fair read-write lock for planCache and its counters. Lookups take the write lock too,
     * because a hit removes the entry and may start a cleanup. checkSize and rememberSize take the
     * read lock while the write lock is held, which a reentrant read-write lock permits.
     */
    private final ReadWriteLock planCacheLock = new ReentrantReadWriteLock(true);

    /**
     * LRU cache of MA results, keyed by (result key, security context, cookie names), each value a
     * (bytes, model modification time) pair. Access order moves an entry to the tail on each get,
     * and removeEldestEntry drops the head once the size passes maxMAResultCacheSize. With the
     * default of 100, the 101st distinct put evicts the least recently used entry.
     */
    private final LinkedHashMap<Triple, Pair> maResultCache = new LinkedHashMap<Triple, Pair>(
            16, // initial capacity
            0.75f, // load factor
            true // order of elements: true means access-order
    ) {
        private static final long serialVersionUID = -5076260224755617590L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Triple, Pair> eldest) {
            // Evaluated on each put, which only happens after the constructor has assigned
            // maxMAResultCacheSize.
            return size() > maxMAResultCacheSize;
        }
    };

    /**
     * Partial (row-id stub) datasets by unique ID. The ConcurrentHashMap needs no extra lock, but
     * it rejects null keys, so storing a partial dataset without a unique ID throws
     * NullPointerException.
     */
    private final Map<String, RSAPIPartialDataset> partialDatasetCache = new ConcurrentHashMap<String, RSAPIPartialDataset>();

    /**
     * Executed datasets by unique ID, with a reference count per entry, guarded by
     * datasetRegistryLock. removeDatasetByID puts the parent plan back into the plan cache when a
     * removal leaves the count at zero.
     */
    private final RefCountingMap<String, RSAPIDataset> datasetRegistry = new RefCountingMap<String, RSAPIDataset>();
    private final ReadWriteLock datasetRegistryLock = new ReentrantReadWriteLock(true);

    /**
     * Session and query contexts by ID. These are plain HashMaps, so every access goes through
     * contextRegistryLock, including the timer-driven sweep in cleanupIdleSessions.
     */
    private final Map<String, SessionContext> sessionContextRegistry = new HashMap<String, SessionContext>();
    private final Map<String, QueryContext> queryContextRegistry = new HashMap<String, QueryContext>();
    /**
     * Reference-counted multi-request contexts keyed by session context ID, the same key as
     * sessionContextRegistry. This shared key lets cleanupIdleSessions drop both for an expired
     * session.
     */
    private final RefCountingMap<String, MultiRequestContext> multiRequestContextRegistry = new RefCountingMap<String, MultiRequestContext>();

    /**
     * Single fair lock for all three context registries, so a sweep sees sessions and their
     * multi-request contexts together.
     */
    private final ReadWriteLock contextRegistryLock = new ReentrantReadWriteLock(true);

    // Usage indicators
    private IUsageIndicator usageIndicatorPlanEvictCheapest = null;

    /**
     * TRACE_LOGGER covers datasets and contexts, MEM_PLAN_CACHE_LOGGER covers memory plan-cache
     * hits, misses and dumps, and PLAN_CACHE_LOGGER reports evictions of the cheapest plans.
     */
    private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", //$NON-NLS-1$//$NON-NLS-2$
            LogLevel.INFO);
    private static final XQELogger MEM_PLAN_CACHE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "MemPlanCache", //$NON-NLS-1$
            LogLevel.INFO);
    private static final XQELogger PLAN_CACHE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "PlanCache", //$NON-NLS-1$
            LogLevel.INFO);

    /**
     * Default for planMinThreshold, which storePlanTree compares with
     * PlannedV5QuerySet.getPlanDuration.
     */
    private static final int DEFAULT_MIN_THRESHOLD = 30;

    /**
     * Creates a new CacheManager.
     */
    public CacheManager() {
          // Reads every plan-cache and MA-cache setting once from the XQE configuration; only
          // cacheQueryPlans can change later, through configurationChanged. The usage indicators
          // are fetched here as well, so the constructor must finish before any cache method runs.
          XQEConfiguration config= XQEConfigurationManager.getInstance().getConfiguration(
                  ServiceEnumeration.XQE);
           
             cacheQueryPlans = config.getBooleanProperty("general.cacheQueryPlans", true);
             planCacheTimeout = config.getIntegerProperty("general.cacheQueryPlans[@timeout]", DEFAULT_CACHE_TIMEOUT);
             maxPlanCacheSize = config.getIntegerProperty("general.cacheQueryPlans[@maxSize]", DEFAULT_PLAN_LIMIT);
             // Field initializers run before this body, so the configured minPlanThresholdTime
             // overrides the DEFAULT_MIN_THRESHOLD initializer of planMinThreshold.
             planMinThreshold = config.getIntegerProperty("general.cacheQueryPlans[@minPlanThresholdTime]",DEFAULT_MIN_THRESHOLD); 
             
             useMemoryPlanCache = config.getBooleanProperty("general.cacheQueryPlans[@memory]", true);
             usePersistentPlanCache = config.getBooleanProperty("general.cacheQueryPlans[@persistent]", false);
             if(cacheQueryPlans){
                 // if caching is discouraged, we dont care about types
                 // else if both false, cant really support caching !
                 cacheQueryPlans = (useMemoryPlanCache || usePersistentPlanCache); 
             }
             
             cacheMAResult = config.getBooleanProperty("general.cacheMAQueryResults", false);
             // Default 100 entries. A value of 0 would make every put evict at once, since a size
             // of 1 already exceeds it.
             maxMAResultCacheSize = config.getIntegerProperty("general.cacheMAQueryResults[@maxSize]", 100);
             
             // Statistics file output is off by default; see writeState.
             writeCacheStatistics = config.getBooleanProperty("general.cacheQueryPlans[@writeStats]", false);

        // Ten percent of the limit, truncated, with a floor of 1. maxSize 600 gives 60, while
        // maxSize 5 gives (int) 0.5 = 0, which is raised to 1.
        plansToEvict = Math.max(1, (int) (maxPlanCacheSize * TEN_PERCENT));
        if(usePersistentPlanCache)
            persistentPlanCache = new PersistentPlanDiskCache();
        
        clearAllAllowed = config.getBooleanProperty("general.cacheQueryPlans[@clearAllAllowed]", true);
        
        // Registers for later property changes; configurationChanged reacts only to
        // general.cacheQueryPlans.
        config.registerConfigurationListener(this);
        usageIndicatorPlanHits = UsageTrackingService.getIndicator(
                UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLANCACHE, "planHits"); //$NON-NLS-1$
        usageIndicatorPlanMisses = UsageTrackingService.getIndicator( // $NON-NLS-1$
                UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLANCACHE, "planMisses"); //$NON-NLS-1$
        usageIndicatoreEvictSoftRef = UsageTrackingService.getIndicator(
                UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLANCACHE, "evictSoftRefs"); //$NON-NLS-1$
        usageIndicatorPlanEvictCheapest = UsageTrackingService.getIndicator(
                UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLANCACHE, "planEvictCheapest"); //$NON-NLS-1$
        usageIndicatoreEvictTooOld = UsageTrackingService.getIndicator( // $NON-NLS-1$
                UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLANCACHE, "evictTooOld"); //$NON-NLS-1$
        usageIndicatoreEvictForced = UsageTrackingService.getIndicator( // $NON-NLS-1$
                UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLANCACHE, "evictForced"); //$NON-NLS-1$

        TRACE_LOGGER.log(LogLevel.INFO, "CacheManager initialized"); //$NON-NLS-1$
    }

    /**
     * Called after construction with a shared Timer. In standalone mode it registers this object
     * as an MBean under MBEAN_NAME unless one is already registered, then schedules the
     * idle-context sweep. Any Throwable is printed and logged rather than thrown. Both steps share
     * one try block, so a registration failure also leaves the sweep unscheduled.
     */
    public void initialize(Timer timer) {
        try {
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(
                    ServiceEnumeration.XQE);
            if (xqeConfig.inStandaloneMode()) {
                MBeanServer mbs = XqeMBeanServer.getInstance();

                // Uniquely identify the MBeans and register them with the
                // platform MBeanServer
                ObjectName name = new ObjectName(MBEAN_NAME);
                if (!mbs.isRegistered(name)) {
                    mbs.registerMBean(this, name);
                }
            }

            startSessionCleaner(timer);
        } catch (Throwable ex) {
            ex.printStackTrace(XQEDebugLog.err);
            TRACE_LOGGER.log(LogLevel.ERROR, ex);
        }
    }

    /**
     * Releases the result-set cache singleton and, in standalone mode, unregisters the MBean,
     * logging any failure. closeStatisticsFile sits outside the try block, so the statistics file
     * is closed in either case.
     */
    public void terminate() {
        try {
            ResultSetCacheManager.releaseInstance();
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(
                    ServiceEnumeration.XQE);
            if (xqeConfig.inStandaloneMode()) {
                MBeanServer mbs = XqeMBeanServer.getInstance();
                ObjectName name = new ObjectName(MBEAN_NAME);
                mbs.unregisterMBean(name);
            }
        } catch (Throwable ex) {
            ex.printStackTrace(XQEDebugLog.err);
            TRACE_LOGGER.log(LogLevel.ERROR, ex);
        }

        closeStatisticsFile();
    }

    /**
     * Attempts to store a planned V5 query set.
     * 
     * @param planTree
     *            the tree to store. Since the tree is a "proxy" for the
     *            corresponding query set string, only one tree per query set
     *            string can be stored. "Updating" a tree by storing a tree with
     *            the same query set string value results in the old tree being
     *            replaced by the new one.
     * @throws IllegalArgumentException
     *             if planTree is null
     */
    public void storePlanTree(PlannedV5QuerySet planTree, IRequestEnvironment reqEnv,
            IMetadataConnection metadataConnection) {

        // Checked before the null test, so a null plan is silently ignored while caching is off.
        if(!cacheQueryPlans)
            return;
        
        if (null == planTree) {
            throw new IllegalArgumentException(EXMSG_PLANTREE_WAS_NULL);
        }

        // Plans that took less than planMinThreshold to build are not cached anywhere. With the
        // default of 30, a duration of 29 is dropped and 30 is kept.
        if (planTree.getPlanDuration() < planMinThreshold){
        	return;
        }
        
        // Persistent storage is tried first, except for plans whose dataset is for a DMR report.
        // When the disk cache accepts the plan, the memory cache is skipped.
        if(usePersistentPlanCache) {
            RSAPIDataset dataset = (RSAPIDataset) planTree.getFirstChildByType(RSAPINodeTypeEnum.DATASET);
            if ( dataset == null || ! dataset.forDMRReport() ) {
                if ( persistentPlanCache.storePlanTree(planTree, reqEnv))
                    return; //successfully stored to persistent archive
            }
        }
        
        if(!useMemoryPlanCache)
            return;
        
         // Non-cacheable plans and plans without a plan key stay out of the memory cache; the plan
         // key becomes one part of the composite key.
         if (!planTree.isCacheable())
           return;

        String querySetString = planTree.getPlanKey();
        if (null == querySetString) {
            return;
        }

        // Must be built from the same passport, locales and connection that getPlanTree uses for
        // the same request, or the stored plan will never be found.
        ArrayWrapper<String> planCacheKey = constructPlanCacheKey(querySetString, reqEnv,
                metadataConnection);

        if (CacheManager.MEM_PLAN_CACHE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Stored plan tree for plan cache key "); //$NON-NLS-1$
            buffer.append(querySetString);
            CacheManager.MEM_PLAN_CACHE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        if (CacheManager.MEM_PLAN_CACHE_LOGGER.isOn(LogLevel.INFO)) {
            CacheManager.MEM_PLAN_CACHE_LOGGER.log(LogLevel.INFO,
                    "Stored plan for: " + reqEnv.getReportName()); //$NON-NLS-1$
        }

        // checkSize first attributes any shrinkage since the last operation to the garbage
        // collector. rememberSize, in finally, records the new size so this put is not later
        // counted as an eviction. An existing plan under the same key is replaced, and updateCount
        // grows on every store.
        this.planCacheLock.writeLock().lock();
        try {
            this.checkSize();
            this.planUpdateCount++;
            this.planCache.remove(planCacheKey);
            this.planCache.put(planCacheKey, planTree);
        } finally {
            this.rememberSize();
            this.planCacheLock.writeLock().unlock();
        }

    }

    /**
     * Not public API. This is called to remove a plan tree if, for some reason,
     * we need to take it out of the cache for a special scenario.
     * 
     * @param querySet
     *            the plan tree to remove
     */
    void removePlanTree(PlannedV5QuerySet querySet) {

        // Removal reaches the persistent cache whenever it is enabled, before the memory-cache
        // switch and the null check are evaluated.
        if(!cacheQueryPlans)
            return;

        if (usePersistentPlanCache) 
            persistentPlanCache.removePlanTree(querySet);

        if(!useMemoryPlanCache)
            return;

        if (null == querySet) {
            throw new IllegalArgumentException(EXMSG_PLANTREE_WAS_NULL);
        }

        if (CacheManager.MEM_PLAN_CACHE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Removing plan tree with plan cache key "); //$NON-NLS-1$
            buffer.append(querySet.getPlanKey());
            CacheManager.MEM_PLAN_CACHE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        this.planCacheLock.writeLock().lock();
        try {
            this.checkSize();
            // Removes by value, taking the first entry whose plan equals querySet, since the
            // caller holds the plan and not its composite key. It runs between checkSize and
            // rememberSize, so it adds to removedByCallCount only and not to the
            // collector-eviction count.
            this.planCache.values().remove(querySet);
            this.planRemovedByCallCount++;
        } finally {
            this.rememberSize();
            this.planCacheLock.writeLock().unlock();
        }
    }

    /**
     * Combines the CAM passport, run locale, product locale, query key and the metadata
     * connection's toString, in that order, into a five-string key. Plans are therefore found only
     * by requests that match on all five parts. A null connection contributes the empty string, so
     * such a plan is found only by lookups that also have no connection.
     */
    private ArrayWrapper<String> constructPlanCacheKey(String queryKey,
            IRequestEnvironment reqEnv, IMetadataConnection metadataConnection) {
        String mcStr = ""; //$NON-NLS-1$
        if (metadataConnection != null) {
            mcStr = metadataConnection.toString();
        }
        String[] keyArray = { reqEnv.getCAMPassport(),
                LocaleConverter.localeToStr(reqEnv.getRunLocale()),
                LocaleConverter.localeToStr(reqEnv.getProductLocale()), queryKey, mcStr };
        return new ArrayWrapper<String>(keyArray);
    }

    /**
     * Attempts to retrieve a cached planned V5 query set.
     * 
     * @param querySetString
     *            specifies the cached tree that is wanted
     * @return the tree, if found; null, otherwise
     * @throws IllegalArgumentException
     *             if querySetString is null
     */
    public PlannedV5QuerySet getPlanTree(String querySetString, PlanningEnvironment planEnv) {

        // The request environment is read before the caching switch, so planEnv must be non-null
        // even when caching is off.
        RequestEnvironment reqEnv = planEnv.getRequestEnvironment();

        if(!cacheQueryPlans)
            return null;
       
        // A persistent hit is returned at once and counted as a hit. A persistent miss counts as a
        // miss and falls through to the memory cache, so a single lookup can add to missCount
        // twice.
        if (usePersistentPlanCache) {
            PlannedV5QuerySet p = persistentPlanCache.getPlanTree(querySetString, planEnv);
            if (p != null) {
                this.planHitCount++;
                this.usageIndicatorPlanHits.increment();
                return p;
            } else {
                this.planMissCount++;
            }
        }
        
        if (!useMemoryPlanCache)
            return null;

        // Null is rejected only on the memory path, after the persistent cache has already been
        // asked.
        if (null == querySetString) {
            throw new IllegalArgumentException(EXMSG_QUERYSETSTRING_WAS_NULL);
        }

        MetadataConnection metadataConnection = null;
        metadataConnection = planEnv.getMetadataConnection();

        String modelPath = reqEnv.getModelPath();
        String modelType = reqEnv.getModelType();

        // A model path containing "/report" is treated as no model, so no metadata connection is
        // opened for it. The connection part of the key then stays empty unless planEnv already
        // carried a connection.
        if (modelPath != null && modelPath.indexOf("/report") != -1) { //$NON-NLS-1$
            // Dont try to create a MFW connection when operating on a report as
            // a model.
            modelPath = null;
            modelType = null;
        }

        // When the planning environment has no connection but a model is known, one is obtained
        // from MetadataService. The request is timed under the mfwRequest metric, and the
        // connection is saved back into planEnv so later steps reuse it.
        if (metadataConnection == null && modelPath != null) {
            MetadataService metadataService = MetadataService.getInstance();
            MetricsService.startCollectingMetric(reqEnv, "mfwRequest"); //$NON-NLS-1$
            metadataConnection = metadataService.getConnection(
                    MetadataService.getProviderTypeFromModelPath(modelType, modelPath), modelPath,
                    reqEnv.getExecutionEnvironment(), true);
            MetricsService.endCollectingMetric(reqEnv, "mfwRequest"); //$NON-NLS-1$
            planEnv.setMetdataConnection(metadataConnection);
        }

        ArrayWrapper<String> planCacheKey = constructPlanCacheKey(querySetString, reqEnv,
                metadataConnection);

        PlannedV5QuerySet planTree = null;
        if (CacheManager.MEM_PLAN_CACHE_LOGGER.isOn(LogLevel.TRACE)) {
            CacheManager.MEM_PLAN_CACHE_LOGGER.log(LogLevel.TRACE, "Lookin in cache for: " //$NON-NLS-1$
                    + querySetString);
        }

        // Write lock even for a lookup, because a hit removes the entry and the size or age checks
        // below may run cleanupPlanCache.
        this.planCacheLock.writeLock().lock();

        try {
            this.checkSize();
            long currentTime = System.currentTimeMillis();
            planTree = this.planCache.get(planCacheKey);
            // A found plan is ignored if its last use is more than planCacheTimeout ago, or if its
            // macros would now expand differently for this request. With the 300,000 ms default, a
            // plan last used 301 seconds ago is a miss, but it stays in the map until a cleanup.
            if (planTree != null) {
                // See if the plan is obsolete because either 
                // 1. A plan time out has been exceeded; or
                // 2. The macros don't resolve to the same values as when the plan
                //    was made.
                if ((currentTime - planTree.getPlanTime()) > this.planCacheTimeout || 
                    !macrosResolveToSameValues(planTree.getResolvedMacros(), (PlanningEnvironment)planTree.getPlanningEnvironment(), reqEnv))
                {
                    planTree = null;
                    this.usageIndicatorPlanMisses.increment();
                }
                                    
                // Compare scroll cursor values
                if (planTree != null) {
                    // A plan built for a scroll cursor records the parameter values it used. Every
                    // recorded name must be present in the request with the same set of values, in
                    // any order: cached A=[1,2] matches incoming [2,1] but not [1] or [1,2,3]. A
                    // missing parameter ends the scan at once; a differing value marks the plan
                    // unusable and the scan goes on.
                    boolean paramsAreEquivalent = true;
                    Parameters incomingParams = reqEnv.getRequestParameters();
                    TreeMap<String, ParameterValues> paramValuesMap = planTree.getParamValuesUsedByScrollCursor();
                    if(paramValuesMap!=null) {
                     for(Map.Entry<String, ParameterValues> entry: paramValuesMap.entrySet()) {
                        String name= entry.getKey();
                        ParameterValues cachedParamValue = entry.getValue();
                        Parameter incomingParam = incomingParams.get(name);
                        if(incomingParam!=null) {
                            ParameterValues incomingParamValue = incomingParam.getParameterValueItems();
                            if (null == incomingParamValue ||
                                !cachedParamValue.containsAll(incomingParamValue) ||
                                !incomingParamValue.containsAll(cachedParamValue)) {
                                paramsAreEquivalent = false;
                            } 
                        } else {
                            paramsAreEquivalent = false;
                            break;
                        }
                    }//for
    
                    if (!paramsAreEquivalent) {
                        planTree = null;
                        this.usageIndicatorPlanMisses.increment();
                    }
                    
                   }//paramValues
                }//plantree

                // A usable plan is stamped with the current time, its use count is raised, and it
                // is taken out of the map. Until it is stored again, for example by
                // removeDatasetByID, another lookup with the same key misses.
                if (planTree != null) {
                    this.usageIndicatorPlanHits.increment();
                    this.planHitCount++;
                    planTree.setPlanTime(System.currentTimeMillis());
                    planTree.incrementUseCount();
                    this.usageIndicatorPlanHits.increment();
                    this.planRemovedForUseCount++;
                    this.planCache.remove(planCacheKey);
                    
                }                
            } else {
                    this.usageIndicatorPlanMisses.increment();
                    this.planMissCount++;
                    this.usageIndicatorPlanMisses.increment();
            }

            // Cleanup runs when the cache is over its limit or the oldest recorded plan time is
            // beyond the timeout. Examples: maxSize 600 with 601 entries, or oldestPlanTime more
            // than 300,000 ms in the past.
            if ((this.planCache.size() > this.maxPlanCacheSize)
                    || ((currentTime - this.oldestPlanTime) > this.planCacheTimeout)) {
                this.cleanupPlanCache(reqEnv);
            }
        } finally {
            this.rememberSize();
            this.planCacheLock.writeLock().unlock();
        }

        if (CacheManager.MEM_PLAN_CACHE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            if (null == planTree) {
                buffer.append("Could not find cached plan tree for: "); //$NON-NLS-1$
                } else {
                buffer.append("Retrieved cached plan tree for: "); //$NON-NLS-1$
                }
            buffer.append(reqEnv.getReportName());
            CacheManager.MEM_PLAN_CACHE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        return planTree;
    
    
    }
    
    /**
     * Compares the macro values recorded at planning time with what they expand to now, using the
     * plan's own planning environment but the current request. The environment is active for that
     * request only during the check and is set inactive again even if expansion throws.
     */
    private boolean macrosResolveToSameValues(TreeMap<String, String> macroMap,
                                              PlanningEnvironment planEnv,
                                              RequestEnvironment reqEnv) 
    {
        // The planning environment is kept active while the macros are expanded.
        planEnv.setPlanningActive(reqEnv);
        try {
           return MacroExpander.macrosResolveToSameValues(macroMap, planEnv);
        } finally {
            planEnv.setPlanningInactive();
        }
    }

    /**
     * Runs under the write lock held by getPlanTree. One pass removes entries whose plan was
     * reclaimed and entries unused for longer than planCacheTimeout. Starting from Long.MAX_VALUE,
     * the same pass recomputes oldestPlanTime as the earliest planTime of the survivors. If more
     * than maxPlanCacheSize remain, the cheapest plans are evicted next. An empty cache gets
     * oldestPlanTime set to now, so it does not stay at Long.MAX_VALUE.
     */
    private void cleanupPlanCache(RequestEnvironment reqEnv) {
        long currentTime = System.currentTimeMillis();
        this.oldestPlanTime = Long.MAX_VALUE;

        Set<Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet>> entries = this.planCache.entrySet();
        Iterator<Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet>> entryIt = entries.iterator();
        while (entryIt.hasNext()) {
            Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet> entry = entryIt.next();
            PlannedV5QuerySet planTree = entry.getValue();

            if (planTree == null) {
                this.planEvictJMMSoftCount++;
                this.usageIndicatoreEvictSoftRef.increment();
                // Already been GC'd
                entryIt.remove();
            } else if ((currentTime - planTree.getPlanTime()) > this.planCacheTimeout) {
                this.planEvictTooOldCount++;
                this.usageIndicatoreEvictTooOld.increment();
                entryIt.remove();
            } else {
                if (this.oldestPlanTime > planTree.getPlanTime()) {
                    this.oldestPlanTime = planTree.getPlanTime();
                }
            }
        }

        // Entries whose value was cleared after the pass above are swept again before the
        // remaining plans are ranked by planning time.
        if (this.planCache.size() > this.maxPlanCacheSize) {
            this.evictSoftReferences(entries);
            this.evictCheapestPlans(reqEnv);
        }

        if (this.planCache.size() == 0) {
            // After cleanup, plan times don't mean anything.
            this.oldestPlanTime = currentTime;
        }
    }

    /**
     * Walks the given entry set with its own iterator and removes every entry whose value reads as
     * null. Each removal is counted as a soft-reference eviction in both the internal counter and
     * the usage indicator.
     */
    private void evictSoftReferences(Set<Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet>> entries) {
        // planCache.values() does not return all of the items always.
        // So, we have to iterate over the entries and for all keys with no
        // value we will remove the entry from the hash.
        Iterator<Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet>> entryIt = entries.iterator();
        while (entryIt.hasNext()) {
            Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet> entry = entryIt.next();
            PlannedV5QuerySet planTree = entry.getValue();

            if (planTree == null) {
                this.planEvictJMMSoftCount++;
                this.usageIndicatoreEvictSoftRef.increment();
                // Already been GC'd
                entryIt.remove();
            }
        }
    }

    /**
     * Copies the live plans into an array, sorts them by ascending planning duration, and removes
     * them in that order until the cache sits plansToEvict below its limit. With maxSize 600 and
     * plansToEvict 60, a cache of 610 loses its 70 cheapest plans and stops at 540. The size test
     * follows each removal, so at least one plan goes on every call with a non-empty cache.
     */
    private void evictCheapestPlans(RequestEnvironment reqEnv) {
        Collection<PlannedV5QuerySet> plans = this.planCache.values();

        PlannedV5QuerySet[] plansArray = new PlannedV5QuerySet[plans.size()];
        plans.toArray(plansArray);

        List<PlannedV5QuerySet> orderedPlans = Arrays.asList(plansArray);
        Collections.sort(orderedPlans, PLANTIME_COMPARATOR);

        // A single-element key, reused for every removed plan, carries that plan's own plan key to
        // logPlanRemoved; it is not the composite cache key.
        String[] planKeyArray = new String[1];
        ArrayWrapper<String> planKeyForLogging = new ArrayWrapper<String>(planKeyArray);
        if (PLAN_CACHE_LOGGER.isOn())
            PLAN_CACHE_LOGGER.log("Removing plans..."); //$NON-NLS-1$
        
        for (PlannedV5QuerySet plan : orderedPlans) {
            // Removal by value, so each plan is found without its composite key.
            this.planCache.values().remove(plan);
            planKeyArray[0] = plan.getPlanKey();
            this.logPlanRemoved(reqEnv, planKeyForLogging);
            if (PLAN_CACHE_LOGGER.isOn())
                PLAN_CACHE_LOGGER.log("Removing plan for: "+plan.getReportName() + " planTime=" + plan.getPlanDuration()); //$NON-NLS-1$
            this.usageIndicatorPlanEvictCheapest.increment();
            if (this.planCache.size() + this.plansToEvict <= this.maxPlanCacheSize) {
                break;
            }
        }
    }

    /**
     * At TRACE level, logs the request's report name and the number of plans left after a removal.
     */
    private void logPlanRemoved(RequestEnvironment reqEnv, ArrayWrapper<String> planKey) {

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Removed plan tree for report "); //$NON-NLS-1$
            buffer.append(reqEnv.getReportName());
            buffer.append(" Num Plans: " + planCache.size());
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

    }

    /**
     * An internal method that attempts to store an RSAPIDataset.
     * 
     * @param rsapiDataset
     *            the dataset to store
     * @throws IllegalArgumentException
     *             if rsapiDataset is null
     */
    @SuppressWarnings("synthetic-access")
    void storeDataset(RSAPIDataset rsapiDataset) {
        // Puts the dataset under its unique ID into the reference-counting registry while holding
        // the write lock. The entry returned by put supplies the reference count shown in the
        // trace message.
        if (null == rsapiDataset) {
            throw new IllegalArgumentException(EXMSG_RSAPIDATASET_WAS_NULL);
        }

        RefCountingMap.Entry<String, RSAPIDataset> entry = null;
        this.datasetRegistryLock.writeLock().lock();
        try {
            entry = this.datasetRegistry.put(rsapiDataset.getUniqueID(), rsapiDataset);
        } finally {
            this.datasetRegistryLock.writeLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Stored RSAPI dataset with name="); //$NON-NLS-1$
            buffer.append(rsapiDataset.getName());
            buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
            buffer.append(rsapiDataset.getUniqueID());
            buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
            buffer.append(rsapiDataset.getRefQueryName());
            buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
            buffer.append(entry.getReferenceCount());
            buffer.append(')');
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }
    }

    /**
     * An internal method that attempts to replace an RSAPIDataset with the same
     * ID.
     * 
     * @param oldRsapiDataset
     *            the dataset to replace
     * @param newRsapiDataset
     *            the new dataset
     * @throws IllegalArgumentException
     *             if either one is null
     */
    void replaceDataset(RSAPIDataset oldRsapiDataset, RSAPIDataset newRsapiDataset) {
        // The new dataset takes the old one's unique ID before the registry swap, so
        // getDatasetByID with that ID now returns the new dataset. Both steps run under one write
        // lock, so no reader sees the registry between them.
        if (null == oldRsapiDataset || null == newRsapiDataset) {
            throw new IllegalArgumentException(EXMSG_RSAPIDATASET_WAS_NULL);
        }

        RefCountingMap.Entry<String, RSAPIDataset> entry = null;
        this.datasetRegistryLock.writeLock().lock();
        try {
            newRsapiDataset.setUniqueID(oldRsapiDataset.getUniqueID());
            entry = this.datasetRegistry.replace(oldRsapiDataset.getUniqueID(), newRsapiDataset);
        } finally {
            this.datasetRegistryLock.writeLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Replaced RSAPI dataset with name="); //$NON-NLS-1$
            buffer.append(oldRsapiDataset.getName());
            buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
            buffer.append(oldRsapiDataset.getUniqueID());
            buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
            buffer.append(oldRsapiDataset.getRefQueryName());
            buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
            buffer.append(entry.getReferenceCount());
            buffer.append(')');
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }
    }

    /**
     * An internal method that attempts to retrieve a cached RSAPIDataset.
     * 
     * @param datasetId
     *            specifies the cached dataset that is wanted
     * @return the dataset, if found; null, otherwise
     * @throws IllegalArgumentException
     *             if datasetID is null
     */
    @SuppressWarnings("synthetic-access")
    RSAPIDataset getDatasetByID(String datasetId) {
        // Takes only the read lock, so lookups can run in parallel with each other. Returns the
        // dataset, or null for an unknown ID; a null ID throws, which also makes
        // getPartialDatasetInfoForDataset throw on null.
        if (null == datasetId) {
            throw new IllegalArgumentException(EXMSG_DATASETID_WAS_NULL);
        }

        RefCountingMap.Entry<String, RSAPIDataset> entry = null;
        this.datasetRegistryLock.readLock().lock();
        try {
            entry = this.datasetRegistry.get(datasetId);
        } finally {
            this.datasetRegistryLock.readLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == entry) {
                buffer.append("Could not find cached RSAPI dataset for uniqueId="); //$NON-NLS-1$
                buffer.append(datasetId);
            } else {
                RSAPIDataset dataset = entry.getReferencedObject();
                buffer.append("Retrieved cached RSAPI dataset with name="); //$NON-NLS-1$
                buffer.append(dataset.getName());
                buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
                buffer.append(dataset.getUniqueID());
                buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
                buffer.append(dataset.getRefQueryName());
                buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
                buffer.append(entry.getReferenceCount());
                buffer.append(')');
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        if (null != entry) {
            return entry.getReferencedObject();
        }
        return null;
    }

    /**
     * An internal method that attempts to remove a cached RSAPIDataset.
     * 
     * @param datasetId
     *            specifies the cached dataset that should be removed
     * @return the dataset, if found; null, otherwise
     * @throws IllegalArgumentException
     *             if datasetID is null
     */
    @SuppressWarnings("synthetic-access")
    RSAPIDataset removeDatasetByID(String datasetId, IRequestEnvironment reqEnv) {
        // Removes the ID from the reference-counting registry under the write lock. When the
        // returned entry's count is zero, the dataset's parent plan goes back to storePlanTree,
        // provided it is cacheable and has neither an optional parameter nor a master-detail
        // query. The metadata connection passed along is that of the dataset's planning
        // environment, if it has one. The dataset is returned whatever its count.
        if (null == datasetId) {
            throw new IllegalArgumentException(EXMSG_DATASETID_WAS_NULL);
        }

        RefCountingMap.Entry<String, RSAPIDataset> entry = null;
        this.datasetRegistryLock.writeLock().lock();
        try {
            entry = this.datasetRegistry.remove(datasetId);
        } finally {
            this.datasetRegistryLock.writeLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == entry) {
                buffer.append("Failed to remove cached RSAPI dataset for uniqueId="); //$NON-NLS-1$
                buffer.append(datasetId);
            } else {
                RSAPIDataset dataset = entry.getReferencedObject();
                ZipiBridge.setZipiContextAndObjPath(dataset.getName());
                buffer.append("Removed cached RSAPI dataset with name="); //$NON-NLS-1$
                buffer.append(dataset.getName());
                buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
                buffer.append(dataset.getUniqueID());
                buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
                buffer.append(dataset.getRefQueryName());
                buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
                buffer.append(entry.getReferenceCount());
                buffer.append(')');
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        if (null != entry) {
            if (0 == entry.getReferenceCount()) {
                // puts the planned query set back into the cache
                RSAPIDataset dataset = entry.getReferencedObject();
                ZipiBridge.setZipiContextAndObjPath(dataset.getName());
                // The parent is cast to PlannedV5QuerySet, so a dataset must be a child of a
                // planned query set by the time its count reaches zero.
                PlannedV5QuerySet plannedQuerySet = (PlannedV5QuerySet) dataset.getParent();

                if ( plannedQuerySet.isCacheable() 
                     && !plannedQuerySet.getRequestParameters().hasOptionalParameter()
                     && !plannedQuerySet.getMasterDetailProvider().hasMasterDetailQuery() ) {

                    IPlanningEnvironment penv = dataset.getPlanningEnvironment();
                    IMetadataConnection mdConnection = null;
                    if (penv != null) {
                        mdConnection = penv.getMetadataConnection();
                    }
                    
                    // FIXME: The following call stores the plan tree in the cache, but how
                    //        and when is the plan tree actually removed from the cache?
                    storePlanTree(plannedQuerySet, reqEnv, mdConnection);
                }
            }
            return entry.getReferencedObject();
        }
        return null;
    }

    /**
     * Attempts to store a row-id stub dataset.
     * 
     * @param partialDataset
     *            the row-id stub dataset to store
     * @throws IllegalArgumentException
     *             if partialDataset is null
     */
    public void storePartialDataset(RSAPIPartialDataset partialDataset) {
        // A later store with the same unique ID replaces the earlier partial dataset. The trace
        // message dereferences the master dataset, so at TRACE level every partial dataset needs a
        // master.
        if (null == partialDataset) {
            throw new IllegalArgumentException(EXMSG_PARTIALDATASET_WAS_NULL);
        }

        this.partialDatasetCache.put(partialDataset.getUniqueID(), partialDataset);

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            RSAPIDataset masterDataset = partialDataset.getMasterDataset();

            buffer.append("Stored RSAPI partial dataset with uid="); //$NON-NLS-1$
            buffer.append(partialDataset.getUniqueID());
            buffer.append(CacheManager.LOGMSG_FOR_MASTER_DATASET_WITH_NAME);
            buffer.append(masterDataset.getName());
            buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
            buffer.append(masterDataset.getUniqueID());
            buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
            buffer.append(masterDataset.getRefQueryName());
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }
    }

    /**
     * An internal method that attempts to retrieve a cached row-id stub
     * dataset.
     * 
     * @param partialDatasetId
     *            specifies the cached row-id stub dataset that is wanted
     * @return the row-id stub dataset, if found; null, otherwise
     * @throws IllegalArgumentException
     *             if partialDatasetId is null
     */
    RSAPIPartialDataset getPartialDatasetByID(String partialDatasetId) {
        // Lock-free read from the concurrent map; returns null for an unknown ID.
        if (null == partialDatasetId) {
            throw new IllegalArgumentException(EXMSG_PARTIALDATASETID_WAS_NULL);
        }

        RSAPIPartialDataset partialDataset = this.partialDatasetCache.get(partialDatasetId);

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == partialDataset) {
                buffer.append("Could not find cached RSAPI partial dataset for uid="); //$NON-NLS-1$
                buffer.append(partialDatasetId);
            } else {
                RSAPIDataset masterDataset = partialDataset.getMasterDataset();
                buffer.append("Retrieved cached RSAPI partial dataset with uid="); //$NON-NLS-1$
                buffer.append(partialDatasetId);
                buffer.append(CacheManager.LOGMSG_FOR_MASTER_DATASET_WITH_NAME);
                buffer.append(masterDataset.getName());
                buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
                buffer.append(masterDataset.getUniqueID());
                buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
                buffer.append(masterDataset.getRefQueryName());
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        return partialDataset;
    }

    /**
     * An internal method that attempts to remove a cached row-id stub
     * dataset.
     * 
     * @param partialDatasetId
     *            specifies the cached row-id stub dataset that should be
     *            removed
     * @return the dataset, if found; null, otherwise
     * @throws IllegalArgumentException
     *             if partialDatasetId is null
     */
    RSAPIPartialDataset removePartialDatasetByID(String partialDatasetId) {
        // Returns the removed partial dataset, or null if none was stored under the ID. The master
        // dataset stays in datasetRegistry.
        if (null == partialDatasetId) {
            throw new IllegalArgumentException(EXMSG_PARTIALDATASETID_WAS_NULL);
        }

        RSAPIPartialDataset partialDataset = this.partialDatasetCache.remove(partialDatasetId);

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == partialDataset) {
                buffer.append("Failed to remove cached RSAPI partial dataset for uid="); //$NON-NLS-1$
                buffer.append(partialDatasetId);
            } else {
                RSAPIDataset masterDataset = partialDataset.getMasterDataset();
                buffer.append("Removed cached RSAPI partial dataset with uid="); //$NON-NLS-1$
                buffer.append(partialDatasetId);
                buffer.append(CacheManager.LOGMSG_FOR_MASTER_DATASET_WITH_NAME);
                buffer.append(masterDataset.getName());
                buffer.append(CacheManager.LOGMSG_UNIQUE_ID);
                buffer.append(masterDataset.getUniqueID());
                buffer.append(CacheManager.LOGMSG_AND_REF_QUERY_NAME);
                buffer.append(masterDataset.getRefQueryName());
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        return partialDataset;
    }

    /**
     * Reports the general.cacheMAQueryResults setting. The MA cache methods below work whatever it
     * says.
     */
    public boolean cacheMAQueryResult() {
        return cacheMAResult;
    }

    /**
     * Attempts to store the MA result for a given MA query key.
     * 
     * @param resultKey
     *            the MA query key for which to cache the result
     * @param securityContext
     *            the security context under which the result is cached
     * @param allCookieNames
     *            TreeSet of value of cookie names
     * @param modelModificationTime
     *            modification time for the model file
     * @param maResult
     *            the result to store
     * @throws IllegalArgumentException
     *             if maResult is null
     */
    public void storeMAResult(String resultKey, SecurityContext securityContext,
            TreeSet<String> allCookieNames, long modelModificationTime, byte[] maResult) {
        // The key combines the result key, security context and cookie-name set, and the value
        // pairs the bytes with the model's modification time for getMAResult to compare later.
        // Only the byte array is checked for null, and a put beyond the size limit evicts the
        // least recently used entry.
        if (null == maResult) {
            throw new IllegalArgumentException(EXMSG_MARESULT_WAS_NULL);
        }

        Triple key = new Triple(resultKey, securityContext, allCookieNames);
        Pair value = new Pair(maResult, new Long(modelModificationTime));

        // A LinkedHashMap is not thread-safe, and the put may also evict, so every access holds
        // the map's monitor.
        synchronized (this.maResultCache) {
            this.maResultCache.put(key, value);
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Stored MA query result with key = "); //$NON-NLS-1$
            buffer.append(key);
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }
    }

    /**
     * Attempts to retrieve a cached MA result corresponding to the given MA
     * query key.
     * 
     * @param resultKey
     *            the MA query key for result retrieval
     * @param securityContext
     *            the security context under which the result was cached
     * @param allCookieNames
     *            TreeSet of value of cookie names
     * @param modelModificationTime
     *            modification time for the model file
     * @return the cached result
     * @throws IllegalArgumentException
     *             if resultKey or securityContext is null
     */
    public byte[] getMAResult(String resultKey, SecurityContext securityContext,
            TreeSet<String> allCookieNames, long modelModificationTime) {
        // A hit needs the stored modification time to equal the caller's. A stored time older than
        // the caller's means the model changed, and the entry is removed; a newer stored time
        // leaves the entry alone. With a stored time of 1000, a request with 1000 returns the
        // bytes, 2000 removes the entry and returns null, and 500 returns null and keeps it.
        if (null == resultKey || null == securityContext) {
            throw new IllegalArgumentException(EXMSG_MARESULT_WAS_NULL);
        }
        byte[] maResult = null;

        Triple key = new Triple(resultKey, securityContext, allCookieNames);

        // containsKey and get run under one lock, so no put or eviction can fall between them. get
        // also moves the entry to the most recently used position.
        synchronized (this.maResultCache) {
            if (this.maResultCache.containsKey(key)) {
                Pair value = this.maResultCache.get(key);
                if (((Long) value.getSecond()).longValue() == modelModificationTime) {
                    maResult = (byte[]) value.getFirst();
                } else if (((Long) value.getSecond()).longValue() < modelModificationTime) {
                    this.maResultCache.remove(key);
                }
            }
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == maResult) {
                buffer.append("Could not find cached MA result for key = "); //$NON-NLS-1$
                buffer.append(key);
            } else {
                buffer.append("Retrieved cached MA query result with key = "); //$NON-NLS-1$
                buffer.append(key);
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        return maResult;
    }

    /**
     * Attempts to store an MultiRequestContext in the session cache.
     * 
     * @param multiRequestContext
     * @throws IllegalArgumentException
     *             if multiRequestContext is null
     */
    @SuppressWarnings("synthetic-access")
    void storeMultiRequestContext(MultiRequestContext multiRequestContext) {
        // Keyed by session context ID, the key cleanupIdleSessions uses to drop an expired
        // session's multi-request context. The put returns the entry whose reference count is
        // traced below.
        if (null == multiRequestContext) {
            throw new IllegalArgumentException(EXMSG_MULTIREQUESTCONTEXT_WAS_NULL);
        }

        RefCountingMap.Entry<String, MultiRequestContext> entry = null;
        this.contextRegistryLock.writeLock().lock();
        try {
            entry = this.multiRequestContextRegistry.put(
                    multiRequestContext.getSessionContextID(), multiRequestContext);
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Stored MultiRequestContext with id="); //$NON-NLS-1$
            buffer.append(multiRequestContext.getSessionContextID());
            buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
            buffer.append(entry.getReferenceCount());
            buffer.append(')');
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }
    }

    /**
     * Attempts to get a cached MultiRequestContext from the session cache
     * registry.
     * 
     * @param sessionContextID
     * @return The MultiRequestContext if found in cache, or null
     * @throws IllegalArgumentException
     *             if sessionContext Id is null
     */
    @SuppressWarnings("synthetic-access")
    MultiRequestContext getMultiRequestContext(String sessionContextID) {
        // Read-locked lookup by session context ID; returns null when nothing is registered.
        if (null == sessionContextID) {
            throw new IllegalArgumentException(EXMSG_SESSION_CONTEXT_ID_WAS_NULL);
        }

        RefCountingMap.Entry<String, MultiRequestContext> entry = null;
        this.contextRegistryLock.readLock().lock();
        try {
            entry = this.multiRequestContextRegistry.get(sessionContextID);
        } finally {
            this.contextRegistryLock.readLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == entry) {
                buffer.append("Could not find cached MultiRequestContext for id="); //$NON-NLS-1$
                buffer.append(sessionContextID);
            } else {
                buffer.append("Retrieved cached MultiRequestContext for id="); //$NON-NLS-1$
                buffer.append(sessionContextID);
                buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
                buffer.append(entry.getReferenceCount());
                buffer.append(')');
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        if (null != entry) {
            return entry.getReferencedObject();
        }
        return null;
    }

    /**
     * Attempts to remove a cached MultiRequestContext if it exists.
     * 
     * @param sessionContextId
     * @return the MultiRequestContext associated with the sessionContextId if
     *         it was successfully removed, or null if not found
     * @throws IllegalArgumentException
     *             if sessionContextId is null
     */
    @SuppressWarnings("synthetic-access")
    MultiRequestContext removeMultiRequestContext(String sessionContextId) {
        // Returns the context while the registry still reports an entry for the ID, and null
        // otherwise. cleanupIdleSessions calls it in a loop until it returns null.
        if (null == sessionContextId) {
            throw new IllegalArgumentException(EXMSG_SESSION_CONTEXT_ID_WAS_NULL);
        }
        RefCountingMap.Entry<String, MultiRequestContext> entry = null;

        this.contextRegistryLock.writeLock().lock();
        try {
            entry = this.multiRequestContextRegistry.remove(sessionContextId);
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }

        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            if (null == entry) {
                buffer.append("Failed to remove cached MultiRequestContext with id="); //$NON-NLS-1$
                buffer.append(sessionContextId);
            } else {
                buffer.append("Removed cached MultiRequestContext with id="); //$NON-NLS-1$
                buffer.append(sessionContextId);
                buffer.append(CacheManager.LOGMSG_REF_COUNT_IS);
                buffer.append(entry.getReferenceCount());
                buffer.append(')');
            }
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, buffer.toString());
        }

        if (null != entry) {
            return entry.getReferencedObject();
        }
        return null;
    }

    /**
     * A later store with the same query context ID replaces the earlier context without releasing
     * it.
     */
    void storeQueryContext(QueryContext queryContext) {
        if (null == queryContext) {
            throw new IllegalArgumentException(EXMSG_QUERY_CONTEXT_ID_WAS_NULL);
        }
        this.contextRegistryLock.writeLock().lock();
        try {
            this.queryContextRegistry.put(queryContext.getQueryContextID(), queryContext);
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }
        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, "Store QueryContext: " //$NON-NLS-1$
                    + queryContext.getQueryContextID());
        }
    }

    /**
     * Read-locked lookup; returns null for an unknown ID.
     */
    QueryContext getQueryContext(String queryContextId) {
        if (null == queryContextId) {
            throw new IllegalArgumentException(EXMSG_QUERY_CONTEXT_ID_WAS_NULL);
        }
        this.contextRegistryLock.readLock().lock();
        try {
            return this.queryContextRegistry.get(queryContextId);
        } finally {
            this.contextRegistryLock.readLock().unlock();
        }
    }

    /**
     * Logs the ID at TRACE before the null check, so a null ID is logged as "Release null" and
     * then rejected. The removed context is returned without being released.
     */
    QueryContext removeQueryContext(String queryContextID) {
        CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, "Release " + queryContextID); //$NON-NLS-1$

        if (null == queryContextID) {
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, EXMSG_QUERY_CONTEXT_ID_WAS_NULL);
            throw new IllegalArgumentException(EXMSG_QUERY_CONTEXT_ID_WAS_NULL);
        }
        this.contextRegistryLock.writeLock().lock();
        try {
            return this.queryContextRegistry.remove(queryContextID);
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }
    }

    /**
     * Replaces any session already registered under the same ID. cleanupIdleSessions is the one
     * place in this class that releases sessions.
     */
    void storeSessionContext(SessionContext sessionContext) {
        if (null == sessionContext) {
            throw new IllegalArgumentException(EXMSG_MULTIREQUESTCONTEXT_WAS_NULL);
        }
        this.contextRegistryLock.writeLock().lock();
        try {
            this.sessionContextRegistry.put(sessionContext.getSessionContextID(), sessionContext);
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }
        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, "Store SessionContext: " //$NON-NLS-1$
                    + sessionContext.getSessionContextID());
        }
    }

    /**
     * Read-locked lookup, also used by keepAliveSessions.
     */
    SessionContext getSessionContext(String sessionContextId) {
        if (null == sessionContextId) {
            throw new IllegalArgumentException(EXMSG_SESSION_CONTEXT_ID_WAS_NULL);
        }
        this.contextRegistryLock.readLock().lock();
        try {
            return this.sessionContextRegistry.get(sessionContextId);
        } finally {
            this.contextRegistryLock.readLock().unlock();
        }
    }

    /**
     * Same pattern as removeQueryContext: the ID is logged first, a null ID is rejected, and the
     * session is removed under the write lock and returned unreleased. Any multi-request context
     * under the same ID stays registered.
     */
    SessionContext removeSessionContext(String sessionContextID) {
        CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, "Release " + sessionContextID); //$NON-NLS-1$

        if (null == sessionContextID) {
            CacheManager.TRACE_LOGGER.log(LogLevel.TRACE, EXMSG_SESSION_CONTEXT_ID_WAS_NULL);
            throw new IllegalArgumentException(EXMSG_SESSION_CONTEXT_ID_WAS_NULL);
        }
        this.contextRegistryLock.writeLock().lock();
        try {
            return this.sessionContextRegistry.remove(sessionContextID);
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }
    }

    /**
     * Schedules cleanupIdleSessions on the given Timer every SESSION_CLEANUP_PERIOD, unless the
     * sessionContextCleaner enabled attribute is false. The session timeout is read in seconds
     * from the RSVP properties, else from the CCL setting AAA/inactivityTimeout, else 3600. It is
     * converted to milliseconds and stretched by 1.1, so 1800 s gives 1,980,000 ms. A value that
     * is not a whole number makes Long.valueOf throw; initialize catches and logs this, and the
     * sweep is never scheduled.
     */
    private void startSessionCleaner(Timer timer) {
        XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(
                ServiceEnumeration.XQE);
        boolean cleanerEnabled = xqeConfig.getBooleanProperty(
                "general.sessionContextCleaner[@enabled]", true); //$NON-NLS-1$

        if (cleanerEnabled) {
            String cclConfigurationInactivityTimeoutString = new RSVPProperties(
                    xqeConfig.getConfigDirectory()).getSessionTimeOut();
            if (null == cclConfigurationInactivityTimeoutString) {
                cclConfigurationInactivityTimeoutString = XQEConfiguration
                        .getParameterValueFromCCLConfig("AAA", "inactivityTimeout", //$NON-NLS-1$ //$NON-NLS-2$
                                CacheManager.DEFAULT_SESSION_TIMEOUT_VALUE);
            }
            long cclConfigurationInactivityTimeout = Long
                    .valueOf(cclConfigurationInactivityTimeoutString) * 1000;
            // Computed once here; a later change to the configured timeout does not reach the
            // already scheduled task.
            final long sessionTimeout = (long) (CacheManager.XQE_TO_RSVP_SESSION_TIMEOUT_RATIO * cclConfigurationInactivityTimeout);
            String queryContextTimeoutString = CacheManager.DEFAULT_QUERYCONTEXT_TIMEOUT_VALUE;
            final long queryContextTimeout = Long.valueOf(queryContextTimeoutString) * 1000;

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cleanupIdleSessions(sessionTimeout, queryContextTimeout);
                }
            }, SESSION_CLEANUP_PERIOD, SESSION_CLEANUP_PERIOD);
        }
    }

    /**
     * Clean up idle multi-request contexts, session contexts and query contexts
     * 
     * @param sessionTimeout
     * @param queryContextTimeout
     */
    private void cleanupIdleSessions(long sessionTimeout, long queryContextTimeout) {
        // Runs on the timer thread. It builds a request environment and enters its execution
        // environment. Then, under the context write lock, it expires sessions that are not in use
        // and have not been accessed or kept alive within sessionTimeout, together with their
        // multi-request contexts. After that it expires query contexts not in use and not accessed
        // within queryContextTimeout. Contexts still in use are never removed, only logged when
        // overdue.
        CacheManager.TRACE_LOGGER.log(LogLevel.INFO, "Cleaning up idle sessions and querycontexts..."); //$NON-NLS-1$
        RequestEnvironment reqEnv = new RequestEnvironment();
        QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(execEnv);

        this.contextRegistryLock.writeLock().lock();
        try {
            // cleanup session and multi-request context both at the same time
            Iterator<SessionContext> sessIter = sessionContextRegistry.values().iterator();
            // Cut-off instant for sessions. With a 3,960,000 ms timeout, a session touched within
            // the last 66 minutes is kept.
            long timeStamp = System.currentTimeMillis() - sessionTimeout;
            while (sessIter.hasNext()) {
                SessionContext sess = sessIter.next();
                if (!sess.isInUse()) {
                    if (sess.accessedOrKeptAliveSince(timeStamp)) {
                        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.INFO)) {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append("Keeping alive inactive session").append( //$NON-NLS-1$
                                    CacheManager.STRING_NEWLINE).append(sess.toString());
                            CacheManager.TRACE_LOGGER.log(LogLevel.INFO, buffer.toString());
                        }
                    } else {
                        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.ERROR)) {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append("Destroying expired session").append( //$NON-NLS-1$
                                    CacheManager.STRING_NEWLINE).append(sess.toString());
                            CacheManager.TRACE_LOGGER.log(LogLevel.ERROR, buffer.toString());
                        }

                        // The multi-request context is read before the session is released. A
                        // failure while releasing the session is logged, and the multi-request
                        // context is still released.
                        MultiRequestContext multiReqCtx = sess.getMultiRequestContext();
                        try {
                            sess.release();
                        } catch (Throwable ex) {
                            CacheManager.TRACE_LOGGER.log(LogLevel.ERROR, ex);
                        }
                        try {
                            if (null != multiReqCtx) {
                                String sessionContextId = sess.getSessionContextID();
                                // The context is installed in the execution environment entered
                                // above before its release. Then every registry reference for the
                                // session ID is dropped by repeating removeMultiRequestContext
                                // until it returns null.
                                execEnv.setMultiRequestContext(multiReqCtx);
                                multiReqCtx.release();
                                while (null != removeMultiRequestContext(sessionContextId)) {
                                }
                                multiReqCtx = null;
                            }
                            // The session leaves the registry only when every step above
                            // succeeded.
                            sessIter.remove();
                        } catch (Throwable ex) {
                            CacheManager.TRACE_LOGGER.log(LogLevel.ERROR, ex);
                            // On failure the multi-request context is linked back to the session,
                            // which stays registered, so the next sweep processes it again.
                            if (null != multiReqCtx) {
                                sess.linkMultiRequestContext(multiReqCtx);
                                StringBuilder buffer = new StringBuilder();
                                buffer.append("Failed to release multi-request context for session").append( //$NON-NLS-1$
                                        CacheManager.STRING_NEWLINE).append(sess.toString());
                                CacheManager.TRACE_LOGGER.log(LogLevel.ERROR, buffer.toString());
                            }
                        }
                    }
                } else {
                    if (!sess.accessedOrKeptAliveSince(timeStamp)
                            && CacheManager.TRACE_LOGGER.isOn(LogLevel.INFO)) {

                        StringBuilder buffer = new StringBuilder();
                        buffer.append("Still using expired session. Timeout: ").append(sessionTimeout); //$NON-NLS-1$
                        buffer.append(CacheManager.STRING_NEWLINE).append(sess.toString());
                        CacheManager.TRACE_LOGGER.log(LogLevel.INFO, buffer.toString());
                    }
                }
            }// end while

            // Cleanup QueryContext
            Iterator<QueryContext> queryContextIter = queryContextRegistry.values().iterator();
            // Query contexts use their own cut-off: 3,600,000 ms with the fixed default.
            long queryContextTimeStamp = System.currentTimeMillis() - queryContextTimeout;
            while (queryContextIter.hasNext()) {
                QueryContext queryContext = queryContextIter.next();
                if (!queryContext.isInUse()) {
                    if (queryContext.accessedSince(queryContextTimeStamp)) {
                        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.INFO)) {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append("Keeping alive inactive querycontext").append( //$NON-NLS-1$
                                    CacheManager.STRING_NEWLINE).append(queryContext.toString());
                            CacheManager.TRACE_LOGGER.log(LogLevel.INFO, buffer.toString());
                        }
                    } else {
                        if (CacheManager.TRACE_LOGGER.isOn(LogLevel.ERROR)) {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append("Destroying expired querycontext").append( //$NON-NLS-1$
                                    CacheManager.STRING_NEWLINE).append(queryContext.toString());
                            CacheManager.TRACE_LOGGER.log(LogLevel.ERROR, buffer.toString());
                        }

                        // Unlike a session, a query context is removed from the registry before
                        // its release, so a failing release still drops it.
                        queryContextIter.remove();
                        try {
                            queryContext.release();
                        } catch (Throwable ex) {
                            CacheManager.TRACE_LOGGER.log(LogLevel.ERROR, ex);
                        }
                    }
                } else {
                    if (!queryContext.accessedSince(queryContextTimeStamp)
                            && CacheManager.TRACE_LOGGER.isOn(LogLevel.INFO)) {

                        StringBuilder buffer = new StringBuilder();
                        buffer.append("Still using expired queryContext. Timeout: ").append(queryContextTimeout); //$NON-NLS-1$
                        buffer.append(CacheManager.STRING_NEWLINE).append(queryContext.toString());
                        CacheManager.TRACE_LOGGER.log(LogLevel.INFO, buffer.toString());
                    }
                }
            }// end while
        } finally {
            this.contextRegistryLock.writeLock().unlock();
            ctx.exit();
        }
    }

    /**
     * Stamps one common time on each listed session that is registered, which the sweep reads
     * through accessedOrKeptAliveSince. Unknown IDs are skipped. A null ID throws
     * IllegalArgumentException from getSessionContext, and the IDs after it are left unstamped.
     */
    void keepAliveSessions(List<String> sessionContextIDs) {
        long currentTimeMillis = System.currentTimeMillis();
        for (String sessionContextID : sessionContextIDs) {
            SessionContext sessionContext = getSessionContext(sessionContextID);
            if (null != sessionContext) {
                sessionContext.setLastKeepAliveTime(currentTimeMillis);
            }
        }
    }

    /**
     * Empties every registry and cache unless clearAllAllowed is false. Leftover contexts and
     * datasets are reported on the debug error stream but are neither released nor closed. The
     * locks are taken one after another, never two at once, and the number of cleared plans is
     * added to clearAllCount. Unlike clearPlanTrees, this does not reset oldestPlanTime.
     */
    void clearAll() {

        CacheManager.TRACE_LOGGER.log(LogLevel.INFO, "Clearing all data from CacheManager"); //$NON-NLS-1$

        if(!clearAllAllowed) {
            CacheManager.TRACE_LOGGER.log(LogLevel.INFO, "Clearing is not enabled"); //$NON-NLS-1$
            return;
        }
        
        this.contextRegistryLock.writeLock().lock();
        try {
            if (!this.multiRequestContextRegistry.isEmpty()) {
                XQEDebugLog.err.println(CacheManager.LOGMSG_CACHE_MANAGER_LEAKED
                        + this.multiRequestContextRegistry.size() + " multi-request contexts!"); //$NON-NLS-1$
            }
            this.multiRequestContextRegistry.clear();

            if (!this.sessionContextRegistry.isEmpty()) {
                XQEDebugLog.err.println(CacheManager.LOGMSG_CACHE_MANAGER_LEAKED
                        + this.sessionContextRegistry.size() + " session-request contexts!"); //$NON-NLS-1$
            }
            this.sessionContextRegistry.clear();

            if (!this.queryContextRegistry.isEmpty()) {
                XQEDebugLog.err.println(CacheManager.LOGMSG_CACHE_MANAGER_LEAKED
                        + this.queryContextRegistry.size() + " query contexts!"); //$NON-NLS-1$
            }
            this.queryContextRegistry.clear();
        } finally {
            this.contextRegistryLock.writeLock().unlock();
        }

        MEM_PLAN_CACHE_LOGGER.log(LogLevel.INFO, "Clear all."); //$NON-NLS-1$
        this.planCacheLock.writeLock().lock();
        try {
            this.checkSize();
            this.planClearAllCount = this.planClearAllCount + this.planCache.size();
            this.planCache.clear();
        } finally {
            this.rememberSize();
            this.planCacheLock.writeLock().unlock();
        }
        this.datasetRegistryLock.writeLock().lock();
        try {
            if (!this.datasetRegistry.isEmpty()) {
                XQEDebugLog.err.println(CacheManager.LOGMSG_CACHE_MANAGER_LEAKED
                        + this.datasetRegistry.size() + " datasets!"); //$NON-NLS-1$
            }
            this.datasetRegistry.clear();
        } finally {
            this.datasetRegistryLock.writeLock().unlock();
        }

        if (!this.partialDatasetCache.isEmpty()) {
            XQEDebugLog.err.println(CacheManager.LOGMSG_CACHE_MANAGER_LEAKED
                    + this.partialDatasetCache.size() + " partial datasets!"); //$NON-NLS-1$
        }
        this.partialDatasetCache.clear();

        synchronized (this.maResultCache) {
            this.maResultCache.clear();
        }
    }

    /**
     * Drops only the MA results; all other caches are untouched.
     */
    public void clearMAResultCache() {
        synchronized (this.maResultCache) {
            this.maResultCache.clear();
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#clearPlanTrees()
     */
    @Override
    public void clearPlanTrees() {
        // MBean operation that empties only the memory plan cache, adds the cleared plans to
        // clearPlanTreesCount and restarts oldestPlanTime at now. The persistent cache is left
        // alone.
        MEM_PLAN_CACHE_LOGGER.log(LogLevel.INFO, "Clearing plan cache from MBean interface.");
        this.planCacheLock.writeLock().lock();
        try {
            this.checkSize();
            this.planClearPlanTreesCount = this.planClearPlanTreesCount + this.planCache.size();
            this.planCache.clear();
            this.oldestPlanTime = System.currentTimeMillis();
        } finally {
            this.rememberSize();
            this.planCacheLock.writeLock().unlock();
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#getDatasetInfo()
     */
    @Override
    public String[] getDatasetInfo() {
        // Builds one line per registry entry, such as "ds7 (ref count is 2)". The read lock keeps
        // the array sized from size() in step with the entries iterated. One StringBuilder is
        // cleared and reused for each line.
        this.datasetRegistryLock.readLock().lock();
        try {
            String[] info = new String[this.datasetRegistry.size()];
            StringBuilder buffer = new StringBuilder();

            int i = 0;
            for (RefCountingMap.Entry<String, RSAPIDataset> entry : this.datasetRegistry
                    .entries()) {
                buffer.delete(0, buffer.length()).append(entry.getKey());
                buffer.append(CacheManager.LOGMSG_REF_COUNT_IS).append(entry.getReferenceCount());
                buffer.append(')');
                info[i++] = buffer.toString();
            }
            return info;
        } finally {
            this.datasetRegistryLock.readLock().unlock();
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#getMultiRequestContextInfo()
     */
    @Override
    public String[] getMultiRequestContextInfo() {
        // Same format as getDatasetInfo, with the context's IDS string placed straight after the
        // session ID.
        this.contextRegistryLock.readLock().lock();
        try {
            String[] info = new String[this.multiRequestContextRegistry.size()];
            StringBuilder buffer = new StringBuilder();

            int i = 0;
            for (RefCountingMap.Entry<String, MultiRequestContext> entry : this.multiRequestContextRegistry
                    .entries()) {
                buffer.delete(0, buffer.length()).append(entry.getKey());
                buffer.append(entry.getReferencedObject().getIDSString());
                buffer.append(CacheManager.LOGMSG_REF_COUNT_IS).append(entry.getReferenceCount());
                buffer.append(')');
                info[i++] = buffer.toString();
            }
            return info;
        } finally {
            this.contextRegistryLock.readLock().unlock();
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#getNumPlanTrees()
     */
    @Override
    public int getNumPlanTrees() {
        // Read-locked count of memory plan-cache entries, also written by
        // writePlanCacheStatistics.
        this.planCacheLock.readLock().lock();
        try {
            return this.planCache.size();
        } finally {
            this.planCacheLock.readLock().unlock();
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#getPartialDatasetInfo()
     */
    @Override
    public String[] getPartialDatasetInfo() {
        // No lock is taken. A list, unlike an array sized from size(), copes with entries being
        // added or removed during iteration of the concurrent map.
        List<String> infoList = new ArrayList<String>(this.partialDatasetCache.size());
        StringBuilder buffer = new StringBuilder();
        for (RSAPIPartialDataset partialDS : this.partialDatasetCache.values()) {
            buffer.delete(0, buffer.length()).append(partialDS.getUniqueID());
            buffer.append(CacheManager.MASTER_DATASET_IS).append(
                    partialDS.getMasterDataset().getUniqueID());
            infoList.add(buffer.toString());
        }

        return infoList.toArray(new String[0]);
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#getPartialDatasetInfoForDataset
     */
    @Override
    public String[] getPartialDatasetInfoForDataset(String datasetId) {
        // Lists the active partial datasets of one registered dataset, or returns an empty array
        // if the ID is unknown. A null ID throws from getDatasetByID.
        RSAPIDataset dataset = this.getDatasetByID(datasetId);

        if (null == dataset) {
            return new String[0];
        }

        RSAPIPartialDataset[] partialDatasets = dataset.getActivePartialDatasets();

        String[] info = new String[partialDatasets.length];
        StringBuilder buffer = new StringBuilder();

        int i = 0;
        for (RSAPIPartialDataset partialDS : partialDatasets) {
            buffer.delete(0, buffer.length()).append(partialDS.getUniqueID());
            buffer.append(CacheManager.MASTER_DATASET_IS).append(
                    partialDS.getMasterDataset().getUniqueID());
            info[i++] = buffer.toString();
        }
        return info;
    }

    /**
     * Returns only the registered IDs, copied under the read lock.
     */
    public String[] getQueryContextInfo() {
        this.contextRegistryLock.readLock().lock();
        try {
            String[] info = new String[this.queryContextRegistry.size()];
            int i = 0;
            for (String id : this.queryContextRegistry.keySet()) {
                info[i++] = id;
            }
            return info;
        } finally {
            this.contextRegistryLock.readLock().unlock();
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.CacheManagerMBean#getSessionContextInfo()
     */
    @Override
    public String[] getSessionContextInfo() {
        // Returns only the registered session IDs, copied under the read lock.
        this.contextRegistryLock.readLock().lock();
        try {
            String[] info = new String[this.sessionContextRegistry.size()];
            int i = 0;
            for (String id : this.sessionContextRegistry.keySet()) {
                info[i++] = id;
            }
            return info;
        } finally {
            this.contextRegistryLock.readLock().unlock();
        }
    }

    /**
     * Only general.cacheQueryPlans is handled. The value is parsed with Boolean.parseBoolean, so
     * anything other than a case-insensitive "true" turns plan caching off. The flag is set
     * directly, without the constructor's check that a memory or persistent cache is enabled.
     */
    @Override
    public void configurationChanged(XQEConfigurationEvent event) {
        if ("general.cacheQueryPlans".equals(event.getPropertyName())) { //$NON-NLS-1$
            this.cacheQueryPlans = Boolean.parseBoolean((String) event.getPropertyValue());
        }
    }

    /**
     * Writes a line break and then name as an element holding value; for example, nodeCount with
     * 42 becomes a new line containing <nodeCount>42</nodeCount>.
     */
    private void writeNameValue(XMLStreamWriter stream, String name, String value)
            throws XMLStreamException {
        stream.writeCharacters(STRING_NEWLINE);
        stream.writeStartElement(name);
        stream.writeCharacters(value);
        stream.writeEndElement();
    }

    /**
     * One-off dump of the plan cache. It picks an unused numbered file name in the logs directory
     * and writes the counters. For each cached plan it then writes the key, node count, deep
     * memory size, object count and time of last use, followed by the dataset registry lines. Any
     * exception ends the dump and is logged at WARN, together with the first frame of a fresh
     * stack trace, which names this method.
     */
    public void writeStateAll() {
        StringBuilder baseFileName = new StringBuilder("CacheState");
        String dumpFilePath = CacheManager.getDumpFilePath(baseFileName);
        if(MEM_PLAN_CACHE_LOGGER.isOn(LogLevel.INFO))
        {
            MEM_PLAN_CACHE_LOGGER.log(LogLevel.INFO, "writing statistics to:" + dumpFilePath);
            MEM_PLAN_CACHE_LOGGER.log(LogLevel.INFO, "number of plans: " + this.planCache.size());
        }
        try{
            XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();

            FileOutputStream opStream = new FileOutputStream(dumpFilePath);
            XMLStreamWriter writer = factory.createXMLStreamWriter(opStream,FILE_CHAR_ENCODING_UTF_8);
            writer.writeStartDocument();
            writer.writeStartElement(CacheManager.STRING_XQE_CACHE_STATE);
            writePlanCacheStatistics(writer);
            // The read lock covers only the plan loop. The counters above are written without it;
            // getNumPlanTrees takes the lock on its own.
            this.planCacheLock.readLock().lock();
            try {
                for(Map.Entry<ArrayWrapper<String>, PlannedV5QuerySet> entry: planCache.entrySet()) {
                    ArrayWrapper<String> planCacheKey = entry.getKey();
                    PlannedV5QuerySet plan = entry.getValue();
                    writer.writeCharacters(CacheManager.STRING_NEWLINE);
                    writer.writeStartElement("plan");
                    writer.writeStartElement("key");
                    writer.writeCData(planCacheKey.toString());
                    writer.writeEndElement();
                    this.writeNameValue(writer, "nodeCount", String.valueOf(plan.getNumberNodes()));
                    MemoryWalker.MemoryStatistics stats = MemoryWalker.deepStatistics(planCacheKey);
                    stats.printStats("CacheManager::writeState planCacheKey");
                    // A fresh statistics object for the plan skips shared objects: the metadata
                    // connection and its gateway, the planning environment, the request
                    // parameters, the master-detail provider and every SQL node's data source. The
                    // reported size therefore covers only what the plan itself reaches beyond
                    // those.
                    stats = new MemoryWalker.MemoryStatistics();
                    stats.enableCollectionOfClassStatistics();
                    stats.skip(plan.getMetadataConnection());
                    IMultiRequestGateway gateway = plan.getMetadataConnection().getGateway();
                    stats.skip(gateway);
                    stats.skip(plan.getPlanningEnvironment());
                    stats.skip(plan.getRequestParameters());
                    stats.skip(plan.getMasterDetailProvider());
                    // skip the data sources of the SQL nodes
                    for (IXQEQueryNode n : plan.getDescendantsOfType(XNodeTypeEnum.XSQL, false)) {
                        XSql xsql = (XSql) n;
                        stats.skip(xsql.getDataSource());
                    }
                    MemoryWalker.deepSizeof(plan, stats);
                    // The process id is the part of the runtime name before the first '@', parsed
                    // as an int, and each plan's class statistics go to a CSV file named with it.
                    // A name that does not parse aborts the dump through the catch below.
                    String pidStr = ManagementFactory.getRuntimeMXBean().getName();
                    String atSign = "@"; //$NON-NLS-1$
                    if(pidStr.indexOf(atSign) >= 0)
                        pidStr = pidStr.substring(0, pidStr.indexOf(atSign));

                    int pidInt = Integer.parseInt(pidStr);

                    pidStr = String.valueOf(pidInt);
                    stats.writeClassStatsToCSVFile("c:/temp/cacheStats_" + pidStr + ".csv", "headerLine", false);

                    this.writeNameValue(writer, "memory", String.valueOf(stats.totalSize));
                    this.writeNameValue(writer, "objCount", String.valueOf(stats.numObjects));
                    // lastAccessed shows planTime, which getPlanTree resets on every hit.
                    this.writeNameValue(writer, "lastAccessed", DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(plan.getPlanTime()));
                    writer.writeEndElement();
                }
            } finally {
                this.planCacheLock.readLock().unlock();
            }
            writer.writeStartElement("datasetInfo");
            String[] lines = getDatasetInfo();
            for(int i=0; i<lines.length; i++){
                writer.writeStartElement("entry");
                writer.writeCharacters(lines[i]);
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            writer.close();
            XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
            opStream.close();
        }catch(Exception e)
        {
            MEM_PLAN_CACHE_LOGGER.log(LogLevel.WARN, e.getLocalizedMessage()+new Throwable().getStackTrace()[0]);
        }
    }

    /**
     * Called at the start of each plan-cache write. A size below the one rememberSize saved is put
     * down to the garbage collector: last 10 and now 7 adds 3 to evictJMMHardSoftCount. Callers
     * already hold the write lock when it takes the read lock, which the reentrant lock allows.
     */
    private void checkSize() {
        {
            //compute the delta
            long currentSize = 0;
            this.planCacheLock.readLock().lock();
            try {
                currentSize = this.planCache.size();
            } finally {
                this.planCacheLock.readLock().unlock();
            }

            if(currentSize < this.lastSizeOfPlanCache)
               {
                this.planEvictJMMHardSoftCount =  this.planEvictJMMHardSoftCount + (this.lastSizeOfPlanCache - currentSize);
               }

            this.lastSizeOfPlanCache = currentSize;
        }
    }

    /**
     * Records the size left by the operation just finished. It runs in each caller's finally
     * block, so that operation's own removals are not later counted as collector evictions.
     */
    private void rememberSize()
    {
        {
            //set the current size
            this.planCacheLock.readLock().lock();
            try {
                this.lastSizeOfPlanCache = this.planCache.size();
            } finally {
                this.planCacheLock.readLock().unlock();
            }
        }
    }
    /**
     * Statistics writer, opened lazily by getCacheStatisticsWriter and kept open until
     * closeStatisticsFile, so all snapshots of one run go into one file inside a single <doc>
     * element.
     */
    private XMLStreamWriter stateWriter = null;

    /**
     * Creates the writer on first use. The file name is CacheState_ followed by a
     * yyyy_MM_dd_hh_mm_ss time stamp, where hh is the 12-hour clock field, and .xml; the file is
     * opened for appending. If opening fails, the error is logged and null is returned; the
     * NullPointerException that follows in the caller is absorbed by the caller's catch block.
     */
    private XMLStreamWriter getCacheStatisticsWriter() {
        try{
            if(stateWriter == null) {
                String cacheStateLog = CacheManager.getDumpFilePath();
                cacheStateLog += "/CacheState_";
                long currentTime = System.currentTimeMillis();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
                cacheStateLog += dateFormat.format(new Date(currentTime));
                cacheStateLog += CacheManager.STRING_XML_FILE_EXTENSION;
                XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
                FileOutputStream opStream = new FileOutputStream(cacheStateLog,true);
                stateWriter = factory.createXMLStreamWriter(opStream, FILE_CHAR_ENCODING_UTF_8);
                stateWriter.writeStartDocument();
                stateWriter.writeStartElement("doc");
                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
            }
        }catch(Exception ex)
        {
            MEM_PLAN_CACHE_LOGGER.log(LogLevel.WARN, ex.getLocalizedMessage()+new Throwable().getStackTrace()[0]);
        }
        return stateWriter;
    }
    /**
     * When statistics are enabled, appends one snapshot of the counters and flushes it, leaving
     * <doc> open for later snapshots.
     */
    public void writeState() {
        if(!writeCacheStatistics)
            return;
        try{
            XMLStreamWriter writer = getCacheStatisticsWriter();
            writer.writeStartElement(CacheManager.STRING_XQE_CACHE_STATE);
            this.planCacheLock.readLock().lock();
            try {
                writePlanCacheStatistics(writer);
            } finally {
                this.planCacheLock.readLock().unlock();
            }
            writer.writeEndElement();
            writer.flush();
        }catch(Exception ex)
        {
            MEM_PLAN_CACHE_LOGGER.log(LogLevel.WARN, ex.getLocalizedMessage()+new Throwable().getStackTrace()[0]);
        }
    }

    /**
     * Writes the wall-clock time, the configured limit and timeout, the current plan count and
     * each counter as a flat list of elements.
     */
    private void writePlanCacheStatistics(XMLStreamWriter writer) throws XMLStreamException
    {
        String ctime  = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        this.writeNameValue(writer, "clock", String.valueOf(ctime));
        this.writeNameValue(writer, "maxPlanCacheSize", String.valueOf(this.maxPlanCacheSize));
        this.writeNameValue(writer, "planCacheTimeout", String.valueOf(this.planCacheTimeout));

        this.writeNameValue(writer, "numPlans", String.valueOf(getNumPlanTrees()));
        this.writeNameValue(writer, "hitCount", String.valueOf(this.planHitCount));
        this.writeNameValue(writer, "missCount", String.valueOf(this.planMissCount));
        this.writeNameValue(writer, "readFromFileCount", String.valueOf(this.planReadFromFileCount));
        this.writeNameValue(writer, "updateCount", String.valueOf(this.planUpdateCount));
        this.writeNameValue(writer, "removedByCallCount", String.valueOf(this.planRemovedByCallCount));
        this.writeNameValue(writer, "removedForUseCount", String.valueOf(this.planRemovedForUseCount));
        this.writeNameValue(writer, "clearAllCount", String.valueOf(this.planClearAllCount));
        this.writeNameValue(writer, "clearPlanTreesCount", String.valueOf(this.planClearPlanTreesCount));
        this.writeNameValue(writer, "evictTooOldCount", String.valueOf(this.planEvictTooOldCount));
        this.writeNameValue(writer, "evictJMMSoftCount", String.valueOf(this.planEvictJMMSoftCount));
        this.writeNameValue(writer, "evictJMMHardSoftCount", String.valueOf(this.planEvictJMMHardSoftCount));
        this.writeNameValue(writer, "evictForcedCount", String.valueOf(this.planEvictForcedCount));
   }

    /**
     * Closes the <doc> element and the writer. If no snapshot was ever written, the file is
     * created here only to be closed.
     */
    private void closeStatisticsFile() {
        if(!writeCacheStatistics)
            return;
        try {
            XMLStreamWriter writer = getCacheStatisticsWriter();
            writer.writeEndElement();
            writer.close();
        }
        catch(Exception ex)
        {
            MEM_PLAN_CACHE_LOGGER.log(LogLevel.WARN, ex.getLocalizedMessage()+new Throwable().getStackTrace()[0]);
        }
    }

    // utils

    private  static int fileSeqNumber = 1;

    /**
     * Used internally to generate a unique filename.
     * The filename generated is "<dumpfile-path>/<filename-prefix>_<unique-seq-number>.xml".
     * The seq number is only internally unique, out-of-the-box uniqueness is not guaranteed.
     */
    protected static String getDumpFilePath(StringBuilder filename) {

        // Tries names of the form logs-dir/name_n.xml, taking n from the shared static counter and
        // raising it after each try. With CacheState_1.xml and CacheState_2.xml present and the
        // counter at 1, it checks 1, 2 and 3, returns the CacheState_3 path and leaves the counter
        // at 4. The name is only known to be free at the moment of the check; no file is created
        // here.
        StringBuilder leadFilePath = new StringBuilder(CacheManager.getDumpFilePath());
        leadFilePath.append(File.separatorChar);
        leadFilePath.append(FileUtil.makeJavaIdentifier(filename.toString()));

        StringBuilder tempFilePath = null;
        File f = null;
        do {
            tempFilePath = new StringBuilder(leadFilePath);

            tempFilePath.append("_"); //$NON-NLS-1$
            tempFilePath.append(fileSeqNumber);

            tempFilePath.append(STRING_XML_FILE_EXTENSION);

            f = new File(tempFilePath.toString());
            fileSeqNumber++;

        } while (f.exists()); // keep trying until a unique name is found

        return tempFilePath.toString();

    }


    /**
     * Resolves the effective XQE logs directory, where the dump and statistics
     * files are written.
     */
    private static String getDumpFilePath()
    {
        // The configured XQE logs directory, resolved to an effective path by the CCL
        // configuration; both dump methods write their files there.
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        String logsDir = configuration.getXqeLogsDirectory();
        ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
        String epath = cclConfig.resolveEffectivePath(logsDir);
        return epath;
    }


    // Variables used for statistics collection and reporting.
    
    long planHitCount = 0;
    /**
     * Counters reported by writePlanCacheStatistics; most of them change while planCacheLock's
     * write lock is held.
     */
    long planMissCount = 0;
    long planReadFromFileCount = 0;
    long planEvictTooOldCount = 0;
    long planEvictJMMSoftCount = 0;
    long planEvictJMMHardSoftCount = 0;
    long planEvictForcedCount = 0;
    long planRemovedByCallCount = 0;
    long planUpdateCount = 0;
    long planRemovedForUseCount = 0;
    long planClearAllCount = 0;
    long planClearPlanTreesCount = 0;

    // This variable is used to log change in the planCache size.
    // If the current size is lesser than the last one, we can assume 
    // that some automatic eviction has occurred somewhere in the cache.
    // At the begining of any operation on the plan cache, the current size is
    // compared to this variable and the delta in the current and last value
    // is attributed to planEvictJMMHardSoftCount.
    long lastSizeOfPlanCache = 0;

    ////////////////////////////////MAResultCache settings////////////////////////////////

    private final static int DEFAULT_MARESULTCACHE_LIMIT = 100;
    /**
     * Set once in the constructor from the maxSize attribute (default 100) and read by
     * maResultCache on each put.
     */
    private final int maxMAResultCacheSize;

    /**
     * Shared usage counters for the plan cache, obtained in the constructor. Hits, misses,
     * soft-reference evictions and age evictions are raised alongside the matching internal
     * counters.
     */
    private IUsageIndicator  usageIndicatorPlanHits;
    private IUsageIndicator  usageIndicatorPlanMisses;
    private IUsageIndicator  usageIndicatoreEvictSoftRef;
    private IUsageIndicator  usageIndicatoreEvictTooOld;
    private IUsageIndicator  usageIndicatoreEvictForced;


    /**
     * Minimum planning duration a plan needs in order to be stored; set from configuration and
     * adjustable at runtime through setMinThreshold.
     */
    private int  planMinThreshold = DEFAULT_MIN_THRESHOLD;

        /**
         * Takes effect from the next storePlanTree call; plans already cached are not rechecked.
         */
        public void setMinThreshold(int threshold) {
            this.planMinThreshold = threshold;
        }

        public int getMinThreshold() {
            return this.planMinThreshold;
        }

    /**
     * Only the persistent cache handles plans for unresolved parameters. With plan caching or the
     * persistent cache off, the call does nothing.
     */
    public void storePlanForUnresolvedParameters(String planKey, IRequestEnvironment reqEnv, PlanningEnvironment planEnv) {
        if(!cacheQueryPlans)
            return;
        
        if(!this.usePersistentPlanCache)
            return;
        
        persistentPlanCache.storePlanForUnresolvedParameter(planKey, reqEnv, planEnv);
    }
    
    /**
     * Statistics of the persistent cache, or null when it is disabled.
     */
    public PersistentPlanDiskCacheStatistics getPeristentPlanDiskCacheStatistics(){
        if(this.usePersistentPlanCache)
            return persistentPlanCache.getPersistentPlanDiskCacheStatistics();
        return null;
    }
}

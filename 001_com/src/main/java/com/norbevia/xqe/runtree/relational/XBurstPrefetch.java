package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Enumeration;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the burst prefetch logic for burst sql. Prefetches bursted result for child sql.
 */
public class XBurstPrefetch extends XNode
{
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_PARAMETER_NAME = "parameterName"; //$NON-NLS-1$
    private static final int DEFAULT_WAIT_IN_MS = 100;
    private static final int BYTES_IN_MB = 1024 * 1024;
    private static final String PREFETCH_ERROR_FRMT_STR =
        "Burst prefetch for prefetchID: %1$s encountered an error\n%2$s"; //$NON-NLS-1$

    /** Identifier for matching prefetched result set with the request */
    private String prefetchID;

    /** Parameter name to retrieve the value passed in each execution */
    private String paramName;


    /**
     * Utility class holding the logic to start another prefetching task once the current one is done.
     */
    private static final class TaskSubmitDecorator implements Callable<Void>
    {
        /**
         * Create a new TaskSubmitDecorator
         * @param aCache the cache
         * @param delegate the Callable
         */
        TaskSubmitDecorator(BurstPrefetchCache aCache, Callable<Void> delegate)
        {
            cache = aCache;
            prefetchTask = delegate;
        }

        private final BurstPrefetchCache cache;
        private final Callable<Void> prefetchTask;

        /**
         * {@inheritDoc}
         */
        public Void call()
        {
            try
            {
                //Do the actual task
                return prefetchTask.call();
            }
            catch (Exception e)
            {
                // Errors are logged and turned into an invalid cache instead of being thrown,
                // because nothing reads the Future the pool returns.
                JDBCLog.getLogger(LogLevel.ERROR).log(String.format(PREFETCH_ERROR_FRMT_STR, cache.mPrefetchID, e.toString()));
                cache.invalidateCache(e);
                return null;
            }
            finally
            {
                // donePrefetch must run before doPrefetch, or the compareAndSet on the fetching
                // flag would fail and the chain would stop.
                cache.donePrefetch();
                //Once this task is done, check for the next prefetch!
                if (cache.continuePrefetching())
                {
                    cache.doPrefetch();
                }
            }
        }
    }

    /**
     * Keeps the prefetch caches and burst keys per prefetchID and runs prefetch tasks on a shared thread pool.
     */
    public static final class PrefetchManager
    {
        public static final int INITIAL_NUM_THREADS = 10;
        public static final int IDLE_THREAD_TIMEOUT_IN_MIN = 15;

        final ExecutorService executorService;
        private static SingletonHelper<PrefetchManager> singletonHelper = new SingletonHelper<PrefetchManager>()
        {
            @Override
            protected PrefetchManager newInstance()
            {
                return new PrefetchManager();
            }

            @Override
            protected void releaseImpl(PrefetchManager theInstance)
            {
            }

            @Override
            protected void initializeImpl(PrefetchManager theInstance)
            {
            }
        };

        /**
         * Get the PrefetchManager instance
         * @return the instance
         */
        public static PrefetchManager getInstance()
        {
            return singletonHelper.getInstance();
        }

        /** The map of bursted caches, keyed by prefetchID */
        private final ConcurrentHashMap<String, BurstPrefetchCache> cacheMap = new ConcurrentHashMap<String, BurstPrefetchCache>();
        /** The map of bursted keys, keyed by prefetchID */
        private final ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> keyMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>();

        private PrefetchManager()
        {
            //Create new thread pool with configured min/max thread counts and an unbounded task queue
            XQEConfiguration config =
                    XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
            // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past the core
            // size, so maxThreads has no effect and at most minThreads tasks run at once.
            executorService = new ThreadPoolExecutor(
                    config.getIntProperty(
                            "queryExecution.burstPrefetch.minThreads[@value]", INITIAL_NUM_THREADS), //$NON-NLS-1$ //min thread number
                    config.getIntProperty(
                            "queryExecution.burstPrefetch.maxThreads[@value]", 20), //max thread number $NON-NLS-1$
                    IDLE_THREAD_TIMEOUT_IN_MIN,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>());
        }

        /**
         * Add a new cache
         * @param prefetchID the id
         * @param cache the cache
         */
        public void addCache(String prefetchID, BurstPrefetchCache cache)
        {
            cacheMap.put(prefetchID, cache);
        }

        /**
         * Remove a cache
         * @param prefetchID the id
         * @return the cache or null if none
         */
        public BurstPrefetchCache removeCache(String prefetchID)
        {
            return cacheMap.remove(prefetchID);
        }

        /**
         * Get a cache
         * @param prefetchID the id
         * @return the cache or null if none
         */
        public BurstPrefetchCache getCache(String prefetchID)
        {
            BurstPrefetchCache cache = cacheMap.get(prefetchID);
            return cache;
        }

        /**
         * Add a new set of burst keys
         * @param prefetchID the id
         * @param burstKeys the keys
         */
        public void addBurstKeys(String prefetchID, ConcurrentLinkedQueue<String> burstKeys)
        {
            keyMap.put(prefetchID, burstKeys);
        }

        /**
         * Remove a set of burst keys
         * @param prefetchID the id
         * @return the keys or null if none
         */
        public ConcurrentLinkedQueue<String> removeBurstKeys(String prefetchID)
        {
            return keyMap.remove(prefetchID);
        }

        /**
         * Get a set of burst keys
         * @param prefetchID the id
         * @return the keys or null if none
         */
        public ConcurrentLinkedQueue<String> getBurstKeys(String prefetchID)
        {
            return keyMap.get(prefetchID);
        }

        /**
         * Add a prefetch task to the existing queue of tasks.
         * @param prefetchTask The task created to add to the FIFO queue.
         */
        public static synchronized void submitTask(Callable<Void> prefetchTask)
        {
            // Static and synchronized on the class, so submissions from all caches are serialized.
            getInstance().executorService.submit(prefetchTask);
        }
    }

    /** Implementation of the cache used for storing prefetched data for each request. */
    private static final class BurstPrefetchCache implements IContextable, ICancelable
    {
        private final int maxPrefetchedResultSets;
        private final int maxAvailableMemory;
        private int missMatchingCount = 0;
        private final static int MAXNUMKEYMISSMATCHING = 10;
        private final ConcurrentLinkedQueue<String> keys;
        private final String parameterName;
        private final String mPrefetchID;
        private final XSql xsql;
        private AtomicBoolean fetching = new AtomicBoolean(false);
        private Exception caughtException = null;
        private String previousKey = null;
        private String firstKey = null;
        private AtomicBoolean valid = new AtomicBoolean(true);

        private final ReentrantLock cacheLock = new ReentrantLock();
        private final Condition cacheModified = cacheLock.newCondition();

        /** This cache will hold on to result sets based on keys and those can be consumed as they become ready. */
        private ConcurrentHashMap<String, ITabularResultSet> prefetchMap =
                new ConcurrentHashMap<String, ITabularResultSet>();

        private final QueryEnvironmentHelper envHelper;
        private final XQELogger jdbcInfoLogger = JDBCLog.getLogger(LogLevel.INFO);

        /**
         * Creates a new BurstPrefetchCache that triggers prefetching automatically.
         * @param keyName parameter name to query for in each execution of the core XSQL
         * @param burstKeys keys for bursting
         * @param prefetchID The prefetch id associated with this cache
         * @param xNode node to execute and get the result set for each key
         */
        BurstPrefetchCache(String keyName, ConcurrentLinkedQueue<String> burstKeys, String prefetchID,
                XSql xNode)
        {
            parameterName = keyName;
            keys = burstKeys;
            mPrefetchID = prefetchID;
            this.xsql = xNode;

            XQEConfiguration config =
                    XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();

            // The configured value is in megabytes; the default of 1 gives a limit of 1048576
            // bytes per result set. The product is an int, so values above 2047 overflow.
            maxAvailableMemory =
                    config.getIntProperty(
                            "queryExecution.burstPrefetch.maxMemoryPerResultSet[@value]", 1) * BYTES_IN_MB;  //$NON-NLS-1$
            maxPrefetchedResultSets =
                    config.getIntProperty(
                            "queryExecution.burstPrefetch.maxResultSetPrefetch[@value]", 1); //$NON-NLS-1$

            // The first queued key is remembered so the very first request can be matched before
            // any key has been handed out by getNextKey; it is refreshed after every hit so it
            // tracks the head of the queue.
            firstKey = keys.peek();
            envHelper = new QueryEnvironmentHelper();
            envHelper.copyRequestEnvironmentInfo(true);
            jdbcInfoLogger.log("Created BurstPrefetchCache for prefetchID:" + mPrefetchID); //$NON-NLS-1$

            // Fill up the prefetchQueue
            doPrefetch();
        }

        /**
         * Check whether the cache is still valid
         * @return true if it is valid, false otherwise
         */
        public boolean isValid()
        {
            return valid.get();
        }

        /**
         * Check cache to see if we are done with all the keys
         * @return true if it is done with all the keys, false otherwise
         */
        public boolean isFinished()
        {
            return keys.isEmpty();
        }

        /**
         * Get cached result set for the parameterValue provided in the xDataContext
         * @param xDataContext the XDataContext
         * @return the cached result set
         */
        public ITabularResultSet getNextResultSet(XDataContext xDataContext)
        {
            if (!isValid()) return null;

            jdbcInfoLogger.log(
                String.format("Retrieving prefetched result set for prefetchID: %1$s", mPrefetchID)); //$NON-NLS-1$

            Parameter param = xDataContext.getParameter(parameterName);
            ParameterValues pValues = param.getParameterValueItems();
            ParameterValueItem valueItem = pValues.get(0); //we know that there is only 1 value

            ITabularResultSet resultSet = null;

            long startTime = System.currentTimeMillis();
            long endTime;
            if (valueItem instanceof V5ParameterValueItem)
            {
                String internalValue = ((V5ParameterValueItem) valueItem).getInternalValue();
                // Only the key most recently handed to a prefetch task, or the key at the head of
                // the queue, can be waited for; any other key has no task and would make the wait
                // below spin until the cache is invalidated.
                if (internalValue.equals(previousKey) || internalValue.equals(firstKey))
                {
                    /** Wait until the result set for the key is cached or the cache becomes invalid */
                    cacheLock.lock();
                    try
                    {
                        // The timed wait means a lost signal costs at most DEFAULT_WAIT_IN_MS
                        // before the map and the valid flag are checked again; an interrupt is
                        // swallowed and only leads to another check.
                        while (!prefetchMap.containsKey(internalValue) && isValid())
                        {
                            /**
                             * Wait for a cache modification for up to DEFAULT_WAIT_IN_MS, then check again whether
                             * the cache is still valid and whether the key has arrived.
                             */
                            try
                            {
                                cacheModified.await(DEFAULT_WAIT_IN_MS, TimeUnit.MILLISECONDS);
                            }
                            catch (InterruptedException ie)
                            {
                                //check if still valid and then return to loop and check map again
                            }
                        }
                    }
                    finally
                    {
                        cacheLock.unlock();
                    }
                    endTime = System.currentTimeMillis();

                    // An invalidation while waiting returns null, so the caller falls back to
                    // running the XSql directly or rethrows the recorded exception.
                    if (!isValid()) return null;

                    resultSet = prefetchMap.remove(internalValue);
                    // Removing the result set frees a slot counted by isCacheFull, and doPrefetch
                    // then starts the next task if none is running.
                    firstKey = keys.peek();
                    jdbcInfoLogger.log(String.format(
                            "Retrieved prefetched result set for prefetchID: %1$s in %2$d ms. Key: %3$s.", //$NON-NLS-1$
                        mPrefetchID, Long.valueOf(endTime - startTime), internalValue));
                    doPrefetch();
                }
                else
                {
                    // Each miss counts toward MAXNUMKEYMISSMATCHING; with the limit of 10, the
                    // tenth miss invalidates the cache and every later request falls back to
                    // direct execution.
                    missMatchingCount++;
                    if (jdbcInfoLogger.isOn(LogLevel.INFO))
                    {
                        StringBuilder logMessage =
                                new StringBuilder(
                                    "Reques ").append(mPrefetchID).append(" with burst key: ").append(internalValue); //$NON-NLS-1$ //$NON-NLS-2$
                        logMessage.append(" is not cached. "); //$NON-NLS-1$
                        logMessage.append("missMatchingCount: ").append(missMatchingCount); //$NON-NLS-1$
                        jdbcInfoLogger.log(logMessage.toString());
                    }
                    // too many mismatches: stop using the cache
                    if (missMatchingCount >= MAXNUMKEYMISSMATCHING)
                    {
                        valid.set(false);
                    }

                    String currentKey;

                    // Keys not in the queue are left alone so unrelated requests do not discard
                    // pending prefetches.
                    if (!keys.contains(internalValue))
                    {
                        // not interested in this key - this might a request that is issued to the service
                        // for which we are not performing burst prefetching
                        return null;
                    }
                    currentKey = null;
                    // skip keys until the requested one is at the head
                    while (!internalValue.equals(keys.peek()))
                    {
                        currentKey = keys.poll();
                        prefetchMap.remove(currentKey);
                    }
                    // currentKey is only the last key polled in the loop, so this holds only when
                    // the loop consumed the requested key itself; in that case the key is polled
                    // as well and prefetching resumes. The request still gets null and runs
                    // directly.
                    if (internalValue.equals(currentKey))
                    {
                        keys.poll();
                        doPrefetch();
                    }
                    return null;
                }
            }
            return resultSet;
        }

        /**
         * Add a result set to this cache with the specified parameter value
         * @param parameterValue value to associate with cached result set
         * @param cache newly prefetched result set
         */
        public void addCache(String parameterValue, PrefetchTabularResultSet cache)
        {
            // The result set is published before its rows are prefetched, so a waiting consumer
            // can take it while the prefetch task is still filling it;
            // PrefetchTabularResultSet.getTabularIterator handles that handover.
            prefetchMap.put(parameterValue, cache);
            cacheLock.lock();
            try
            {
                // signal wakes one waiter; getNextResultSet rechecks the map in a loop, so an
                // early or extra wake-up is harmless.
                cacheModified.signal();
            }
            finally
            {
                cacheLock.unlock();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void release()
        {
            // Invalidating first makes running and queued tasks stop via continuePrefetching and
            // doPrefetch before the stored result sets are released.
            invalidateCache(null);
            PrefetchManager.getInstance().removeCache(this.mPrefetchID);
            Enumeration<ITabularResultSet> caches = prefetchMap.elements();
            while (caches.hasMoreElements())
            {
                caches.nextElement().release();
            }
            ConcurrentLinkedQueue<String> keysFinished =
                    PrefetchManager.getInstance().removeBurstKeys(this.mPrefetchID);
            if (keysFinished != null)
            {
                keysFinished.clear();
                keysFinished = null;
            }
        }

        /**
         * {@inheritDoc}
         */
        public boolean isSessionScope()
        {
            return false;
        }

        /**
         * Convenience method to determine if cached has maxed out
         * @return true if maxed out, false otherwise
         */
        public boolean isCacheFull()
        {
            // With the default maxResultSetPrefetch of 1, one unconsumed result set stops further
            // prefetching until it is consumed.
            return prefetchMap.size() >= maxPrefetchedResultSets;
        }

        public String getNextKey()
        {
            // The key handed out last may still be at the head, because getNextResultSet re-peeks
            // firstKey rather than polling; it is discarded here so the same key is not fetched
            // twice. Calling this on an empty queue throws, which callers avoid through
            // continuePrefetching.
            if (keys.peek().equals(previousKey))
            {
                keys.poll();
            }
            previousKey = keys.poll();
            return previousKey;

        }

        /** @return parameter name this cache is prefetching for */
        public String getParameterName()
        {
            return parameterName;
        }

        public XSql getXSqlNode()
        {
            return xsql;
        }

        public void invalidateCache(Exception e)
        {
            // Only the first invalidation records its exception and signals; later calls,
            // including release after an error, keep the original exception for getResultSet to
            // rethrow.
            if (!valid.compareAndSet(true, false))
            {
                return;
            }

            this.caughtException = e;

            jdbcInfoLogger.log("Cache invalidated"); //$NON-NLS-1$

            cacheLock.lock();
            try
            {
                cacheModified.signal();
            }
            finally
            {
                cacheLock.unlock();
            }
        }

        /**
         * Get the QueryEnvironmentHelper associated with the cache
         * @return QueryEnviromentHelper
         */
        public QueryEnvironmentHelper getQueryEnvironmentHelper()
        {
            return envHelper;
        }

        /**
         * The prefetching is done for this cache
         */
        public void donePrefetch()
        {
            this.fetching.set(false);
        }

        /**
         * Check to see if prefetching should continue
         * @return true if prefetching should continue, false otherwise
         */
        public boolean continuePrefetching()
        {
            // Checked after each task in TaskSubmitDecorator, which chains prefetches one after
            // another without a new request.
            return !isCacheFull() && !isFinished() && isValid();
        }

        /**
         * Perform the actual prefetching
         */
        private void doPrefetch()
        {
            // The fetching flag allows at most one queued or running task per cache;
            // TaskSubmitDecorator clears it in its finally block before chaining, so a failed task
            // does not block later prefetches.
            if (this.fetching.compareAndSet(false, true) && isValid())
            {
                // Submit new task for prefetching this cache.
                PrefetchManager.submitTask(PrefetchRunner.decoratePrefetchTask(this));
            }
        }

        public void cancel() throws CancelUnsuccessfulException
        {
            invalidateCache(null);
            cacheLock.lock();
            try
            {
                cacheModified.signal();
            }
            finally
            {
                cacheLock.unlock();
            }
        }

        public synchronized void cancel(CancelRequestSourceEnum cancelSource)
                throws CancelUnsuccessfulException
        {
            throw new CancelUnsuccessfulException();
        }

        public Exception getException()
        {
            return caughtException;
        }
    }

    /**
     * Executes the XSql for the next burst key by injecting the key value into a new XDataContext.
     */
    private static final class PrefetchRunner implements Callable<Void>
    {
        private final BurstPrefetchCache prefetchCache;
        private static final String TASK_NAME = "BurstPrefetchRunner"; //$NON-NLS-1$
        private static AtomicInteger newThreadIndex = new AtomicInteger();

        /**
         * Static factory - Decorate runner to a new prefetch task per call
         * @param cache the cache
         * @return the Callable
         */
        public static Callable<Void> decoratePrefetchTask(BurstPrefetchCache cache)
        {
            QueryEnvironmentHelper envHelper = cache.getQueryEnvironmentHelper();
            PrefetchRunner runner = new PrefetchRunner(cache);

            //Decorate callable with the proper environment
            return new TaskSubmitDecorator(cache, envHelper.decorateCallable(runner, //
                    true, TASK_NAME, null, newThreadIndex.incrementAndGet()));
        }

        /**
         * Constructs a new PrefetchRunner for the provided cache.
         * @param cache the BurstPrefetchCache to associate with this prefetch runner
         */
        PrefetchRunner(BurstPrefetchCache cache)
        {
            prefetchCache = cache;
        }

        public Void call() throws Exception
        {
            fillCache();
            return null;
        }

        @Override
        public String toString()
        {
            return TASK_NAME;
        }

        /**
         * Fills up the HashMap of Keys vs Prefetched ResultSets.
         */
        public void fillCache()
        {
            IExecutionEnvironment xEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
            XSql xsql = prefetchCache.getXSqlNode();
            String parameterName = prefetchCache.getParameterName();
            XQELogger jdbcInfoLog = JDBCLog.getLogger(LogLevel.INFO);

            ITabularResultSet liveResultSet = null;
            if (!prefetchCache.continuePrefetching())
            {
                return;
            }

            //Get next key not fired off yet, and grab the next live result set for that burst key.
            try
            {
                // The key is taken from the queue before the query runs, so a failure here loses
                // that key and the consumer falls back to direct execution after the rethrow.
                String key = prefetchCache.getNextKey();

                jdbcInfoLog.log(String.format("Prefetching burst key: %1$s for prefetchID: %2$s", //$NON-NLS-1$
                    key, prefetchCache.mPrefetchID));

                // Modified XDataContext to have new variable parameter name
                // value pair.
                XDataContext dataContext = new XDataContext(null, xEnv);
                Parameter detailFilter = dataContext.getParameter(parameterName);
                detailFilter.clearParameterValueItems();
                detailFilter.addValue(key);

                liveResultSet = (ITabularResultSet) xsql.execute(dataContext);
                PrefetchTabularResultSet prefetchResultSet =
                        new PrefetchTabularResultSet(dataContext, liveResultSet);
                //Associate consuming data context on call to getTabularIterator
                prefetchCache.addCache(key, prefetchResultSet);

                //Iterate through RTS until memory has been reached.
                int prefetchedRows = 0;
                boolean continuePrefetch;
                do
                {
                    // Stops at the memory limit, at end of data, on cancel, or once a consumer has
                    // asked for the iterator; the rest of the rows are then read live by the
                    // consumer.
                    continuePrefetch =
                            prefetchResultSet.prefetch(prefetchCache.maxAvailableMemory);
                    prefetchedRows++;
                }
                while (continuePrefetch);

                jdbcInfoLog.log(String.format("Finished prefetching burst key: %1$s for prefetchID: %2$s", //$NON-NLS-1$
                    key, prefetchCache.mPrefetchID));
            }
            catch (Exception e)
            {
                JDBCLog.getLogger(LogLevel.ERROR).log(String.format(PREFETCH_ERROR_FRMT_STR, prefetchCache.mPrefetchID,
                    e.toString()));
                prefetchCache.invalidateCache(e);

                // Only the live result set is released here; the wrapper already in the cache map
                // is released later through release of the cache.
                if (liveResultSet != null)
                {
                    liveResultSet.release();
                }
            }
        }
    }

    /**
     * Holds PreFetched TabularResultSet values.
     */
    private static final class PrefetchTabularResultSet extends XResultSetBase implements
            ITabularResultSet, ICancelable
    {

        /**
         * A PrefetchTabularIterator is the iterator for the memory-based implementation of PrefetchTabularResultSet
         */
        public final class PrefetchTabularIterator extends XTabularIterator
        {
            /** A consumable row that copies our internal data rows */
            private IRow consumableRow = null;

            /**
             * Create a new PrefetchTabularIterator
             * @param prefetchContext the context
             */
            PrefetchTabularIterator(XDataContext prefetchContext)
            {
                super(prefetchContext, prefetchContext.getNodeId());
            }

            /**
             * Get this iterator ready to provide values for the consuming data context
             * @param context the XDataContext
             */
            public void setupConsumer(XDataContext context)
            {
                IRowsetInfo rowsetInfo = PrefetchTabularResultSet.this.getTabularRowsetInfo();
                consumableRow =
                        DataValueFactory
                                .createRowValue(context.getLocalCollator(), rowsetInfo);
            }

            @Override
            public Object nextImpl()
            {
                IRow toReturn = null;

                if (PrefetchTabularResultSet.this.isCanceled())
                {
                    throw new OperationCanceledException();
                }

                // Buffered rows are returned first, then the remaining rows come straight from the
                // live iterator, keeping the original row order.
                if (!prefetchQueue.isEmpty())
                {
                    //Get row from memory if its present as non-consumable
                    toReturn = prefetchQueue.remove();
                }
                else if (wrappedIterator != null)
                {
                    //If were still prefetching, return next row.
                    toReturn = (IRow) wrappedIterator.next();
                }

                if (toReturn != null)
                {
                    // Values are copied into one reused row object, so a consumer must read a row
                    // before calling next again.
                    for (int i = 0; i < toReturn.getNumColumns(); ++i)
                    {
                        consumableRow.setColumn(i, toReturn.getColumn(i));
                    }
                }
                else
                {
                    // Once null is returned consumableRow stays null, so later next calls return
                    // null even if more rows arrive.
                    consumableRow = null;
                }
                return consumableRow;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void release()
            {
                PrefetchTabularResultSet.this.releaseWrappedIterator();
                super.release();
            }
        }

        private PrefetchTabularIterator prefetchIterator = null;

        private ITabularResultSet tabularResultSet;
        private ITabularIterator wrappedIterator;
        private XDataContext consumerContext = null;
        private final Queue<IRow> prefetchQueue = new ConcurrentLinkedQueue<IRow>();
        private boolean prefetching = true;
        // Lock-Condition locks were not used for list (prefetchQueue) activity since it should still be usable while
        // prefetching (as long as we ensure it is a thread-safe list).
        private final Lock iteratorLock = new ReentrantLock();
        private final Condition prefetchingDone = iteratorLock.newCondition();
        private boolean canceled = false;
        private int consumedMemory = 0;
        private int numPrefetchedRows = 0;

        /**
         * Creates a PrefetchTabularResultSet to prefetch a tabular result set.
         * @param context unique data context
         * @param resultSet wrapped underlying result set
         */
        PrefetchTabularResultSet(XDataContext context, ITabularResultSet resultSet)
        {
            super(context, null, context.getNodeId());
            tabularResultSet = resultSet;
            wrappedIterator = tabularResultSet.getTabularIterator();
        }

        public IRowsetInfo getTabularRowsetInfo()
        {
            if (rowsetInfo == null)
            {
                rowsetInfo = tabularResultSet.getTabularRowsetInfo();
            }
            return rowsetInfo;
        }

        public ITabularIterator getTabularIterator()
        {

            iteratorLock.lock();
            try
            {
                // Setting prefetching to false tells the prefetch loop to stop at its next step
                // and signal; the consumer blocks until then so the buffer queue and live iterator
                // are no longer changed by the other thread. If prefetching already ended, no wait
                // happens.
                if (prefetching)
                {
                    //stop prefetching and wait until the prefetch thread signals it is done
                    prefetching = false;
                    try
                    {
                        // This wait has no timeout; if the prefetch task never calls prefetch
                        // again, for example after a failure before its loop, the consumer blocks
                        // here.
                        prefetchingDone.await();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            finally
            {
                iteratorLock.unlock();
            }
            PrefetchTabularIterator iterator = getOrCreateTabularIterator();
            iterator.setupConsumer(consumerContext);
            return iterator;
        }

        /**
         * Perform the prefetching up to maxPrefetchMemory
         * @param maxPrefetchMemory the max memory
         * @return true to continue prefetching, false to stop
         */
        public boolean prefetch(int maxPrefetchMemory)
        {
            if (isCanceled())
            {
                return false;
            }
            // Reached when a consumer cleared the flag; the signal releases the consumer waiting
            // in getTabularIterator.
            if (!prefetching)
            {
                // iterator requested or prefetch limit reached.
                iteratorLock.lock();
                try
                {
                    prefetchingDone.signal();
                }
                finally
                {
                    iteratorLock.unlock();
                }
                return false;
            }

            IRow aRow = (IRow) wrappedIterator.next();
            if (aRow == null)
            {
                releaseWrappedIterator();
                iteratorLock.lock();
                prefetching = false;
                try
                {
                    prefetchingDone.signal();
                }
                finally
                {
                    iteratorLock.unlock();
                }

                return false;
            }
            else
            {
                // Rows are copied because the live iterator may reuse its row object on the next
                // call.
                if (aRow instanceof RowValue)
                {
                    prefetchQueue.add((IRow) (((RowValue) aRow).copy(false)));
                }
                else
                {
                    prefetchQueue.add((IRow) aRow.copy());
                }

                numPrefetchedRows++;
                // Memory is counted from row size estimates; with 1 MB and rows of 200 bytes,
                // about 5243 rows are buffered before the live iterator takes over.
                consumedMemory += aRow.sizeOf();

                //Set prefetching = false if the memory limit has been reached.
                if (consumedMemory >= maxPrefetchMemory)
                {
                    iteratorLock.lock();
                    prefetching = false;
                    try
                    {
                        prefetchingDone.signal();
                    }
                    finally
                    {
                        iteratorLock.unlock();
                    }
                    return false;
                }
            }

            return true;
        }

        private synchronized void releaseWrappedIterator()
        {
            if (wrappedIterator != null)
            {
                wrappedIterator.release();
            }
            wrappedIterator = null;
        }

        private synchronized PrefetchTabularIterator getOrCreateTabularIterator()
        {
            if (prefetchIterator == null)
            {
                prefetchIterator = new PrefetchTabularIterator(getDataContext());
            }
            return prefetchIterator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void releaseImpl()
        {
            if (tabularResultSet != null)
            {
                synchronized (tabularResultSet)
                {
                    tabularResultSet.release();
                }
                tabularResultSet = null;
            }
        }

        /**
         * Set the context for the consumer
         * @param context the XDataContext
         */
        public void setConsumerDataContext(XDataContext context)
        {
            consumerContext = context;
        }

        /**
         * Writes the rowset info and all rows of this result set as XML.
         */
        public void toXML(XMLWriter _xmlWriter)
        {
            ITabularIterator tabIt = getTabularIterator();
            try
            {
                if (_xmlWriter.isEmpty())
                {
                    _xmlWriter
                            .writeProcessingInstruction("<?xml-stylesheet type=\"text/xsl\" href=\"http://stylesheets.example:4444/stylesheets/TabularHybridResultSet.xsl\"?>\n"); //$NON-NLS-1$
                }
                _xmlWriter.beginElement("TabularHybridResultSet", -1); //$NON-NLS-1$
                rowsetInfo.dumpFormattedXMLResult(_xmlWriter);

                _xmlWriter.beginElement("RowList", -1); //$NON-NLS-1$

                IRow row;
                while ((row = (IRow) tabIt.next()) != null)
                {
                    _xmlWriter.beginElement("Row", -1); //$NON-NLS-1$
                    for (int i = 0; i < row.getNumColumns(); i++)
                    {
                        IValue value = row.getColumn(i);
                        if (value != null)
                        {
                            try
                            {
                                value.toXML(_xmlWriter);
                            }
                            finally
                            {
                                value.release();
                            }
                        }
                    }
                    _xmlWriter.endElement();
                }
            }
            finally
            {
                tabIt.release();
            }
            _xmlWriter.endElement();

            _xmlWriter.endElement();
        }

        public void cancel() throws CancelUnsuccessfulException
        {
            canceled = true;
            // These writes are not synchronized; isCanceled and the prefetch loop read them from
            // other threads without a lock.
            prefetching = false;
            ((ICancelable) tabularResultSet).cancel();
        }

        public synchronized void cancel(CancelRequestSourceEnum cancelSource)
                throws CancelUnsuccessfulException
        {
            throw new CancelUnsuccessfulException();
        }

        public boolean isCanceled()
        {
            return canceled;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XBURSTPREFETCH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IValue getJDBCTabularResultSet(XDataContext context)
    {
        XNode xsqlNode = (XNode) getChild(0);
        ITabularResultSet resultSet = getResultSet(context, (XSql) xsqlNode);
        if (resultSet != null)
        {
            return new TabularHybridResultSet(context, resultSet);
        }
        else
        {
            //Handle the case where no prefetched result is available
            return xsqlNode.getJDBCTabularResultSet(context);
        }
    }
    
    /**
     * 
     * @see com.norbevia.xqe.runtree.XNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
     */
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        XNode xsqlNode = (XNode) getChild(0);
        ITabularResultSet resultSet = getResultSet(context, (XSql) xsqlNode);
        if (resultSet != null)
        {
            return new TabularHybridResultSet(context, resultSet, getId());
        }
        else
        {
            //Handle the case where no prefetched result is available
            return xsqlNode.execute(context);
        }
    }

    /**
     * 
     * @param context The runtime context for the query
     * @param xsql One of the children of the XBurstPrefetch-node
     * @return A ITabularResultSet, which can then be converted to a TabularHybridResultSet
     */
    private ITabularResultSet getResultSet(XDataContext context, XSql xsql)
    {
        PrefetchManager manager = PrefetchManager.getInstance();
        ExecutionEnvironment xEnv = (ExecutionEnvironment) context.getEnvironment();
        
        // Get the bursted BurstPrefetchCache
        BurstPrefetchCache cache = manager.getCache(prefetchID);
        // Get the bursted burst keys
        ConcurrentLinkedQueue<String> burstKeys = PrefetchManager.getInstance().getBurstKeys(prefetchID);
        // Without burst keys registered for this prefetchID, no prefetching happens and the caller
        // runs the XSql itself.
        if (burstKeys == null || burstKeys.isEmpty())
        {
            return null;
        }

        if (cache == null)
        {
            // We have not yet created the cache. Create one and start fetching result sets.
            cache = new BurstPrefetchCache(paramName, burstKeys, prefetchID, xsql);

            // Registration lets the request end release the cache, and the cancel manager stop
            // prefetching on cancel.
            xEnv.getMultiRequestContext().registerResource(cache);
            manager.addCache(prefetchID, cache);
            // Register for cancellation
            xEnv.getCancelManager().addCancelHandler(cache);
        }

        ITabularResultSet cachedResultSet = cache.getNextResultSet(context);
        if (cachedResultSet != null)
        {
            ((PrefetchTabularResultSet) cachedResultSet).setConsumerDataContext(context);
        } else {
            // if we did not find the result set we are looking for 
            // and there was an exception during prefetching, re-throw the exception
            Exception e = cache.getException();
            // A prefetch failure is only raised when the cache returns nothing, so a request can
            // succeed from an earlier result set even after a later prefetch failed.
            if (e instanceof XQERuntimeException) {
                throw (XQERuntimeException)e;
            } else if (e != null) { // some unexpected exception - wrap it
                throw new XQERuntimeException(e);
            }
        }
        return cachedResultSet;
        
    }

    /**
     * @param thePrefetchID the ID to set
     */
    public void setPrefetchID(String thePrefetchID)
    {
        this.prefetchID = thePrefetchID;
    }

    /**
     * The paramName to set.
     * @param parameterName
     */
    public void setParamName(String parameterName)
    {
        this.paramName = parameterName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        trace.attribute(ATTRIBUTE_PARAMETER_NAME, paramName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Throws if the parameterName attribute is missing from the input element.
        paramName = inputNode.attribute(ATTRIBUTE_PARAMETER_NAME).getText();
        super.capture(env, inputNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        super.persistAttributeProperties(ctx);
        /* paramName is not persisted */
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        super.restoreAttributeProperty(ctx, att, inputNode);

        /* paramName is not restored */
    }
}

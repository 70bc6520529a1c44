package com.ibm.norbevia.aurora.qls.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-pool executor backed by an unbounded task queue whose worker threads are daemon threads named after the pool. Idle threads are
 * kept alive for the configured number of seconds.
 */
public class WorkerPool extends ThreadPoolExecutor
{
    /**
     * Half the processors, but at least two: 8 processors give 4 core and 8 max threads; 1 to 5
     * processors give 2 core threads.
     */
    public static final int DEFAULT_CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    public static final int DEFAULT_MAX_POOL_SIZE = 2 * DEFAULT_CORE_POOL_SIZE;
    public static final int DEFAULT_KEEP_ALIVE_TIME = 60;

    private final String mPoolName;

    public WorkerPool(String poolName)
    {
        this(poolName, DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, DEFAULT_KEEP_ALIVE_TIME);
    }

    public WorkerPool(String poolName, int corePoolSize, int maxPoolSize, int keepAliveTime)
    {
        // The queue is unbounded, so it never rejects a task and the executor never starts threads
        // beyond the core size; queued work waits for a core thread.
        super(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new WorkerThreadFactory(poolName));
        mPoolName = poolName;
    }

    public final String getPoolName()
    {
        return mPoolName;
    }

    private static final class WorkerThreadFactory implements ThreadFactory
    {
        private final String mPoolName;

        /**
         * Starts at zero, so the first thread is named "<pool>-1".
         */
        private AtomicLong mThreadCounter = new AtomicLong(0);

        public WorkerThreadFactory(String poolName)
        {
            mPoolName = poolName;
        }

        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread t = new Thread(runnable);
            // Daemon workers do not keep the JVM alive, so queued or running tasks may be cut off
            // when the application exits.
            t.setDaemon(true);
            // Name the thread after the overall pool name, and assign a serial number to ensure thread names in the pool are unique.
            t.setName(mPoolName + '-' + mThreadCounter.incrementAndGet());
            return t;
        }

    }
}

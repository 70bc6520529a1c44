/*
 * Keeps account of memory budgets in two tiers: a static pool shared by all instances, sized from
 * JVM heap figures or a configured maximum, and a reservation held by each instance.
 * allocateMemory first fits a request into the instance's reserved headroom. Only when that runs
 * out does it take a grant from the pool under the class lock, raising the local maximum by the
 * amount granted. Releases either stay local or hand bytes back to the pool. If neither initialize
 * method ran, the pool initializes itself on the first request that reaches it.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class MemoryBookKeeper implements IMemoryAllocator {

    /**
     * Default share of free heap, in percent, used when memory.managedPercent is not configured;
     * dividing by D100 turns 70 into 0.7.
     */
    private static final int PERCENTAGE_OF_AVAILABLE_MEMORY = 70;

    private static final long MEMORY_CHUNK_FROM_GLOBAL = 2 * 1024 * 1024; // 2 MB

    private static final double D100 = 100.0;
    
    public static final long ONE_MB = 1024 * 1024;

    private static long mMaxAvailableMemoryGlobalHeap = 0;

    private static long mNumTotalAllocatedGlobalHeap = 0;

    private static boolean initialized = false;

    /**
     * Bytes this instance holds from the shared pool; instance fields are updated without locking,
     * unlike the static pool counters.
     */
    private long mMaxAvailableMemoryLocalHeap = 0;

    private long mNumAllocatedLocalHeap = 0;

    private static long mChunkSize = 2 * 1024 * 1024; // 2 MB

    public MemoryBookKeeper() {
    }

    public static void initialize() {
        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);
        XQEConfiguration configuration =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        double managedPercent =
            configuration.getLongProperty("memory.managedPercent[@value]", PERCENTAGE_OF_AVAILABLE_MEMORY) / D100;
        // memory.maximum is given in megabytes; the default 0 leaves the pool sized by percentage
        // instead.
        long absoluteMaximum = ONE_MB * configuration.getLongProperty("memory.maximum[@value]", 0L);

        mNumTotalAllocatedGlobalHeap = 0;
        mMaxAvailableMemoryGlobalHeap = calculateAvailableMemory(managedPercent, absoluteMaximum);
        mChunkSize = MEMORY_CHUNK_FROM_GLOBAL;
        initialized = true;

        Runtime rt = Runtime.getRuntime();

        logger.log(String.format("Memory initialized with available for relational %d MB," +
        		"maximum available %d MB,used %d MB",
            mMaxAvailableMemoryGlobalHeap / ONE_MB, 
            rt.maxMemory() / ONE_MB, 
            (rt.totalMemory()-rt.freeMemory()) / ONE_MB 
            ));
    }

    public static void initialize(long maxAvailable, long chunkSize) {
        mNumTotalAllocatedGlobalHeap = 0;
        mMaxAvailableMemoryGlobalHeap = maxAvailable;
        mChunkSize = chunkSize;
        initialized = true;
    }

    public boolean allocateMemory(long numBytes,boolean forced) {
        // allocate memory locally until reach the threshold
        if (mNumAllocatedLocalHeap + numBytes <= mMaxAvailableMemoryLocalHeap) {
            mNumAllocatedLocalHeap += numBytes;
            return true;
        }

        // try to allocate from global pool
        long numAllocatedFromGlobal = allocateFromGlobal(numBytes,forced);
        // Example: with 2 MB reserved, 1.5 MB in use and a 1 MB request, the pool grants max(1 MB,
        // 2 MB) = 2 MB, leaving 2.5 MB in use of 4 MB reserved.
        if (numAllocatedFromGlobal >= numBytes) {
            mNumAllocatedLocalHeap += numBytes;
            // amount of allocated memory increased by allocated from global
            mMaxAvailableMemoryLocalHeap += numAllocatedFromGlobal;
            return true;
        }
        // A forced request always succeeds here; the bytes it charged to the shared pool are added
        // to the local maximum so that a release hands them back.
        if (forced) {
            mNumAllocatedLocalHeap += numBytes; 
            mMaxAvailableMemoryLocalHeap += numBytes;
            return true;
        }
        return false;
    }

    private long allocateFromGlobal(long numBytes,boolean forced) {
        synchronized (MemoryBookKeeper.class) {
            if (!initialized) {
                MemoryBookKeeper.initialize();
            }
            // Prefers a full chunk so that later small requests stay local; a request larger than
            // the chunk is granted at its own size.
            long chunk = Math.max(numBytes, mChunkSize);
            if (mNumTotalAllocatedGlobalHeap + chunk <= mMaxAvailableMemoryGlobalHeap) {
                mNumTotalAllocatedGlobalHeap += chunk;
                return chunk;
            }

            // When a chunk no longer fits but the request does, the grant is all that remains:
            // with a 10 MB maximum, 9 MB used and a 512 KB request, 1 MB is returned.
            if (mNumTotalAllocatedGlobalHeap + numBytes <= mMaxAvailableMemoryGlobalHeap) {
                long x = mMaxAvailableMemoryGlobalHeap - mNumTotalAllocatedGlobalHeap;
                mNumTotalAllocatedGlobalHeap += x;
                return x;
            }
            if (forced) {
                mNumTotalAllocatedGlobalHeap += numBytes; 
            }
            return 0;
        }
    }

    private static long calculateAvailableMemory(double managedPercent, long absoluteMaximum) {
        if (absoluteMaximum > 0) {
            return absoluteMaximum;
        }
        Runtime rt = Runtime.getRuntime();
        // available memory to JVM is max-(total-free)
        long usedMemory = rt.totalMemory() - rt.freeMemory();
        // Example: 1000 MB maximum heap with 200 MB in use leaves 800 MB, and at 0.7 the pool gets
        // 560 MB.
        long availableMemory = rt.maxMemory() - usedMemory;

        return (long) (managedPercent * availableMemory);
    }

    public void releaseMemory(long numBytes) {

        // if amount of memory to release is large, return memory to global
        // pool
        //
        if (numBytes >= mChunkSize) {
            // Caps the returned amount at what this instance has in use, so a large release cannot
            // drive the local count negative.
            long nBytesToRelease = Math.min(numBytes, mNumAllocatedLocalHeap);
            releaseMemoryToGlobal(nBytesToRelease);
            mNumAllocatedLocalHeap -= nBytesToRelease;
            mMaxAvailableMemoryLocalHeap -= nBytesToRelease; // release
            // from
            // max
            // available
            return;
        }

        // keep memory in local pool
        //
        mNumAllocatedLocalHeap -= numBytes;

        // make sure amount of allocated memory is not less than zero
        if (mNumAllocatedLocalHeap <= 0) {
            // Once nothing is in use, the whole reservation goes back to the pool, including
            // unused headroom.
            releaseAllMemory();
            return;
        }

        // in case of temorarily increase in load
        // do not change max avaliable in local or global pool
    }

    public void releaseAllMemory() {
        releaseMemoryToGlobal(mMaxAvailableMemoryLocalHeap);
        mNumAllocatedLocalHeap = 0;
        mMaxAvailableMemoryLocalHeap = 0;
    }

    private void releaseMemoryToGlobal(long numBytes) {
        synchronized (MemoryBookKeeper.class) {
            mNumTotalAllocatedGlobalHeap -= numBytes;
        }
    }

    /**
     * Can fall below zero after forced requests have charged the pool beyond its maximum.
     */
    public static long getAvailableMemory() {
        synchronized (MemoryBookKeeper.class) {
            return mMaxAvailableMemoryGlobalHeap - mNumTotalAllocatedGlobalHeap;
        }
    }

    public static long getUsedMemory() {
        synchronized (MemoryBookKeeper.class) {
            return mNumTotalAllocatedGlobalHeap;
        } 
    }

    /**
     * Returns the full local reservation, including bytes already in use, not the unused
     * remainder.
     */
    public long getLocallyAvailableMemory() {
        return mMaxAvailableMemoryLocalHeap;
    }

}

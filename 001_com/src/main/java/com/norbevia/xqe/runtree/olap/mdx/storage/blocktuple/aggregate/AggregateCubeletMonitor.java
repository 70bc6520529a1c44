package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.Cubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletMonitor;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage;

import java.text.NumberFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DefaultCubeletMonitor monitors the size and creation of the AggregateCubelets.  
 * 
 * NOTE :This class should be thread safe, as the static instance created will be used in a static
 * AggregateCubeletStorage for all aggregate caches.  This AggregateCubeletMonitor is not cube specific
 */
public class AggregateCubeletMonitor implements CubeletMonitor {

    /**
     * NOTIFY_INTERVAL is the interval between checks to see if the maximum storage size
     * of the cache has been reached.
     */
	private static final long NOTIFY_INTERVAL = 500000L;
	//How often to log load progress of the Cubelet
	private static final long LOG_MSG_INTERVAL = NOTIFY_INTERVAL * 10L;
	
	//How much memory is used by cubelets that have been built
	private AtomicLong totalBuiltCubeletSize = new AtomicLong(0L);
	//How much memory is trying to used by cubelets that are being built - keyed by thread id
	private ConcurrentMap<Long,Long> buildingCubeletsSize = new ConcurrentHashMap<Long,Long>();
	//The maximum size, in number of bytes, that the AggregateCubeletStorage can be. If this is < 0, then
	//there is not a maximum size.
	private long maxSize = -1;
    
	/**
	 * Is run after each added chunk of NOTIFY_INTERVAL number of tuples are added to the Cubelet.  Also writes
	 * out a log statement every LOG_MSG_INTERVAL number of tuples added.
	 */
	@Override
	public void creationProgress(final Cubelet cubelet, final long loadCount, final IOrdinalValueStorage valuesStorage) {
		// The memory figure is stored per building thread, so each thread replaces its own earlier
		// estimate instead of adding to it.
		long cubeletMemoryUsage = cubelet.getMemoryUsage();
		buildingCubeletsSize.put(Thread.currentThread().getId(), cubeletMemoryUsage);
		long totalMemory = this.getTotalMemory();
		// Logs only when loadCount is a multiple of 5,000,000, which is ten notify intervals of
		// 500,000 tuples.
		if (loadCount % LOG_MSG_INTERVAL == 0) {
			ROLAPLog.log("ROLAPCubes.AggregateCache",
					"AggregateCubelet has loaded " + NumberFormat.getInstance().format(loadCount) + 
					" tuples consuming " + NumberFormat.getInstance().format(cubeletMemoryUsage) + " bytes.  Total aggregate storeage size is " +
					NumberFormat.getInstance().format(totalMemory) + " bytes.");
		}
		
		// This unsynchronized pre-check avoids taking the lock on most calls. The synchronized
		// method checks again before it throws.
		if (maxSize >= 0 && totalMemory > maxSize){
			validateIfAggregateCacheSizeExceeded();
		}		
	}

	/**
	 * Returns NOTIFY_INTERVAL, the number of tuples that must be added before progress notifications are sent.
	 * This must be large enough to let cubelet creation make progress between memory checks, while
	 * small enough to detect an exceeded storage size in reasonable time.
	 */
	@Override
	public long getCreationNotificationInterval() {
		return NOTIFY_INTERVAL;
	}

	/**
	 * When cubelet creation fails, this method is called to allow the monitor to reset its 
	 * building cubelets size
	 */
	@Override
	public void creationFailed(ISet s, Cubelet cubelet) {
		// Removing the entry drops this thread's partial estimate from the total. Without it,
		// getTotalMemory would keep counting bytes from the failed cubelet.
		buildingCubeletsSize.remove(Thread.currentThread().getId());
	}

	/**
	 * When cubelet creation is successful, this method is called to allow the monitor to reset its 
	 * building cubelets size
	 */
	@Override
	public void creationSuccessful(ISet s, Cubelet cubelet) {
        long cubeletMemoryUsage = cubelet.getMemoryUsage();
        // The final size goes into the building map before the check, so the limit test covers
        // this cubelet. If the limit is exceeded, the exception skips the two lines below, and the
        // cubelet is never added to the built total.
        buildingCubeletsSize.put(Thread.currentThread().getId(), cubeletMemoryUsage);
        //This should show that potentially having both the completed cubelet in memory and the cubelet that is building.
    	validateIfAggregateCacheSizeExceeded();
		//Reset the building cubelets size for this thread
		buildingCubeletsSize.remove(Thread.currentThread().getId());
		//Add the built cubelets estimate memory usage to the total AggregateCubeletStorage
		this.totalBuiltCubeletSize.addAndGet(cubelet.getMemoryUsage());
	}

	/**
	 * Gets the total memory used to hold cubelets, including those that are still being built and have completed.
	 * This is computed dynamically from the estimates of incomplete cubelets and completed cubelets.
	 * @return
	 */
	public long getTotalMemory() {
		// This sum is not atomic with respect to other threads, so the result is an estimate while
		// cubelets are being built.
		long bytesUsed = this.totalBuiltCubeletSize.get();
		for (Long cubeletBytes : buildingCubeletsSize.values()) {
			bytesUsed = bytesUsed + cubeletBytes;
		}
		return bytesUsed;
	}
	
	/**
	 * Gets the maximum size of the AggregateCubeletStorage in number of bytes.
	 * @return
	 */
	public final long getMaxSize() {
		return maxSize;
	}

	/**
	 * Sets the maximum size of the AggregateCubeletStorage in number of bytes.  If this is < 0,
	 * then no max size will be enforced.
	 * @param theMaxSize
	 */
	public final void setMaxSize(long theMaxSize) {
		this.maxSize = theMaxSize;
	}

	/**
	 * Decreases the total size of the aggregates by a given value, in bytes.
	 * Used to decrease the total size when an aggregate is removed, as well
	 * as decrease it in the case a buildingCubelet gets evicted, so that
	 * the total memory will not include the value from the buildingCubelets map.
	 * @param delta the change in bytes
	 */
	public void decrementTotalBuiltCubeletSize(long delta){
		// Callers pass a positive byte count. Passing a negative delta would increase the total
		// instead.
		totalBuiltCubeletSize.addAndGet(-1l * delta);
	}
	
	/**
	 * A check during cubelet creation to determine if the maximum storage size
	 * of the cache has been reached.  If it has, the building size of the current thread
	 * is cleared and an AggregateCubeletSizeException is thrown.
	 */
	private synchronized void validateIfAggregateCacheSizeExceeded()
			throws AggregateCubeletSizeException {
		long totalMemory = this.getTotalMemory();
		// A negative maxSize turns the limit off. A limit of 0 throws as soon as any memory is
		// counted.
		if (maxSize >= 0 && totalMemory > maxSize) {
			//Clear out entry for buildingCubelets since we registered a problem
			buildingCubeletsSize.remove(Thread.currentThread().getId());
			//The max aggregate cache size has been exceeded. Notify the AggregateCubeletStorage	
			AggregateCubeletSizeException e = new AggregateCubeletSizeException(
					XQEMessageKeys.EXE_AggregateCacheSizeExceeded, String
							.valueOf(maxSize));
			throw e;
		}
	}
}

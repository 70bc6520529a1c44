package com.ibm.cubeservices.mdx.common;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Watches a heap memory pool and reports when its usage passes a threshold.
 */
public class MemoryMonitor {
  private     MemoryPoolMXBean memPool          = null;
  private     MemoryMXBean         mbean        = null;
  // Threshold at which notice is generated, expressed as a fraction of the pool's maximum
  private static final double THRESHOLD_FACTOR = .9;

  // Picks a heap pool to monitor and sets its usage threshold
  public MemoryMonitor() {
    // Only a heap pool that supports usage thresholds can raise threshold notifications, so
    // construction fails without one.
    if ( (memPool=getPoolToMonitor(MemoryType.HEAP)) == null) {
      throw new AssertionError("Could not find heap memory pool to monitor");
    }
    
    // The threshold is 90 percent of the pool's maximum; for example a 1000 MB maximum sets it at
    // 900 MB. A pool reporting a maximum of -1 (undefined) would give a negative threshold, which
    // setUsageThreshold rejects.
    long threshold =(long)( (double)(memPool.getUsage().getMax()) * THRESHOLD_FACTOR );
    memPool.setUsageThreshold( threshold );

    // Threshold notifications are emitted by the platform MemoryMXBean, so listeners attach to it
    // rather than to the pool.
    mbean = ManagementFactory.getMemoryMXBean();
  }
  // Returns the first pool of the given type that supports usage thresholds, or null
  public static MemoryPoolMXBean getPoolToMonitor(MemoryType memtype) {
    List<MemoryPoolMXBean> listOfPools = ManagementFactory.getMemoryPoolMXBeans();
    for (MemoryPoolMXBean pool: listOfPools) {
        // The first matching pool wins, so which pool is watched depends on the order the JVM
        // lists them.
        if (pool.getType() == memtype && pool.isUsageThresholdSupported() ) {
            return pool;
        }
    }
    return null;
  }
  
  // Returns the memory pool created by the constructor
  public MemoryPoolMXBean getMemPool()  {
    return memPool;
  }
  // Returns true if the threshold of interest has been exceeded
  public boolean isThresholdExceeded() {
    // This compares current usage with the same 90 percent factor, independently of whether a
    // notification has fired.
    if ((((double)memPool.getUsage().getUsed() / (double)memPool.getUsage().getMax()) > THRESHOLD_FACTOR) ) {
      return true;
    }
    return false;
  }
  // Add a listener to the memory bean.
  public void addMemListener(NotificationListener listener) {
    ((NotificationEmitter) mbean).addNotificationListener(listener, null, null);
  }
  // Remove the listener specified.
  public void removeMemListener(NotificationListener listener)
    throws ListenerNotFoundException {
    ((NotificationEmitter) mbean).removeNotificationListener(listener);
  }

}

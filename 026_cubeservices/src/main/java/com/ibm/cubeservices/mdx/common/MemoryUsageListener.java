package com.ibm.cubeservices.mdx.common;

import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Listener for handling low memory conditions. When the monitored pool exceeds its
 * threshold, the current usage is passed on to handleLowMemory.
 */

public abstract class  MemoryUsageListener implements NotificationListener{

  // We need to point at a MemoryMonitor object
  private MemoryMonitor memMonitor = null;

  // Point at the memory monitor object
  public  MemoryUsageListener(MemoryMonitor monitor) {
	// The monitor must be non-null; handleNotification uses it to find the pool.
	memMonitor = monitor;
  }

  // Handles the MemoryMXBean.MEMORY_THRESHOLD_EXCEEDED notification
@Override
public void handleNotification(Notification notif, Object handback) {
    // Other notification types from the same bean are ignored.
    if (notif.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
      // retrieve the memory pool watched by the monitor
      MemoryPoolMXBean pool = memMonitor.getMemPool();
      // Usage is read again here rather than taken from the notification, so the values reflect
      // memory at handling time and may already be below the threshold.
      long maxMemory = pool.getUsage().getMax();
      long usedMemory = pool.getUsage().getUsed();
      handleLowMemory(usedMemory, maxMemory);
    }
  }
  /**
   * This lets handlers poll the monitor, for example to check whether usage has dropped back below
   * the threshold.
   */
  public boolean isThresholdExceeded() {
      return memMonitor.isThresholdExceeded();
  }
  // This is a hook to deal with low memory in some more useful fashion than just
  // letting the process die.
  public abstract void handleLowMemory(long usedMemory, long maxMemory);
}

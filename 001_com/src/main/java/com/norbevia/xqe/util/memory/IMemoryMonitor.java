package com.norbevia.xqe.util.memory;

/**
 * Java memory monitor interface
 *
 */
public interface IMemoryMonitor {
    
  /**
   * Add a memory notification listener.
   * Listeners get a callback when the JVM memory state changes, or periodically while it remains unchanged,
   * if the general.memoryMonitor.notifications property is enabled.
   * Statistics about the JVM memory utilization are collected
   * if the general.memoryMonitor.statistics property is enabled.
   *
   * @param listener
   * @return <code>true</code> if succeeded
   */
  public boolean addNotificationListener(IMemoryNotificationListener listener);
  
  /**
   * Remove a notification listener
   * @param listener
   * @return <code>true</code> if succeeded
   */
  public boolean removeNotificationListener(IMemoryNotificationListener listener);
  
}

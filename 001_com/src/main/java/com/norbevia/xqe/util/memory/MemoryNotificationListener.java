/*
 * Base class whose constructor registers each new instance with the memory monitor singleton;
 * release removes it again, and subclasses supply the callback.
 */
package com.norbevia.xqe.util.memory;

/**
 * Memory notification listener base class
 *
 */
public abstract class MemoryNotificationListener implements IMemoryNotificationListener {
  
  public MemoryNotificationListener() {
    MemoryMonitor.getInstance().addNotificationListener(this);
  }
    
  public void release() {
    MemoryMonitor.getInstance().removeNotificationListener(this);
  }

  public abstract void handleNotification(MemoryNotification memoryNotification);
}

package com.ibm.ba.flint.util;

import java.util.concurrent.locks.Lock;

/**
 * Lock on construction and unlock on close, for use in try-with-resources.
 */
public class AutoLock implements AutoCloseable {
  private final Lock lock;
  
  /**
   * Constructs the auto lock using the specified lock instance and locks it.
   * @param theLock The Lock instance to auto-lock.
   */
  public AutoLock(Lock theLock) {
    this.lock = theLock;
    this.lock.lock();
  }

  /** {@inheritDoc} */
  @Override
  public void close() {
    this.lock.unlock();
  }
  


}

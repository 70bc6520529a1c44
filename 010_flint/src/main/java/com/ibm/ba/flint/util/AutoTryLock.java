package com.ibm.ba.flint.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Unlocks on close only if the lock was acquired, so a failed try leaves the lock untouched.
 */
public class AutoTryLock implements AutoCloseable {
  private final Lock lock;
  private boolean acquired;
  
  /**
   * Constructs the auto lock using the specified lock instance and tries to lock it without waiting.
   * @param theLock The Lock instance to auto-lock.
   */
  public AutoTryLock(Lock theLock) {
    this.lock = theLock;
    this.acquired = this.lock.tryLock();
  }
  
  /**
   * Constructs the auto lock using the specified lock instance and tries to lock it within the given timeout.
   * @param theLock The Lock instance to auto-lock.
   * @throws InterruptedException thrown if the thread is interrupted while trying to lock.
   */
  public AutoTryLock(Lock theLock, long timeout, TimeUnit unit) throws InterruptedException {
    this.lock = theLock;
    try {
      this.acquired = this.lock.tryLock(timeout, unit);
    } catch (InterruptedException ex) {
      // When interrupted the lock is not held; the exception is rethrown after recording that.
      this.acquired = false;
      throw ex;
    }
  }
  
  /**
   * Determines whether the lock was actually acquired.
   * @return true if the lock was acquired.
   */
  public boolean wasAcquired() {
    return this.acquired;
  }

  /** {@inheritDoc} */
  @Override
  public void close() {
    if (this.acquired) {
      this.lock.unlock();
    }
  }

}

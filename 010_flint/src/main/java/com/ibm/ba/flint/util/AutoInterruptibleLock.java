package com.ibm.ba.flint.util;

import java.util.concurrent.locks.Lock;

/**
 * Use it in try-with-resources: the constructor locks and close unlocks.
 */
public class AutoInterruptibleLock implements AutoCloseable {
  private final Lock lock;
  
  /**
   * Constructs the auto lock using the specified lock instance and locks it in interruptible mode.
   * @param theLock The Lock instance to auto-lock.
   * @throws InterruptedException thrown if the thread is interrupted while waiting for the lock.
   */
  public AutoInterruptibleLock(Lock theLock) throws InterruptedException {
    this.lock = theLock;
    // If interrupted, the constructor throws, the object is never created, and close is never
    // called, so no unlock happens.
    this.lock.lockInterruptibly();
  }

  /** {@inheritDoc} */
  @Override
  public void close() {
    this.lock.unlock();
  }
  


}

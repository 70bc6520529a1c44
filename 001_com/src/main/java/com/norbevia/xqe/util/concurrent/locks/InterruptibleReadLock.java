package com.norbevia.xqe.util.concurrent.locks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read lock that keeps track of the threads holding it.
 * Only a thread that holds the lock is allowed to unlock it.
 * A client must use tryLock(long, TimeUnit); lock(), lockInterruptibly() and
 * tryLock() are not supported.
 */
public class InterruptibleReadLock extends ReentrantReadWriteLock.ReadLock {
   private static final long serialVersionUID = -34370972407157520L;
   /**
    * One entry per successful acquisition, so a thread that reenters appears once per hold and
    * unlock removes one entry at a time.
    */
   private Queue<Thread> threadQueue;

   /**
    * Constructor
    */
   protected InterruptibleReadLock(InterruptibleReadWriteLock lock) {
      super(lock);
      threadQueue = new ConcurrentLinkedQueue<Thread>();
   }

   /**
    * @see java.util.concurrent.locks.Lock#tryLock(long, java.util.concurrent.TimeUnit)
    */
   @Override
   public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
      boolean acquired = super.tryLock(timeout, unit);
      if (acquired) {
         // Recorded only after the lock is really held, so a timed-out or interrupted attempt
         // leaves no trace.
         threadQueue.add(Thread.currentThread());
      }
      return acquired;
   }

   /**
    * @see java.util.concurrent.locks.Lock#unlock()
    */
   @Override
   public void unlock() {
      // The base read lock does not reject unlock by a thread that never acquired it; this check
      // makes that an error.
      if (!isReadLockedByCurrentThread()) {
         throw new IllegalMonitorStateException();
      }
      super.unlock();
      // Removed after the release so the holder check above stays valid until the lock is actually
      // freed.
      threadQueue.remove(Thread.currentThread());
   }

   protected boolean isReadLockedByCurrentThread() {
      return threadQueue.contains(Thread.currentThread());
   }

   /**
    * @see java.util.concurrent.locks.Lock#lock()
    */
   @Override
   public void lock() {
      // Only the timed tryLock records the holder, so the other acquisition paths are refused
      // rather than left untracked.
      throw new UnsupportedOperationException();
   }

   /**
    * @see java.util.concurrent.locks.Lock#lockInterruptibly()
    */
   @Override
   public void lockInterruptibly() throws InterruptedException {
      throw new UnsupportedOperationException();
   }

   /**
    * @see java.util.concurrent.locks.Lock#tryLock()
    */
   @Override
   public boolean tryLock() {
      throw new UnsupportedOperationException();
   }

}

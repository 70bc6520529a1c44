package com.norbevia.xqe.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Write lock of an {@link InterruptibleReadWriteLock}. Like {@link InterruptibleReadLock}, a client
 * must use tryLock(long, TimeUnit); lock(), lockInterruptibly() and tryLock() are not supported.
 * The write lock's owner is already known to the lock, so no holders are tracked here.
 */
public class InterruptibleWriteLock extends ReentrantReadWriteLock.WriteLock {
   private static final long serialVersionUID = 4915286717389004383L;

   /**
    * Constructor
    */
   protected InterruptibleWriteLock(InterruptibleReadWriteLock lock) {
      // Binds this write lock to the given read-write lock; locking and unlocking act on that
      // lock's state.
      super(lock);
   }

   /**
    * @see java.util.concurrent.locks.Lock#lock()
    */
   @Override
   public void lock() {
      // Waiting without a time limit is refused. Only the inherited tryLock(long, TimeUnit) can
      // acquire the lock.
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
      // Refused too even though it never waits, so every acquisition goes through the timed
      // tryLock.
      throw new UnsupportedOperationException();
   }

}

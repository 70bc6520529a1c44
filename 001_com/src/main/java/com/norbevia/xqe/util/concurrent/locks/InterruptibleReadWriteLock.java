package com.norbevia.xqe.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/Write lock whose read lock keeps track of the threads holding it
 */
public class InterruptibleReadWriteLock extends ReentrantReadWriteLock {
   private static final long serialVersionUID = -8595800163185603045L;

   private InterruptibleReadLock readLock = null;
   private InterruptibleWriteLock writeLock = null;

   /**
    * Constructor
    * 
    * @param fair
    *           - if true, the lock will be fair; otherwise the lock will use a
    *           non-fair ordering policy
    */
   public InterruptibleReadWriteLock(boolean fair) {
      super(fair);
      // The read and write views are created here and returned by the overrides below, so every
      // caller shares the tracking read lock.
      readLock = new InterruptibleReadLock(this);
      writeLock = new InterruptibleWriteLock(this);
   }

   /**
    * Determine whether the current thread holds the lock as a reader
    * 
    * @return true if the current thread holds the lock as a reader
    */
   public boolean isReadLockedByCurrentThread() {
      return readLock.isReadLockedByCurrentThread();
   }

   /**
    * @see java.util.concurrent.locks.ReentrantReadWriteLock#readLock()
    */
   @Override
   public ReentrantReadWriteLock.ReadLock readLock() {
      return readLock;
   }

   /**
    * @see java.util.concurrent.locks.ReentrantReadWriteLock#writeLock()
    */
   @Override
   public ReentrantReadWriteLock.WriteLock writeLock() {
      return writeLock;
   }

   /**
    * @see java.util.concurrent.locks.ReentrantReadWriteLock#toString()
    */
   @Override
   public String toString() {
      // getOwner is the writing thread, or null when no thread holds the write lock; read holders
      // are not shown.
      final Thread owner = getOwner();
      if (owner == null) {
         return super.toString();
      }
      // Example output suffix: "; owned by thread 'worker-1' (id=42)".
      final StringBuilder output = new StringBuilder(super.toString());
      output.append("; owned by thread '");
      output.append(owner.getName());
      output.append("' (id=");
      output.append(owner.getId());
      output.append(")");
      return output.toString();

   }

}

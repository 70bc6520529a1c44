package com.norbevia.xqe.util.concurrent.locks;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lock manager by resource
 */
public class LockManager {
   /**
    * Per-thread lock bookkeeping below is kept only while this logger is on at TRACE level.
    */
   private static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "LockManagement", LogLevel.TRACE);

   private ConcurrentMap<String, ReadWriteLock> lockMap;
   /**
    * Filled only when tracing is on; each list is touched only by its own thread, so a plain
    * ArrayList is used.
    */
   private ConcurrentMap<Thread, List<LockInfo>> threadLockInfoMap;

   /**
    * Constructor
    */
   public LockManager() {
      lockMap = new ConcurrentHashMap<String, ReadWriteLock>();
      threadLockInfoMap = new ConcurrentHashMap<Thread, List<LockInfo>>();
   }

   /**
    * Create locks on a list of resources
    * 
    * @param resources
    *           - variable list of resource names
    */
   public void createLocks(String... resources) {
      for (String resource : resources) {
         // Throws if the resource is null or already has a lock; names earlier in the array stay
         // created when a later one fails.
         throwExceptionIfResourceIsInvalid(resource, false);
         // Fair ordering keeps a waiting writer from being starved by a steady stream of readers.
         ReadWriteLock lock = new InterruptibleReadWriteLock(true);
         lockMap.put(resource, lock);
         LOGGER.log(String.format("The lock on the resource %s was created.", resource));
      }
   }

   /**
    * Remove locks on a list of resources
    * 
    * @param resources
    *           - variable list of resource names
    */
   public void removeLocks(String... resources) {
      for (String resource : resources) {
         throwExceptionIfResourceIsInvalid(resource, true);
         // Removing a lock still held or awaited leaves those threads using the old instance while
         // a later createLocks makes a new one.
         lockMap.remove(resource);
         LOGGER.log(String.format("The lock on the resource %s was removed.", resource));
      }
   }

   /**
    * Acquire a lock on a resource in shared mode
    * 
    * @param resource
    *           - resource name
    * @param waitTime
    *           - wait time in milliseconds
    * @throws CannotAcquireLockInSharedModeException
    */
   public void acquireLockInSharedMode(String resource, long waitTime) throws CannotAcquireLockInSharedModeException {
      throwExceptionIfResourceIsInvalid(resource, true);
      LOGGER.log(String.format("The lock on the resource %s was requested in shared mode.", resource));
      boolean acquired = false;
      // Kept so an interrupt becomes the cause of the thrown exception; a plain timeout gives a
      // null cause.
      InterruptedException ie = null;
      Lock lock = getLockInSharedMode(resource);
      try {
         // Goes through the timed tryLock, the only acquisition method the tracking read lock
         // accepts.
         acquired = lock.tryLock(waitTime, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         ie = e;
      }
      if (acquired) {
         LOGGER.log(String.format("The lock on the resource %s was acquired in shared mode.", resource));
         addThreadLock(resource, lock);
      } else {
         LOGGER.log(String.format("The lock on the resource %s was not acquired in shared mode (%s)", resource, getLockInfo(resource)));
         // Dumps every thread's recorded locks to help find who blocks this request.
         traceAllThreadLocks();
         throw new CannotAcquireLockInSharedModeException(ie, resource);
      }
   }

   /**
    * Release the lock on a resource in shared mode
    * 
    * @param resource
    *           - resource name
    */
   public void releaseLockInSharedMode(String resource) {
      throwExceptionIfResourceIsInvalid(resource, true);
      Lock lock = getLockInSharedMode(resource);
      // Throws IllegalMonitorStateException when the current thread does not hold the read lock,
      // before any bookkeeping changes.
      lock.unlock();
      LOGGER.log(String.format("The lock on the resource %s was released in shared mode.", resource));
      removeThreadLock(resource, lock);
   }

   /**
    * Acquire a lock on a resource in exclusive mode
    * 
    * @param resource
    *           - resource name
    * @param waitTime
    *           - wait time in milliseconds
    * @throws CannotAcquireLockInExclusiveModeException
    */
   public void acquireLockInExclusiveMode(String resource, long waitTime) throws CannotAcquireLockInExclusiveModeException {
      throwExceptionIfResourceIsInvalid(resource, true);
      LOGGER.log(String.format("The lock on the resource %s was requested in exclusive mode.", resource));
      boolean acquired = false;
      InterruptedException ie = null;
      Lock lock = getLockInExclusiveMode(resource);
      try {
         // A waitTime of zero or less returns at once without waiting.
         acquired = lock.tryLock(waitTime, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         ie = e;
      }
      if (acquired) {
         LOGGER.log(String.format("The lock on the resource %s was acquired in exclusive mode.", resource));
         addThreadLock(resource, lock);
      } else {
         LOGGER.log(String.format("The lock on the resource %s was not acquired in exclusive mode (%s)", resource, getLockInfo(resource)));
         traceAllThreadLocks();
         throw new CannotAcquireLockInExclusiveModeException(ie, resource);
      }
   }

   /**
    * Release a lock on a resource in exclusive mode
    * 
    * @param resource
    *           - resource name
    */
   public void releaseLockInExclusiveMode(String resource) {
      throwExceptionIfResourceIsInvalid(resource, true);
      Lock lock = getLockInExclusiveMode(resource);
      // The write lock rejects release by a thread that is not its owner.
      lock.unlock();
      LOGGER.log(String.format("The lock on the resource %s was released in exclusive mode.", resource));
      removeThreadLock(resource, lock);
   }

   /**
    * Create a new condition attached to a resource lock in exclusive mode
    * 
    * @param resource
    *           - resource name
    * @return the new condition
    */
   public Condition newCondition(String resource) {
      throwExceptionIfResourceIsInvalid(resource, true);
      Lock lock = getLockInExclusiveMode(resource);
      // Conditions belong to the write lock, so callers must hold the resource in exclusive mode
      // to await or signal.
      return lock.newCondition();
   }

   /**
    * Return a lock on a resource in shared mode
    * 
    * @param resource
    *           - resource name
    * @return the read lock of the resource
    */
   private Lock getLockInSharedMode(String resource) {
      // Callers validate existence first; a concurrent removeLocks in between still makes this a
      // null dereference.
      ReadWriteLock readWriteLock = lockMap.get(resource);
      return readWriteLock.readLock();
   }

   /**
    * Return a lock on a resource in exclusive mode
    * 
    * @param resource
    *           - resource name
    * @return the write lock of the resource
    */
   private Lock getLockInExclusiveMode(String resource) {
      ReadWriteLock readWriteLock = lockMap.get(resource);
      return readWriteLock.writeLock();
   }

   /**
    * Check resource validity
    * 
    * @param resource
    *           - resource name
    * @param isExpectedToExist
    *           - true if the resource has to exist
    * @throws IllegalArgumentException
    *            if the resource is invalid
    */
   private void throwExceptionIfResourceIsInvalid(String resource, boolean isExpectedToExist) {
      if (resource == null) {
         throw new IllegalArgumentException("The resource is null.");
      }
      // Existence is checked, not locked, so the answer can change before the caller uses the map.
      if (isExpectedToExist && !lockMap.containsKey(resource)) {
         throw new IllegalArgumentException(String.format("A lock on the resource \"%s\" does not exist.", resource));
      }
      if (!isExpectedToExist && lockMap.containsKey(resource)) {
         throw new IllegalArgumentException(String.format("A lock on the resource \"%s\" already exists.", resource));
      }
   }

   /**
    * Add a lock to a thread's list of locks
    * 
    * @param resource
    *           - resource name
    * @param lock
    *           - lock to be added
    */
   private void addThreadLock(String resource, Lock lock) {
      // Skipping the bookkeeping when tracing is off keeps the common path free of list and map
      // work.
      if (!LOGGER.isOn(LogLevel.TRACE)) {
         return;
      }
      Thread currentThread = Thread.currentThread();
      List<LockInfo> lockInfoList = threadLockInfoMap.get(currentThread);
      if (lockInfoList == null) {
         lockInfoList = new ArrayList<LockInfo>();
         // Only the current thread writes its own key, so get-then-put cannot race with another
         // writer of that entry.
         threadLockInfoMap.put(currentThread, lockInfoList);
      }
      lockInfoList.add(new LockInfo(resource, lock));
      traceCurrentThreadLocks();
   }

   /**
    * Remove a lock from a thread's list of locks
    * 
    * @param resource
    *           - resource name
    * @param lock
    *           - lock to be removed
    */
   private void removeThreadLock(String resource, Lock lock) {
      // If tracing was turned on after the lock was taken, no list exists for this thread and get
      // returns null.
      if (!LOGGER.isOn(LogLevel.TRACE)) {
         return;
      }
      Thread currentThread = Thread.currentThread();
      List<LockInfo> lockInfoList = threadLockInfoMap.get(currentThread);
      if (lockInfoList == null) {
         return;
      }
      int lockInfoCount = lockInfoList.size();
      // Searches from the end so the most recent matching acquisition is removed first, matching
      // nested acquire and release.
      for (int lockInfoIndex = lockInfoCount - 1; lockInfoIndex >= 0; --lockInfoIndex) {
         LockInfo lockInfo = lockInfoList.get(lockInfoIndex);
         // Reference comparison separates the read and write views of the same resource.
         if (lock == lockInfo.getLock() && resource.equals(lockInfo.getResource())) {
            lockInfoList.remove(lockInfoIndex);
            break;
         }
      }
      if (lockInfoList.isEmpty()) {
         // Dropping empty lists keeps threads that no longer hold locks out of the map and out of
         // the full trace.
         threadLockInfoMap.remove(currentThread);
      }
      traceCurrentThreadLocks();
   }

   /**
    * Trace locks acquired by the current thread
    */
   private void traceCurrentThreadLocks() {
      if (!LOGGER.isOn(LogLevel.TRACE)) {
         return;
      }
      traceThreadLocks(Thread.currentThread());
   }

   /**
    * Trace locks acquired by all threads
    */
   private void traceAllThreadLocks() {
      if (!LOGGER.isOn(LogLevel.TRACE)) {
         return;
      }
      // Other threads may change their lists while this one reads them, so the output is only a
      // best-effort snapshot.
      for (Thread thread : threadLockInfoMap.keySet()) {
         traceThreadLocks(thread);
      }
   }

   /**
    * Trace locks acquired by a specific thread
    * 
    * @param thread
    *           - thread to be traced
    */
   private void traceThreadLocks(Thread thread) {
      List<LockInfo> lockInfoList = threadLockInfoMap.get(thread);
      StringBuilder lockInfoBuffer = new StringBuilder();
      if (lockInfoList == null || lockInfoList.isEmpty()) {
         lockInfoBuffer.append("[]");
      } else {
         lockInfoBuffer.append("[ ");
         Iterator<LockInfo> lockInfoListIterator = lockInfoList.iterator();
         while (lockInfoListIterator.hasNext()) {
            LockInfo lockInfo = lockInfoListIterator.next();
            String resource = lockInfo.getResource();
            Lock lock = lockInfo.getLock();
            lockInfoBuffer.append(resource);
            lockInfoBuffer.append("-");
            // S marks a shared hold and X an exclusive one, e.g. "[ cache-S, model-X ]".
            if (lock instanceof ReentrantReadWriteLock.ReadLock) {
               lockInfoBuffer.append("S");
            } else {
               lockInfoBuffer.append("X");
            }
            if (lockInfoListIterator.hasNext()) {
               lockInfoBuffer.append(", ");
            }
         }
         lockInfoBuffer.append(" ]");
      }
      String lockInfoString = lockInfoBuffer.toString();
      String current = "";
      if (thread == Thread.currentThread()) {
         current = "(current) ";
      }
      LOGGER.log(String.format("The thread %s %sholds locks on the resources: %s ", thread.getName(), current, lockInfoString));
   }

   /**
    * Return a description of the lock on a resource
    * 
    * @param resource
    *           - resource name
    * @return the string representation of the resource lock
    */
   private String getLockInfo(String resource) {
      // The cast holds because createLocks only ever stores InterruptibleReadWriteLock instances.
      InterruptibleReadWriteLock lock = (InterruptibleReadWriteLock) lockMap.get(resource);
      return lock.toString();
   }
}

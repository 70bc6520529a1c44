/*
 * Pairs a resource name with the read or write lock held on it, so LockManager can list each
 * thread's locks in trace output.
 */
package com.norbevia.xqe.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

/**
 * Encapsulates information about a lock.
 */
public class LockInfo {
   private String resource;
   /**
    * LockManager matches this by identity on release.
    */
   private Lock lock;

   public LockInfo(String theResource, Lock theLock) {
      resource = theResource;
      lock = theLock;
   }

   public String getResource() {
      return resource;
   }

   public Lock getLock() {
      return lock;
   }

}

/*
 * Declares cube locking: read and write ICubeLock handles, plus paired acquire and release calls
 * for a shared or exclusive lock on the current cache reference and an exclusive lock on a new
 * cache. Each acquire can throw InterruptedException, and the Lock it returns is meant for the
 * matching release method.
 */
package com.zalnenex.mdx;

import java.util.concurrent.locks.Lock;

public interface ILockManager 
{
	public ICubeLock getWriteLock() throws InterruptedException;
	public ICubeLock getReadLock() throws InterruptedException;

	public Lock acquireCurrentCacheReferenceLockInSharedMode()  throws InterruptedException;
	public void releaseCurrentCacheReferenceLockInSharedMode(Lock currCacheLock);
	
	public Lock acquireCurrentCacheReferenceLockInExclusiveMode()  throws InterruptedException;
	public void releaseCurrentCacheReferenceLockInExclusiveMode(Lock currCacheLock);
	
	public Lock acquireNewCacheLockInExclusiveMode()  throws InterruptedException;
	public void releaseNewCacheLockInExclusiveMode(Lock newCacheLock);
}

/*
 * Counts how often each key was added, under one read-write lock, so a key stays present until it
 * is removed as many times as it was added. add starts a count at 1 or increments it, remove
 * decrements and drops the key at zero, and removeAll and clear drop keys whatever their count.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConcurrentRefCountingSet<K>
{	
	public void add(K key)
	{
		mLock.writeLock().lock();
		try
		{
			AtomicLong currCount = mCounts.get(key);
			if(currCount == null)
			{
				mCounts.put(key, new AtomicLong(1));
			}
			else
			{
				currCount.incrementAndGet();
			}
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	public boolean contains(K key)
	{
		mLock.readLock().lock();
		try
		{
			return mCounts.get(key) != null;
		}
		finally
		{
			mLock.readLock().unlock();
		}
	}
	
	public void clear()
	{
		mLock.writeLock().lock();
		try
		{
			mCounts.clear();
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Use with caution
	 */
	public void removeAll(K key)
	{
		mLock.writeLock().lock();
		try
		{
			mCounts.remove(key);
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns true if the value was removed, otherwise it had outstanding references.
	 */
	public boolean remove(K key)
	{
		mLock.writeLock().lock();
		try
		{
			AtomicLong currCount = mCounts.get(key);
			// A key never added, or already dropped, reports true as if removed.
			if(currCount == null)
			{
				return true;
			}
			// Example: after two adds, the first remove leaves a count of 1 and returns false; the
			// second reaches 0 and drops the key.
			if(currCount.decrementAndGet() > 0)
			{
				return false;
			}
			// removeAll takes the write lock again, which works because the lock is reentrant.
			removeAll(key);
			return true;
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	public Set<K> keySet()
	{
		mLock.readLock().lock();
		try
		{
			// A copy is returned so callers can iterate it after the read lock is released.
			return new HashSet<K>(mCounts.keySet());
		}
		finally
		{
			mLock.readLock().unlock();
		}
	}
	
	public int size()
	{		
		mLock.readLock().lock();
		try
		{
			return mCounts.size();
		}
		finally
		{
			mLock.readLock().unlock();
		}
	}
	
	public boolean isEmpty()
	{
		return size() == 0;
	}
	
	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private HashMap<K, AtomicLong> mCounts = new HashMap<K, AtomicLong>();	
	
}
